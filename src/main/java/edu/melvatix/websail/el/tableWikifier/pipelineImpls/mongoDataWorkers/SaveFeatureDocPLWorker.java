/*
 * Writes the candidates' feature values of every mention in the incoming buck to the feature-set
 * store. For each mention with at least one candidate, execute wraps each candidate in a
 * FeatureDoc, bundles them into a FeatureSetDoc keyed by the mention's id and marked with the
 * featureExtr.testOnly flag, and saves it. init must run first to fetch the feature-set adapter
 * from the pipeline environment.
 */
package edu.melvatix.websail.el.tableWikifier.pipelineImpls.mongoDataWorkers;

import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Logger;

public class SaveFeatureDocPLWorker implements PipelineExecutable {
	Logger logger = Logger.getLogger(SaveFeatureDocPLWorker.class.getName());

	Properties config;
	
	/**
	 * One generator shared by all instances; each saved document is constructed with a fresh value
	 * in [0, 1) from it.
	 */
	private static Random r = new Random();

	FeatureSetDocAdapter fsAdapter;
	
	int threadId;
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean isTest = Boolean.parseBoolean(config.getProperty("featureExtr.testOnly"));
		
		// iterate over the buck units
		for (BuckUnit unit : prev.units()){
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
		
			// If init found no adapter, execute returns false at the first unit before saving
			// anything; with no units at all it still returns true.
			if (fsAdapter == null) {
				System.out.println("NULL");
				return false;
			}
			
			for ( Mention mention: mentions)
			{
				
				
				// Each mention must be a TableMention, whose id becomes the document's mention
				// key; the cast throws ClassCastException otherwise.
				TableMention tableMention = (TableMention) mention;

				
				ArrayList<Candidate> candidates = mention.getCandidates();

				// Mentions with no candidates produce no document at all.
				if (candidates.size() == 0) {
					Logger.getAnonymousLogger().warning("PROBLEM: NO CANDIDATE");
					continue;
				}
		
				ArrayList<FeatureDoc> featureDocs = new ArrayList<FeatureDoc>();
				for (Candidate c : candidates) {
					FeatureDoc featureDoc = new FeatureDoc(c);
		
					featureDocs.add(featureDoc);
				}
		
				
				// The document holds the random value, the mention key, the candidates'
				// FeatureDocs in candidate order and the test flag.
				FeatureSetDoc doc = new FeatureSetDoc(r.nextDouble());
				doc.setMentionKey(tableMention.get_id().toString());
				doc.setFeatureDocs(featureDocs);
				doc.setIsTest(isTest);
				
				// save feature values
				Logger.getAnonymousLogger().info( "MENTION_KEY #\t" + doc.getMentionKey() + "\t" + candidates.size());
				fsAdapter.save(doc,true);
			}
		}
		return true;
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
		this.logger.info("Saving features for mention docs. Thread #" + threadId);
		
		return true;
	}

	@Override
	public int getThreadId() {
		return this.threadId;
	}

	@Override
	public void setThreadId(int id) {
		this.threadId = id;
	}
	
	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

}
