/*
 * Computes and caches entity-linking feature sets for the mentions stored in MongoDB. main reads
 * the arguments, connects to MongoDB, then loads the mention documents and the shared lookup
 * resources into static fields. It then splits the mention list into NTHREDS contiguous slices and
 * hands each slice to a FeatureWorker on its own pool thread. Each worker fetches the source page
 * of every mention, builds its text context, drops disambiguation candidates and extracts features
 * through the shared CandidateFactory. It saves each result as a FeatureSetDoc in the
 * "me_link_feature" collection. The static fields must be filled before any worker starts.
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
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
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
 * Util class to extract features on the small set of mentions for training and
 * evaluation. This class will cache features into mongo documents.
 */
@Deprecated
public class ExtractSmallSetFeatures {
	
	/**
	 * Sets the thread pool size, the number of job slices and the MongoDB connections per host, so
	 * each worker can hold its own connection.
	 */
	private static int NTHREDS = 20;
	private static String language = "en";
	private static MongoClient mongoClient;
	private static CandidateFactory cf;
	private static DB db;
	/**
	 * When false, corpus statistics are deserialized from files under
	 * GlobalSystemConfig.wdaStatDirectory; when true, the CandidateFactory loads them itself.
	 */
	private static boolean isTest = false;
	
	private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;
	
	/**
	 * Holds keys built from fields 0, 2 and 4 of each tab-separated skip-list line, joined with
	 * "-".
	 */
	private static HashSet<String> skipList;
	private static String skipListFile = "../wikifier_data/en/test_skiplist.txt";
	private static String redirectMapFile = "../wikifier_data/en/redirect.map";
	
	private static String disambFile = "../wikifier_data/en/disamb_ids";
	private static HashSet<Integer> disambSet;
	private static HashMap<String, Integer> redirectMap;
	
	/**
	 * Every mention document read from the "mention" collection; each job takes a subList view of
	 * it, so the list must not change once jobs exist.
	 */
	private static ArrayList<MentionDoc> mentions;
	
	public static void main(String [] args) throws FileNotFoundException, IOException, ClassNotFoundException, InterruptedException, SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException
	{
		long start_time = System.currentTimeMillis();
			
		// The order matters: the database name depends on the language set here, and the mention
		// documents are read through the connection opened next.
		initializeParameters(args);
		
		initializeMongoConnection();
		initializeGlobalResources();
		
		System.out.println("Done");
		long end_time = System.currentTimeMillis();
		long difference = end_time-start_time;
		// Minutes are whole minutes; seconds are the remainder, so 125000 ms prints "2 min, 5
		// sec".
		System.out.println("Initializing Time:" +
			String.format("%d min, %d sec", 
			    TimeUnit.MILLISECONDS.toMinutes(difference),
			    TimeUnit.MILLISECONDS.toSeconds(difference) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
			)
		);
		
		// partitionJobs always returns exactly NTHREDS jobs, so jobs.get(i) is defined for every i
		// in this loop.
		ArrayList<FeatureJob> jobs = partitionJobs();
		start_time = System.currentTimeMillis();
		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		for (int i=0;i<NTHREDS;i++)
		{
			System.out.println(i + ": start extracting features");
			FeatureWorker worker = new FeatureWorker(i, jobs.get(i));
			executor.execute(worker);
		}
		
		executor.shutdown();
		// shutdown lets the queued workers finish, and the maximal timeout means main blocks until
		// every worker has returned.
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		
		System.out.println("Done");
		end_time = System.currentTimeMillis();
		difference = end_time-start_time;
		System.out.println("Processing Time (exclude initialization):" +
				String.format("%d min, %d sec", 
				    TimeUnit.MILLISECONDS.toMinutes(difference),
				    TimeUnit.MILLISECONDS.toSeconds(difference) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
				)
			);
		
		// release resources
		mongoClient.close();
		cf.getSrAdapter().close();
	}

	
	private static void initializeGlobalResources() throws IOException, ClassNotFoundException,
			SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException
	{
		System.out.println("Counting mentions...");
		MentionDocAdapter mAdapter = new MentionDocAdapter(db, "mention");
		mentions = new ArrayList<MentionDoc>();
		
		// The mentions are copied into a list so partitionJobs can slice them by index.
		for (MentionDoc md : mAdapter.getMentionDocs(0)) {
			mentions.add(md);
		}

		cf = new CandidateFactory();
		skipList = new HashSet<String>();
		
		System.out.println("Loading skiplist...");
		InputFileManager inMgr = new InputFileManager(skipListFile);
		String line = null;
		
		while ((line = inMgr.readLine()) != null) {
			line = line.trim();
			String [] parts = line.split("\t");
			// Each line needs at least five tab-separated fields, or indexing parts[4] throws.
			skipList.add(parts[0] + "-" + parts[2] + "-" + parts[4]);
		}
		inMgr.close();
		
		System.out.println("Loading disambiguation page list");
		disambSet = new HashSet<Integer>();
		inMgr = new InputFileManager(disambFile);
		line = null;
		while((line=inMgr.readLine())!=null)
		{
			line = line.trim();
			// Each trimmed line must be a single integer page id; a blank or non-numeric line
			// throws NumberFormatException and stops initialization.
			disambSet.add(Integer.parseInt(line));
		}
		inMgr.close();
		
		
		System.out.print("loading redirect map... ");
		redirectMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(redirectMapFile);
		
		
		System.out.println("loading WDA stats");
		if (!isTest)
		{
			String articleStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language +"/articles.stat";
			String contextStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language +"/contexts.stat";
			CorpusStat articleStat = CorpusStatSerializer.deserialize(articleStatFile); 
			CorpusStat contextStat = CorpusStatSerializer.deserialize(contextStatFile);
			cf.setArticleStat(articleStat);
			cf.setContextStat(contextStat);
		}
		else
		{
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
		// If the relatedness adapter fails to load, the error is printed and loading goes on
		// without setting it on the CandidateFactory.
		try {
			RAFWikiSRAdapter wikiSRAdapter = new RAFWikiSRAdapter("/websail/common/wikification/data/en/sr/srFiles-textSkippedLinks/mwsr.dat",
					"/websail/common/wikification/data/en/sr/srFiles-textSkippedLinks/mwsrQuantiles.txt",
					"/websail/common/wikification/data/en/sr/srFiles-textSkippedLinks/raf");;

			wikiSRAdapter.init();
			cf.setSrAdapter(wikiSRAdapter);
		} catch (Exception e) {
			System.out.println("WARNING: RAF for WikiSR cannot be loaded");
			e.printStackTrace();
		}

		SketchSummaryManager skMgr = new SketchSummaryManager();
		cf.setSkMgr(skMgr);
		
		System.out.println("Done loading resources");
	}

	
	private static void initializeParameters(String[] args) {
		// With fewer than two arguments, the defaults for language and skip-list path are kept;
		// otherwise args[0] and args[1] replace them.
		if (args.length < ExtractSmallSetFeatures.numArgs()) {
			ExtractSmallSetFeatures.printInstruction();
			System.out.println("Assume default setting...");
		}
		else
		{
			language = args[0];
			skipListFile = args[1];
		}
		System.out.println("Start processing with ");
		System.out.println("- language: " + language);
		System.out.println("- skiplist: " + skipListFile);
	}

	private static void initializeMongoConnection() throws FileNotFoundException, IOException
	{
		System.out.println("Connecting to mongodb");
	    
		Properties mongoConfig = new Properties();
		// The properties file supplies the database credentials; the password property must be
		// present, since toCharArray is called on it.
		try (FileInputStream mongoConfigStream = new FileInputStream("config/mongo.config")) {
			mongoConfig.load(mongoConfigStream);
		}
		
	    mongoClient = new MongoClient(
	    		Arrays.asList(
	    			new ServerAddress("mongo-node-1.example", 27017),
	    			new ServerAddress("mongo-node-2.example", 27017)
	    		),
	    		new MongoClientOptions.Builder().autoConnectRetry(true).connectTimeout(3600000).socketTimeout(3600000).connectionsPerHost(NTHREDS).build());
	    // Reads go to secondary members when available, and otherwise to the primary.
	    mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
	    // The database name is the language code followed by "wiki", for example "enwiki" for the
	    // default "en".
	    db = mongoClient.getDB(language + "wiki");
	    db.authenticate(mongoConfig.getProperty("mongo_wiki.username"), mongoConfig.getProperty("mongo_wiki.password").toCharArray());
	}
	
	public static int numArgs() {
		return 2;
    }
	
	public static void printInstruction() {
        System.out.println("Need 3 arguments: ");
        System.out.println("- isTesting?");
        System.out.println("- language");
        System.out.println("- skiplist");
    }
	
	
	private static ArrayList<FeatureJob> partitionJobs() {
		System.out.println("Initializing jobs...");
		int totalCount = mentions.size();
		// The first rest jobs each take one extra mention, since rest is decremented per job; with
		// 45 mentions and 20 threads, each is 2 and rest is 5, so jobs 0 to 4 get 3 mentions and
		// jobs 5 to 19 get 2, covering all 45.
		int each = totalCount/NTHREDS;
		int rest = totalCount%NTHREDS;
		ArrayList<FeatureJob> jobs = new ArrayList<FeatureJob>();
		int current = 0;
		for (int i=0;i<NTHREDS;i++) {
			FeatureJob job = new FeatureJob(current, each);
			if (rest>0) {
				job.length++;
			}
			job.mentions = mentions.subList(current, current+job.length);
			current += job.length;
			rest--;
			jobs.add(job);
		}
		return jobs;
	}

	@SuppressWarnings("unused")
	private static class FeatureJob {
		/**
		 * start is the offset of this slice in the shared mention list; length is its size.
		 */
		int start;
		int length;
		List<MentionDoc> mentions;
		FeatureSetDocAdapter fAdapter;
		WikiExtractedPageAdapter pAdapter;
		
		public FeatureJob(int start, int length) {
			this.start = start;
			this.length = length;
			// Each job builds its own adapters over the shared DB handle.
			this.fAdapter = new FeatureSetDocAdapter(db, "me_link_feature");
			this.pAdapter = new WikiExtractedPageAdapter(db);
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
		 * Rebuilds the candidate list without candidates whose title id is in disambSet, keeping
		 * the remaining ones in order.
		 */
		private void removeDisambiguationPage(Mention m)
		{
			ArrayList<Candidate> candidates = new ArrayList<Candidate>();
			for (Candidate c : m.getCandidates())
			{
				if (disambSet.contains(c.getTitleId()))
				{
					continue;
				}
				candidates.add(c);
			}
			m.setCandidates(candidates);
		}

		@Override
		public void run() {
			// Tokenizers and the sentence splitter are created once per worker and reused for all
			// of its mentions, so no two threads use the same instance.
			StanfordNLPTokenizer swTokenizer = new StanfordNLPTokenizer();
			swTokenizer.setStopwords(stopwords);
			StanfordNLPTokenizer basicTokenizer = new StanfordNLPTokenizer();
			StanfordNLPSSplit sSplit = new StanfordNLPSSplit();
			
			int count = 0;
			System.out.println(id + ": starts from " + job.start + " to " + (job.start+job.length));
			// count records how many mentions have been attempted; if a MongoException reaches the
			// outer catch, the inner loop restarts at count rather than at the start of the slice.
			while (count<job.length)
			{
				try
				{
					for (int i=count;i<job.length;i++)
					{
						MentionDoc md = job.mentions.get(i);
						
						if (count>=job.length)
							break;
						
						// count is advanced before the mention is processed, so a mention that
						// fails or is skipped is not attempted again on a retry.
						count++;

						try
						{
							// The article's source id must parse as an int page id for the page
							// lookup.
							WikiExtractedPage p  = job.pAdapter.getPage(Integer.parseInt(md.getArticle().getSourceId()));
							if (p == null)
							{
								System.out.println("WARNING: There is no article Id " + md.getArticle().getSourceId());
								// A mention whose page is missing is skipped without producing a
								// feature set.
								continue;
							}
							p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));
	
							// The whole page text is prepared first; then the mention's start and
							// end offsets are set and the context around them is prepared.
							TextFactory tf = new TextFactory(p.getPlainText(), swTokenizer);
							tf.prepareText();
							tf.setBasicTokenizer(basicTokenizer);
							tf.setsSplit(sSplit);
							tf.setOffsets(md.getStartOffset(), md.getEndOffset());
							tf.prepareContext();
							
							RefConceptHelper refConceptHelper = new RefConceptHelper.WikiPage(p, redirectMap);
							Mention m = WikiDocUtil.toMention(md);
							
							// removing DISAMB pages
							removeDisambiguationPage(m);
							
							FeatureFactory ff = null;
							// The CandidateFactory is shared by all workers, so FeatureFactory
							// creation and the id assignment run under its lock, one worker at a
							// time.
							synchronized (cf)
							{	
								ff = cf.loadFF(p.getPlainText(), tf, refConceptHelper, m);
								// add the worker id field
								ff.id = id;
							}
	
							// Feature extraction runs outside the lock on the worker's own
							// FeatureFactory, so workers extract in parallel.
							ff.extractFeatures(m, true);
							// The feature set is keyed by the mention document's key and built
							// from the filtered candidate list.
							FeatureSetDoc fsd = WikiDocUtil.toFeatureSet(m, m.getCandidates(), md.getKey());
							job.fAdapter.save(fsd);
						}
						catch (Exception e)
						{
							System.out.println("Unexpected Error in " + id);
							e.printStackTrace();
						}
					}
				}
				catch (MongoException e)
				{
					// retry the remaining mentions
					System.out.println("Reconnecting ...");
				}
			}
		}
		
	}
	
}
