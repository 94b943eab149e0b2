/*
 * Extracts feature sets for the mentions in the tac_mention collection and saves them to
 * tac_feature, spreading the work over a fixed pool of worker threads. main opens the database
 * connection and then loads shared static resources: the mention list, a candidate factory with
 * corpus statistics, n-gram and ontology models, an optional relatedness adapter, and the set of
 * disambiguation page ids. It then slices the mention list into one contiguous job per thread.
 * Each worker loads a mention's source document, builds its text context, drops
 * disambiguation-page candidates, extracts features through the shared factory and saves the
 * result. The static fields are assigned before any worker starts.
 */
package edu.melvatix.websail.el.main.experiment.tac;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.websail.el._archive.FeatureFactory;
import edu.melvatix.websail.el.adapter.sr.RAFWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.data.tac.TACDataReader;
import edu.melvatix.websail.el.data.tac.TACTextProcessor;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.xml.sax.SAXException;

public class ExtractTACFeatures {
	/**
	 * Sets both the pool size and the number of jobs; partitionJobs makes exactly this many
	 * slices, which is what lets main call jobs.get(i) for each thread index.
	 */
	private static int NTHREDS = 25;
	private static String language = "en";
	private static MongoClient mongoClient;
	private static CandidateFactory cf;
	private static DB db;
	private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;

	/**
	 * Plain text file with one page id per line; each line is trimmed and parsed as an integer, so
	 * a blank or non-numeric line throws NumberFormatException and stops startup.
	 */
	private static String disambFile = "../wikifier_data/en/disamb_ids";
	private static String tacDocDirectory = "../wikifier_data/websail_tac_data/docs/2013";
	private static HashSet<Integer> disabmSet;

	/**
	 * Every job holds a subList view into this list, so the list must not be structurally changed
	 * once partitionJobs has run.
	 */
	private static ArrayList<MentionDoc> mentions;

	public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException, InterruptedException, SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException {

		TimerUtil timer = new TimerUtil();
		timer.start();

		// Must run first: initializeGlobalResources reads mentions through db, and each FeatureJob
		// constructor builds an adapter on db.
		initializeMongoConnection();
		initializeGlobalResources();
		ArrayList<FeatureJob> jobs = partitionJobs();
		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		for (int i = 0; i < NTHREDS; i++) {
			System.out.println(i + ": start extracting features");
			FeatureWorker worker = new FeatureWorker(i, jobs.get(i));
			executor.execute(worker);
		}
		executor.shutdown();
		// Blocks until every worker has finished, so the client and relatedness adapter below are
		// closed only after no worker can still use them.
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

		System.out.println("Done");
		timer.end();
		System.out.println(timer.totalTime());

		mongoClient.close();
		cf.getSrAdapter().close();

	}

	private static void initializeGlobalResources() throws IOException, ClassNotFoundException, SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException {
		System.out.println("Counting mentions...");
		MentionDocAdapter mAdapter = new MentionDocAdapter(db, "tac_mention");
		mentions = new ArrayList<>();
		for (MentionDoc md : mAdapter.getMentionDocs(0)) {
			mentions.add(md);
		}

		cf = new CandidateFactory();

		// load disambiguation list
		System.out.println("Loading disambiguation page list");
		disabmSet = new HashSet<>();
		InputFileManager inMgr = new InputFileManager(disambFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			line = line.trim();
			disabmSet.add(Integer.parseInt(line));
		}
		inMgr.close();

		System.out.println("loading WDA stats");
		String articleStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/" + "articles.stat";
		String contextStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/" + "contexts.stat";
		// TODO: existence checking
		CorpusStat articleStat = CorpusStatSerializer.deserialize(articleStatFile);
		CorpusStat contextStat = CorpusStatSerializer.deserialize(contextStatFile);
		cf.setArticleStat(articleStat);
		cf.setContextStat(contextStat);

		System.out.println("loading NGram Model");
		cf.loadNGramModel();

		System.out.println("loading Ontology...");
		cf.loadDBP();

		System.out.println("loading Ontology NGram Model...");
		cf.loadOntNGramModel();

		System.out.println("loading SR RAF...");
		// A failure here is only logged, so extraction carries on without a relatedness adapter
		// being set on the factory.
		try {
			RAFWikiSRAdapter wikiSRAdapter = new RAFWikiSRAdapter("/var/sr/mwsr.dat",
					"/var/sr/mwsrQuantiles.txt", "/var/sr/big_data");
			wikiSRAdapter.init();
			cf.setSrAdapter(wikiSRAdapter);
		} catch (Exception e) {
			System.out.println("WARNING: RAF for WikiSR cannot be loaded");
			e.printStackTrace();
		}

		System.out.println("Done loading resources");
	}

	private static void initializeMongoConnection() throws FileNotFoundException, IOException {
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
		try (FileInputStream configIn = new FileInputStream("config/mongo.config")) {
			mongoConfig.load(configIn);
		}
		mongoClient = new MongoClient(Arrays.asList(new ServerAddress("db-node1.example", 27017), new ServerAddress("db-node2.example", 27017)));
		// Reads may go to secondary members of the replica set when one is available.
		mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
		db = mongoClient.getDB(language + "wiki");
		// The credentials are read from config/mongo.config; if the password key is absent,
		// getProperty returns null and toCharArray throws NullPointerException.
		db.authenticate(mongoConfig.getProperty("mongo_wiki.username"), mongoConfig.getProperty("mongo_wiki.password").toCharArray());
	}

	private static ArrayList<FeatureJob> partitionJobs() {
		System.out.println("Initializing jobs...");
		int totalCount = mentions.size();
		// The remainder is spread one extra mention per job from the front. Example: 103 mentions
		// over 25 threads gives each=4 and rest=3, so jobs 0 to 2 get 5 mentions and the other 22
		// get 4 (15+88=103), starting at 0, 5, 10, 15, 19 and so on.
		int each = totalCount / NTHREDS;
		int rest = totalCount % NTHREDS;
		ArrayList<FeatureJob> jobs = new ArrayList<>();
		int current = 0;
		for (int i = 0; i < NTHREDS; i++) {
			FeatureJob job = new FeatureJob(current, each);
			if (rest > 0) {
				job.length++;
			}
			job.mentions = mentions.subList(current, current + job.length);
			current += job.length;
			// rest keeps falling below zero once the remainder is used up; only rest > 0 is
			// tested, so that has no effect.
			rest--;
			jobs.add(job);
		}
		return jobs;
	}

	/**
	 * One worker's slice of the mention list, with its own feature adapter on the shared db for
	 * saving results.
	 */
	private static class FeatureJob {
		int start;
		int length;
		List<MentionDoc> mentions;
		FeatureSetDocAdapter fAdapter;

		public FeatureJob(int start, int length) {
			this.start = start;
			this.length = length;
			fAdapter = new FeatureSetDocAdapter(db, "tac_feature");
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
		 * Keeps the candidates in their original order but drops any whose title id is in
		 * disabmSet, then replaces the mention's candidate list with the filtered one.
		 */
		private void removeDisambiguationPage(Mention m) {
			ArrayList<Candidate> candidates = new ArrayList<Candidate>();
			for (Candidate c : m.getCandidates()) {
				if (disabmSet.contains(c.getTitleId())) {
					continue;
				}
				candidates.add(c);
			}
			m.setCandidates(candidates);
		}

		@Override
		public void run() {
			// Each worker builds its own tokenizer and gives it the shared stop-word set.
			StanfordNLPTokenizer swTokenizer = new StanfordNLPTokenizer();
			swTokenizer.setStopwords(stopwords);
			int count = 0;
			System.out.println(id + ": starts from " + job.start + " to " + (job.start + job.length));
			// count is the number of mentions already attempted. If a MongoException escapes the
			// inner loop, this loop restarts it at index count, so work resumes after the last
			// mention that was counted.
			while (count < job.length) {
				try {
					for (int i = count; i < job.length; i++) {
						MentionDoc md = job.mentions.get(i);
						if (count >= job.length) {
							break;
						}
						// The counter is raised before the mention is processed, so a mention that
						// fails or is skipped is not tried again after a reconnect.
						count++;
						System.out.println(id + ": processing mention: " + md.getSurface() + " with " + md.getCandidates().size() + " candidates");
						try {
							TACDocument p = TACDataReader.loadTACDocument(md.getArticle().getSourceName(), tacDocDirectory);
							// A mention whose source document cannot be loaded is skipped with a
							// warning, and no feature set is saved for it.
							if (p == null) {
								System.out.println("WARNING: There is no article Id " + md.getArticle().getSourceName());
								continue;
							}
							// The cleaned text replaces the document text, and both the
							// TextFactory and the FeatureFactory are then built from it.
							p.setFullText(TACTextProcessor.cleanText(p.getFullText()));
							TextFactory tf = new TextFactory(p.getFullText(), swTokenizer);
							tf.prepareText();
							// TODO: should use proper text offset
							tf.setOffsets(md.getStartOffset(), md.getEndOffset());
							tf.prepareContext();
							RefConceptHelper refConceptHelper = new RefConceptHelper.Empty();
							Mention m = WikiDocUtil.toMention(md);
							removeDisambiguationPage(m);
							System.out.println(id + ": extracting features...");
							FeatureFactory ff = cf.loadFF(p.getFullText(), tf, refConceptHelper, m);
							ff.extractFeatures(m, true);
							// md.getKey() ties the saved feature set to the mention it came from.
							FeatureSetDoc fsd = WikiDocUtil.toFeatureSet(m, m.getCandidates(), md.getKey());
							job.fAdapter.save(fsd);
							System.out.println(id + ": saved " + fsd.getFeatureMap().size() + " feature sets");
						} catch (Exception e) {
							System.out.println("Unexpected Error in " + id);
							e.printStackTrace();
							continue;
						}
					}
				} catch (MongoException e) {
					System.out.println("Reconnecting ...");
				}
			}
		}
	}
}
