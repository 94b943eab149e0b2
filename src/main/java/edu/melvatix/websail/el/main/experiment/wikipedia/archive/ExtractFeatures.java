/*
 * Extracts features for Wikipedia mentions stored in MongoDB and saves one feature set per mention
 * back to the database. main reads optional arguments and connects to MongoDB. It then loads
 * shared resources into static fields: the mention count, a skip list, disambiguation ids, a
 * redirect map, corpus statistics and the models held by the shared CandidateFactory. The mention
 * range is split into NTHREDS contiguous jobs, each run by one FeatureWorker on a fixed thread
 * pool, and workers lock only around calls into the shared CandidateFactory.
 */
package edu.melvatix.websail.el.main.experiment.wikipedia.archive;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.websail.el._archive.FeatureFactory;
import edu.melvatix.websail.el.adapter.sr.RAFWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.xml.sax.SAXException;

@Deprecated
public class ExtractFeatures {
	/**
	 * Sets the worker count, the job count and the MongoDB connections per host, so all three stay
	 * equal.
	 */
	private static int NTHREDS = 10;
	private static String language = "en";
	private static MongoClient mongoClient;
	private static CandidateFactory cf;
	private static DB db;
	private static boolean isTest = false;

	private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
	private static HashSet<String> skipList;
	/**
	 * Used as given only when fewer than three arguments are passed; otherwise replaced by the
	 * third argument.
	 */
	private static String skipListFile = "../wikifier_data/" + "en/" + "test_skiplist.txt";
	private static String redirectMapFile = "../wikifier_data/"+ "en" + "/redirect.map";
	private static String disambFile = "../wikifier_data/"+ "en" + "/disamb_ids";

	private static HashSet<Integer> disambSet;
	private static HashMap<String, Integer> redirectMap;

	/**
	 * Replaced by the real mention count in initializeGlobalResources before jobs are partitioned.
	 */
	private static long totalCount = 33;

	public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException, InterruptedException, SAXException,
			ParserConfigurationException, IllegalAccessException, InstantiationException {
		long start_time = System.currentTimeMillis();

		// Order matters: arguments fix the language used by the database name and resource paths,
		// and db must exist before resources and jobs build adapters on it.
		initializeParameters(args);
		if(isTest)
			NTHREDS = 10;

		initializeMongoConnection();
		initializeGlobalResources();
		System.out.println("Done");

		long end_time = System.currentTimeMillis();
		long difference = end_time-start_time;
		// Splits the elapsed milliseconds into whole minutes and leftover seconds, e.g. 125000 ms
		// gives 2 min, 125 - 120 = 5 sec.
		System.out.println("Initializing Time:" + String.format("%d min, %d sec", 
				TimeUnit.MILLISECONDS.toMinutes(difference),
				TimeUnit.MILLISECONDS.toSeconds(difference) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
				));
		
		// The cast assumes the mention count fits in an int.
		ArrayList<FeatureJob> jobs = partitionJobs((int) totalCount);

		start_time = System.currentTimeMillis();
		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		// partitionJobs returns exactly NTHREDS jobs, so every index here exists.
		for (int i = 0; i < NTHREDS; i++) {
			System.out.println(i + ": start extracting features");
			FeatureWorker worker = new FeatureWorker(i, jobs.get(i));
			executor.execute(worker);
		}

		// This will make the executor accept no new threads
		// and finish all existing threads in the queue
		executor.shutdown();
		// Wait until all threads are finished
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		System.out.println("Done");

		end_time = System.currentTimeMillis();
		difference = end_time-start_time;
		System.out.println("Processing Time (exclude initialization):" + String.format("%d min, %d sec", 
				TimeUnit.MILLISECONDS.toMinutes(difference),
				TimeUnit.MILLISECONDS.toSeconds(difference) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
				));

		mongoClient.close();
		cf.getSrAdapter().close();
	}

	private static void initializeGlobalResources() throws IOException, ClassNotFoundException, SAXException, ParserConfigurationException,
	IllegalAccessException, InstantiationException {
		System.out.println("Counting mentions...");
		MentionDocAdapter mAdapter = new MentionDocAdapter(db);
		// Every job slice is taken from this count of the mention collection.
		totalCount = mAdapter.count();

		cf = new CandidateFactory();

		skipList = new HashSet<String>();
		System.out.println("Loading skiplist...");
		InputFileManager inMgr = new InputFileManager(skipListFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			line = line.trim();
			String[] parts = line.split("\t");
			// Each skip-list line must have at least five tab-separated columns; the key joins
			// columns 0, 2 and 4 with dashes, e.g. "a\tb\tc\td\te" gives "a-c-e".
			skipList.add(parts[0] + "-" + parts[2] + "-" + parts[4]);
		}
		inMgr.close();

		System.out.println("Loading disambiguation page list");
		disambSet = new HashSet<Integer>();
		inMgr = new InputFileManager(disambFile);
		line = null;
		while ((line = inMgr.readLine()) != null) {
			line = line.trim();
			// Each line must hold one integer after trimming; a blank or non-numeric line throws
			// NumberFormatException and stops startup.
			disambSet.add(Integer.parseInt(line));
		}
		inMgr.close();

		System.out.print("loading redirect map... ");
		redirectMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(redirectMapFile);

		System.out.println("loading WDA stats");
		// Outside test mode the statistics come from serialized files under the configured WDA
		// directory; in test mode the factory loads its own.
		if (!isTest) {
			String articleStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/articles.stat";
			String contextStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/contexts.stat";
			CorpusStat articleStat = CorpusStatSerializer.deserialize(articleStatFile);
			CorpusStat contextStat = CorpusStatSerializer.deserialize(contextStatFile);
			cf.setArticleStat(articleStat);
			cf.setContextStat(contextStat);
		} else {
			cf.loadArticleCorpusStat();
			cf.loadContextCorpusStat();
		}

		System.out.println("loading NGram Model");
		cf.loadNGramModel();

		System.out.println("loading Ontology...");
		cf.loadDBP();

		System.out.println("loading Ontology NGram Model...");
		cf.loadOntNGramModel();

		System.out.println("loading SR RAF...");
		try {
			RAFWikiSRAdapter wikiSRAdapter = new RAFWikiSRAdapter(
					"../wikifier_data/" + language + "/sr/srFiles-textSkippedLinks/mwsr.dat",
					"../wikifier_data/" + language + "/sr/srFiles-textSkippedLinks/mwsrQuantiles.txt",
					"../wikifier_data/" + language + "/sr/srFiles-textSkippedLinks/raf");
			wikiSRAdapter.init();
			cf.setSrAdapter(wikiSRAdapter);

		} catch(Exception e) {
			System.out.println("WARNING: RAF for WikiSR cannot be loaded");
			e.printStackTrace();
		}
		System.out.println("Done loading resources");
	}

	private static void initializeParameters(String[] args) {
		// With fewer than three arguments all defaults stay: not a test, English, and the default
		// skip list.
		if (args.length < numArgs()) {
			printInstruction();
			System.out.println("Assume default setting...");
		} else {
			// Boolean.valueOf yields true only for "true", ignoring case; any other text means
			// false.
			isTest = Boolean.valueOf(args[0]);
			language = args[1];
			skipListFile = args[2];
			// Only the skip list path comes from the arguments; the redirect and disambiguation
			// paths are rebuilt from the language.
			redirectMapFile = "../wikifier_data/" + language + "/redirect.map";
			disambFile = "../wikifier_data/" + language + "/disamb_ids";
		}

		System.out.println("Start processing with ");
		System.out.println("- isTest: " + isTest);
		System.out.println("- language: " + language);
		System.out.println("- skiplist: " + skipListFile);

	}

	private static void initializeMongoConnection() throws FileNotFoundException, IOException {
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
		FileInputStream configStream = new FileInputStream("config/mongo.config");
		// The finally closes the stream even when loading the properties fails.
		try {
			mongoConfig.load(configStream);
		} finally {
			configStream.close();
		}
		mongoClient = new MongoClient(Arrays.asList(new ServerAddress("mongo-node1.example", 27017), new ServerAddress(
				"mongo-node2.example", 27017)), new MongoClientOptions.Builder().autoConnectRetry(true).connectTimeout(3600000)
						.socketTimeout(3600000).connectionsPerHost(NTHREDS).build());
		// Reads may go to secondary nodes, so results can lag writes made on the primary.
		mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
		// The database name is the language code plus "wiki", e.g. "enwiki".
		db = mongoClient.getDB(language + "wiki");
		// Both credential properties must be present in the config file; a missing password fails
		// when converted to a char array.
		db.authenticate(mongoConfig.getProperty("mongo_wiki.username"), mongoConfig.getProperty("mongo_wiki.password").toCharArray());
	}

	public static int numArgs() {
		return 3;
	}

	public static void printInstruction() {
		System.out.println("Need 3 arguments: ");
		System.out.println("- isTesting?");
		System.out.println("- language");
		System.out.println("- skiplist");
	}

	private static ArrayList<FeatureJob> partitionJobs(int totalCount) {
		System.out.println("Initializing jobs...");
		// Test mode always processes only the first 33 mentions, whatever the real count.
		if(isTest)
			totalCount = 33;
		int each = totalCount / NTHREDS;
		int rest = totalCount % NTHREDS;

		ArrayList<FeatureJob> jobs = new ArrayList<FeatureJob>();
		int current = 0;
		for (int i = 0; i < NTHREDS; i++) {
			FeatureJob job = new FeatureJob(current, each);

			// The first rest jobs get one extra mention, e.g. 33 mentions over 10 threads gives
			// starts 0, 4 and 8 with length 4, then 12 to 30 with length 3, ending at 33; with
			// fewer mentions than threads the later jobs have length 0.
			if (rest > 0) {
				job.length++;
			}
			current += job.length;
			rest--;
			jobs.add(job);
		}
		return jobs;
	}

	/**
	 * Describes one contiguous slice of the mention collection; its adapters are built on the
	 * shared db, so it must be created after the connection is open.
	 */
	private static class FeatureJob {
		int start;
		int length;
		WikiExtractedPageAdapter pAdapter;
		MentionDocAdapter mAdapter;
		FeatureSetDocAdapter fAdapter;

		public FeatureJob(int start, int length) {
			this.start = start;
			this.length = length;
			this.pAdapter = new WikiExtractedPageAdapter(db);
			this.mAdapter = new MentionDocAdapter(db);
			this.fAdapter = new FeatureSetDocAdapter(db);

		}
	}

	private static class FeatureWorker implements Runnable {
		private FeatureJob job;
		private int id;

		public FeatureWorker(int id, FeatureJob job) {
			this.id = id;
			this.job = job;
		}

		/**
		 * Keeps the remaining candidates in their original order; if every candidate is a
		 * disambiguation page, the mention is left with an empty list.
		 */
		private void removeDisambiguationPage(Mention m) {
			ArrayList<Candidate> candidates = new ArrayList<Candidate>();
			for (Candidate c : m.getCandidates()) {
				if (disambSet.contains(c.getTitleId())) {
					continue;
				}
				candidates.add(c);
			}
			m.setCandidates(candidates);
		}

		@Override
		public void run() {
			// Tokenizers and the sentence splitter are created per thread so workers share none of
			// them; only the first tokenizer drops stopwords.
			StanfordNLPTokenizer swTokenizer = new StanfordNLPTokenizer();
			StanfordNLPTokenizer basicTokenizer = new StanfordNLPTokenizer();
			StanfordNLPSSplit sSplit = new StanfordNLPSSplit();
			swTokenizer.setStopwords(stopwords);
			int count = 0;
			System.out.println(id + ": starts from " + job.start + " to " + (job.start + job.length));

			while (count < job.length) {
				try {
					int before = count;
					// Asks for one more document than remains; the count check below stops at the
					// job's end.
					for (MentionDoc md : job.mAdapter.getMentionDocs(job.start + count, job.length - count + 1)) {
						if(count >= job.length)
							break;
						// Counted before processing, so a mention that fails or has no page is
						// skipped instead of retried.
						count++;

						System.out.println(id + ": processing mention: " + md.getSurface() + " with " + md.getCandidates().size()
								+ " candidates");

						try {
							WikiExtractedPage p = job.pAdapter.getPage(Integer.parseInt(md.getArticle().getSourceId()));
							if (p == null) {
								System.out.println("WARNING: There is no article Id " + md.getArticle().getSourceId());
								continue;
							}
							// Category links are stripped before the text is tokenized, so the
							// prepared text has none.
							p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));
							TextFactory tf = new TextFactory(p.getPlainText(), swTokenizer);
							tf.setBasicTokenizer(basicTokenizer);
							tf.setsSplit(sSplit);
							tf.prepareText();
							// Offsets must be set after prepareText and before prepareContext,
							// which builds the mention's context from them.
							tf.setOffsets(md.getStartOffset(), md.getEndOffset());
							tf.prepareContext();
							RefConceptHelper refConceptHelper = new RefConceptHelper.WikiPage(p, redirectMap);

							// remove disambiguation page from candidate list
							Mention m = WikiDocUtil.toMention(md);
							removeDisambiguationPage(m);

							System.out.println(id + ": extracting features...");
							FeatureFactory ff = null;

							// The CandidateFactory is shared by all workers, so building a
							// FeatureFactory is serialized; the slower extraction below runs
							// outside the lock.
							synchronized (cf) {
								ff = cf.loadFF(p.getPlainText(), tf, refConceptHelper, m);
								ff.id = id;
							
							}
							ff.extractFeatures(m, true);
							// The feature set is saved under the mention document's key.
							FeatureSetDoc fsd = WikiDocUtil.toFeatureSet(m, m.getCandidates(), md.getKey());
							job.fAdapter.save(fsd);
							System.out.println(id + ": saved " + fsd.getFeatureMap().size() + " feature sets");
							
						} catch (Exception e) {
							System.out.println("Unexpected Error in " + id);
							e.printStackTrace();
						}
					}
					// Stops when a fetch yields no new mentions, e.g. when the collection holds
					// fewer documents than the job expects, which would otherwise loop forever.
					if (count == before)
						break;
				} catch (MongoException e) {
					// Only MongoException from fetching or iterating documents reaches here; the
					// while loop then fetches again from start plus count at once.
					System.out.println("Reconnecting ...");
				}
			}
		}
	}
}
