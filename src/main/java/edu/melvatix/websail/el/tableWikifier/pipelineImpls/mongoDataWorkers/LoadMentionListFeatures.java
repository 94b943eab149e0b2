/*
 * Reads a file of mention ids, rebuilds each mention with its candidates and stored feature
 * values, groups the mentions by the table they come from, and spreads those tables across one new
 * buck per thread. init must run before execute: it takes the feature-set adapter from the
 * pipeline environment and opens the mention, table and context adapters, sizing their pools from
 * mongo.numConn. For each id, execute loads the feature-set document, and
 * getMentionObjectWithFeatureValues turns it into a TableMention with its table context and
 * candidates. The resulting list of bucks is stored on the incoming buck's unit under BuckListBUT
 * for later stages.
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
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.TableMentionContext;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.pipelineImpls.buck.WikiTableBuck;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class LoadMentionListFeatures implements PipelineExecutable {
	int threadId = 0;
	Properties config;
	Logger logger = Logger.getLogger(ReadFeatureDocPLWorker.class.getName());
	/**
	 * Connection-pool size passed to every adapter getInstance call in init; init replaces the
	 * default 20 with mongo.numConn when that property is set.
	 */
	int poolSize = 20;

	/**
	 * Taken from the pipeline environment in init; execute looks up one feature-set document per
	 * mention id through it.
	 */
	FeatureSetDocAdapter fsAdapter;
	
	TableMentionDocAdapter mentionDocAdapter;
	
	TableAdapter tableAdapter;
	
	/**
	 * skMgr, tokenizer and contextAdapter are created once in init and handed to every
	 * TableMentionContext that getMentionObjectWithFeatureValues builds.
	 */
	SketchSummaryManager skMgr;
	
	Tokenizer tokenizer;
	
	TableContextAdapter contextAdapter;

	@Override
	public int getThreadId() {
		return 0;
	}

	@Override
	public void setThreadId(int id) {
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		// fetch feature set mongo doc adapter
		fsAdapter = (FeatureSetDocAdapter) env
				.getResource(PipelineEnvResourcesType.FEATURE_SET_DOC_ADAPTER);
		// Without the feature-set adapter nothing can be read, so init returns false before any
		// other adapter is opened.
		if (fsAdapter == null) {
			this.logger.severe(PipelineEnvResourcesType.FEATURE_SET_DOC_ADAPTER
					+ " not found in environment");
			return false;
		}

		// The property is parsed as an int; a non-numeric value makes parseInt throw
		// NumberFormatException out of init.
		if (this.config != null && config.getProperty("mongo.numConn") != null)
			this.poolSize = Integer.parseInt(config.getProperty("mongo.numConn"));

		mentionDocAdapter = TableMentionDocAdapter.getInstance( poolSize);
		if (mentionDocAdapter == null) {
			logger.severe("Cannot instantiate mention Doc adapter");
			return false;
		}
		
		tableAdapter = TableAdapterSingleton.getInstance(poolSize);
		
		contextAdapter = TableContextAdapter.getInstance(poolSize);
		
		skMgr = new SketchSummaryManager();
		
		tokenizer = new StanfordNLPTokenizer();
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// par.numThreads sets how many bucks are created; read.mentionsList names the file whose
		// lines are used as mention ids.
		int numThreads = Integer.parseInt(config.getProperty("par.numThreads"));
		
		String mentionsListFile = config.getProperty("read.mentionsList");
		
		try
		{
			// tables and tableMentions share the same pgId-tableId key, so each table is stored
			// once together with the list of every listed mention that points into it.
			HashMap<String, WikiTable> tables = new HashMap<String, WikiTable>();
			HashMap<String, ArrayList<Mention>> tableMentions = new HashMap<String, ArrayList<Mention>>();
			ArrayList<String> mentionIds = (ArrayList<String>) FileReadUtils.getFileLinesAsList(mentionsListFile);

			int done = 0;
			for (String mentionId : mentionIds) {

				FeatureSetDoc fsDoc = fsAdapter.getFeatureSetWithMentionKey(mentionId);

				Mention tm = this.getMentionObjectWithFeatureValues(fsDoc);
				// Ids with no feature-set document or no stored mention come back null and are
				// skipped without being counted in done.
				if (tm == null) {
					continue;
				}
				TableMention tableMention = (TableMention) tm;
				String key = tableMention.getPgId() + "-" + tableMention.getTableId();
				// Only the first mention of a table triggers a table fetch here; later mentions
				// with the same pgId and tableId reuse the entry and only append to its list.
				if (!tables.containsKey(key)) {
					WikiTable wt = tableAdapter.getTable(tableMention.getPgId(), tableMention.getTableId());
					tables.put(key, wt);
					tableMentions.put(key, new ArrayList<Mention>());
				}
				tableMentions.get(key).add(tableMention);
				done++;
				ProgressMonitor.loopInfo(done, 1000);
			}
			// Initialize one buck per thread
			ArrayList<Buck> bucks = new ArrayList<Buck>();
			for (int i = 0; i < numThreads; i++)
			{
				bucks.add(new WikiTableBuck("wt-mentionList-" + i));
			}

			// Distribute the tables across the bucks.
			int idx = 0;
			// Round-robin assignment: with 3 bucks and 7 tables, idx 0 to 6 maps to bucks
			// 0,1,2,0,1,2,0, so buck 0 gets 3 tables and the others 2 each. HashMap order is
			// unspecified, so which table lands in which buck can change between runs.
			for (Map.Entry<String, WikiTable> entry : tables.entrySet())
			{
				Buck buck = bucks.get(idx % bucks.size());
				BuckUnit unit = new BuckUnit();
				// Each unit carries one table together with the list of its mentions, under
				// WikiTableBUT and MentionsBUT.
				unit.set(BuckUnitTypes.WikiTableBUT.class, entry.getValue());
				unit.set(BuckUnitTypes.MentionsBUT.class, tableMentions.get(entry.getKey()));
				buck.addUnit(unit);
				idx++;
			}
			// Check the bucks assignment
			System.out.println("Number of bucks = " + bucks.size());
			for (int i = 0; i < numThreads; i++)
			{
				int numUnits = 0;
				// units() is iterated only to count the units placed in each buck.
				for (BuckUnit unit : bucks.get(i).units())
					numUnits++;
				System.out.println(i + ": " + numUnits);
			}
			// The buck list is attached only when everything above succeeds; an IOException skips
			// this line and leaves the unit without a BuckListBUT entry.
			prev.unit().set(BuckUnitTypes.BuckListBUT.class, bucks);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Builds a TableMention from a feature-set document. It loads the mention by key, attaches its
	 * table context, and makes one Candidate per concept id in the feature map. It returns null
	 * for a null document or a mention key that is not stored.
	 */
	private Mention getMentionObjectWithFeatureValues(FeatureSetDoc fsDoc)
			throws IOException {
		if ( fsDoc == null)
		{
			logger.severe("Should not be null ... ");
			return null;
		}
		
		// The mention is looked up by the key stored in the feature-set document, not by the id
		// read from the file.
		TableMention tableMention = mentionDocAdapter.getMentionById(fsDoc.getMentionKey());
		if (tableMention == null) {
			logger.severe("Mention not found: " + fsDoc.getMentionKey());
			return null;
		}

		WikiTable wikiTable = tableAdapter.getTable(tableMention.getPgId(), tableMention.getTableId());

        // The table is wrapped in a WtTable and passed with the shared summary manager, tokenizer
        // and context adapter to build the mention's context.
        WtTable t = new WtTable(wikiTable);
		
		TableMentionContext tableMentionContext = TableMentionContext.getInstance(tableMention, t, contextAdapter, skMgr, tokenizer);
		
		tableMention.setTableMentionContext(tableMentionContext);
				
		HashMap<Integer, FeatureDoc> featureMap = fsDoc.getFeatureMap();
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		// One candidate per concept id; each keeps the page title and feature groups of its
		// FeatureDoc and points back at the mention, so an empty feature map yields a mention with
		// an empty candidate list.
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
	public boolean close(PipelineEnvironment env, Properties config) {
		return false;
	}

}
