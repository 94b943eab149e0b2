/*
 * Runs a TCP server that computes sketch-based lexical features for entity-linking candidates on
 * request. main loads all shared resources into static fields once: the sketch manager with its
 * cache, the MongoDB page adapter, the corpus statistics, the ontology store and the id-to-title
 * map. Only then does it open the port and start accepting clients. Each accepted socket gets its
 * own thread and its own SKFEMessageDelegate. The delegate holds per-connection state, so a client
 * must send INIT for an article, then MENTION for offsets in it, then CANDIDATES for ids to score.
 * All connections read the same static resources.
 */
package edu.melvatix.websail.el.main.experiment.wikipedia;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.context.collection.HashIndexer;
import edu.melvatix.websail.context.collection.stat.IndexerCorpusStat;
import edu.melvatix.websail.el.adapter.socket.StringLineClientHandler;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.exception.FactoryEmptyResourceException;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.feature.SketchBackoffLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.summary.CSketchRAFSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SKCacheWrapper;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.xml.sax.SAXException;

public class SketchFEServer {
	
	/**
	 * Used both as the thread count for the sketch manager and as the MongoDB connections-per-host
	 * limit.
	 */
	private static final int NTHREDS = 32;
	private static final String lang = "en";
	private static final String fileNameIndexer = "/websail/common/wikification/data/system/features/wda_data/stat/en/binary/vocab.index.bin";
	
	private static WebSailDbpStore<OntGenOntologyClass> dbp;
	private static WikiExtractedPageAdapter adapter;
	
	/**
	 * Holds the raw sketch manager first and then the caching wrapper around it; every connection
	 * reads it through this field.
	 */
	private static SketchSummaryManager skMgr;
	private static IndexerCorpusStat articleStat;
	private static IndexerCorpusStat contextStat;
	/**
	 * Maps article id to title; candidates() uses it to build each Candidate, and an id missing
	 * from the map gives a null title.
	 */
	private static HashMap<Integer, String> titleMap;
		
	/**
	 * The port comes from the first argument. loadResources runs before the socket is opened, so
	 * no client is served until every static field is set.
	 */
	public static void main(String[] args) throws Exception, ClassNotFoundException {
		int portNumber = Integer.parseInt(args[0]);
		loadResources();
		
		System.out.println("Starting server...");
		ServerSocket serverSocket = new ServerSocket(portNumber);
		System.out.println("ready");
		// The loop never exits. A failure while accepting or starting one connection is printed,
		// and the server goes back to accept().
		while (true) {
			try {
				Socket s = serverSocket.accept();
				Thread t = new Thread(new StringLineClientHandler(s, new SKFEMessageDelegate()));
				t.start();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static void loadResources() throws FileNotFoundException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, SAXException, ParserConfigurationException {
		System.out.println("Creating SketchManager...");
		skMgr = CSketchRAFSummaryManager.create(NTHREDS, lang);
		System.out.println("Populating Ontology Sketches...");
		((CSketchRAFSummaryManager)skMgr).populateOntologyCache(lang);		
		System.out.println("Creating Cache for SketchManager...");
		// Wraps the manager with a cache of size argument 1000000; loadTitleSketch and the feature
		// extractors then go through this wrapper.
		skMgr = new SKCacheWrapper(skMgr, lang, 1000000);
	
		System.out.println("Connecting to MongoDB...");	
		Properties mongoConfig = new Properties();
		FileInputStream mongoConfigIn = new FileInputStream("config/mongo.config");
		try {
			mongoConfig.load(mongoConfigIn);
		} finally {
			// Closing in finally releases the config file even when load throws.
			mongoConfigIn.close();
		}
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
        builder.autoConnectRetry(true);
        builder.connectionsPerHost(NTHREDS);
        
        MongoClient mongoClient = new MongoClient(Arrays.asList(new ServerAddress("mongo-a.example", 27017), 
				new ServerAddress("mongo-b.example", 27017)),builder.build());
        // With primaryPreferred, reads go to the primary and fall back to a secondary only when
        // the primary is unavailable.
        mongoClient.setReadPreference(ReadPreference.primaryPreferred());
        DB db = mongoClient.getDB("enwiki");
        db.authenticate( mongoConfig.getProperty("mongo_wiki.username"), mongoConfig.getProperty("mongo_wiki.password").toCharArray() ); 
        adapter = new WikiExtractedPageAdapter(db);
		
        System.out.println("Loading corpus stats...");
		// One deserialized word indexer is attached to both statistics objects, so article and
		// context stats share a single vocabulary.
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileNameIndexer)));
		HashIndexer<String> indexer = (HashIndexer<String>) ois.readObject();
		ois.close();
		
	  	String articleStatDir = GlobalSystemConfig.wdaStatDirectory + "/" + lang + "/binary/articles.stat.bin";
	  	articleStat = (IndexerCorpusStat) CorpusStatSerializer.deserializeBinary(articleStatDir);
		articleStat.setWordIndexer(indexer);
	  	
	  	String contextStatDir = GlobalSystemConfig.wdaStatDirectory + "/" + lang + "/binary/contexts.stat.bin";
	  	contextStat = (IndexerCorpusStat) CorpusStatSerializer.deserializeBinary(contextStatDir);
	  	contextStat.setWordIndexer(indexer);
        
        System.out.println("Loading ontology");
        final String owlFileName = "/websail/common/wikification/data/dbpedia/dbpedia_3.9.owl";
		final String instanceFileName = "/websail/common/wikification/data/dbpedia/instance_types_en.nt";
		// The ontology store is passed only to the backoff extractor built in mention().
		dbp = new WebSailDbpStore<OntGenOntologyClass>();
		dbp.loadDbpStore(owlFileName, instanceFileName, OntGenOntologyClass.class);
		
		titleMap = GeneralUtils.getIDToTitleMapFromFile("/websail/common/wikification/data/en/en_id_title.map");
	}
	
	/**
	 * Per-connection handler whose fields carry state between messages: init sets tf, mention
	 * builds the extractors from tf, and candidates uses those extractors.
	 */
	public static class SKFEMessageDelegate implements StringLineClientHandler.MessageDelegate 
	{
		TextFactory tf;
		StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();
		SketchLexicalFeatureExtractor skLexFE;
		SketchBackoffLexicalFeatureExtractor bSKLexFE;
		/**
		 * Written in place of a feature array when an extractor returns null.
		 */
		private static final String nullF = "[NULL]";
		
		/**
		 * Context and article terms are lowercased and English stop words are dropped before
		 * sketches and term sets are built.
		 */
		public SKFEMessageDelegate() {
			tokenizer.setToLower(true);
			tokenizer.setStopwords(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
		}
	
		@Override
		public String reply(String message) 
		{
			// Expects "COMMAND:args". Arguments that contain ':' are rejected as "bad command",
			// and so is "INIT:", because split drops the trailing empty string and leaves only one
			// part.
			String[] parts = message.trim().split(":");
			if (parts.length != 2) {
				return "bad command";
			}
			String command = parts[0];
			String args = parts[1];
			
			// Any exception becomes "FAILED". This includes MENTION or CANDIDATES sent before
			// INIT, where tf or the extractors are still null.
			try {
				if (command.equals("INIT")) {
					return init(args);
				}
				else if (command.equals("MENTION")) {
					return mention(args);
				}
				else if (command.equals("CANDIDATES")) {
					return candidates(args);
				}
				else {
					return "Okay";
				}
			} catch (Exception e) {
				return "FAILED";
			}			
		}

		/**
		 * Loads the page by numeric id, strips category links, tokenizes the text and attaches the
		 * title sketch, keyed by the same id string. A new INIT replaces the previous article for
		 * all later messages.
		 */
		private String init(String articleId) throws IOException, FactoryEmptyResourceException, ClassNotFoundException {
			WikiExtractedPage p = adapter.getPage(Integer.parseInt(articleId));
			p.setPlainText(ExperimentUtil.removeCategoryLinksInText(p));
			tf = new TextFactory(p.getPlainText(), this.tokenizer);
			tf.prepareText(false);
			
			tf.setArticleSketch(skMgr.loadTitleSketch(lang, articleId));
			return "INIT";
		}
		
		/**
		 * Takes "start,end" character offsets into the INIT article and rebuilds both extractors
		 * from that article's and this context's sketches and term sets, replacing those from any
		 * earlier MENTION.
		 */
		private String mention(String offsets) throws IOException, FactoryEmptyResourceException {
			String[] parts = offsets.split(",");
			int start = Integer.parseInt(parts[0]);
			int end = Integer.parseInt(parts[1]);
			tf.setOffsets(start, end);
			tf.prepareContext();
			
			skLexFE = new SketchLexicalFeatureExtractor(tf.getArticleSketch(), tf.getContextSketch(), tf.getArticleTermSet(), tf.getContextTermSet(), articleStat, contextStat, lang, skMgr);
			bSKLexFE = new SketchBackoffLexicalFeatureExtractor(tf.getArticleSketch(), tf.getContextSketch(), tf.getArticleTermSet(), tf.getContextTermSet(), articleStat, contextStat, lang, skMgr, dbp);
			
			return "MENTION";
		}
		
		/**
		 * Scores comma-separated candidate ids against the current mention. For "12,34" the reply
		 * looks like "[0.1, 0.5]:[NULL]#[0.3, 0.2]:[0.4]#": plain features, a colon, backoff
		 * features, and '#' after each candidate.
		 */
		private String candidates(String list) throws Exception {
			StringBuilder sb = new StringBuilder();
			String[] parts = list.split(",");
			for (int i = 0; i < parts.length; i++) {
				int id = Integer.parseInt(parts[i]);
				String title = titleMap.get(id);
				Candidate c = new Candidate(id, title);
				Double[] features =  skLexFE.extract(c);
				Double[] bFeatures = bSKLexFE.extract(c);
				if (features == null) {
					sb.append(nullF);
				}
				else {
					sb.append(Arrays.toString(features));
				}
				sb.append(':');
				if (bFeatures == null) {
					sb.append(nullF);
				}
				else {
					sb.append(Arrays.toString(bFeatures));
				}
				sb.append("#");
			}
			return sb.toString();
		}

		@Override
		public void terminate() {}		
	}
}
