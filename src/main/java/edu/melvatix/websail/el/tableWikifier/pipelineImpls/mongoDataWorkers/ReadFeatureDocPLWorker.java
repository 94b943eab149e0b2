/*
 * Loads table mentions with their candidates and stored feature values into the incoming buck's
 * unit for later stages. Without table.mentionsList it walks the feature-set iterator obtained
 * with the featureExtr.testOnly flag until train.numInstances mentions are kept; with it, it reads
 * the listed mention ids and handles only this thread's slice of them. init must run first to
 * obtain the feature-set adapter and open the mention, table and context adapters. After loading,
 * execute also stores one empty annotation-history list per mention and a false
 * LastGibbsIterBoolean flag.
 */
package edu.melvatix.websail.el.tableWikifier.pipelineImpls.mongoDataWorkers;

import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class ReadFeatureDocPLWorker implements PipelineExecutable {

	/**
	 * Set by setThreadId and used on the file path to choose this worker's slice of the mention
	 * list.
	 */
	int threadId = 0;

	Properties config;

	Logger logger = Logger.getLogger(ReadFeatureDocPLWorker.class.getName());

	/**
	 * Pool size for the mention document adapter; mongo.numConn replaces the default 20 in init,
	 * while the table and context adapters are opened with a pool of 1.
	 */
	int poolSize = 20;


	FeatureSetDocAdapter fsAdapter;
	
	TableMentionDocAdapter mentionDocAdapter;
	
	TableAdapter tableAdapter;
	
	SketchSummaryManager skMgr;
	
	Tokenizer tokenizer;
	
	TableContextAdapter contextAdapter;
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// All three properties are read on both paths, so par.numThreads and train.numInstances
		// must be set even when only one is used; parseInt throws on a missing value.
		int numThreads =  Integer.parseInt( config.getProperty("par.numThreads"));
		int limit = Integer.parseInt(config.getProperty("train.numInstances"));
		boolean isTest = Boolean.parseBoolean(config.getProperty("featureExtr.testOnly"));

		ArrayList<Mention> mentions = new ArrayList<Mention>();

		// count tracks kept mentions; ones and zeros tally candidate features
		// tableContext.ctxYearExists equal to 1 or 0 and are filled only on the file path.
		int count = 0;
		int ones = 0;
		int zeros = 0;
		
		if ( ! this.config.containsKey("table.mentionsList") )
		{
			// iterate over data docs
			Iterator<FeatureSetDoc> iterator = fsAdapter
							.iterator(isTest);
			while (iterator.hasNext()) {

				FeatureSetDoc fsDoc = iterator.next();
	
				Mention tm = this.getMentionObjectWithFeatureValues(fsDoc);
				// Documents whose mention cannot be built are skipped and do not count toward the
				// limit.
				if (tm == null) {
					continue;
				}
				mentions.add(tm);
	
				// The check runs after the add. With limit 5, five mentions are kept before the
				// loop breaks.
				count++;
				ProgressMonitor.loopInfo(count, 1000);
				if (count >= limit) {
					break;
				}
			}
		}
		else
		{
			// Locate the file with the list of mention ids and load the features only for those mentions.
			String mentionsListFile = this.config.getProperty("table.mentionsList");
			this.logger.info ("Loading mentions from file : " + mentionsListFile);
			try
			{
				ArrayList<String> mentionIds = (ArrayList<String>) FileReadUtils.getFileLinesAsList(mentionsListFile);
				// split the mention list evenly across the threads
				int partitionSize = mentionIds.size() / numThreads;
				int start = partitionSize * threadId;
				int end = start + partitionSize;
				if (threadId == numThreads - 1 )
				{
					// This thread gets all the mentions left
					end = mentionIds.size();
				}
				logger.info( threadId + "\t has mentions from " + start + " to " + end);
				for ( int idx = start; idx < end; idx++)
				{
					FeatureSetDoc fsDoc = fsAdapter.getFeatureSetWithMentionKey(mentionIds.get(idx));
					Mention tm = this.getMentionObjectWithFeatureValues(fsDoc);
					if (tm != null )
					{
						mentions.add(tm);
						count++;
						ProgressMonitor.loopInfo(count, 1000);
						// Each candidate's tableContext.ctxYearExists value is tallied; a value
						// other than exactly 1 or 0 counts toward neither.
						HashMap<Integer, FeatureDoc> map = fsDoc.getFeatureMap();
						for ( Map.Entry<Integer, FeatureDoc> entry: map.entrySet() )
						{
							FeatureDoc featureDoc = entry.getValue();
							if ( featureDoc.getFeatureValue("tableContext.ctxYearExists").getValue().doubleValue() == 1D)
							{
								ones++;
							}
							else if ( featureDoc.getFeatureValue("tableContext.ctxYearExists").getValue().doubleValue() == 0D)
							{
								zeros++;
							}
						}
					}
				}
			}
			catch (IOException e) {
				// A failed read of the list file stops this worker with false before anything is
				// stored in the unit.
				e.printStackTrace();
				return false;
			}
			
		}
		this.logger.info(threadId + " contains " + mentions.size() + " mentions");
		this.logger.info("Found ones :" + ones + "; Zeros:" + zeros);
		// save mentions in the buck unit
		prev.unit().set(BuckUnitTypes.MentionsBUT.class, mentions);

		// Add an empty mention annotation history
		prev.unit().set(BuckUnitTypes.TableMentionAnnotationHistoryBUT.class,
				this.initMentionHistory(mentions.size()));

		// Add the last iteration boolean
		prev.unit().set(BuckUnitTypes.LastGibbsIterBoolean.class, false);
		return true;
	}

	/**
	 * Returns initSize separate empty lists, giving each loaded mention its own empty history at
	 * the matching index.
	 */
	private ArrayList<ArrayList<Integer>> initMentionHistory(int initSize) {
		ArrayList<ArrayList<Integer>> mentionAnnHistory = new ArrayList<ArrayList<Integer>>();
		for (int i = 0; i < initSize; i++) {
			mentionAnnHistory.add(new ArrayList<Integer>());
		}
		return mentionAnnHistory;
	}

	/**
	 * Fetches the TableMention by the document's mention key and attaches one Candidate per
	 * concept id with that concept's page title and feature groups, each pointing back at the
	 * mention; returns null for a null document or an unknown key.
	 */
	private Mention getMentionObjectWithFeatureValues(FeatureSetDoc fsDoc)
	{
		if ( fsDoc == null)
		{
			logger.severe("Should not be null ... ");
			return null;
		}
		
		TableMention tableMention = mentionDocAdapter.getMentionById(fsDoc.getMentionKey());
		
		if ( tableMention == null)
		{
			logger.severe("Mention Key not found # " + fsDoc.getMentionKey());
			return null;
		}
				
		HashMap<Integer, FeatureDoc> featureMap = fsDoc.getFeatureMap();
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		for (Integer conceptId : featureMap.keySet()) {
			Candidate c = new Candidate(conceptId.intValue(),
					featureMap.get(conceptId).getPageTitle());

			HashMap<String, HashMap<String, FeatureValue>> featureGroups = featureMap
					.get(conceptId).getFeatureGroups();
			c.setFeatureGroups(featureGroups);
			c.setMention(tableMention);
			candidates.add(c);
		}
		tableMention.setCandidates(candidates);
		return tableMention;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		// fetch feature set mongo doc adapter
		fsAdapter = (FeatureSetDocAdapter) env
				.getResource(PipelineEnvResourcesType.FEATURE_SET_DOC_ADAPTER);
		if (fsAdapter == null) {
			this.logger.severe(PipelineEnvResourcesType.FEATURE_SET_DOC_ADAPTER
					+ " not found in environment");
			return false;
		}

		if (this.config != null && config.getProperty("mongo.numConn") != null)
			this.poolSize = Integer.parseInt(config.getProperty("mongo.numConn"));

		mentionDocAdapter = TableMentionDocAdapter.getInstance( poolSize);
		if (mentionDocAdapter == null) {
			logger.severe("Cannot instantiate mention Doc adapter");
			return false;
		}
		
		// Opened with a pool of 1 rather than poolSize.
		tableAdapter = TableAdapterSingleton.getInstance(1);
		
		skMgr = new SketchSummaryManager();
		
		tokenizer = new StanfordNLPTokenizer();
		
		contextAdapter = TableContextAdapter.getInstance(1);
		
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		// Closes the mention and feature-set adapters; the table and context adapters are left
		// open.
		this.mentionDocAdapter.close();
		this.fsAdapter.close();
		return true;
	}


	@Override
	public int getThreadId() {
		return 0;
	}

	@Override
	public void setThreadId(int id) {
		this.threadId = id;
	}
}
