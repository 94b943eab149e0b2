/*
 * Builds candidate MentionDocs for linked mentions listed in a tab-separated skip list and saves
 * them to MongoDB. main reads parameters, loads the shared resources (skip list, trie candidate
 * cache, title map, allowed concept ids) and connects to the database. It then splits the skip
 * list into NTHREDS jobs, each with its own save quota. A fixed thread pool runs one
 * CandidateWorker per job. Once all have finished, main evaluates the saved mentions, prints the
 * elapsed time and closes the connections. The setup order matters: test mode changes NTHREDS
 * before the pool size is used, and CandidateJob constructors read db, so partitionJobs must come
 * after initializeMongoConnection.
 */
package edu.melvatix.websail.el.main.experiment.wikipedia.archive;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocPerformanceUtil;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.exception.FactoryEmptyResourceException;
import edu.melvatix.websail.el.exception.FactoryInvalidInputException;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;

@Deprecated
public class BuildCandidates {
	/**
	 * Sets the number of jobs, pool threads, trie pool connections and MongoDB connections per
	 * host; test mode lowers it to 6.
	 */
	private static int NTHREDS = 25;
	private static int cacheSize = 400000;
	private static String language = "en";
	private static String skipListFile = "../wikifier_data/en/test_skiplist.txt";
	private static String titleMapFile = "../wikifier_data/en/en_id_title.map";
	private static String conceptListFile = "../wikifier_data/en/all_non_redirect_ids_or_disamb_or_listof";
	private static HashSet<Integer> conceptList;

	private static MongoClient mongoClient;
	private static ArrayList<String> skipList;
	private static CandidateFactory cf;
	private static Connection trieConn;
	private static Connection[] trieConnPool; 
	private static DB db;
	private static boolean isTest = false;
	private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
	private static HashMap<Integer, String> titleMap;
	/**
	 * Split across jobs as per-worker limits on saved mentions.
	 */
	private static int totalMentions = 100000;	// total mention can be extracted

	/**
	 * Build candidates for mention 
	 */
	public static void main(String[] args) throws IOException,
			InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException, InterruptedException {
				
		// initialize parameters
		initializeParameters(args);
		
		// initialize global resources
		initializeGlobalResources();		
		
		// initialize mongo connection
		initializeMongoConnection();
				
		// initialize workers and jobs
		ArrayList<CandidateJob> jobs = partitionJobs();
		
		// Timing starts after loading and partitioning, so it measures only candidate building and
		// evaluation.
		long start_time = System.currentTimeMillis();
		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		// partitionJobs returns exactly NTHREDS jobs, so jobs.get(i) is always in range.
		for (int i = 0; i < NTHREDS; i++) {
			System.out.println(i + ": start extracting candidates");
			CandidateWorker worker = new CandidateWorker(jobs.get(i));
			executor.execute(worker);
		}
		executor.shutdown();
		// A Long.MAX_VALUE timeout means this waits until every worker has finished before
		// evaluation starts.
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		
		System.out.println("Evaluating MentionDoc");
		MentionDocAdapter mda = new MentionDocAdapter(db);
		WikiDocPerformanceUtil.evalMentionDoc(mda);
		
		System.out.println("Done");
		
		long end_time = System.currentTimeMillis();
		long difference = (end_time - start_time);
		// Prints whole minutes plus the leftover seconds: 125000 ms gives 2 min and 125 - 120 = 5
		// sec.
		System.out.println("time:" + String.format("%d min, %d sec", 
			    TimeUnit.MILLISECONDS.toMinutes(difference),
			    TimeUnit.MILLISECONDS.toSeconds(difference) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
			));
		
		mongoClient.close();
		// Trie connections are opened only outside test mode, so only then are they closed.
		if (!isTest) {
			trieConn.close();			
			for (Connection conn : trieConnPool) {
				conn.close();			
			}
		}
	}

	private static void initializeParameters(String[] args) {
		// With fewer than four arguments all defaults stay; extra arguments are ignored.
		// Boolean.valueOf yields true only for "true" in any letter case.
		if (args.length < numArgs()) {
			printInstruction();
			System.out.println("Assume default setting...");
		}
		else {
			isTest = Boolean.valueOf(args[0]);
			language = args[1];
			cacheSize = Integer.parseInt(args[2]);
			skipListFile = args[3];
		}
		
		System.out.println("Start processing with ");
		System.out.println("- isTest: " + isTest);
		System.out.println("- language: " + language);
		System.out.println("- cache size: " + cacheSize);
		System.out.println("- output file for skiplist: " + skipListFile);
	}

	private static void initializeGlobalResources() throws IOException,
			InstantiationException, IllegalAccessException,
			ClassNotFoundException, SQLException {
		if (isTest) {
			NTHREDS = 6;
		}
		
		//load skiplist
		System.out.println("Loading skiplist...");
		skipList = new ArrayList<String>();
		InputFileManager inMgr = new InputFileManager(skipListFile);
		String line = null;
		int lineNum = 0;
		while((line = inMgr.readLine()) != null){
			line = line.trim();
			skipList.add(line);
			lineNum++;
			// lineNum is checked after the increment, so test mode keeps 346 lines.
			if (lineNum > 345 && isTest) {
				break;
			}
		}
		inMgr.close();	
		
		//create TRIE connection and load LRU cache
		System.out.println("Initialize Trie");
		cf = new CandidateFactory();
		// Outside test mode the trie cache is loaded using one shared connection plus a pool of
		// NTHREDS connections; test mode loads it without them.
		if (!isTest) {
			trieConn = cf.connectDB();
			trieConnPool = cf.connectDB(NTHREDS);
			cf.loadTrieCache(trieConn, trieConnPool);
		}	
		else {
			cf.loadTrieCache();
		}
	
		//load title map
		System.out.println("load title map...");
		titleMap = GeneralUtils.getIDToTitleMapFromFile(titleMapFile);

		//load list of title ids
		System.out.println("load title ids");
		conceptList = new HashSet<Integer>();
		inMgr = new InputFileManager(conceptListFile);
		line = null;
		while((line = inMgr.readLine()) != null){
			line = line.trim();
			// Each line must be a single integer; any other text throws NumberFormatException and
			// aborts startup.
			conceptList.add(Integer.parseInt(line));		
		}
		inMgr.close();	
	}

	private static void initializeMongoConnection()
			throws FileNotFoundException, IOException {
		//connect mongo
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
        builder.autoConnectRetry(true);
        builder.connectionsPerHost(NTHREDS);
    
		FileInputStream mongoConfigIn = new FileInputStream("config/mongo.config");
		try {
			mongoConfig.load(mongoConfigIn);
		} finally {
			mongoConfigIn.close();
		}
		mongoClient = new MongoClient(Arrays.asList(new ServerAddress("mongo-a.example", 27017), 
				new ServerAddress("mongo-b.example", 27017)),builder.build());
		
		// With secondaryPreferred, reads go to a secondary when one is available.
		mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
		// The database name is built from the language, for example "enwiki" for "en".
		db = mongoClient.getDB(language + "wiki");
		db.authenticate( mongoConfig.getProperty("mongo_wiki.username"), mongoConfig.getProperty("mongo_wiki.password").toCharArray() ); 
	}

	/**
	 * partition mentions into different jobs
	 */
	public static ArrayList<CandidateJob> partitionJobs(){
		System.out.println("initializing jobs...");
		ArrayList<CandidateJob> jobs = new ArrayList<CandidateJob>();
		
		// Lines and quotas are split as evenly as possible, and the first jobs take the remainder.
		// With 346 lines and 6 threads, each is 57 and extra is 4, so jobs 0 to 3 get 58 lines and
		// jobs 4 and 5 get 57. The 100000 quota likewise gives 16667 to the first four jobs and
		// 16666 to the rest.
		int total = skipList.size();
		int each = total / NTHREDS;
		int extra = total % NTHREDS;
		int count = 0;
		int mentionEachCount= totalMentions / NTHREDS;
		int mentionExtra = totalMentions % NTHREDS;
		
		for (int i = 0; i < NTHREDS; i++) {
			// article count
			int num = each;
			if (i < extra) {
				num++;
			}
			
			//mention count
			int mentionCount = mentionEachCount;
			if (i < mentionExtra) {
				mentionCount++;
			}
			
			// Each job gets a contiguous subList view of the shared skip list, and count moves
			// past it, so no line goes to two jobs.
			CandidateJob job = new CandidateJob(skipList.subList(count, count + num));
			jobs.add(job);
			job.id = i;
			job.total = mentionCount;
			count += num;
		}
		return jobs;
	}

	public static int numArgs(){
		return 4;
	}
	
	public static void printInstruction(){
		System.out.println("Need " + numArgs() + " arguments: ");		
		System.out.println("- isTesting?");
		System.out.println("- language");		
		System.out.println("- cache size");
		System.out.println("- output file for skiplist file");
	}
	
	/**
	 * One worker's share of skip-list lines, with its own page and mention adapters on the shared
	 * db. id is used in log messages; total is the maximum number of mentions to save.
	 */
	private static class CandidateJob{		
		private List<String> skipList;
		private WikiExtractedPageAdapter aAdapter;
		private MentionDocAdapter mAdapter;
		public int id;
		public int total;
		
		public CandidateJob(List<String> skipList){
			this.skipList = skipList;
			this.mAdapter = new MentionDocAdapter(db, "mention");
			this.aAdapter = new WikiExtractedPageAdapter(db);
		}

		public List<String> getSkipList() {
			return skipList;
		}

		public WikiExtractedPageAdapter getaAdapter() {
			return aAdapter;
		}

		public MentionDocAdapter getmAdapter() {
			return mAdapter;
		}	
	}
	
	private static class CandidateWorker implements Runnable {
		private CandidateJob job;
		
		public CandidateWorker(CandidateJob job) {
			super();
			this.job = job;
		}

		@Override
		public void run() {
			int totalMentionSaved = 0;
			// The stop-word tokenizer builds the context window in processLink; the plain one is
			// passed to the candidate factory.
			StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();
			StanfordNLPTokenizer nswTokenizer = new StanfordNLPTokenizer();
			nswTokenizer.setStopwords(stopwords);
			
			for (String line : job.getSkipList()) {
				// Each line needs at least five tab-separated columns: column 0 is the article id,
				// 2 the link offset, 3 the target title and 4 the target id. Column 1 is not read.
				String[] parts = line.split("\t");
				int articleId = Integer.valueOf(parts[0]);
				int targetId = Integer.valueOf(parts[4]);
				String targetTitle = parts[3];
				int offset = Integer.valueOf(parts[2]);

				// if one of them is not in conceptList, skip
				if (!conceptList.contains(articleId) || !conceptList.contains(targetId)) {
					continue;
				}
							
				// load article
				WikiExtractedPage p = job.getaAdapter().getPage(articleId);
				if (p == null) {
					System.out.println("WARNING: No article Id: " + articleId);
					continue;
				}					
				p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));				
				if (p.getPlainText() == null || p.getPlainText().trim().equals("")) {
					System.out.println("WARNING: article Id " + articleId + " has empty text");					
					continue;
				}				
								
				// extract links				
				WikiLink l = findLink(p.getInternalLinks(), offset, targetTitle);
				// A missing link is only logged here. processLink then throws on it, the catch-all
				// prints the stack trace, and the null check below skips the line.
				if (l == null) {
					System.out.println("WARNING: article Id " + articleId + " doesn't have link: \n\t\"" 
							+ line + "\"");					
				}
				WikiTitle target = new WikiTitle(targetId, targetTitle);
				
				// process link
				MentionDoc mention = null;
				try {
					mention = processLink(l, p, target, tokenizer, nswTokenizer);
					
				}
				catch (FactoryInvalidInputException e) {
					System.out.println("WARNING: Empty Surface from " + line);
					continue;
				}	
				catch (FactoryEmptyResourceException e) {
					System.out.println("ERROR: Empty Resource from " + line);
					continue;					
				}	
				catch (Exception e) {
					System.err.println(job.id + ": Unexpected Error when finding candidate for a link " 
							+ targetTitle + " from article Id: " + articleId);
					e.printStackTrace();
				}
				
				// Reached after the catch-all handler, which does not continue on its own.
				if (mention == null) {
					System.out.println("ERROR: Null mention from " + line);
					continue;
				}
				
				// Replace title with mapped title
				for (CandidateDoc candidate : mention.getCandidates()) {
					String title = titleMap.get(candidate.getConcept().getTitleId());
					if (title != null) {
						candidate.getConcept().setTitle(title);
					}
				}		
							
				
				// save to db
				try {
					job.getmAdapter().save(mention);
					System.out.println("SAVED\t\t" + line);
					totalMentionSaved++;
					// Only successful saves count toward the quota; a failed save is logged and
					// the worker moves to the next line.
					if (totalMentionSaved >= job.total) {
						break;
					}						 
				} catch (Exception e) {
					System.err.println("Error while saving mention: " + mention.getSurface() + " from " 
						+ mention.getArticle().getSourceId() + ", context=" + mention.getContext());
					e.printStackTrace();
				}
			}
			
		}

		/**
		 * Builds the mention context from the stop-word tokenizer's tokens, from the first token's
		 * start to the last token's end. Mention offsets are stored both relative to that context
		 * and absolute in the article. A link at 120–128 with context starting at 100 gets 20–28
		 * and 120–128. The factory then attaches candidates.
		 */
		private MentionDoc processLink(WikiLink l, WikiExtractedPage p,			
				WikiTitle target,
				Tokenizer tokenizer, 
				Tokenizer nonStopwordTokenizer) 			
		throws IOException, FactoryInvalidInputException, FactoryEmptyResourceException {
			
			// set offsets and retrieve context				
			TextFactory tf = new TextFactory(p.getPlainText(),nonStopwordTokenizer);
			tf.setOffsets(l.getOffset(), l.getEndOffset());
			tf.prepareContext();
			List<Token> contextTokens = tf.getContextTokens();
			int startContext = contextTokens.get(0).getStartOffset();
			int endContext = contextTokens.get(contextTokens.size()-1).getEndOffset();
			String contextString = p.getPlainText().substring(startContext, endContext);
			
			// set Mention
			MentionDoc m = new MentionDoc(contextString, l.getSurface(), 
					l.getOffset() - startContext, l.getEndOffset() - startContext, 
					l.getOffset(), l.getEndOffset());				
			m.setGold(target);
			// The source id is the page id converted to a string.
			m.setArticle(new ArticleSource.EmptyAS(p.getTitle().getId()+"", p.getTitle().getTitle()));
			
			//set candidates
			cf.setCandidateDocs(m, tokenizer);
			
			return m;
		}
		
		/**
		 * Returns the first link in the main text, a main list or the overview whose start offset
		 * equals offset and whose target title matches exactly, or null when none matches.
		 */
		private WikiLink findLink(ArrayList<WikiLink> links, int offset, String targetTitle){
			WikiLink l = null;
			for (WikiLink link:links) {
				if (link.getLocType() == WikiPageLocationType.MAIN ||
						link.getLocType() == WikiPageLocationType.MAIN_LIST ||
						link.getLocType() == WikiPageLocationType.OVERVIEW) { // only main text, main lists and overview
					if (link.getOffset() == offset && link.getTarget().getTitle().equals(targetTitle)) {
						l = link;
						break;
					}										
				}
			}
			return l;
		}
	}
	
}
