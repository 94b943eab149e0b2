/*
 * Recomputes and stores feature sets for every mention already saved in Mongo. main connects to
 * Mongo and loads shared resources into static fields: the candidate factory, skip list,
 * disambiguation ids, redirect map and relatedness adapter. It then loads the mentions with their
 * existing feature sets and splits them into NTHREDS contiguous slices. Each FeatureWorker fetches
 * a mention's source article and builds its text and reference-concept helpers. It then obtains a
 * FeatureFactory from the shared CandidateFactory under a lock, extracts features and saves the
 * new set to the re_feature collection. initializeMongoConnection must run before partitionJobs,
 * because every FeatureJob builds its adapters from db.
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
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

@Deprecated
public class UpdateFeatures {
	/**
	 * number of thread for running machine learning jobs
	 */
	private static int NTHREDS = 20;
	
	private static String language = "en";
	
    private static MongoClient mongoClient;
    private static CandidateFactory cf;
    private static DB db;
    private static HashSet<String> skipList;
    private static String skipListFile = "../wikifier_data/en/test_skiplist.txt";
    private static String redirectMapFile = "../wikifier_data/en/redirect.map";
    private static String disambFile = "../wikifier_data/en/disamb_ids";
    private static HashSet<Integer> disambSet;
    private static HashMap<String, Integer> redirectMap;
    /**
     * mentions, mentionObjs and featureSets are filled together and sliced with the same bounds,
     * so entry i of each must describe the same mention.
     */
    private static ArrayList<MentionDoc> mentions;
    private static ArrayList<Mention> mentionObjs;
    private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
	private static ArrayList<FeatureSetDoc> featureSets;
	
	/**
	 * Steps run in a fixed order: connection, shared resources, mentions, slicing. The Mongo
	 * client and the SR adapter are closed only after every worker has finished.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException, SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException, InterruptedException {
    	TimerUtil timer = new TimerUtil();
		timer.start();
		
    	initializeMongoConnection();

    	initializeGlobalResources();
    	
    	loadMentions();
    	
		ArrayList<FeatureJob> jobs = partitionJobs();
		
		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		// partitionJobs always returns exactly NTHREDS jobs, so jobs.get(i) is valid for each
		// worker even when some slices are empty.
		for (int i=0; i<NTHREDS; i++) {
			System.out.println(i + ": start extracting features" );
			FeatureWorker worker = new FeatureWorker(i, jobs.get(i));
			executor.execute(worker);
		}
		
		executor.shutdown();
		// Wait until all threads are finish
		executor.awaitTermination(Long.MAX_VALUE, java.util.concurrent.TimeUnit.SECONDS);
		mongoClient.close();
		cf.getSrAdapter().close();
	    timer.end();
	    System.out.println(timer.totalTime());	    	
	}

    
	private static void initializeGlobalResources() throws IOException,
			ClassNotFoundException, SAXException, ParserConfigurationException,
			IllegalAccessException, InstantiationException {
		cf = new CandidateFactory();
		cf.setFeConfigFile("config/fe2.config");
		cf.loadFEConfig();
		
		skipList = new HashSet<String>();
		
		System.out.println("Loading skiplist...");
		InputFileManager inMgr = new InputFileManager(skipListFile);
    	String line = null;
    	// Skip-list lines are tab-separated, and columns 0, 2 and 4 are joined with '-', so a line
    	// with fields a b c d e becomes 'a-c-e'. A line with fewer than five columns throws
    	// ArrayIndexOutOfBoundsException.
    	while ((line = inMgr.readLine()) != null) {
    		line = line.trim();
    		String [] parts = line.split("\t");
			skipList.add(parts[0]+"-"+parts[2]+"-"+parts[4]);
		}
        inMgr.close();
        
        System.out.println("Loading disambiguation page list");
    	disambSet = new HashSet<Integer>();
    	inMgr = new InputFileManager(disambFile);
    	line = null;
    	// One page id per line; trimming lets padded lines parse, but a blank line throws
    	// NumberFormatException.
    	while ((line = inMgr.readLine()) != null) {
    		line = line.trim();
    		disambSet.add(Integer.parseInt(line));
		}
    	inMgr.close();
    	 
    	System.out.print("loading redirect map... ");
        redirectMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(redirectMapFile);
        
        System.out.println("loading SR RAF...");
    	RAFWikiSRAdapter wikiSRAdapter;
		// If the relatedness files cannot be opened, only a warning is printed, cf is given no SR
		// adapter here, and the run continues.
		try {
			wikiSRAdapter = new RAFWikiSRAdapter("../wikifier_data/en/sr/sr-testSkippedPlusEasyLinks/mwsr.dat",
					"../wikifier_data/en/sr/sr-testSkippedPlusEasyLinks/mwsrQuantiles.txt",
					"../wikifier_data/en/sr/sr-testSkippedPlusEasyLinks/raf");
	    	wikiSRAdapter.init();
	    	cf.setSrAdapter(wikiSRAdapter);
		}
		catch (Exception e) {
			System.out.println("WARNING: RAF for WikiSR cannot be loaded");
			e.printStackTrace();
		}
		
		cf.loadInferenceEngines();
		System.out.println("Done loading resources");
	}

	/**
	 * Credentials come from config/mongo.config; a missing password property makes toCharArray
	 * throw NullPointerException.
	 */
	private static void initializeMongoConnection() throws FileNotFoundException, IOException {
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
      	FileInputStream configIn = new FileInputStream("config/mongo.config");
      	try {
      		mongoConfig.load(configIn);
      	} finally {
      		configIn.close();
      	}
      	// Connect and socket timeouts are 60*60*1000 = 3,600,000 ms, one hour each;
      	// connectionsPerHost follows NTHREDS.
      	mongoClient = new MongoClient(Arrays.asList(
      		    new ServerAddress("db-node1.example", 27017),
      		    new ServerAddress("db-node2.example", 27017)
      		    ),new MongoClientOptions.Builder().autoConnectRetry(true)
      		    .connectTimeout(60*60*1000)
    			.socketTimeout(60*60*1000)
    			.connectionsPerHost(NTHREDS).build());
      	// Reads prefer secondary members; the database name is the language code plus wiki, e.g.
      	// enwiki.
      	mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
        db = mongoClient.getDB(language+"wiki");
        db.authenticate(
        	mongoConfig.getProperty("mongo_wiki.username"),
        	mongoConfig.getProperty("mongo_wiki.password").toCharArray()
        	);    
	}


	private static void loadMentions() throws FileNotFoundException, IOException {
		System.out.println("Loading mentions...");
		 mentions = new ArrayList<MentionDoc>();
		 featureSets = new ArrayList<FeatureSetDoc>();
		 // The two empty lists are passed in and filled by loadMentionsMongo alongside the
		 // returned Mention objects.
		 mentionObjs = ExperimentUtil.loadMentionsMongo(-1, "mention", "feature", mentions, featureSets);		
	}



	/**
	 * Splits the mentions into NTHREDS contiguous slices of total/NTHREDS, giving one extra
	 * mention to each of the first total%NTHREDS slices. For example, 45 mentions over 20 threads
	 * give five slices of 3 and fifteen of 2, and 15 + 30 = 45. With fewer mentions than threads,
	 * the trailing slices are empty.
	 */
	private static ArrayList<FeatureJob> partitionJobs() {
		System.out.println("Initializing jobs...");
		int totalCount = mentions.size();
		int each = totalCount / NTHREDS;
		int rest = totalCount % NTHREDS;
		
		ArrayList<FeatureJob> jobs = new ArrayList<FeatureJob>();
		
		int current = 0;
		for (int i=0; i<NTHREDS; i ++) {
			FeatureJob job = new FeatureJob(current, each);
			// rest goes negative once the extras are given out; only rest > 0 is tested.
			if (rest > 0) job.length ++;
			// subList gives views backed by the shared lists, and the three views use the same
			// bounds.
			job.mentions = mentions.subList(current, current+job.length);
			job.mentionObjs = mentionObjs.subList(current, current+job.length);
			job.featureSets = featureSets.subList(current, current+job.length);
			current += job.length;
			rest --;
			jobs.add(job);
		}
		return jobs;
	}

	private static class FeatureJob {
		int start;
		int length;
		List<MentionDoc> mentions;
		List<Mention> mentionObjs;
		List<FeatureSetDoc> featureSets;
		FeatureSetDocAdapter fAdapter;
		WikiExtractedPageAdapter pAdapter;
		
		/**
		 * Each job gets its own feature and page adapters on the shared db, so db must be set
		 * before any job is built.
		 */
		public FeatureJob(int start, int length) {
			this.start = start;
			this.length = length;
			fAdapter = new FeatureSetDocAdapter(db, "re_feature");
			pAdapter = new WikiExtractedPageAdapter(db);
		}
	}
	
	private static class FeatureWorker implements Runnable {
		private FeatureJob job;
		private int id;
		
		public FeatureWorker(int id, FeatureJob job) {
			this.id = id;
			this.job = job;
		}
		
		@Override
		public void run() {
	        // Each worker builds its own tokenizer, using the shared stopword set.
	        StanfordNLPTokenizer swTokenizer = new StanfordNLPTokenizer();
	        swTokenizer.setStopwords(stopwords);
			int count = 0;
			System.out.println( id + ": starts from " + job.start + " to " + (job.start+job.length));
			// The outer loop restarts the inner one after a MongoException escapes it. The inner
			// loop resumes at count, which is advanced before a mention is processed, so a failure
			// before the increment retries that mention and a failure after it moves on.
			while (count<job.length) {
				
				try {
					for (int i=count; i<job.length; i++) {
						MentionDoc md = job.mentions.get(i); 
						Mention mentionObj = job.mentionObjs.get(i);
						
						FeatureSetDoc oldFSD = job.featureSets.get(i);

						if (count >= job.length) break;
						count ++;
						
						
						System.out.println(id + ": processing mention: " + md.getSurface() + " with " + md.getCandidates().size() + " candidates" );
						
						try {
							
							// Source ids are stored as strings and parsed to int; a non-numeric id
							// throws NumberFormatException, which the catch below logs before the
							// next mention.
							WikiExtractedPage p = job.pAdapter.getPage(Integer.parseInt(md.getArticle().getSourceId()));
							// A mention whose article is missing is skipped; count was already
							// advanced, so it is not revisited.
							if (p == null) {
								System.out.println("WARNING: There is no article Id " + md.getArticle().getSourceId());
								continue;
							}
							// remove category links
							p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));
							// The text with category links removed feeds both the TextFactory and
							// loadFF.
							TextFactory tf = new TextFactory(p.getPlainText(), swTokenizer);
							RefConceptHelper refConceptHelper = new RefConceptHelper.WikiPage(p, redirectMap);
							refConceptHelper.initializeIndexes();	
							System.out.println(id+": extracting features..." );
							FeatureFactory ff = null;
							
							Mention m = mentionObj;
							
							// cf is shared by all workers, so only creating the FeatureFactory and
							// setting its id are serialized; extractFeatures runs outside the
							// lock, in parallel.
							synchronized(cf) {
								ff = cf.loadFF(p.getPlainText(), tf, refConceptHelper, m);
								ff.id = id;
							}
							
							ff.extractFeatures(m, true);

							// The new feature set is built from the candidates just scored and
							// keyed with the stored mention's key, then written to re_feature
							// through this job's own adapter.
							FeatureSetDoc fsd = WikiDocUtil.toFeatureSet(m, m.getCandidates(), md.getKey());
							
							job.fAdapter.save(fsd);
							System.out.println(id + ": saved " + fsd.getFeatureMap().size() + " feature sets");

						}
						catch (Exception e) {
							// Any other per-mention failure is logged, and the loop moves on to
							// the next mention.
							System.out.println("Unexpected Error in "+ id);
							e.printStackTrace();
						}
					}
				}
				catch (MongoException e) {
					System.out.println("Reconnecting ...");
				}
			}
			
			
		}
	}


}
