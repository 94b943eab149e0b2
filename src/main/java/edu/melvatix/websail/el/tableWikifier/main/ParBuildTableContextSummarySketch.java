/*
 * Builds context sketches for the entities listed in a file, working through their page ids in
 * batches, and writes the sketches to disk. For each batch, getPartitions fetches the link
 * reverse-index documents for those pages, excluding test cells, and splits them into one
 * contiguous slice per thread. processForEntityTablesSubset then sets up a sketch cache, an index
 * aggregator and tokenizers, and runs one TableContextSketchWorker per slice. It waits for all
 * workers to finish and then saves every cached sketch. initConfigs must fill the static config
 * fields before start runs.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.tableWikifier.adapter.model.LinkRevIdxDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.sketch.TableContextSketchWorker;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.data.index.IndexAggregator;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.xml.sax.SAXException;

/**
 * Main runner for building table context sketches and writing them to disk.
 *
 */
public class ParBuildTableContextSummarySketch {

	/** Path of the table wikifier config file. */
	static String tableConfigFile = "";

	/** Iteration counter, used for logging. */
	private static Integer numIter = 1;

	/** Logger */
	private static Logger log = Logger.getLogger(ParBuildTableContextSummarySketch.class.getName());

	/** Table Wikifier Config Properties */
	private static Properties tableWikifierConfig;

	/** The language setting for this sketching. */
	private static String language;

	/** The enableLM setting read from the config. */
	private static Boolean enableLM;

	/**
	 * Lucene's English stopword set, which every tokenizer removes.
	 */
	private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;

	public static void main(String[] args) throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException, SQLException, ParserConfigurationException, SAXException, InterruptedException {
		tableConfigFile = "./config/tableWikifier.config";

		// initConfigs must run first, because start and the per-batch setup read
		// tableWikifierConfig and language.
		initConfigs();
		start();
	}

	private static void start() throws IllegalAccessException, ClassNotFoundException, InstantiationException, SQLException, IOException, InterruptedException {
		// numThreads has no default, so a missing property makes Integer.valueOf throw
		// NumberFormatException.
		Integer numThreads = Integer.valueOf(tableWikifierConfig.getProperty("numThreads"));
		Integer batchSize = Integer.valueOf(tableWikifierConfig.getProperty("batchSize", "100")); // number of page ids processed at each iteration.

		// file containing the page ids of the linked entities of the tables
		HashSet<String> listOfEntities = (HashSet<String>) FileReadUtils.getFileLinesAsSet(tableWikifierConfig.getProperty("baseDir") + tableWikifierConfig.getProperty("linkedEntitiesList"));
		// Each line has the form pgId, tableId, row, col, separated by tabs, matching the key
		// built in TableContextSketchWorker.nonTestLinkDocs. Link documents for these cells are
		// left out of the sketches.
		HashSet<String> testCells = (HashSet<String>) FileReadUtils.getFileLinesAsSet(tableWikifierConfig.getProperty("baseDir") + tableWikifierConfig.getProperty("testCellsFile"));
		// HashSet iteration order is unspecified, so which page ids share a batch can differ
		// between runs.
		Iterator<String> it = listOfEntities.iterator();

		while (it.hasNext()) {
			HashSet<Integer> iterationPageIds = new HashSet<Integer>();
			// Each batch takes up to batchSize ids; with 250 ids and batchSize 100 the batches
			// hold 100, 100 and 50. Each line must parse as an integer or valueOf throws.
			for (int ctr = 0; it.hasNext() && ctr < batchSize; ctr++) {
				Integer pgId = Integer.valueOf(it.next());
				System.out.println("ID:\t" + pgId);
				iterationPageIds.add(pgId);
			}

			// A batch is partitioned and fully processed before the next one starts, and each
			// batch gets a fresh cache, aggregator and pool.
			ArrayList<ArrayList<LinkRevIdxDoc>> partitions = getPartitions(iterationPageIds, numThreads, testCells);
			processForEntityTablesSubset(iterationPageIds, partitions, numThreads);
		}
	}

	private static ArrayList<ArrayList<LinkRevIdxDoc>> getPartitions(HashSet<Integer> iterationPageIds, Integer numThreads, HashSet<String> testCells) {
		ArrayList<ArrayList<LinkRevIdxDoc>> partitions = new ArrayList<ArrayList<LinkRevIdxDoc>>();
		// The lookup uses a new adapter rather than the shared singleton.
		TableAdapter tableAdapter = new TableAdapter();

		List<LinkRevIdxDoc> tablesList = TableContextSketchWorker.nonTestLinkDocs(tableAdapter, iterationPageIds, testCells);
		int count = tablesList.size();

		// extracting indexes
		ArrayList<ImmutablePair<Integer, Integer>> partitionsIndexes = new ArrayList<ImmutablePair<Integer, Integer>>();
		// This is integer division, and the last slice takes the remainder. Example: 10 documents
		// and 3 threads give [0,3), [3,6) and [6,10). With fewer documents than threads,
		// partitionSize is 0, so every slice but the last is empty.
		int partitionSize = count / numThreads;
		for (int i = 0; i < numThreads; i++) {
			if (i == numThreads - 1) partitionsIndexes.add(new ImmutablePair<Integer, Integer>(i * partitionSize, count));
			else partitionsIndexes.add(new ImmutablePair<Integer, Integer>(i * partitionSize, (i + 1) * partitionSize));
		}

		// make partitions
		for (int i = 0; i < partitionsIndexes.size(); i++) {
			ArrayList<LinkRevIdxDoc> onePartition = new ArrayList<LinkRevIdxDoc>();
			for (int j = partitionsIndexes.get(i).getLeft(); j < partitionsIndexes.get(i).getRight(); j++) {
				onePartition.add(tablesList.get(j));
			}
			partitions.add(onePartition);
		}

		System.out.println("STATUS: Starting threads for " + iterationPageIds.size() + " PageIds , " + "found in " + tablesList.size() + " tables");
		return partitions;
	}

	private static void processForEntityTablesSubset(HashSet<Integer> iterationPageIds, ArrayList<ArrayList<LinkRevIdxDoc>> partitions, Integer numThreads) throws IllegalAccessException, InstantiationException, ClassNotFoundException, IOException, SQLException, InterruptedException {

		log.info("#iter = " + numIter + " - pageId Size =" + iterationPageIds.size() + "; Number of Partitions = " + partitions.size()
		);
		numIter++; // to print some information

		// init mongo
		TableAdapterSingleton.getInstance(numThreads);
		// init sketches manager
		SketchSummaryManager skMgr = new SketchSummaryManager();

		// init sketches' cache
		Integer cacheSize = Integer.valueOf(tableWikifierConfig.getProperty("sketchCacheSize", "50"));
		// The cache holds up to cacheSize sketches (default 50) for the configured language and is
		// shared by all workers of this batch.
		SketchCache skCache = new SketchCache(language, SketchSummaryManager.SketchType.CONTEXT, skMgr, cacheSize);

		// init WDA Aggregator
		log.info("Initializing index for WDA at " + GlobalSystemConfig.wdaDictDirectory + "/contexts...");
		// One aggregator is shared by every worker of the batch. It is closed only after they all
		// finish.
		IndexAggregator agg = new IndexAggregator(language, GlobalSystemConfig.stopWordDirectory);
		agg.setOnlyWhiteSpace(true);
		agg.initEmptyAggregator(GlobalSystemConfig.wdaDictDirectory + "/contexts");
		log.info("Success!");

		// init worker pool
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(numThreads);
		ThreadPoolExecutor exec = new ThreadPoolExecutor(numThreads, numThreads, 5, TimeUnit.MINUTES, queue, new ThreadPoolExecutor.CallerRunsPolicy());
		// Tokenizers are rebuilt for every batch. With numThreads partitions, only numThreads of
		// them are handed out.
		StanfordNLPTokenizer[] tokenizers = new StanfordNLPTokenizer[numThreads * 400];
		for (int i = 0; i < tokenizers.length; i++) {
			tokenizers[i] = new StanfordNLPTokenizer();
			tokenizers[i].setToLower(true);
			tokenizers[i].setStopwords(stopwords);
		}
		int poolIdx = 0;
		int threadId = 0;

		for (ArrayList<LinkRevIdxDoc> linkRevIdxDocs : partitions) {

			// poolIdx is increased before use, so the first worker gets tokenizers[1]. threadId
			// starts at 0 and numbers the workers.
			poolIdx++;

			try {
				TableContextSketchWorker worker = new TableContextSketchWorker(threadId, linkRevIdxDocs, iterationPageIds, skCache, agg, tokenizers[poolIdx % tokenizers.length]);
				exec.submit(worker);
			} catch (Exception e) {
				e.printStackTrace();
			}
			threadId++;
		}

		exec.shutdown();
		log.info("Waiting for all threads to terminate ... ");
		// Blocks until every worker has finished, waking at least every five minutes.
		while (!exec.isTerminated()) {
			exec.awaitTermination(5, TimeUnit.MINUTES);
		}

		// close the aggregator to free-up memory
		agg.close();

		log.info("Writing sketches to disk ... ");

		// Sketches are written only after the pool has terminated, so no worker is still updating
		// the cache.
		for (Map.Entry<String, MaxTFSketch> skPair : skCache.getAll().entrySet()) {
			skMgr.saveContextSketch(language, skPair.getKey(), skPair.getValue());
		}
		log.info("All sketches written to disk");
	}

	/**
	 * init table wikifier config file and assign internal variables
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SQLException
	 */
	private static void initConfigs() throws IOException, ClassNotFoundException, SAXException, ParserConfigurationException, InstantiationException, IllegalAccessException, SQLException {
		log.info("Loading table config file:" + tableConfigFile);
		tableWikifierConfig = new Properties();
		try (FileInputStream configIn = new FileInputStream("./config/tableWikifier.config")) {
			tableWikifierConfig.load(configIn);
		}

		// sketchLanguage falls back to a default when absent. enableLM is false when the property
		// is missing, since Boolean.valueOf(null) returns false.
		language = tableWikifierConfig.getProperty("sketchLanguage", "enTablesEntities");
		enableLM = Boolean.valueOf(tableWikifierConfig.getProperty("enableLM"));
	}
}
