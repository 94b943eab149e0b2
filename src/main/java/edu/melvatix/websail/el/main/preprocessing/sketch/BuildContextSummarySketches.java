/*
 * Builds per-entity context sketches and an index of link contexts from Wikipedia pages stored in
 * MongoDB, in iteration passes. Each pass handles only target ids whose remainder modulo iteration
 * equals the pass number. main first loads the redirect map, disambiguation ids, sketch manager
 * and index aggregator, and connects to MongoDB. Then, for each pass, it splits the non-redirect
 * page collection into NTHREDS contiguous ranges and runs one ContextWorker per range, all sharing
 * a fresh SketchCache. Workers resolve each internal link's target through redirectMap, randomly
 * hold out some body links into a skip list, and feed the tokens around kept links into the
 * target's sketch and the aggregator. After the pool finishes, main saves every cached sketch and
 * writes the skip and use lists before the next pass starts.
 */
package edu.melvatix.websail.el.main.preprocessing.sketch;

import com.google.gson.Gson;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.data.index.IndexAggregator;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.xml.sax.SAXException;

public class BuildContextSummarySketches {

  /**
   * Sets both the thread pool size and the number of jobs partitionJobs creates; main reads
   * jobs.get(i) for every i below this, which relies on the two counts matching.
   */
  private static final int NTHREDS = 20;

  private static SketchCache skCache;

  private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;

  private static SketchSummaryManager skMgr;

  /**
   * Fraction of candidate links that are kept. A link is skipped when a uniform draw in [0,1)
   * exceeds this value, so 0.9 holds out about one link in ten.
   */
  private static double percentUsed = 0.9;

  private static int cacheSize = 200000;

  private static String redirectMapFile = "../wikifier_data/en/redirect.map";

  private static String language = "en";

  private static String useListFile = "../wikifier_data/en/usedlinks.txt";

  private static String skipListFile = "../wikifier_data/en/skiplinks.txt";

  /**
   * Maps a link target title to its non-redirect page id, as the printed usage describes; a link
   * whose title is absent from the map is ignored.
   */
  private static HashMap<String, Integer> redirectMap;

  private static WikiExtractedPageAdapter adapter;

  private static MongoClient mongoClient;

  private static IndexAggregator agg;

  /**
   * Shared by all workers during one pass; each worker merges its local entries under a lock, and
   * main writes and replaces the list after the pass.
   */
  private static ArrayList<String> skipList;

  private static ArrayList<String> useList;

  private static boolean isTest = false;

  private static String disambFile = "../wikifier_data/en/disamb_ids";

  /**
   * Ids of disambiguation pages. Links pointing to them are dropped entirely, while links found on
   * them are logged but not sketched.
   */
  private static HashSet<Integer> disambSet;

  /**
   * Number of passes over the page collection. Pass k handles only targets with finalId %
   * iteration == k, so each target's sketch is built within a single pass and the cache holds
   * roughly 1/iteration of the targets at a time.
   */
  private static int iteration = 30;

  public static void main(String[] args) throws IOException,
      InstantiationException, IllegalAccessException, ClassNotFoundException,
      SQLException, InterruptedException, SAXException,
      ParserConfigurationException {
    TimerUtil timer = new TimerUtil();
    timer.start();

    /*
    * Initialize main data connections
    */
    initializeParameters(args);
    initializeGlobalResources();
    initializeMongoConnection();

    /*
    * Partition the titles to different processors for processing
    */
    try {
      int count = 0;
      // Counted once and reused for the partition of every pass.
      count = adapter.getAllNonRedirectedPageCursor().count();
      for (int iCon = 0; iCon < iteration; iCon++) {
        System.out.println("Initializing job for *" + iCon + " concepts");
        ArrayList<ContextJob> jobs = partitionJobs(count, iCon, adapter, isTest);
        System.out.println("Start reading mentions end with " + iCon + "...");
        ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
        // A new cache per pass: the previous pass's sketches have already been saved, and this
        // pass touches a disjoint set of target ids.
        skCache = new SketchCache(language,
            SketchSummaryManager.SketchType.CONTEXT, skMgr, cacheSize);
        ContextWorker.count = 0;
        for (int i = 0; i < NTHREDS; i++) {
          ContextWorker worker = new ContextWorker(i, jobs.get(i));
          executor.execute(worker);
        }
        executor.shutdown();
        // Blocks until every worker has finished its range and merged its lists, so the flush
        // below sees complete sketches and lists.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

        System.out.println("Flushing sketches with " + iCon + "...");
        for (Map.Entry<String, MaxTFSketch> skPair : skCache.getAll().entrySet()) {
          skMgr.saveContextSketch(language, skPair.getKey(), skPair.getValue());
        }

        /*
        * Log linking annotations
        */
        System.out.println("Flushing skiplist and uselist ...");
        // The first pass overwrites the files and later passes append to them. The lists are then
        // replaced so the same entries are not written again.
        writeList(skipListFile, skipList, iCon != 0);
        writeList(useListFile, useList, iCon != 0);
        skipList = new ArrayList<String>();
        useList = new ArrayList<String>();
      }

      // Closed only after every pass has added its documents.
      agg.close();
      System.out.println("Done");
      timer.end();
      System.out.println(timer.totalTime());
    } finally {
      // Runs even when a pass throws, so the MongoDB connections are released.
      mongoClient.close();
    }
  }

  private static void initializeParameters(String[] args) {
    /*
    * Parse parameters
    */
    if (args.length < numArgs()) {
      printInstruction();
      System.out.println("Assume default setting...");
    } else {

      redirectMapFile = args[0];
      language = args[1];
      percentUsed = Double.parseDouble(args[2]);
      cacheSize = Integer.parseInt(args[3]);
      skipListFile = args[4];
      useListFile = args[5];
      // Boolean.valueOf gives true only for "true" in any letter case; any other value means
      // normal mode.
      isTest = Boolean.valueOf(args[6]);
    }
    System.out.println("Start processing with ");
    System.out.println("- redirect map (<page_title>\t<non_redirect_page_id>): "
        + redirectMapFile);
    System.out.println("- language: " + language);
    System.out.println("- percentage used (0-1): " + percentUsed);
    System.out.println("- cache size: " + cacheSize);
    System.out.println("- output file for skiplist (for later use): "
        + skipListFile);
    System.out.println("- output file for usedlist (for later use): "
        + useListFile);
    if (isTest) {
      System.out.println("!!TEST MODE!!");
    }
  }

  private static void initializeGlobalResources() throws IOException,
      SAXException, ParserConfigurationException, IllegalAccessException,
      InstantiationException, ClassNotFoundException {
    /*
    * Load redirect maps
    */
    System.out.print("loading redirect map... ");
    redirectMap = GeneralUtils
        .getTitleRedirectsIDMapsFromFile(redirectMapFile);
    System.out.println("Success!");

    /*
    * Load Indexes
    */
    skMgr = new SketchSummaryManager();
    System.out.println("Success!");

    System.out.println("initializing index for WDA at "
        + GlobalSystemConfig.wdaDictDirectory + "/contexts...");
    agg = new IndexAggregator(language);
    agg.setOnlyWhiteSpace(true);
    agg.initEmptyAggregator(GlobalSystemConfig.wdaDictDirectory + "/contexts");
    System.out.println("Success!");

    /*
    * initialize skip and use lists
    */

    skipList = new ArrayList<String>();
    useList = new ArrayList<String>();

    System.out.println("Loading disambiguation page list");
    disambSet = new HashSet<>();
    InputFileManager inMgr = new InputFileManager(disambFile);
    String line = null;
    // Each line must hold one integer id; a blank or non-numeric line throws NumberFormatException
    // and aborts start-up.
    while ((line = inMgr.readLine()) != null) {
      line = line.trim();
      disambSet.add(Integer.parseInt(line));
    }
    inMgr.close();
  }

  private static void initializeMongoConnection() throws FileNotFoundException,
      IOException {
    System.out.println("Connecting to mongodb");
    Properties mongoConfig = new Properties();
    MongoClientOptions.Builder builder = MongoClientOptions.builder();
    builder.autoConnectRetry(true);
    builder.connectionsPerHost(20);

    // Credentials come from this properties file. Both mongo_wiki.username and mongo_wiki.password
    // must be present, because the password is converted with toCharArray.
    try (FileInputStream in = new FileInputStream("config/mongo.config")) {
      mongoConfig.load(in);
    }
    mongoClient = new MongoClient(Arrays.asList(new ServerAddress(
        "mongo-node1.example", 27017), new ServerAddress(
        "mongo-node2.example", 27017)), builder.build());
    // Reads are served by a secondary when one is available, otherwise by the primary.
    mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
    // The database name is the language code followed by "wiki", for example "enwiki" with the
    // default language.
    DB db = mongoClient.getDB(language + "wiki");
    db.authenticate(mongoConfig.getProperty("mongo_wiki.username"),
        mongoConfig.getProperty("mongo_wiki.password").toCharArray());

    adapter = new WikiExtractedPageAdapter(db);
    System.out.println("Success!");
  }

  /**
   * One worker's contiguous slice of the page cursor: the worker skips start pages, then reads at
   * most length pages. suffix is the pass number used to select target ids.
   */
  private static class ContextJob {
    int start;
    int length;
    int suffix;
    DBCursor cursor;

    public ContextJob(int start, int length, int suffix, DBCursor cursor) {
      this.start = start;
      this.length = length;
      this.cursor = cursor;
      this.suffix = suffix;
    }
  }

  private static ArrayList<ContextJob> partitionJobs(int totalCount,
      int suffix, WikiExtractedPageAdapter adapter, boolean test) {
    if (test) {
      totalCount = 253;
    }
    // Splits the pages evenly and gives one extra page to each of the first rest jobs. For the
    // test total of 253, each is 12 and rest is 13, so jobs 0 to 12 get 13 pages (starts 0, 13, …,
    // 156) and jobs 13 to 19 get 12 pages starting at 169, covering 169 + 84 = 253 pages.
    int each = totalCount / NTHREDS, rest = totalCount % NTHREDS;

    ArrayList<ContextJob> jobs = new ArrayList<ContextJob>();
    int current = 0;
    for (int i = 0; i < NTHREDS; i++) {
      // Each job gets its own cursor because the worker advances it alone and closes it when done.
      ContextJob job = new ContextJob(current, each, suffix,
          adapter.getAllNonRedirectedPageCursor());
      if (rest > 0) {
        job.length += 1;
      }
      current += job.length;
      rest--;
      jobs.add(job);
    }
    return jobs;
  }

  /**
   * Scans all tokens and returns two indices: the first token that starts at or after startOffset,
   * and the first token that ends at or after endOffset. Either entry stays -100 when no token
   * qualifies. Example: tokens spanning [0,3), [4,9) and [10,12) with offsets 4 and 9 give {1,1}.
   */
  public static int[] getTokenIndices(List<Token> tokens, int startOffset,
      int endOffset) {
    int[] startToEnd = new int[2];
    startToEnd[0] = -100;
    startToEnd[1] = -100;
    for (int i = 0; i < tokens.size(); i++) {
      Token t = tokens.get(i);
      if (t.getStartOffset() >= startOffset && startToEnd[0] == -100) {
        startToEnd[0] = i;
      }
      if (t.getEndOffset() >= endOffset && startToEnd[1] == -100) {
        startToEnd[1] = i;
      }
    }
    return startToEnd;
  }

  public static List<Token> getTokens(List<Token> tokens, int start, int end) {
    // Clamps the half-open range [start,end) to the list bounds and copies it into a new list; a
    // start at or past end yields an empty list.
    if (start < 0) {
      start = 0;
    }
    if (end > tokens.size()) {
      end = tokens.size();
    }
    ArrayList<Token> t = new ArrayList<Token>();
    for (int i = start; i < end; i++) {
      t.add(tokens.get(i));
    }
    return t;
  }

  public static class Context {
    int finalId;
    List<Token> leftContext;
    List<Token> rightContext;

    public Context(int finalId, List<Token> leftContext,
        List<Token> rightContext) {
      this.finalId = finalId;
      this.leftContext = leftContext;
      this.rightContext = rightContext;
    }

    public int getFinalId() {
      return finalId;
    }

    public List<Token> getLeftContext() {
      return leftContext;
    }

    public List<Token> getRightContext() {
      return rightContext;
    }
  }

  public static class ContextString {
    int source;
    int finalId;
    String text;

    public ContextString(int source, int finalId, String text) {
      this.source = source;
      this.finalId = finalId;
      this.text = text;
    }
  }

  /**
   * Writes one entry per line, replacing the file unless append is true.
   */
  public static void writeList(String filename, ArrayList<String> skipList,
      boolean append) {
    OutputFileManager outMgr = new OutputFileManager(filename, append);
    for (String i : skipList) {
      outMgr.println(i);
    }
    outMgr.close();
  }

  public static void printInstruction() {
    System.out.println("Need 7 arguments: ");
    System.out
        .println("- redirect map (<page_title>\t<non_redirect_page_id>)");
    System.out.println("- language");
    System.out.println("- percentage used (0-1)");
    System.out.println("- cache size");
    System.out.println("- output file for skiplist (for later use)");
    System.out.println("- output file for usedlist (for later use)");
    System.out.println("- is testing?");
  }

  public static int numArgs() {
    return 7;
  }

  public static class ContextWorker implements Runnable {
    public static int count = 0;

    /**
     * Id of the page being processed, kept as a field so both catch blocks can report it. It is
     * set only after the page is parsed, so an error before that point reports the previous page's
     * id (or 0 for the worker's first page).
     */
    int titleId;

    // one tokenizer per thread
    StanfordNLPTokenizer threadTokenizer = new StanfordNLPTokenizer();
    ArrayList<String> localSkipList;
    ArrayList<String> localUseList;
    int id;
    ContextJob job;

    public ContextWorker(int id, ContextJob job) {
      // initialize local objects
      this.threadTokenizer.setStopwords(stopwords);
      this.threadTokenizer.setToLower(true);
      this.id = id;
      this.localSkipList = new ArrayList<String>();
      this.localUseList = new ArrayList<String>();
      this.job = job;
      // Moves this worker's own cursor to the start of its slice, so run reads only its range.
      this.job.cursor.skip(this.job.start);
    }

    /**
     * Only links in MAIN, MAIN_LIST and OVERVIEW locations can be held out, each with probability
     * 1 - percentUsed. A held-out link is logged as page id, surface, offset, target title and
     * final id, separated by tabs. Links in other locations are never skipped.
     */
    private boolean isSkipped(WikiLink link, Integer finalId, Random random,
        WikiExtractedPage p) {
      if (link.getLocType() == WikiPageLocationType.MAIN
          || link.getLocType() == WikiPageLocationType.MAIN_LIST
          || link.getLocType() == WikiPageLocationType.OVERVIEW) {
        if (random.nextDouble() > percentUsed) {
          localSkipList
              .add(p.getTitle().getId() + "\t" + link.getSurface() + "\t"
                  + link.getOffset() + "\t" + link.getTarget().getTitle()
                  + "\t" + finalId);
          return true;
        }
      }
      return false;
    }

    @Override
    public void run() {
      try {
        int localCount = 0;
        Gson gson = new Gson();
        // Stops at the slice length or when the cursor runs out, whichever comes first.
        while (job.cursor.hasNext() && localCount < job.length) {
          // Prints a progress dot before the first page and then every 10,000 pages.
          if (localCount % 10000 == 0) {
            System.out.print('.');
          }
          localCount++;
          try {
          WikiExtractedPage p = gson.fromJson(job.cursor.next().toString(),
              WikiExtractedPage.class);
          boolean disambiguationPage = disambSet.contains(p.getTitle().getId());
          String text = ExperimentUtil.removeCategoryLinksInText(p);
          TextFactory tf = new TextFactory(text, threadTokenizer);
          tf.prepareText(); // set up text and tokens for the entire article
          titleId = p.getTitle().getId();
          Random random = new Random();
          for (WikiLink link : p.getInternalLinks()) {
            if (link.getSurface().trim().equals(""))
              continue;
            Integer finalId = redirectMap.get(link.getTarget().getTitle());
            // A link counts only if its title resolves, its target is not a disambiguation page,
            // and the target belongs to this pass. Targets of other passes are handled when the
            // page is read again in their pass.
            if (finalId != null
                && !disambSet.contains(finalId)
                && finalId % iteration == job.suffix) {
              // update link's target with final id
              link.getTarget().setId(finalId);

              if (isSkipped(link, finalId, random, p)) {
                continue;
              }

              // Every kept link is logged in the same format as the skip list, including links in
              // tables or templates and links on disambiguation pages, which are excluded from
              // sketching just below.
              localUseList.add(p.getTitle().getId() + "\t" + link.getSurface()
                  + "\t" + link.getOffset() + "\t"
                  + link.getTarget().getTitle() + "\t" + finalId);

              // Links of these kinds appear in the use list but add no context to the sketch or to
              // the index.
              if (link.getLocType() == WikiPageLocationType.MAIN_TABLE
                  || link.getLocType() == WikiPageLocationType.OTHER_TABLE
                  || link.getLocType() == WikiPageLocationType.TEMPLATE
                  || disambiguationPage) {
                continue;
              }

              // for the context, we store the context including the entity
              // mention
              tf.setOffsets(link.getOffset(), link.getEndOffset());

              tf.prepareContextTokens();
              List<Token> allContext = tf.getContextTokens();
              // synchronized on the target concept's sketch
              MaxTFSketch sk = skCache.get(finalId);
              synchronized (sk) {
                // Locking the sketch object itself, rather than a global lock, lets workers update
                // different targets at the same time.
                skMgr.sketch(sk, allContext);
              }

              String contextString = "";
              // An empty context yields an empty string, which is still added to the aggregator
              // under the target id and the source page id.
              if (allContext.size() > 0) {
                contextString += Tokenizer.convertTokensToString(allContext);
              }
              // context data is processed by the aggregator
              agg.addPlaintextDocument(finalId, titleId + "", contextString);
            }

          }
          } catch (Exception e) {
            // A failed page still counts toward the slice length, because localCount was
            // incremented before the page was read.
            System.out.println("Error on a page in " + id + ", titleId: "
                + titleId);
            e.printStackTrace();
          }
        }

        // The shared lists are touched only inside these blocks. A page that throws is logged and
        // skipped, and the worker goes on with its remaining pages.
        synchronized (skipList) {
          skipList.addAll(localSkipList);
          localSkipList = null;
        }
        synchronized (useList) {
          useList.addAll(localUseList);
        }

      } catch (Exception e) {
        // Catches failures outside the per-page handler, such as cursor errors; the cursor is
        // still closed in finally.
        System.out.println("Unexpected Error in " + id + ", titleId: "
            + titleId);
        e.printStackTrace();
      } finally {
        job.cursor.close();
      }
    }
  }
}
