/*
 * Finds candidate entities for each TAC 2013 entity-linking query and saves each query as a
 * MentionDoc in the MongoDB collection "tac_mention", then scores the stored mentions. main runs
 * fixed steps in order: read arguments, load the shared resources, open Mongo, split the queries
 * into jobs, run one worker per job on a thread pool, wait for all of them, evaluate, and close
 * connections. Mongo must be connected before partitionJobs, because each CandidateJob builds its
 * adapter from the static db. Workers share the static candidate factory, title map, entity map
 * and stopword set. Each worker has its own job, adapter and tokenizers.
 */
package edu.melvatix.websail.el.main.experiment.tac;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocPerformanceUtil;
import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.data.tac.TACDataReader;
import edu.melvatix.websail.el.data.tac.TACEntityUtil;
import edu.melvatix.websail.el.data.tac.TACQuery;
import edu.melvatix.websail.el.data.tac.TACTextProcessor;
import edu.melvatix.websail.el.exception.FactoryEmptyResourceException;
import edu.melvatix.websail.el.exception.FactoryInvalidInputException;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.xml.sax.SAXException;

/**
 * Extract candidates for TAC2013 queries and store them into MongoDB
 */
public class BuildTACCandidates {
	
	/**
	 * Sets both the pool size and the number of jobs. It is raised to 6 in test mode before the
	 * pool and the jobs are created, so the two stay equal.
	 */
	private static int NTHREDS = 4;
	/**
	 * In this class the value is only set from arguments and printed.
	 */
	private static int cacheSize = 400000;
	private static String language = "en";

	private static String titleMapFile = "../wikifier_data/en/en_id_title.map";
	private static String tacDocDirectory = "../wikifier_data/websail_tac_data/docs/2013";
	private static String tacQueryFile =  "../wikifier_data/tac_data/queries/" 
			+ "LDC2013E90_TAC_2013_KBP_English_Entity_Linking_Evaluation_Queries_and_Knowledge_Base_Links_V1.1/data/tac_2013_kbp_english_entity_linking_evaluation_queries.xml";
	private static String tacGoldFile =  "../wikifier_data/tac_data/queries/" 
			+ "LDC2013E90_TAC_2013_KBP_English_Entity_Linking_Evaluation_Queries_and_Knowledge_Base_Links_V1.1/data/tac_2013_kbp_english_entity_linking_evaluation_KB_links.tab";
	
	private static String entityMapFile = "../wikifier_data/websail_tac_data/ref/2009/TAC_entities.map";
	/**
	 * Maps TAC entity ids to page ids. Together with titleMap it turns a query's gold entity id
	 * into a WikiTitle.
	 */
	private static HashMap<String, Integer> entityMap;
	
	private static MongoClient mongoClient;
	private static CandidateFactory cf;
	
	private static Connection trieConn;
	private static Connection[] trieConnPool;
	
	private static DB db;
	
	/**
	 * In test mode no trie database connections are opened, the trie cache loads without them, and
	 * none are closed at the end.
	 */
	private static boolean isTest = false;
	
	private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
	
	/**
	 * Maps page id to title. It is used for gold titles and to overwrite candidate titles before
	 * saving.
	 */
	private static HashMap<Integer, String> titleMap;

	private static ArrayList<TACQuery> tacQueries;

	
	public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, InterruptedException, SAXException, ParserConfigurationException {
		
		initializeParameters(args);
		
		initializeGlobalResources();
		
		initializeMongoConnection();
		
		ArrayList<CandidateJob> jobs = partitionJobs();
		
		long start_time = System.currentTimeMillis();
		
	    // Each job runs on its own thread. shutdown followed by awaitTermination with
	    // Long.MAX_VALUE blocks until every worker finishes, so evaluation only sees complete
	    // results.
	    ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
	    
	    for (int i = 0; i < NTHREDS; i++) {
	    	System.out.println(i + ": start extracting candidates");
	    	CandidateWorker worker = new CandidateWorker(jobs.get(i));
	    	executor.execute(worker);
	    }

	    executor.shutdown();
	    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
	    
	    System.out.println("Evaluating MentionDoc");
	    MentionDocAdapter mda = new MentionDocAdapter(db, "tac_mention");
	    WikiDocPerformanceUtil.evalMentionDoc(mda);
	    
	    System.out.println("Done");

	    long end_time = System.currentTimeMillis();
	    long difference = end_time - start_time;
	    // Prints whole minutes plus the remaining seconds. For example, 125000 ms gives 2 min and
	    // 125 - 120 = 5 sec.
	    System.out.println("time:"+ 
	             String.format("%d min, %d sec", 
	             TimeUnit.MILLISECONDS.toMinutes(difference),
	             TimeUnit.MILLISECONDS.toSeconds(difference) - 
	             TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference)) ));
		
		mongoClient.close();
		// The connections are only closed in non-test mode, because that is the only mode that
		// opened them.
		if (!isTest){
			trieConn.close();
			for (Connection conn : trieConnPool){
				conn.close();
			}
		}
	}
	
	private static void initializeParameters(String[] args){
		if (args.length < numArgs()){
			printInstruction();
			System.out.println("Assume default setting...");
		}else{
			// Boolean.valueOf gives true only for "true" in any case. Any other text means
			// non-test mode.
			isTest = Boolean.valueOf(args[0]);
			language = args[1];
			cacheSize = Integer.parseInt(args[2]);
		}
		System.out.println("Start processing with ");
		System.out.println("- isTest: " + isTest);
		System.out.println("- language: " + language);
		System.out.println("- cache size: " + cacheSize);
	}
	
	private static void initializeGlobalResources() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException, SAXException, ParserConfigurationException{
		
		// This must run before connectDB(NTHREDS) and partitionJobs, so the connection pool, the
		// jobs and the thread count all match.
		if (isTest){
			NTHREDS = 6;
		}
		
		System.out.println("Initialize Trie");
		cf = new CandidateFactory();
		if (!isTest){
			trieConn = cf.connectDB();
			// One main connection plus one per thread is handed to the trie cache loader.
			trieConnPool = cf.connectDB(NTHREDS);
			cf.loadTrieCache(trieConn, trieConnPool);		
		}else{
			cf.loadTrieCache();
		}
		
		
		System.out.println("load title map...");
		titleMap = GeneralUtils.getIDToTitleMapFromFile(titleMapFile);
		
		System.out.println("load TAC queries ...");
		tacQueries = TACDataReader.loadEvaluationQueries(tacQueryFile, tacGoldFile);
		
		System.out.println("load Entity Map ...");
		entityMap = TACEntityUtil.loadEntityIdMap2PageId(entityMapFile);
	}
	
	private static void initializeMongoConnection() throws FileNotFoundException, IOException{
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
		// Credentials come from config/mongo.config under the mongo_wiki.username and
		// mongo_wiki.password keys. The stream is closed even if loading fails.
		FileInputStream configStream = new FileInputStream("config/mongo.config");
		try {
			mongoConfig.load(configStream);
		} finally {
			configStream.close();
		}
		mongoClient =  new MongoClient(Arrays.asList(
			new ServerAddress("mongo-node1.example", 27017),
			new ServerAddress("mongo-node2.example", 27017)));
		// Reads may be served by secondary members when they are available.
		mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
		// The database name is the language code plus "wiki", for example "enwiki" for "en".
		db = mongoClient.getDB(language + "wiki");
		db.authenticate(mongoConfig.getProperty("mongo_wiki.username"), 
				mongoConfig.getProperty("mongo_wiki.password").toCharArray());
	}
	
	/**
	 * Splits the queries into NTHREDS contiguous slices and gives the remainder one query each to
	 * the first slices. For example, 10 queries on 4 threads gives each = 2 and extra = 2, so the
	 * sizes are 3,3,2,2 over [0,3), [3,6), [6,8) and [8,10). With fewer queries than threads, some
	 * jobs are empty. The slices are subList views of tacQueries.
	 */
	public static ArrayList<CandidateJob> partitionJobs(){
		System.out.println("initializing jobs...");
		ArrayList<CandidateJob> jobs = new ArrayList<CandidateJob>();
		int total = tacQueries.size();
		int each = total/NTHREDS;
		int extra = total % NTHREDS;
		int count = 0;
		for (int i = 0; i < NTHREDS; i++){
			int num = each;
			if (i < extra){
				num++;
			}
			CandidateJob job = new CandidateJob(tacQueries.subList(count, count + num));
			jobs.add(job);
			job.id = i;
			count += num;
		}
		return jobs;
	}
	
	/**
	 * One worker's slice of queries plus its own adapter to the "tac_mention" collection.
	 */
	private static class CandidateJob{
		private List<TACQuery> queries;
		private MentionDocAdapter mAdapter;
		public int id;
		
		public CandidateJob(List<TACQuery> queries){
			this.queries = queries;
			this.mAdapter = new MentionDocAdapter(db, "tac_mention");
		}

		public List<TACQuery> getQueries() {
			return queries;
		}
		
		public MentionDocAdapter getmAdapter() {
			return mAdapter;
		}
	}
	
	private static class CandidateWorker implements Runnable{

		private CandidateJob job;
		
		public CandidateWorker(CandidateJob job){
			this.job = job;
		}
		
		@Override
		public void run() {
			StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();
			StanfordNLPTokenizer nswTokenizer = new StanfordNLPTokenizer();
			nswTokenizer.setStopwords(stopwords);
			for (TACQuery query : job.getQueries()){
				// The cleaned name is written back into the shared query object, not into a copy
				// made here.
				query.setName(TACTextProcessor.cleanSurfaceForm(query.getName()));
				TACDocument p = TACDataReader.loadTACDocument(query.getDocId(), tacDocDirectory);
				if (p == null){
					System.out.println("WARNING: No article Id: " + query.getDocId());
				}else{
					p.setFullText(TACTextProcessor.cleanText(p.getFullText()));
					if (p.getFullText() == null || p.getFullText().trim().equals("")){
						System.out.println("WARNING: article Id " + p.getId() + " has empty text");
					}else{
						WikiTitle target = TACEntityUtil.entityToWikiTitle(query.getEntityId(), 
								entityMap, titleMap);
						MentionDoc mention = null;
						// Invalid-input and empty-resource failures skip the query with continue.
						// Any other exception is printed, and control falls through with mention
						// still null, so it is reported as a null mention.
						try{
							mention = processQuery(query, p.getFullText(), target, tokenizer);
						}catch(FactoryInvalidInputException e){
							System.out.println("WARNING: Empty Surface from " + query.getQueryId());
							continue;
						}catch(FactoryEmptyResourceException e){
							System.out.println("ERROR: Empty Resource from " + query.getQueryId());
							continue;
						}catch(Exception e){
							System.err.println(job.id + ": Unexpected Error when finding candidate for a query " 
										+ query.getQueryId() + " from article Id: " + query.getDocId());
							e.printStackTrace();
						}
						if (mention != null){
							// modifying candidate title
							for (CandidateDoc candidate : mention.getCandidates()){
								String title = titleMap.get(candidate.getConcept().getTitleId());
								if (title != null){
									candidate.getConcept().setTitle(title);
								}
							}
							System.out.println("SAVED\t\t" + query.getQueryId());
							job.getmAdapter().save(mention);
						}else{
							System.out.println("ERROR: Null mention from " + query.getQueryId());
						}
					}
				}
			}
			
		}
		
		/**
		 * Builds a MentionDoc from the query's name and its begin and end offsets, with the gold
		 * title and an article source holding the query id and document id. The surface is passed
		 * through expandIfLastName, using the article text and stopwords, before the candidate
		 * factory fills in candidates. Candidates are therefore looked up for the possibly
		 * expanded surface.
		 */
		private MentionDoc processQuery(TACQuery q, String articleText,
				WikiTitle target, Tokenizer tokenizer) 
				throws IOException, FactoryInvalidInputException, FactoryEmptyResourceException {
				MentionDoc m = new MentionDoc("", q.getName(), 0, 0, q.getBegin(), q.getEnd());
				m.setGold(target);
				m.setArticle(new ArticleSource.EmptyAS(q.getQueryId() + "", q.getDocId()));
				
				m.setSurface(TACTextProcessor.expandIfLastName(m.getSurface(), articleText, stopwords));
				cf.setCandidateDocs(m, tokenizer);
				return m;
		}
	}

	/**
	 * Matches the three arguments listed by printInstruction and read by initializeParameters.
	 */
	public static int numArgs(){
		return 3;
	}
	
	public static void printInstruction(){
		System.out.println("Need 3 arguments: ");
		System.out.println("- isTesting?");
		System.out.println("- language");
		System.out.println("- cache size");
	}

	
	
}
