/*
 * Runs mention extraction over a list of page ids, using a thread pool, and stores the results in
 * MongoDB. main loads the static resources in a fixed order: arguments, then the n-gram model,
 * scorer, title map, trie and id list, then the MongoDB adapters. It then splits the ids into one
 * MentionExtractionWorker per thread. Each worker loads a page and extracts mentions section by
 * section. It keeps only mentions that pass the link-to-n-gram test and the capitalised-run
 * filter, attaches their sorted candidates and saves one MentionDoc per mention. All workers share
 * the static trie factory, scorer, language model, title map and adapters.
 */
package edu.melvatix.websail.el.main.experiment.me.archive;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLDataAccess;
import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.exception.FactoryInvalidInputException;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.mention.MentionExtractor;
import edu.melvatix.websail.el.wikifier.mention.TrieStanfordNLPNPME;
import edu.melvatix.websail.el.wikifier.mention.scorer.MentionScorer;
import edu.melvatix.websail.el.wikifier.mention.scorer.NgramMentionScorer;
import edu.melvatix.websail.el.wikifier.mention.scorer.NgramWeightMentionScorer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiSection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@Deprecated
public class ExtractHPMentions {
	/**
	 * Thread count; overwritten by args[7], and also sets the size of the trie connection pool and
	 * the number of jobs.
	 */
	private static int              NTHREDS = 20;
	private static String           language      = "en";
	private static String           ngramFile     = "../wikifier_data/ngram/en/en.barpa.lm";
    private static ARPALMWrapper    arpaModel;
	private static WikiExtractedPageAdapter     wpa;
	private static CandidateFactory cf;
	private static CandidateDocComparator   comparator;
	private static String           titleMapFile = "../wikifier_data/en/en_id_title.map";
	private static String           nonRedirectIdFile = "../wikifier_data/en/all_non_redirect_ids";
	private static HashMap<Integer, String>     titleMap;
	private static DB               db;
	private static MongoClient      mongoClient;
	private static MentionDocAdapter 	ma;
	private static Connection       trieConn;
	private static Connection[]     trieConnPool;
	private static String 			titleIdFile = "id_list";
	private static ArrayList<Integer> 	titleIds;
	private static MentionScorer    scorer;
	/**
	 * When true, each tested mention gets its computed probability appended to its surface form,
	 * and that changed surface is what gets saved.
	 */
	private static boolean          showProb = false;
	private static double            probLimit1Gram = 0.05;
	private static double            probLimit2Gram = 0.05;
	private static String           scorerType = "basic";
	/**
	 * Passed to every worker's TrieStanfordNLPNPME through setPruningFlag.
	 */
	private static int				pruningFlag = 2;
	/**
	 * Zero selects the single-connection trie load, and makes workers read edge maps through their
	 * connection.
	 */
	private static int				cacheSize = 300000;
	
	public static void main(String[] args) throws Exception{
		// attach timer
		TimerUtil timer = new TimerUtil();
		timer.start();
		// init parameters
		initParameters(args);
		// initialize common resources
		initializeCommonResources();
		// initialize database connection
		initializeMongoConnection();
		// create the thread pool
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(NTHREDS*3);
		// Exactly NTHREDS jobs are submitted to NTHREDS core threads, so each job gets its own
		// thread; CallerRunsPolicy would only apply if the queue of NTHREDS*3 filled up.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(NTHREDS, 
				NTHREDS, 5, TimeUnit.MINUTES, queue, new 
				ThreadPoolExecutor.CallerRunsPolicy());
		// jobs
		ArrayList<Future<HashMap<Integer, Integer>>> futures = new ArrayList<Future<HashMap<Integer, Integer>>>();
		// create the jobs
		for (MentionExtractionWorker worker: partitionJobs(titleIds)){
			try {
				// add jobs to the pool
				futures.add(executor.submit(worker));
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// wait for all threads to finish
		for (Future<HashMap<Integer, Integer>> future : futures){
			// Blocks until each worker returns; the per-page counts in the maps are not used
			// further.
			future.get();
		}
		// shutdown the executor
		executor.shutdown();
		
		// perform clean up
		close();
		// stop the timer
		timer.end();
		System.out.println(timer.totalTime());
	}

	/**
	 * Expects eight arguments in this order: trie file, scorer type, pruning flag, unigram limit,
	 * bigram limit, showProb, cache size and thread count. Fewer arguments throw
	 * ArrayIndexOutOfBoundsException. Must run before resource setup, since NTHREDS sizes the
	 * connection pool.
	 */
	private static void initParameters(String[] args) {
		GlobalSystemConfig.serializedTrieDataFile = args[0];
		System.out.println("Trie: "+GlobalSystemConfig.serializedTrieDataFile);
		scorerType = args[1];
		pruningFlag = Integer.parseInt(args[2]);
		probLimit1Gram = Double.valueOf(args[3]);
		probLimit2Gram = Double.valueOf(args[4]);
		showProb = Boolean.parseBoolean(args[5]);
		cacheSize = Integer.parseInt(args[6]);
		NTHREDS = Integer.parseInt(args[7]);
		
		System.out.println("probLimit 1Gram: "+probLimit1Gram);
		System.out.println("probLimit 2Gram: "+probLimit2Gram);
		System.out.println("Scorer type: "+scorerType);
		System.out.println("Show probability: "+showProb);
	}

	/**
	 * Each connection is closed only if it was opened, so this is callable after a partial setup.
	 */
	private static void close() throws SQLException {
		if (mongoClient != null){
			mongoClient.close();
		}
		if (trieConn!=null){
			trieConn.close();
		}
		if (trieConnPool != null){
			for (Connection tc: trieConnPool){
				if (tc!=null){
					tc.close();
				}
			}
		}
	}

	/**
	 * Order matters: the scorer needs arpaModel, and loadTrie needs both connections. titleIds
	 * must be filled before initializeMongoConnection, which checks its size.
	 */
	private static void initializeCommonResources() throws IOException,
	SAXException, ParserConfigurationException, InstantiationException,
	IllegalAccessException, ClassNotFoundException, SQLException {
		CandidateFactory.logger.setLevel(Level.WARNING);
		W2CSQLDataAccess.logger.setLevel(Level.INFO);
		MentionExtractionWorker.logger.setLevel(Level.INFO);
		
		// ngram resources
		System.out.println("load ngram model");
		arpaModel = new ARPALMWrapper(ngramFile, false, true);
		
		// scorer
		scorer = new MentionScorer(); // default scorer
		// Any scorer type other than "ngram" or "ngram-weight" keeps the basic MentionScorer.
		if (scorerType.equals("ngram")){
			scorer = new NgramMentionScorer(arpaModel);
		}
		if (scorerType.equals("ngram-weight")){
			scorer = new NgramWeightMentionScorer(arpaModel);
		}
		GlobalSystemConfig.includedCandidateDocForTrieMM = true;
		
		// title map
		System.out.println("load title map");
		titleMap = GeneralUtils.getIDToTitleMapFromFiles(titleMapFile, nonRedirectIdFile);
		
		// define candidate factory
		cf = new CandidateFactory();
		// trie connections
		System.out.println("load trie");
		trieConn = cf.connectDB();
		// One pooled connection per thread; partitionJobs hands trieConnPool[i] to worker i.
		trieConnPool = cf.connectDB(NTHREDS);
		if (cacheSize == 0){
			cf.loadTrie(trieConn);
		} else {
			cf.loadTrie(trieConn, trieConnPool, cacheSize, GlobalSystemConfig.trieEachLimit);
		}
		// comparator
		comparator = new CandidateDocComparator();
		
		// load all titles
		System.out.println("load title ids");
		titleIds = new ArrayList<Integer>();
		InputFileManager inMgr = new InputFileManager(titleIdFile);
		String line = null;
		// The id file holds one integer per line; a blank or non-numeric line throws
		// NumberFormatException and aborts startup.
		while ((line=inMgr.readLine())!=null){
			line = line.trim();
			titleIds.add(Integer.parseInt(line));
		}
		inMgr.close();
	}

	/**
	 * Credentials come from config/mongo.config, and the stream is closed even if loading fails.
	 * Reads prefer secondaries, and the database name is the language prefix plus "wiki".
	 */
	private static void initializeMongoConnection() throws FileNotFoundException, IOException {
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
		FileInputStream mongoConfigIn = new FileInputStream("config/mongo.config");
		try {
			mongoConfig.load(mongoConfigIn);
		} finally {
			mongoConfigIn.close();
		}
		mongoClient = new MongoClient( Arrays.asList(new ServerAddress("mongo-primary.example", 27017), 
				new ServerAddress("mongo-secondary.example", 27017)));
		mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
		db = mongoClient.getDB(language+"wiki");
		db.authenticate(mongoConfig.getProperty("mongo_wiki.username"), mongoConfig.getProperty("mongo_wiki.password").toCharArray());
		wpa = new WikiExtractedPageAdapter(db);
		// More than 3000 ids writes to the me_mention collection; smaller runs write to
		// me_mention_test.
		if (titleIds.size()>3000){
			ma = new MentionDocAdapter(db, "me_mention");
		} else {
			ma = new MentionDocAdapter(db, "me_mention_test");
		}
	}
	
	
	/**
	 * Splits the ids into NTHREDS contiguous sublists, giving the first (total % NTHREDS) workers
	 * one extra id. Example: 10 ids over 3 threads gives each=3 and extra=1, so the ranges are
	 * [0,4), [4,7) and [7,10). With fewer ids than threads, some workers get empty lists. The
	 * sublists are views over titleIds.
	 */
	private static ArrayList<MentionExtractionWorker> partitionJobs(ArrayList<Integer> titleIds) throws FileNotFoundException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException{
		System.out.println("Initializing jobs...");
		// allocate the jobs
		int totalCount = titleIds.size();
		// determine how many each thread will do
		int each = totalCount/NTHREDS;
		// leftovers
		int extra  = totalCount%NTHREDS;
		// keep track of which one is allocated
		int count = 0;
		ArrayList<MentionExtractionWorker> jobs = new ArrayList<MentionExtractionWorker>();
		for (int i=0;i<NTHREDS;i++){
			int num = each;
			if (i<extra){
				num++;
			}
			MentionExtractionWorker worker = new MentionExtractionWorker(titleIds.subList(count, count+num),
					new StanfordNLPTokenizer(), "#"+i, trieConnPool[i]);
			jobs.add(worker);
			count += num;
		}
		return jobs;
	}

    /**
     * Processes its own slice of page ids with its own MentionExtractor bound to one pooled trie
     * connection. It returns a map from page id to the number of saved mentions.
     */
    private static class MentionExtractionWorker implements Callable<HashMap<Integer, Integer>>  {
  		public static Logger      		logger = Logger.getLogger(MentionExtractionWorker.class.getName());
  		private List<Integer>           pageIds;
  		// mention extractor for worker
  		private MentionExtractor		me;
  		private String					workerName;
  		
  		/**
  		 * Set to the page being processed; used only in the warning logged by removeCapMentions.
  		 */
  		private int                     pageId;

    	public MentionExtractionWorker(List<Integer> pageIds, Tokenizer tokenizer, String workerName, Connection conn) throws FileNotFoundException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException{
    		this.pageIds        = pageIds;
    		// default is trie, the penn-treebank np
    		me              = new TrieStanfordNLPNPME(cf.getTrie(), scorer, conn);
    		((TrieStanfordNLPNPME)me).setPruningFlag(pruningFlag);
    		// With no trie cache, the extractor reads edge maps through this worker's connection.
    		if (cacheSize == 0){
    			((TrieStanfordNLPNPME)me).setUseConnForEdgeMap(true);
    		}
    		this.workerName = workerName;
    		logger.info(workerName+" is created for : "+this.pageIds.size()+" pages");
    	}

    	@Override
    	public HashMap<Integer, Integer> call() throws Exception {
    		// define loading/caching structures
    		HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
    		
    		int pageCount = 0;
      		for (int pageId: pageIds){
      			// Any exception on a page is logged and skipped, so one bad page never stops the
      			// worker, and call itself returns normally.
      			try {
      				this.pageId = pageId;
      				pageCount++;
      				logger.info(workerName+": Processing pageId "+pageId+"("+pageCount+"/"+pageIds.size()+")");
      				WikiExtractedPage p = wpa.getPage(pageId);
      				// throw message and skip if page is not found
      				if (p == null){
      					logger.warning("There is no page "+pageId+" in database.");
      					continue;
      				}
      				// remove category links
      				p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));
      				ArticleSource as = new ArticleSource.EmptyAS(p.getTitle().getId()+"", p.getTitle().getTitle());
      				logger.info(workerName+": Extracting mentions from pageId "+pageId+"("+pageCount+"/"+pageIds.size()+")");
      				// extract mentions for this page
      				ArrayList<Mention> newMentions = extractMentions(p);
      				// store these mention to db
      				logger.info(workerName+": Filtering and retrieving candidates for mentions in "+pageId+"("+pageCount+"/"+pageIds.size()+")");
      				ArrayList<MentionDoc> mds = new ArrayList<MentionDoc>();
      				for (Mention m: newMentions){
      					// The cast assumes the extractor yields ArticleMention instances; null
      					// means the mention failed isSurfaceG2L.
      					MentionDoc pMD = processMention((ArticleMention)m, as);
      					if (pMD == null){
      						continue;
      					}
      					mds.add(pMD);
      				}
      				// remove mentions with consecutive capitalized letters
      				mds = removeCapMentions(mds, p.getPlainText());
      				// save it
      				for (MentionDoc md: mds){
      					ma.save(md);
      				}
      				logger.info(workerName+": Saving "+mds.size()+"("+newMentions.size()+") mentions for "+pageId+"("+pageCount+"/"+pageIds.size()+")");
      				results.put(pageId, mds.size());
      			} catch (Exception e){
      				logger.severe(workerName+": Unexpected Error when extracting mentions from page "+pageId);
      				e.printStackTrace();
      	 		}
      		}
    		logger.info(workerName+": Finished the assigned job. :-)");
    		return results;
    	}

    	/**
    	 * Existing internal links are handed to the extractor, which presumably uses them as gold
    	 * annotations; filterMentions later drops mentions that carry one. A page without sections
    	 * is treated as one overview text.
    	 */
    	private ArrayList<Mention> extractMentions(WikiExtractedPage p) throws Exception{
    		ArrayList<Mention> existingMentions = WikiDocUtil.toMentions(p.getInternalLinks());
    		me.setTokenOffset(0);
    		me.setExistingMentions(existingMentions);
    		// full text
    		String text = p.getPlainText();
    		String currentText = "";
    		// process mentions for each section
    		if (p.getSections().size()==0){
    			// overview
    			logger.fine(workerName+": Processing Overview in pageId: "+p.getTitle().getId());
    			return filterMentions(me.extractMention(text), p);
    		} else {
    			WikiSection prevSection = null;
        		ArrayList<Mention> mentions = new ArrayList<Mention>();
        		// The text before the first section's offset is processed once as the overview,
        		// with token offset 0. Then each section's body, from its heading end to its end
        		// offset, is processed with the heading end as the token offset. Offsets past the
        		// text length are clamped.
        		for (int i=0;i<p.getSections().size();i++){
        			WikiSection section = p.getSections().get(i);
        			if (prevSection==null){
        				// first overview
        				int offset = section.getOffset();
        				if (offset > text.length()){
        					offset = text.length();
        				}
        				currentText = text.substring(0,offset);
    					me.setTokenOffset(0);
    					logger.fine(workerName+": Processing Overview in pageId: "+p.getTitle().getId());
        				mentions.addAll(me.extractMention(currentText));
    					prevSection = section;
        			}
        			int offset = section.getEndOffset();
        			if (offset > text.length()){
        				offset = text.length();
        			}
					currentText = text.substring(section.getEndHeadingOffset(), offset);
					me.setTokenOffset(section.getEndHeadingOffset());
					logger.fine(workerName+": Processing Section "+i+" in pageId: "+p.getTitle().getId());
					mentions.addAll(me.extractMention(currentText));
					prevSection = section;
					// skip all headings with lower levels
					while (i+1<p.getSections().size() && 
							p.getSections().get(i+1).getLevel()>section.getLevel()){
						i++;
					}
        		}
        		return filterMentions(mentions, p);
    		}
    	}
    	
    	/**
    	 * Keeps a mention only if it has no gold annotation and does not lie wholly inside a
    	 * section heading, that is between the section offset and the end of its heading.
    	 */
    	private ArrayList<Mention> filterMentions(ArrayList<Mention> allMentions, WikiExtractedPage p){
    		ArrayList<Mention> mentions = new ArrayList<Mention>();
    		// remove any existing mentions
    		for (Mention m: allMentions){
    			boolean overlap = false;
    			for (WikiSection section: p.getSections()){
    				if (m.getStartOffset()>=section.getOffset() &&
    						m.getEndOffset() <= section.getEndHeadingOffset()){
    					overlap=true;
    					break;
    				}
    			}
    			if (m.getGoldAnnotation()==null && !overlap){
    				mentions.add(m);
    			}
    		}
    		return mentions;
    	}

    	/**
    	 * Returns null for mentions that fail isSurfaceG2L. Otherwise it builds a MentionDoc from
    	 * the candidates' CandidateDoc aux objects, sorted by descending inNCProb. Every candidate
    	 * is kept; its title is replaced only when titleMap has an entry for its id.
    	 */
    	private MentionDoc processMention(ArticleMention m, ArticleSource as) throws IOException, FactoryInvalidInputException{
    		if (!isSurfaceG2L(m)){
    			return null;
    		}
    		MentionTokenSpan mentionSpan = m.getSourceSpan();
    		MentionDoc md = new MentionDoc("", m.getSurfaceForm(), 0, 0, m.getStartOffset(), m.getEndOffset());
    		// get gold
    		md.setGold(m.getGoldAnnotation());
    		md.setArticle(as);
    		md.setNumCandidates(mentionSpan.getNumCandidates());
    		// calculate candidates
    		ArrayList<CandidateDoc> cds = new ArrayList<CandidateDoc>();
    		for (Candidate c: m.getCandidates()){
    			CandidateDoc cd = (CandidateDoc)c.getAux();
    			cds.add(cd);
    		}
    		md.setCandidates(cds); 
    		Collections.sort(md.getCandidates(), comparator);

    		// replace candidate titles with those found in the title map
    		ArrayList<CandidateDoc> filteredCDs = new ArrayList<CandidateDoc>();
    		for (CandidateDoc candidate: md.getCandidates()){
    			String title = titleMap.get(candidate.getConcept().getTitleId());
    			if (title!=null){
    				candidate.getConcept().setTitle(title);
    			}
    			filteredCDs.add(candidate);
    		}
    		md.setCandidates(filteredCDs);
    		
    		return md;
    	}
    	/**
    	 * keeps only mentions that are not part of a run of consecutive
    	 * capitalized mentions
    	 */
    	private ArrayList<MentionDoc> removeCapMentions(ArrayList<MentionDoc> mds, String text){
    		// Fewer than two mentions cannot form a run, so the list is returned unchanged, or
    		// null if it was null.
    		if (mds==null || mds.size()<2){
    			return mds;
    		} else{
    			ArrayList<MentionDoc> filteredMDs = new ArrayList<MentionDoc>();
    			ArrayList<MentionDoc> mergedMDs = new ArrayList<MentionDoc>();
    			// Walks mentions in list order and groups neighbours when both start with a
    			// capital letter and the text between them passes isPartOfMention. Only groups of
    			// size one survive. Example: "New", " ", "York" forms a group of two and both are
    			// dropped, while a lone "Paris" is kept.
    			MentionDoc accMD = mds.get(0);
    			mergedMDs.add(accMD);
    			for (int i=1;i<mds.size();i++){
    				MentionDoc md = mds.get(i);
    				// get text between them to see if any missing parts
    				String textBetween = null;
    				try{
    					// If the offsets are out of order or out of range, the substring fails,
    					// textBetween stays null and the two mentions are not grouped.
    					textBetween = text.substring(accMD.getEndOffset(), md.getStartOffset());
    				} catch (IndexOutOfBoundsException e){
    					logger.warning(workerName+": Cannot find text between two mentions "
    							+ accMD.getEndOffset()+" and "+md.getStartOffset()+" from pageId "+pageId);
    					e.printStackTrace();
    				}
    				if (isPartOfMention(textBetween) && 
    						Character.isUpperCase(md.getSurface().charAt(0)) && 
    						Character.isUpperCase(accMD.getSurface().charAt(0))
    						){
    					// keep the accumulation
    					mergedMDs.add(md);
    					accMD = md;
    				} else {
    					// this is a different mention 
    					// only keep those that are not consecutive 
    					if (mergedMDs.size()==1){
    						filteredMDs.addAll(mergedMDs);
    					}
    					// reset
    					mergedMDs = new ArrayList<MentionDoc>();
    					accMD = md;
    					mergedMDs.add(md);
    					continue;
    				}
    			}
    			// the last group is not followed by another mention
    			if (mergedMDs.size()==1){
    				filteredMDs.addAll(mergedMDs);
    			}
    			return filteredMDs;
    		}
    	}
    	
    	/**
    	 * Returns true for exactly one space, and false for null or empty text. Otherwise it
    	 * splits the trimmed text on spaces and accepts at most three parts, each of which must be
    	 * empty or start with a capital. Example: " of " gives false, " Van " gives true.
    	 */
    	private boolean isPartOfMention(String textBtw){
    		if (textBtw == null){
    			return false;
    		}
    		if (textBtw.length()==0){
    			return false;
    		}
    		if (textBtw.equals(" ")){
    			return true;
    		}
    		String[] parts = textBtw.trim().split(" ");
    		// remove mentions that have component >3
    		if (parts.length>3){
    			return false;
    		}
    		boolean allCap = true;
    		for (String p: parts){
    			if (p.length()==0){
    			  continue;
    			}
    			allCap = allCap && (Character.isUpperCase(p.charAt(0)));
    		}
    		return allCap;
    	}
    	
    	/**
    	 * 
    	 * @param m
    	 * @return whether the surface's link count relative to its n-gram frequency reaches the threshold
    	 */
    	private boolean isSurfaceG2L(ArticleMention m){
    		// check surface link frequency
    		if (m.getCandidates()==null || m.getCandidates().size()==0){
    			return false;
    		}
    		// check g2l
    		MentionTokenSpan mentionSpan = m.getSourceSpan();
    		long linkCount = mentionSpan.getNumLinks();
    		String[] grams = Tokenizer.convertTokensToStringArray(mentionSpan.getTokens());
    		// Spans of three or more tokens, and scores that are NaN or infinite, are accepted
    		// without the frequency test.
    		if (grams.length>2){
    			// accept
    			return true;
    		}
    		double prob = 0;
    		double totalProb = arpaModel.getScore(grams);
    		if (Double.isNaN(totalProb) || Double.isInfinite(totalProb)){
    			return true;
    		} else {
    			// The model score is taken as a base-10 log and turned into a probability. The
    			// ratio is linkCount divided by the constant times that probability. Example: for
    			// a bigram scoring -8, prob = linkCount/(2231653619*1e-8) ≈ linkCount/22.3, so 5
    			// links give about 0.22, which passes a 0.05 limit.
    			totalProb = Math.pow(10, totalProb);
    			if (grams.length == 2){
    				double approxBigram = 2231653619d;
    				prob = linkCount/(approxBigram*totalProb);
    				if (showProb){
    					m.setSurfaceForm(m.getSurfaceForm()+"("+prob+")");
    				}
    				if (prob >= probLimit2Gram){
    					return true;
    				}
    			} else 
    			if (grams.length == 1){
    				double approxUnigram = 314138649d;
    				prob = linkCount/(approxUnigram*totalProb);
    				if (showProb){
    					m.setSurfaceForm(m.getSurfaceForm()+"("+prob+")");
    				}
    				if (prob >= probLimit1Gram){
    					return true;
    				}
    			}
    			return false;
    		}
    	}
    }
    
	/**
	 * Orders candidates by descending inNCProb, so the most probable candidate comes first.
	 */
	private static class CandidateDocComparator implements Comparator<CandidateDoc>{
		@Override
		public int compare(CandidateDoc c1, CandidateDoc c2) {
			return Double.valueOf(c2.getInNCProb()).compareTo(Double.valueOf(c1.getInNCProb()));
		}
	}
}
