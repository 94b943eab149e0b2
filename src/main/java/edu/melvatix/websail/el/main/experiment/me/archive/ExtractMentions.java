/*
 * Batch job that reads a list of page ids, loads each page from MongoDB, finds text spans that are
 * not already links, keeps those whose top candidate's link count is high compared with an n-gram
 * language-model estimate, merges neighbouring capitalised spans and saves the results as mention
 * documents. main must run initializeCommonResources before partitionJobs, because each worker's
 * constructor opens its own trie connection from the shared factory. Mongo must be set up before
 * any worker runs, because call reads pages through the shared adapter and saves through it. All
 * workers read the static n-gram model, title map, comparator and adapters at the same time.
 */
package edu.melvatix.websail.el.main.experiment.me.archive;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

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
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.mention.MentionExtractor;
import edu.melvatix.websail.el.wikifier.mention.TrieOpenNLPNPME;
import edu.melvatix.websail.el.wikifier.mention.WikiMentionExtractor;
import edu.melvatix.websail.el.wikifier.text.syntax.OpenNLPSyntacticAnalyzer;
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
public class ExtractMentions {

	/**
	 * Sets the worker count, the size of the trie connection pool and, times three, the executor
	 * queue capacity.
	 */
	private static int NTHREDS = 12;
	private static String language = "en";
	private static String ngramFile = "../wikifier_data/ngram/en/en.barpa.lm";
	private static ARPALMWrapper arpaModel;
	private static WikiExtractedPageAdapter wpa;
	private static CandidateFactory cf;
	private static CandidateDocComparator comparator;
	private static String titleMapFile = "../wikifier_data/en/en_id_title.map";
	private static String nonRedirectIdFile = "../wikifier_data/en/all_non_redirect_ids";
	/**
	 * Page id to title map, used to fill in candidate concept titles when a lookup succeeds.
	 */
	private static HashMap<Integer, String> titleMap;
	private static DB db;
	private static MongoClient mongoClient;
	private static MentionDocAdapter ma;
	private static Connection trieConn;
	private static Connection[] trieConnPool;
	private static OpenNLPSyntacticAnalyzer sa;
	private static String titleIdFile = "../wikifier_data/en/small_id_list";
	/**
	 * Page ids to process, read one per line from titleIdFile.
	 */
	private static ArrayList<Integer> titleIds;

	public static void main(String[] args) throws Exception {

		TimerUtil timer = new TimerUtil();
		timer.start();

		initializeCommonResources();
		initializeMongoConnection();

		// With exactly NTHREDS jobs and NTHREDS core threads, the 36-slot queue never fills. If it
		// did, CallerRunsPolicy would run the task on the main thread.
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(
				NTHREDS * 3);
		ThreadPoolExecutor executor = new ThreadPoolExecutor(NTHREDS, NTHREDS,
				5, TimeUnit.MINUTES, queue,
				new ThreadPoolExecutor.CallerRunsPolicy());

		ArrayList<Future<HashMap<Integer, Integer>>> futures = new ArrayList<Future<HashMap<Integer, Integer>>>();
		for (MentionExtractionWorker worker : partitionJobs(titleIds)) {
			futures.add(executor.submit(worker));
		}

		try {
			// get blocks until each worker finishes and rethrows a worker failure as
			// ExecutionException, which skips the timing output. The finally block still shuts
			// down the executor and closes the connections.
			for (Future<HashMap<Integer, Integer>> future : futures) {
				future.get();
			}

			timer.end();
			System.out.println(timer.totalTime());
		} finally {
			executor.shutdown();
			close();
		}
	}

	/**
	 * Closes Mongo, the main trie connection and every pooled one, skipping any that were never
	 * opened. The per-worker connections are not touched here.
	 */
	private static void close() throws SQLException {

		if (mongoClient != null)
			mongoClient.close();
		if (trieConn != null)
			trieConn.close();

		if (trieConnPool != null) {
			for (Connection tc : trieConnPool) {
				if (tc != null)
					tc.close();
			}
		}
	}

	private static void initializeCommonResources() throws IOException,
			SAXException, ParserConfigurationException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {

		CandidateFactory.logger.setLevel(Level.WARNING);

		// Common resources
		System.out.println("load ngram model");
		arpaModel = new ARPALMWrapper(ngramFile, false, true);

		System.out.println("load opennlp");
		sa = new OpenNLPSyntacticAnalyzer(
				"config/opennlp.config", "en", true);
		sa.init();
		// These global trie settings are assigned before the candidate factory is created and its
		// trie cache is loaded from the main and pooled connections.
		GlobalSystemConfig.serializedTrieDataFile = "../wikifier_data/_google/serializedTrie-17Feb-internal";
		GlobalSystemConfig.includedCandidateDocForTrieMM = true;

		System.out.println("load title map");
		titleMap = GeneralUtils.getIDToTitleMapFromFiles(titleMapFile,
				nonRedirectIdFile);

		cf = new CandidateFactory();

		System.out.println("load trie");
		trieConn = cf.connectDB();
		trieConnPool = cf.connectDB(NTHREDS);
		cf.loadTrieCache(trieConn, trieConnPool);

		comparator = new CandidateDocComparator();

		System.out.println("load title ids");
		titleIds = new ArrayList<Integer>();
		InputFileManager inMgr = new InputFileManager(titleIdFile);
		String line = null;
		// Each line is trimmed and parsed as an int, so a blank or non-numeric line throws
		// NumberFormatException and aborts startup.
		while ((line = inMgr.readLine()) != null) {
			line = line.trim();
			titleIds.add(Integer.parseInt(line));
		}
		inMgr.close();
	}

	private static void initializeMongoConnection()
			throws FileNotFoundException, IOException {
		System.out.println("Connecting to mongodb");
		Properties mongoConfig = new Properties();
		// Credentials come from a properties file, and the stream is closed by try-with-resources
		// even if loading fails.
		try (FileInputStream configIn = new FileInputStream("config/mongo.config")) {
			mongoConfig.load(configIn);
		}
		mongoClient = new MongoClient(Arrays.asList(new ServerAddress(
				"mongo-node1.example", 27017), new ServerAddress(
				"mongo-node2.example", 27017)));
		// Reads go to the primary node when it is reachable and fall back to a secondary
		// otherwise.
		mongoClient.setReadPreference(ReadPreference.primaryPreferred());
		db = mongoClient.getDB(language + "wiki");
		db.authenticate(mongoConfig.getProperty("mongo_wiki.username"),
				mongoConfig.getProperty("mongo_wiki.password").toCharArray());

		wpa = new WikiExtractedPageAdapter(db);
		ma = new MentionDocAdapter(db, "me_mention");
	}

	/**
	 * Splits the ids into NTHREDS contiguous sublists, giving the remainder one extra id each to
	 * the first workers. For example, 30 ids and 12 threads give each=2 and extra=6, so workers #0
	 * to #5 get 3 ids and #6 to #11 get 2, for 18+12=30. With only 5 ids, workers #5 to #11 get
	 * empty sublists and return empty maps. Sublists are views on titleIds, which is not changed
	 * afterwards.
	 */
	private static ArrayList<MentionExtractionWorker> partitionJobs(
			ArrayList<Integer> titleIds) throws FileNotFoundException,
			IOException, InstantiationException, IllegalAccessException,
			ClassNotFoundException {

		System.out.println("Initializing jobs...");

		int totalCount = titleIds.size();
		int each = totalCount / NTHREDS;
		int extra = totalCount % NTHREDS;

		int count = 0;

		ArrayList<MentionExtractionWorker> jobs = new ArrayList<MentionExtractionWorker>();
		for (int i = 0; i < NTHREDS; i++) {
			int num = each;
			if (i < extra) {
				num++;
			}
			MentionExtractionWorker worker = new MentionExtractionWorker(
					titleIds.subList(count, count + num),
					new StanfordNLPTokenizer(), "#" + i);
			jobs.add(worker);
			count += num;
		}

		return jobs;
	}

	/**
	 * Processes one slice of page ids on one thread. It owns its tokenizer, syntactic analyzer,
	 * trie connection and extractors, and shares only the static resources of the outer class.
	 */
	private static class MentionExtractionWorker implements
			Callable<HashMap<Integer, Integer>> {

		public static Logger logger = Logger
				.getLogger(MentionExtractionWorker.class.getName());

		private List<Integer> pageIds;

		private MentionExtractor me;
		private WikiMentionExtractor wikiME;
		private String workerName;
		private Connection conn;

		public MentionExtractionWorker(List<Integer> pageIds,
				Tokenizer tokenizer, String workerName)
				throws FileNotFoundException, IOException,
				InstantiationException, IllegalAccessException,
				ClassNotFoundException {
			this.pageIds = pageIds;

			OpenNLPSyntacticAnalyzer workerSA = new OpenNLPSyntacticAnalyzer(
					"config/opennlp.config", "en", true);
			conn = cf.connectDB();
			me = new TrieOpenNLPNPME(tokenizer, cf.getTrie(), workerSA, conn);
			wikiME = new WikiMentionExtractor(me);

			this.workerName = workerName;
			logger.info(workerName + " is created for : " + this.pageIds.size()
					+ " pages");
		}

		@Override
		public HashMap<Integer, Integer> call() throws Exception {
			HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();
			int pageCount = 0;
			for (int pageId : pageIds) {

				pageCount++;
				logger.info(workerName + ": Processing pageId " + pageId + "("
						+ pageCount + "/" + pageIds.size() + ")");

				WikiExtractedPage p = wpa.getPage(pageId);
				// Category links are stripped before extraction, so all mention offsets refer to
				// this modified plain text. The same text is later passed to mergeCapMentions.
				p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));
				ArticleSource as = new ArticleSource.EmptyAS(p.getTitle()
						.getId() + "", p.getTitle().getTitle());

				// Existing internal links become mentions that are handed to the extractor, and
				// filterMentions later discards every mention that carries a gold annotation.
				ArrayList<Mention> mentions = WikiDocUtil.toMentions(p
						.getInternalLinks());

				logger.info(workerName + ": Extracting mentions from pageId "
						+ pageId + "(" + pageCount + "/" + pageIds.size() + ")");

				ArrayList<Mention> allMentions = wikiME.extractWikiMention(
						p.getPlainText(), mentions);

				ArrayList<Mention> newMentions = filterMentions(allMentions, p);

				logger.info(workerName
						+ ": Filtering and retrieving candidates for mentions in "
						+ pageId + "(" + pageCount + "/" + pageIds.size() + ")");

				ArrayList<MentionDoc> mds = new ArrayList<MentionDoc>();

				for (Mention m : newMentions) {
					ArrayList<MentionDoc> pMD = processMention(m, as);
					if (pMD == null)
						continue;
					mds.addAll(pMD);
				}

				// Merging runs after candidate filtering, so only mentions that passed
				// isSurfaceG2L can join.
				mds = mergeCapMentions(mds, p.getPlainText());

				for (MentionDoc md : mds) {
					ma.save(md);
				}

				logger.info(workerName + ": Saving " + mds.size() + "("
						+ newMentions.size() + ") mentions for " + pageId + "("
						+ pageCount + "/" + pageIds.size() + ")");

				results.put(pageId, mds.size());
			}
			logger.info(workerName + ": Finished the assigned job. :-)");
			return results;
		}

		/**
		 * Builds one mention document, sorts its candidates by descending in-link probability,
		 * drops candidates whose probability is exactly zero and fills in titles from titleMap. It
		 * returns a singleton list if the surface passes isSurfaceG2L and null otherwise, and call
		 * skips null results.
		 */
		private ArrayList<MentionDoc> processMention(Mention m, ArticleSource as)
				throws IOException, FactoryInvalidInputException {
			MentionDoc md = new MentionDoc("", m.getSurfaceForm(), 0, 0,
					m.getStartOffset(), m.getEndOffset());
			md.setGold(m.getGoldAnnotation());
			md.setArticle(as);
			ArrayList<CandidateDoc> cds = new ArrayList<CandidateDoc>();
			for (Candidate c : m.getCandidates()) {
				// The candidate's auxiliary object is assumed to be a CandidateDoc, so any other
				// type throws ClassCastException.
				CandidateDoc cd = (CandidateDoc) c.getAux();
				cds.add(cd);
			}
			md.setCandidates(cds);
			Collections.sort(md.getCandidates(), comparator);
			ArrayList<CandidateDoc> filteredCDs = new ArrayList<CandidateDoc>();
			for (CandidateDoc candidate : md.getCandidates()) {
				if (candidate.getInNCProb() == 0)
					continue;
				String title = titleMap.get(candidate.getConcept()
						.getTitleId());
				if (title != null) {
					candidate.getConcept().setTitle(title);
				}
				filteredCDs.add(candidate);
			}
			md.setCandidates(filteredCDs);

			if (isSurfaceG2L(md)) {
				ArrayList<MentionDoc> mds = new ArrayList<MentionDoc>();
				mds.add(md);
				return mds;
			}
			return null;
		}

		/**
		 * Walks the documents in list order and extends an accumulator while the gap text
		 * qualifies and both surfaces start with a capital letter. For example, "New" at [0,3) and
		 * "York" at [4,8) in "New York" have the gap " ", so they become "New York" ending at 8,
		 * with no gold value and both candidate lists combined. Lists with fewer than two entries
		 * are returned unchanged.
		 */
		private ArrayList<MentionDoc> mergeCapMentions(
				ArrayList<MentionDoc> mds, String text) {

			if (mds == null || mds.size() < 2)
				return mds;

			ArrayList<MentionDoc> mergedMDs = new ArrayList<MentionDoc>();
			MentionDoc accMD = copy(mds.get(0));
			for (int i = 1; i < mds.size(); i++) {
				MentionDoc md = mds.get(i);
				String textBetween = null;
				// If the offsets overlap or run out of range, substring throws, textBetween stays
				// null and isPartOfMention rejects the pair.
				try {
					textBetween = text.substring(accMD.getEndOffset(),
							md.getStartOffset());
				} catch (Exception e) {

				}

				if (isPartOfMention(textBetween)
						&& Character.isUpperCase(md.getSurface().charAt(0))
						&& Character.isUpperCase(accMD.getSurface().charAt(0))) {
					merge(accMD, md, textBetween);
				} else {
					mergedMDs.add(accMD);
					accMD = copy(md);
				}
			}
			mergedMDs.add(accMD);
			return mergedMDs;

		}

		/**
		 * Accepts a single space, "'s" or "of" on their own, or up to three space-separated words
		 * that all start with a capital. Whitespace-only gaps such as two spaces trim to nothing,
		 * leave no words to check and so are accepted.
		 */
		private boolean isPartOfMention(String textBtw) {
			if (textBtw == null)
				return false;
			if (textBtw.length() == 0)
				return false;

			if (textBtw.equals(" ")) {
				return true;
			}

			String trimText = textBtw.trim();
			if (trimText.equals("\'s") || trimText.equals("of")) {
				return true;
			}

			String[] parts = textBtw.trim().split(" ");
			if (parts.length > 3)
				return false;

			boolean allCap = true;
			for (String p : parts) {
				if (p.length() == 0)
					continue;

				allCap = allCap && Character.isUpperCase(p.charAt(0));
			}
			return allCap;

		}

		/**
		 * The candidate list is copied so that a later merge, which appends to the accumulator's
		 * list, never alters the source document.
		 */
		private MentionDoc copy(MentionDoc md) {
			MentionDoc accMD = new MentionDoc("", md.getSurface(), 0, 0,
					md.getStartOffset(), md.getEndOffset());
			accMD.setGold(md.getGold());
			accMD.setArticle(md.getArticle());
			accMD.setCandidates(new ArrayList<>(md.getCandidates()));
			return accMD;
		}

		private void merge(MentionDoc acc, MentionDoc sub, String textBtw) {
			acc.setSurface(acc.getSurface() + textBtw + sub.getSurface());
			acc.setEndOffset(sub.getEndOffset());
			acc.setGold(null);
			acc.getCandidates().addAll(sub.getCandidates());
		}

		/**
		 * Keeps surfaces of more than two words, and surfaces whose language-model score is NaN or
		 * infinite, without further checks. Otherwise it divides the top candidate's in-link
		 * denominator by a fixed constant times the surface probability. For example, one word
		 * with log10 score -5 gives 1.4778E08 × 1e-5 ≈ 1477.8, and a link count of 30 gives about
		 * 0.0203, which reaches the 0.02 threshold.
		 */
		private boolean isSurfaceG2L(MentionDoc m) {
			if (m.getCandidates() == null || m.getCandidates().size() == 0)
				return false;

			// Index 0 is the highest-probability candidate, because processMention sorted and
			// filtered the list before this call.
			long linkCount = m.getCandidates().get(0).getInNCDenom();

			String[] grams = m.getSurface().split(" ");
			if (grams.length > 2) {
				return true;
			}
			double prob = 0;
			double totalProb = arpaModel.getScore(grams);
			if (Double.isNaN(totalProb) || Double.isInfinite(totalProb))
				return true;

			totalProb = Math.pow(10, totalProb); // log10 score to probability

			if (grams.length == 2) {
				double approxBigram = 2.2316536192498903E09;
				prob = linkCount / (approxBigram * totalProb);
			} else if (grams.length == 1) {
				double approxUnigram = 1.4777915704838014E08;

				prob = linkCount / (approxUnigram * totalProb);
			}

			if (prob >= 0.02)
				return true;

			return false;
		}

		/**
		 * Keeps only mentions that have no gold annotation and do not lie entirely within any
		 * section's span from its start offset to its heading end offset.
		 */
		private ArrayList<Mention> filterMentions(
				ArrayList<Mention> allMentions, WikiExtractedPage p) {
			ArrayList<Mention> mentions = new ArrayList<Mention>();
			for (Mention m : allMentions) {

				// filter out mentions inside section headings
				boolean overlap = false;
				for (WikiSection section : p.getSections()) {
					if (m.getStartOffset() >= section.getOffset()
							&& m.getEndOffset() <= section
							.getEndHeadingOffset()) {
						overlap = true;
						break;
					}
				}

				if (m.getGoldAnnotation() == null && !overlap)
					mentions.add(m);
			}
			return mentions;
		}
	}

	private static class CandidateDocComparator implements
			Comparator<CandidateDoc> {

		@Override
		public int compare(CandidateDoc c1, CandidateDoc c2) {

			// The arguments are swapped so that the sort puts higher in-link probability first.
			return Double.valueOf(c2.getInNCProb()).compareTo(
					Double.valueOf(c1.getInNCProb()));
		}
	}
}
