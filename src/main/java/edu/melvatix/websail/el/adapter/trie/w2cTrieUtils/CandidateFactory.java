package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLTrieSerializer;
import edu.melvatix.websail.el._archive.FeatureFactory;
import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.adapter.sr.WebServiceWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.exception.FactoryInvalidInputException;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.inference.BaselineInferenceEngine;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.utils.MySQLQueryHandler;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatRandFileSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Utility class for getting candidate using w2c trie. <br/>
 * Default configuration: using web service trie. <br/><br/>
 *
 * You need to load configurations by:<br/>
 *     1. loadDBConfig() <br/>
 *     2. loadTrie(trieConn, connPool, cacheSize, sqlLimit) <br/>
 *     3. loadTrieCache() <br/><br/>
 *
 * For web service trie, loadTrie() will return a WebServiceTrie wrapper.
 * It actually does not load a trie.
 */
@Deprecated
public class CandidateFactory {
	/**
	 * Every loader below stores its result in a field and returns it; the lookup methods reuse a
	 * field when it is set and load it on demand when it is null. Calling a loader again replaces
	 * the cached value, but objects that already hold the old one keep it.
	 */
	public static Logger logger = Logger.getLogger(CandidateFactory.class.getName());
	
	private Properties feConfig;
	private String language="en";
	private String ngramModelFile="../wikifier_data/ngram/en_rlinks/en.barpa.lm";
	private String ontNgramModelFile="../wikifier_data/ngram/en_rlinks_ont/en.barpa.lm";
	/**
	 * Built from the initial language "en" when the object is created; setLanguage rebuilds this
	 * path.
	 */
	private String corpusStatRAFDir=GlobalSystemConfig.wdaStatDirectory+"/" + language + "/raf";
	private String trieDBConfigFile="config/mysql.config";
	private String feConfigFile="config/fe.config";
	private String serializedTrie=GlobalSystemConfig.serializedTrieDataFile;
	private String redirectFile="../wikifier_data/en/redirect.map";
	private String ontConfigFile="config/ontology.config";
	
	/**
	 * Read only when a TrieSurface2CandidateCache is built, so changing it afterwards does not
	 * resize a cache that already exists.
	 */
	private int cacheSize=40000;

	private Properties ontConfig;
	private String modelDirectory="config/ranker_models";
	private BaselineInferenceEngine bEngine;
	private Properties dbConfig;
	private W2CSQLTrie trie;
	private ARPALMWrapper ngramModel;
	private ARPALMWrapper ontNgramModel;
	private CorpusStat articleStat;
	private CorpusStat contextStat;
	private TrieSurface2CandidateCache trieCache;
	private HashMap<String, Integer> redirectMap;
	private WikiSRAdapter srAdapter;

	private WebSailDbpStore<OntGenOntologyClass> dbp;
	
	private ArrayList<InferenceEngine> engines;

	private SketchSummaryManager skMgr;

	/**
	 * Load redirect map using redirect file specified by "redirectFile".
	 * @return
	 * @throws IOException
	 */
	public HashMap<String, Integer> loadRedirectMap() throws IOException{
		this.redirectMap= GeneralUtils.getTitleRedirectsIDMapsFromFile(this.redirectFile);
		return this.redirectMap;
	}
	
	/**
	 * Load trie cache for trie interface. Highy discouraged. <br/>
	 * This method should NOT be called except for web service trie. Call loadTrieCache(trieConn, connPool)
	 * @return
	 */
	public TrieSurface2CandidateCache loadTrieCache(){
		// A trie that is already set is reused rather than replaced by a web service trie, so this
		// cache wraps whatever trie was loaded before.
		if (trie == null) {
			trie = this.loadTrie();
		}
		trieCache = new TrieSurface2CandidateCache(trie, this.cacheSize);
		return trieCache;
	};
	
	/**
	 * Used this cache to get all candidates given a surface form
	 * @return
	 */
	public TrieSurface2CandidateCache loadTrieCache(Connection trieConn, Connection[] connPool) throws FileNotFoundException, IOException, SQLException{
		// The cache constructor needs dbConfig, so the config has to be loaded before the trie and
		// the cache.
		if (this.dbConfig == null) {
			this.loadDBConfig();			
		}
		// An existing trie is kept. Otherwise this uses the single-connection loader, not
		// loadTrie(conn, connPool, cacheSize, sqlLimit).
		if (this.trie==null) {
			this.loadTrie(trieConn);
		}
		trieCache = new TrieSurface2CandidateCache(this.trie, connPool, this.dbConfig, this.cacheSize);
		return trieCache;
	};

	/**
	 * Load database config by reading trieDBConfigFile. Values are stored in dbConfig.
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Properties loadDBConfig() throws FileNotFoundException, IOException {
		dbConfig = new Properties();
		try (FileInputStream fis = new FileInputStream(trieDBConfigFile)) {
			dbConfig.load(fis);
		}
		return dbConfig;
	}

	/**
	 * Connect to the database specified by dbConfig
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public Connection connectDB() throws FileNotFoundException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The config is read only once per instance. Editing trieDBConfigFile afterwards has no
		// effect unless dbConfig is reset or loadDBConfig is called again.
		if (this.dbConfig==null) {
			this.loadDBConfig();
		}
		MySQLQueryHandler handler=new MySQLQueryHandler(dbConfig.getProperty("dbhost"), dbConfig.getProperty("dbname"), dbConfig.getProperty("user"), dbConfig.getProperty("password"));
		return handler.getConn();
	}

	/**
	 * Connect to the database specified by dbConfig. The returned connection[] will contain num connections.
	 * @param num Number of connections to open.
	 * @return An array of connections.
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	public Connection[] connectDB(int num) throws FileNotFoundException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Each slot gets its own connection from a separate handler. num = 0 gives an empty array,
		// and a negative num throws NegativeArraySizeException before any connection is opened.
		Connection[] trieConnPool=new Connection[num];
		for (int i = 0; i < num; i++) {
			trieConnPool[i]=this.connectDB();
		}
		return trieConnPool;
	}

	/**
	 * Load w2c trie with existing connection. Highly discouraged, please call loadTrie(trieConn, connPool, cacheSize, sqlLimit).
	 * @param conn
	 * @return
	 * @throws IOException
	 * @throws SQLException 
	 */
	public W2CSQLTrie loadTrie(Connection conn) throws IOException, SQLException {
		System.out.println("Serialized trie file: "+serializedTrie);
		try (BufferedReader in = new BufferedReader(new FileReader(serializedTrie))) {
			System.out.print("Deserialize ...");
			trie = W2CSQLTrieSerializer.readFromFile(in, conn);
		}
		System.out.println("DONE");
		return trie;
	}
	
	/**
	 * Load w2c trie with a database connection and connection pool.
	 * @param conn Connection used in trie construction.
	 * @param connPool Connection pool for concurrent use of trie search.
	 * @param cacheSize Cache storage capacity.
	 * @param sqlLimit Row limit for one SQL query to get candidates during deserialization.
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	public W2CSQLTrie loadTrie(Connection conn, Connection[] connPool, int cacheSize, int sqlLimit) throws IOException, SQLException {
		System.out.println("Serialized trie file: "+serializedTrie);
		try (BufferedReader in = new BufferedReader(new FileReader(serializedTrie))) {
			System.out.print("Deserialize ...");
			// Candidates are looked up in the "surface_map" table. sqlLimit caps the rows fetched by
			// one query while the trie is rebuilt, and connPool is kept for later concurrent searches.
			trie = W2CSQLTrieSerializer.readFromFile(in, conn, connPool, "surface_map", cacheSize, sqlLimit);
		}
		System.out.println("DONE");
		return trie;
	}

	/**
	 * Return a web service trie
	 * @return
	 */
	public W2CSQLWebServiceTrie loadTrie() {
		this.trie=new W2CSQLWebServiceTrie();
		// The cast cannot fail because the field was assigned a W2CSQLWebServiceTrie on the line
		// above.
		return (W2CSQLWebServiceTrie) trie;
	}
	
	/**
	 * Load article corpus statistics.
	 * @return
	 * @throws IOException 
	 */
	public CorpusStat loadArticleCorpusStat() throws IOException {
		// Both corpus stats are read from the same directory, so a language change must happen
		// before they are first loaded.
		articleStat = CorpusStatRandFileSerializer.deserializeFromRandomAccessFile(corpusStatRAFDir, "articles.stat");
		return articleStat;
	}

	/**
	 * Load context corpus statistics.
	 * @return
	 * @throws IOException 
	 */
	public CorpusStat loadContextCorpusStat() throws IOException {
		contextStat = CorpusStatRandFileSerializer.deserializeFromRandomAccessFile(corpusStatRAFDir, "contexts.stat");
		return contextStat;
	}
	
	/**
	 * Load ngram model by loading file on disk specified at ngramModelFile
	 * @return
	 */
	public ARPALMWrapper loadNGramModel(){
		ngramModel=new ARPALMWrapper(ngramModelFile, false, true);
		return ngramModel;
	}

	/**
	 * Load ontology ngram model by loading file on disk specified at ontNgramModelFile
	 * @return
	 */
	public ARPALMWrapper loadOntNGramModel(){
		ontNgramModel=new ARPALMWrapper(ontNgramModelFile, false, true);
		return ontNgramModel;
	}
	
	/**
	 * Load config used to load ontology. The WebSailDbpStore would be generated based on the config.
	 * @see loadDBP
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Properties loadOntConfig() throws FileNotFoundException, IOException{
		ontConfig=new Properties();
		try (FileInputStream fis = new FileInputStream(this.ontConfigFile)) {
			ontConfig.load(fis);
		}
		return ontConfig;
	}

	/**
	 * Load web sail dbp store based on config file.
	 * @see loadOntConfig
	 * @return
	 * @throws IOException
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 * @throws ClassNotFoundException 
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	public WebSailDbpStore<OntGenOntologyClass> loadDBP() throws IOException, SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException, ClassNotFoundException{
		if (this.ontConfig==null) {
			this.loadOntConfig();
		}
		String owlFileName=ontConfig.getProperty("owlFile");
		String instanceFileName=ontConfig.getProperty("instanceFile");
		dbp = new WebSailDbpStore<OntGenOntologyClass>();
		dbp.loadDbpStore(owlFileName, instanceFileName, OntGenOntologyClass.class);
		return dbp;
	}

	/**
	 * Load inference engines from modelDirectory
	 * @see loadInferenceEngines(String modelDirectory)
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public ArrayList<InferenceEngine> loadInferenceEngines() throws FileNotFoundException, IOException, ClassNotFoundException {
		return this.loadInferenceEngines(this.modelDirectory);
	}

	/**
	 * Load inference engines from modelDirectory
	 * @param modelDirectory
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public ArrayList<InferenceEngine> loadInferenceEngines(String modelDirectory) throws FileNotFoundException, IOException, ClassNotFoundException {
		this.engines=new ArrayList<InferenceEngine>();
		File inFolder=new File(modelDirectory);
		// listFiles returns null when the directory does not exist, and the loop then throws
		// NullPointerException. Its order is not specified, so the order of engines in the list is
		// not fixed either.
		for (File file : inFolder.listFiles()) {
			// Any name that contains ".model" is treated as a model file and not as a config.
			// Names starting with "_" are skipped.
			if (file.getName().contains(".model")) {
				continue;
			}
			if (file.getName().startsWith("_")) {
				continue;				
			}
			Properties config = new Properties();
			try (FileInputStream fis = new FileInputStream(file)) {
				config.load(fis);
			}
			FeatureConfig featureConfig=new FeatureConfig(config);
			InferenceEngine engine = InferenceEngine.getInstance(featureConfig);
			// Each config file is paired with a model file of the same name plus ".model". For
			// example, "rank1.config" loads "rank1.config.model".
			engine.loadModel(file.getAbsolutePath() + ".model");
			// The list is rebuilt on every call, so engines from earlier calls are dropped from
			// this factory but kept by any FeatureFactory already given them.
			this.engines.add(engine);
		}
		return this.engines;
	}

	/**
	 * Load feature extraction config
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Properties loadFEConfig() throws FileNotFoundException, IOException{
		this.feConfig = new Properties();
		try (FileInputStream fis = new FileInputStream(this.feConfigFile)) {
			this.feConfig.load(fis);
		}
		return this.feConfig;
	}

	/**
	 * Load feature factory given the mention and text factory and also ref concept helper
	 * @param articleText
	 * @param tf
	 * @param refConceptHelper
	 * @param m
	 * @return
	 * @throws Exception
	 */
	public FeatureFactory loadFF(String articleText, TextFactory tf, RefConceptHelper refConceptHelper, Mention m) throws Exception{
		// Every feature group below is switched on only when its key is present and
		// Boolean.valueOf reads it as "true", ignoring case. Missing keys and any other value
		// leave the group off.
		if (this.feConfig==null){
			this.loadFEConfig();
		}
		
		FeatureFactory featureFactory = new FeatureFactory( m, tf);
		if (this.feConfig.getProperty("BaselineRank")!=null && Boolean.valueOf(this.feConfig.getProperty("BaselineRank"))){
			// One baseline engine is created per CandidateFactory and shared by every
			// FeatureFactory it builds.
			if (this.bEngine==null){
				this.bEngine = new BaselineInferenceEngine();
			}
			featureFactory.setbEngine(bEngine);
			featureFactory.activateBaselineRank();
		}
		
		if (this.feConfig.getProperty("FirstTierNGram")!=null && Boolean.valueOf(this.feConfig.getProperty("FirstTierNGram"))){
			if (ngramModel==null){
				this.loadNGramModel();
			}
			featureFactory.setnGramModel(ngramModel);
			// The n-gram features need a sentence splitter and a basic tokenizer on the
			// TextFactory. Missing ones are created and stored on tf, so later calls reuse them.
			StanfordNLPSSplit sSplit=tf.getsSplit();
			if (sSplit==null){
				sSplit=new StanfordNLPSSplit();
				tf.setsSplit(sSplit);
			}
			StanfordNLPTokenizer basicTokenizer=tf.getBasicTokenizer();
			if (basicTokenizer==null){
				basicTokenizer=new StanfordNLPTokenizer();
				tf.setBasicTokenizer(basicTokenizer);
			}
			featureFactory.activateFirstTierNGram();
		}
		
		if (this.feConfig.getProperty("SketchContextScore")!=null && Boolean.valueOf(this.feConfig.getProperty("SketchContextScore"))){
			featureFactory.setLanguage(this.language);
			// skMgr is passed as it stands and is null unless setSkMgr was called first.
			featureFactory.setSkMgr(this.skMgr);
			featureFactory.activateContextScore();
		}
		
		if (this.feConfig.getProperty("SketchLexical")!=null && Boolean.valueOf(this.feConfig.getProperty("SketchLexical"))){
			// Both corpus stats are loaded lazily, once, and shared by the lexical feature groups
			// below.
			if (articleStat==null){
				this.loadArticleCorpusStat();
			}
			if (contextStat==null){
				this.loadContextCorpusStat();
			}
			featureFactory.setArticleStat(articleStat);
			featureFactory.setContextStat(contextStat);
			featureFactory.setSkMgr(this.skMgr);
			featureFactory.activateLexical();
		}

		if (this.feConfig.getProperty("SketchTopLexical")!=null && Boolean.valueOf(this.feConfig.getProperty("SketchTopLexical"))){
			if (articleStat==null){
				this.loadArticleCorpusStat();
			}
			if (contextStat==null){
				this.loadContextCorpusStat();
			}
			featureFactory.setArticleStat(articleStat);
			featureFactory.setContextStat(contextStat);
			featureFactory.setSkMgr(this.skMgr);
			featureFactory.activateFixedLexical();
		}

		if (this.feConfig.getProperty("WikiSR")!=null && Boolean.valueOf(this.feConfig.getProperty("WikiSR"))){
			if (srAdapter==null){
				srAdapter=new WebServiceWikiSRAdapter();
			}
			// The reference concepts are turned into title ids once per call, when this feature
			// group is built.
			ArrayList<Integer> refConceptIds = RefConceptHelper.getTitleIds(refConceptHelper.getRefConcepts());
			featureFactory.setSra(srAdapter);
			featureFactory.setRefConcepts(refConceptIds);
			featureFactory.activateWikiSR();
		}
		
		if (this.feConfig.getProperty("BOSLex")!=null && Boolean.valueOf(this.feConfig.getProperty("BOSLex"))){
			// The ontology store and both corpus stats are loaded here if missing. Only the store
			// is handed to the factory in this block.
			if (this.dbp==null){
				this.loadDBP();
			}
			if (articleStat==null){
				this.loadArticleCorpusStat();
			}
			if (contextStat==null){
				this.loadContextCorpusStat();
			}

			featureFactory.setDbp(dbp);
			featureFactory.setSkMgr(this.skMgr);
			featureFactory.activateBackoffLexical();
		}

		if (this.feConfig.getProperty("BOFTNG")!=null && Boolean.valueOf(this.feConfig.getProperty("BOFTNG"))){
			if (this.ontNgramModel==null){
				this.loadOntNGramModel();
			}
			StanfordNLPSSplit sSplit=tf.getsSplit();
			if (sSplit==null){
				sSplit=new StanfordNLPSSplit();
				tf.setsSplit(sSplit);
			}
			StanfordNLPTokenizer basicTokenizer=tf.getBasicTokenizer();
			if (basicTokenizer==null){
				basicTokenizer=new StanfordNLPTokenizer();
				tf.setBasicTokenizer(basicTokenizer);
			}
			featureFactory.setOntNGramModel(ontNgramModel);
			featureFactory.activateFirstTierBackoffNGram();
		}

		if (this.feConfig.get("ExistingLink")!=null && Boolean.valueOf(this.feConfig.getProperty("ExistingLink"))){
			featureFactory.setRefConceptHelper(refConceptHelper);
			featureFactory.activateExistingLinkFE();
		}

		if (this.feConfig.get("ReRank")!=null && Boolean.valueOf(this.feConfig.getProperty("ReRank"))){
			// Inference engines come from modelDirectory and are loaded only the first time a
			// factory with ReRank is built.
			if (this.engines==null){
				this.loadInferenceEngines();
			}
			featureFactory.setEngines(this.engines);
			featureFactory.activateIEFE();
		}
		
		return featureFactory;
	}
	
	/**
	 * Set Candidate docs by searching for candidates from candidate retrieval interface based
	 *  on the surface of the mention doc.
	 * @param mentionDoc The document to search for candidates
	 * @param tokenizer Tokenizer used.
	 * @return Return the candidate docs set on the mention doc.
	 * @throws IOException
	 * @throws FactoryInvalidInputException
	 */
	public  ArrayList<CandidateDoc> setCandidateDocs(MentionDoc mentionDoc, Tokenizer tokenizer) throws IOException, FactoryInvalidInputException {
		// The mention surface is replaced by its tokenized, case-kept form. The lookup key is the
		// lowercased form. For example, "New  York" becomes "New York" for the surface and "new
		// york" for the key.
		String surfaceTokenCase = normalizeSurface(mentionDoc.getSurface(), tokenizer, false, false);
		String surfaceToken = normalizeSurface(mentionDoc.getSurface(), tokenizer, true, false);
		mentionDoc.setSurface(surfaceTokenCase);
		logger.info("searching candidates for " + surfaceToken);
		if (surfaceToken==null){
			logger.warning("Surface token is null");
			throw new FactoryInvalidInputException(tokenizer.getClass().getName() + " tokens '"+ mentionDoc.getSurface() + "' into an empty string.");
		}
		logger.info("SurfaceToken = " + surfaceToken);
		// trieCache must already be set through loadTrieCache or setTrieCache. Otherwise this line
		// throws NullPointerException.
		HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet = this.trieCache.getAllCandidates(surfaceToken);		
		if (candidateSet!=null && candidateSet.size() != 0) {
			logger.info("\t found " + candidateSet.size() + " sets of candidates for " + surfaceToken);
			// The candidates found are capped by GlobalSystemConfig.trieGlobalLimit.
			ArrayList<CandidateDoc> candidates = TrieResultConverter.getCandidateDocs(candidateSet, mentionDoc, GlobalSystemConfig.trieGlobalLimit, false);
			mentionDoc.setCandidates(candidates);
			return candidates;
		}else{
			logger.warning("no candidate for " + surfaceToken);
		}
		// When nothing is found, the mention gets a new empty list instead of keeping its old
		// candidates, so the result is never null.
		ArrayList<CandidateDoc> candidates = new ArrayList<CandidateDoc>();
		mentionDoc.setCandidates(candidates);
		return candidates;
	}
	
	/**
	 * Set candidates by searching for candidates from candidate retrieval interface based on a Mention. 
	 * This method will automatically extract features and set candidates for the m once the target
	 * is found.
	 * @param tokenizer Tokenizer used.
	 * @param m Mention to search for candidates
	 * @param ff Feature factory to extract features from candidates.
	 * @param debug Debug tag.
	 * @return Return the candidates contained in the mention.
	 * @throws Exception
	 */
	public  ArrayList<Candidate> setCandidates(Tokenizer tokenizer, Mention m, FeatureFactory ff, boolean debug) throws Exception {
		// The case-kept form goes to the converter and the lowercased form is the trie key. Unlike
		// setCandidateDocs, the mention's own surface form is left unchanged.
		String surfaceTokenCase = normalizeSurface(m.getSurfaceForm(), tokenizer, false, debug);
		String surfaceToken = normalizeSurface(m.getSurfaceForm(), tokenizer, true, debug);
		if (debug)
			System.out.println("searching candidates for " + surfaceToken);		
		if (surfaceToken==null){
			if (debug)
				System.out.println("Surface token is null");
			throw new FactoryInvalidInputException(tokenizer.getClass().getName() + " tokens '"+ m.getSurfaceForm() + "' into an empty string.");
		}
		if (debug)
			System.out.println("DEBUG: SurfaceToken = " + surfaceToken);
		HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet = this.trieCache.getAllCandidates(surfaceToken);		
		if (candidateSet!=null && candidateSet.size() != 0) {
			if (debug)
				System.out.println("\t found " + candidateSet.size() + " sets of candidates for " + surfaceToken);
			ArrayList<Candidate> candidates = TrieResultConverter.getCandidates(candidateSet, m, surfaceTokenCase, GlobalSystemConfig.trieGlobalLimit, debug);
			m.setCandidates(candidates);
			// Features are extracted only when candidates were found. An empty result skips the
			// feature factory altogether.
			ff.extractFeatures(m, true);
			return m.getCandidates();
		}else{
			if (debug)
				System.out.println("\t no candidate for " + surfaceToken);
		}
		// The mention always ends with a non-null candidate list, even when the lookup returns
		// null or an empty map.
		m.setCandidates(new ArrayList<Candidate>());
		return m.getCandidates();
	}

	/**
	 * Normalize a surface string by tokenizing it.
	 * @param mSurface The surface string of one mention
	 * @param t Tokenizer used.
	 * @param lowcase Tag for whether lowcase the surface string or not.
	 * @param debug Debug tag.
	 * @return Stripped and normalized surface string of the mention
	 */
	private  String normalizeSurface(String mSurface, Tokenizer t, boolean lowcase, boolean debug) throws IOException {
		// The tokenizer is reinitialised on each call, so one tokenizer instance cannot be shared
		// by concurrent calls.
		t.initialize(mSurface);
		String[] sentence = Tokenizer.convertTokensToStringArray(t.getAllTokens());
		String surfaceToken="";
		// Null is returned only when debug is on and there are no tokens. With debug off, a
		// surface with no tokens yields an empty string.
		if (debug && sentence.length<1) {
			System.out.println("surface "+mSurface+" has no token!");
			return null;
		}
		for (String s : sentence) {
			// Tokens are joined with single spaces and the trailing space is trimmed. For example,
			// tokens "U.S." and "Army" give "U.S. Army", and "u.s. army" when lowcase is set.
			surfaceToken+=s+" ";
		}
		surfaceToken=surfaceToken.trim();
		if (lowcase) {
			surfaceToken=surfaceToken.toLowerCase();				
		}
		return surfaceToken;
	}

	public String getSerializedTrie() {
		return serializedTrie;
	}

	public void setSerializedTrie(String serializedTrie) {
		this.serializedTrie = serializedTrie;
	}

	public String getFeConfigFile() {
		return feConfigFile;
	}

	public void setFeConfigFile(String feConfigFile) {
		this.feConfigFile = feConfigFile;
	}

	public Properties getFeConfig() {
		return feConfig;
	}

	public void setFeConfig(Properties feConfig) {
		this.feConfig = feConfig;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		// The corpus stat directory is rebuilt from the new language, which overwrites any path
		// set earlier with setCorpusStatRAFDir. Call that setter afterwards to keep a custom path.
		// Stats that are already loaded are not reloaded.
		this.corpusStatRAFDir=GlobalSystemConfig.wdaStatDirectory+"/" + language + "/raf";
		this.language = language;
	}

	public String getNgramModelFile() {
		return ngramModelFile;
	}

	public void setNgramModelFile(String ngramModelFile) {
		this.ngramModelFile = ngramModelFile;
	}

	public String getCorpusStatRAFDir() {
		return corpusStatRAFDir;
	}

	public void setCorpusStatRAFDir(String corpusStatRAFDir) {
		this.corpusStatRAFDir = corpusStatRAFDir;
	}

	public String getTrieDBConfigFile() {
		return trieDBConfigFile;
	}

	public void setTrieDBConfigFile(String trieDBConfigFile) {
		this.trieDBConfigFile = trieDBConfigFile;
	}

	public BaselineInferenceEngine getbEngine() {
		return bEngine;
	}

	public void setbEngine(BaselineInferenceEngine bEngine) {
		this.bEngine = bEngine;
	}

	public Properties getDbConfig() {
		return dbConfig;
	}

	public void setDbConfig(Properties dbConfig) {
		this.dbConfig = dbConfig;
	}

	public W2CSQLTrie getTrie() {
		return trie;
	}

	public void setTrie(W2CSQLTrie trie) {
		this.trie = trie;
	}

	public ARPALMWrapper getNgramModel() {
		return ngramModel;
	}

	public void setNgramModel(ARPALMWrapper ngramModel) {
		this.ngramModel = ngramModel;
	}

	public CorpusStat getArticleStat() {
		return articleStat;
	}

	public void setArticleStat(CorpusStat articleStat) {
		this.articleStat = articleStat;
	}

	public CorpusStat getContextStat() {
		return contextStat;
	}

	public void setContextStat(CorpusStat contextStat) {
		this.contextStat = contextStat;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public TrieSurface2CandidateCache getTrieCache() {
		return trieCache;
	}

	public void setTrieCache(TrieSurface2CandidateCache trieCache) {
		this.trieCache = trieCache;
	}

	public HashMap<String, Integer> getRedirectMap() {
		return redirectMap;
	}

	public void setRedirectMap(HashMap<String, Integer> redirectMap) {
		this.redirectMap = redirectMap;
	}

	public String getRedirectFile() {
		return redirectFile;
	}

	public void setRedirectFile(String redirectFile) {
		this.redirectFile = redirectFile;
	}

	public WikiSRAdapter getSrAdapter() {
		return srAdapter;
	}

	public void setSrAdapter(WikiSRAdapter srAdapter) {
		this.srAdapter = srAdapter;
	}

	public String getOntNgramModelFile() {
		return ontNgramModelFile;
	}

	public ARPALMWrapper getOntNgramModel() {
		return ontNgramModel;
	}

	public WebSailDbpStore<OntGenOntologyClass> getDbp() {
		return dbp;
	}

	public String getOntConfigFile() {
		return ontConfigFile;
	}

	public Properties getOntConfig() {
		return ontConfig;
	}

	public void setOntNgramModelFile(String ontNgramModelFile) {
		this.ontNgramModelFile = ontNgramModelFile;
	}

	public void setOntNgramModel(ARPALMWrapper ontNgramModel) {
		this.ontNgramModel = ontNgramModel;
	}

	public void setDbp(WebSailDbpStore<OntGenOntologyClass> dbp) {
		this.dbp = dbp;
	}

	public void setOntConfigFile(String ontConfigFile) {
		this.ontConfigFile = ontConfigFile;
	}

	public void setOntConfig(Properties ontConfig) {
		this.ontConfig = ontConfig;
	}

	public String getModelDirectory() {
		return modelDirectory;
	}

	public void setModelDirectory(String modelDirectory) {
		this.modelDirectory = modelDirectory;
	}

	public SketchSummaryManager getSkMgr() {
		return skMgr;
	}

	public void setSkMgr(SketchSummaryManager skMgr) {
		this.skMgr = skMgr;
	}
	
}
