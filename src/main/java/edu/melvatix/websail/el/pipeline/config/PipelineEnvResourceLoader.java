/*
 * Builds the shared resources a processing pipeline needs (database connections, tries, Lucene
 * readers, sketch managers, corpus statistics, n-gram models, tokenizers, Stanford NLP pipelines,
 * Mongo clients, id and title maps) from a Properties configuration. loadResource is the entry
 * point: it dispatches on a PipelineEnvResourcesType to one loader, then stores the result in the
 * PipelineEnvironment as a global or local resource through setResource. Several loaders first
 * look up a prerequisite in the environment (trie DB connection, connection pool, word indexer,
 * corpus-stat indexer, redirect map, dependency reader). When it is absent they build and register
 * it, so later loaders reuse the same object. Pool variants call the single-object loader
 * repeatedly, with sizes from getPoolSize.
 */
package edu.melvatix.websail.el.pipeline.config;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.context.collection.HashIndexer;
import edu.melvatix.websail.context.collection.stat.IndexerCorpusStat;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLDataAccess;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLTrieSerializer;
import edu.melvatix.websail.el.adapter.corpusStat.InMemoryOntoCorpusStatAdapter;
import edu.melvatix.websail.el.adapter.corpusStat.LowMemoryOntoCorpusStatAdapter;
import edu.melvatix.websail.el.adapter.corpusStat.OntoCorpusStatAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.LocalDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.WebServiceDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.adapter.ngram.HashWordIndexer;
import edu.melvatix.websail.el.adapter.socket.StringLineSocketClient;
import edu.melvatix.websail.el.adapter.sr.DiskWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.RAFWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.WebServiceWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.W2CSQLWebServiceTrie;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.data.DependencyReader;
import edu.melvatix.websail.el.data.erd.FreebaseTypeUtil;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.AdapterHelper;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.model.PageTemporalData;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.inference.BaselineInferenceEngine;
import edu.melvatix.websail.el.wikifier.text.summary.CSketchRAFSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchMetaCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchRAFSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SparseBOWManager;
import edu.melvatix.websail.el.wikifier.text.syntax.DiskSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.syntax.StanfordSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.syntax.SyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.NGramCountMap;
import edu.melvatix.websail.utils.MySQLQueryHandler;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatRandFileSerializer;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.xml.sax.SAXException;

/**
 * Stateless holder of static loaders; the only static state is the logger and the word-indexer
 * capacity constant.
 */
public class PipelineEnvResourceLoader {
  
  /**
   * Capacity passed to every HashWordIndexer created here, so the shared WORDINDEXER has the same
   * size whichever loader happens to create it first.
   */
  public static final int WORDINDEXER_SIZE = 132158174;
  
  public static Logger logger = Logger.getLogger(PipelineEnvResourceLoader.class.getName());
  
  /**
   * Copies the parent's global entries and then its local entries into the sub-pipeline's global
   * map; because locals are put second, a type present in both ends up with the parent's local
   * value.
   */
  public static void populateSubpipelineResources(PipelineEnvironment env,
    PipelineEnvironment subpipeEnv) {
    subpipeEnv.getGlobalResources().putAll(env.getGlobalResources());
    subpipeEnv.getGlobalResources().putAll(env.getLocalResources());
  }
  
  /**
   * Each call loads a fresh object, even if the environment already holds one for this type; the
   * result is whatever the environment's setter returns for the stored object.
   */
  public static Object loadResource(PipelineEnvironment env, PipelineEnvResourcesType type,
    Properties config, boolean isGlobal) throws Exception {
    logger.info("RESOURCE\tLoading: " + type.toString() + " ; isGlobal : " + isGlobal);
    Object resource = null;
    // WORDINDEXER and CORPUS_STAT_INDEXER have no case here, so they reach the default and yield
    // null; they are only created as side effects of other loaders.
    switch (type) {
      case INDEX_READER:
        resource = loadLuceneDirectoryReader(config);
        break;
      case INDEX_ID_MAP:
        resource = loadLuceneIndexIdMap(config);
        break;
      case WIKI_TEXT_DEPENDENCY:
        resource = loadDependencyReader(config);
        break;
      case TRIE:
        resource = loadTrie(config, env, isGlobal);
        break;
      case TRIE_DB_CONN:
        Connection conn = connectTrieDB(config);
        resource = conn;
        break;
      case TRIE_DB_CONN_POOL:
        Connection[] connPool = createTrieDBPool(config);
        resource = connPool;
        break;
      case SKFE_CLIENT:
        resource = connectSKFEServer(config);
        break;
      case SKFE_CLIENT_POOL:
        resource = connectSKFEServerPool(config);
        break;
      // The three sketch-manager types share one loader and differ only in which language property
      // selects the data set.
      case SK_MGR:
        resource =
            loadSketchSummaryManager(config,
                config.getProperty("sk.lang"));
        break;
      case CONTEXT_SKETCH_MANAGER:
        resource =
            loadSketchSummaryManager(config,
                config.getProperty("sk.contextLang"));
        break;
      case ENTITY_SKETCH_MANAGER:
        resource =
            loadSketchSummaryManager(config,
                config.getProperty("sk.entityContextLang"));
        break;
      // Context and entity-context statistics both read a file named contexts.stat, but from
      // different language directories chosen by their own properties.
      case CONTEXT_CORPUS_STAT: // context corpus
        resource =
            loadCorpusStat(config, env, config.getProperty("sk.corpusContextLang"), "contexts.stat");
        break;
      case ARTICLE_CORPUS_STAT:
        resource =
            loadCorpusStat(config, env, config.getProperty("sk.corpusArticleLang"), "articles.stat");
        break;
      case ENTITY_CORPUS_STAT: // Entity context corpus
        resource =
            loadCorpusStat(config, env, config.getProperty("sk.corpusEntityContextLang"),
                "contexts.stat");
        break;
      case SPARSE_BOW_MGR:
        resource = loadSparseBOWManager(config, env);
        break;
      // SR ignores the config argument and reads the pipeline's global configuration instead.
      case SR:
        resource = loadSRSource(env.pipelineConfig.getGlobalConfig());
        break;
      case BASELINE_RANKER:
        resource = new BaselineInferenceEngine();
        break;
      // Arguments are (isBackOff, isReplaceLinks); see loadNGramModel for which file key each pair
      // selects.
      case NGRAM_MODEL:
        resource = loadNGramModel(config, false, false);
        break;
      case LINK_REPLACED_NGRAM_MODEL:
        resource = loadNGramModel(config, false, true);
        break;
      case LINK_REPLACED_NGRAM_BACKOFF_MODEL:
        resource = loadNGramModel(config, true, true);
        break;
      // With prefix "acl" and both flags false, the model file comes from the key
      // acl.lm.ngram.arpaBinaryFile.
      case ACL_NGRAM_MODEL:
        resource = loadOtherNGramModel(config, false, false, "acl");
        break;
      case NGRAM_COUNT:
        resource = loadNgramCountMap(config);
        break;
      case TOKENIZER:
        resource = loadTokenizer(config, false);
        break;
      case TOKENIZER_POOL:
        resource = loadTokenizerPool(config, false);
        break;
      case STOPWORD_TOKENIZER:
        resource = loadTokenizer(config, true);
        break;
      case STOPWORD_TOKENIZER_POOL:
        resource = loadTokenizerPool(config, true);
        break;
      case S_SENTENCE_SPLITER:
        resource = loadSentenceSplit(config);
        break;
      case S_SENTENCE_SPLITER_POOL:
        resource = loadSentenceSplitPool(config);
        break;
      case S_SYNTAC_ANALYZER:
        resource = loadSSyntacAnalyzer(config, env);
        break;
      case S_SYNTAC_ANALYZER_POOL:
        resource = loadSSyntacAnalyzerPool(config, env);
        break;
      // The single NER pipeline ignores the configuration; only the pool reads a size from it.
      case S_NER:
        resource = loadSNER();
        break;
      case S_NER_POOL:
        resource = loadSNERPool(config);
        break;
      case DBP_ONTOLOGY:
        resource = loadDBP(config);
        break;
      case DBP_ONTOLOGY_ADAPTER:
        resource = loadDBPAdapter(config);
        break;
      case FEATURE_SET_DOC_ADAPTER:
        resource = loadFeatureSetDocAdapter(config);
        break;
      case MONGO_CLIENT:
        resource = connectMongoDB(config);
        break;
      case REDIRECT_MAP:
        resource = getRedirectMap(config, env);
        break;
      case TITLE_MAP:
        resource = getTitleMap(config, env);
        break;
      case WIKI_ID_2_FREEBASE_MAP:
        resource = getWikiIdToFreebaseTypeMap(config, env);
        break;
      case FREEBASE_MAP_2_WIKI_ID:
        resource = getFreebaseType2WikiIdMap(config, env);
        break;
      case FREEBASE_SURFACES:
        resource =
            FreebaseTypeUtil.freebaseSurfaces(config.getProperty("freebaseSurfaceFile"));
        break;
      case FREEBASE_PERSON_NAME:
        resource =
            FreebaseTypeUtil.freebasePersonNames(config.getProperty("freebasePersonNamesFile"));
        break;
      case BANNED_WIKI_ID_SET:
        resource = GeneralUtils.loadDisamIds(config.getProperty("bannedIdFile"));
        break;
      case VALID_WIKI_ID_SET:
        resource = GeneralUtils.loadValidCandidateIds(config.getProperty("validIdFile"));
        break;
      case ONTOLOGY_CORPORA_ADAPTER:
        resource = loadOntologyCorporaAdapter(config);
        break;
      case TABLE_CONTEXT_ADAPTER:
        resource = loadTableContextAdapter(config);
        break;
      case ERD_SURFACE_WIKI_IDS_MAP:
        resource = loadNameToTitleIdMap(config);
        break;
      case WIKI_ABSTRACTS:
        resource = loadAbstracts(config);
        break;
      case TABLE_WIKIFIER_TEST_CELLS:
        resource = loadTableWikifierTestCells(config);
        break;
      case ACL_PATTERN_DICT:
        resource = loadACLPatternDictionary(config);
        break;
      case ACL_KP_DICT:
        resource = loadAclKpeDictionary(config);
        break;
      case PAGE_YEAR_HIST:
        resource = loadPageYearHist(config);
        break;
      // Unknown types return null directly and leave the environment untouched.
      default:
        return null;
    }
    return setResource(env, type, isGlobal, resource);
  }
  
  /**
   * Reads a Kryo-serialized map from temporalFE.histFile; the empty map exists only to supply the
   * HashMap class to readObject, and a missing file becomes an unchecked RuntimeException.
   */
  private static Object loadPageYearHist(Properties config) {
    HashMap<Integer, PageTemporalData> pageYearCounts = new
        HashMap<Integer, PageTemporalData>();
    String histFile = config.getProperty("temporalFE.histFile");
    
    try {
      Kryo kryo = new Kryo();
      
      Input input = new Input(new BufferedInputStream(new FileInputStream(
          histFile)));
      pageYearCounts = kryo.readObject(input, pageYearCounts.getClass());
      input.close();
      
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
    
    return pageYearCounts;
  }
  
  /**
   * Routes the object to the environment's global or local store; callers that pass true here
   * share the object with sub-pipelines via populateSubpipelineResources.
   */
  private static Object setResource(PipelineEnvironment env,
    PipelineEnvResourcesType type, boolean isGlobal,
    Object resource) {
    if (isGlobal) {
      return env.setGlobalReource(type, resource);
    } else {
      return env.setLocalReource(type, resource);
    }
  }
  
  /**
   * Opens a new connection on each call using the trie.dbhost, trie.dbname, trie.user and
   * trie.password properties.
   */
  public static Connection connectTrieDB(Properties config) throws FileNotFoundException,
      IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    MySQLQueryHandler handler =
        new MySQLQueryHandler(config.getProperty("trie.dbhost"),
            config.getProperty("trie.dbname"), config.getProperty("trie.user"),
            config.getProperty("trie.password"));
    return handler.getConn();
  }
  
  /**
   * The pool holds independent connections; for example, with no trie.connectionPoolSize and
   * par.numThreads=8 it opens 8, and a size of 0 yields an empty array.
   */
  public static Connection[] createTrieDBPool(Properties config) throws FileNotFoundException,
      IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    int num = getPoolSize(config, "trie.connectionPoolSize");
    Connection[] connPool = new Connection[num];
    for (int i = 0; i < num; ++i) {
      connPool[i] = connectTrieDB(config);
    }
    return connPool;
  }
  
  /**
   * Plain local trie: deserializes the structure from trie.serializedFile and binds it to the
   * given connection.
   */
  public static W2CSQLTrie loadTrie(Connection conn, Properties config) throws IOException,
      SQLException {
    
    String serializedTrie = config.getProperty("trie.serializedFile");
    logger.info("Deserialize Trie from " + serializedTrie);
    BufferedReader in = new BufferedReader(new FileReader(serializedTrie));
    W2CSQLTrie trie = W2CSQLTrieSerializer.readFromFile(in, conn);
    in.close();
    return trie;
  }
  
  /**
   * Surface-cache variant of the local trie: needs both the single connection and the pool, plus
   * the edge and surface data loaded first.
   */
  public static W2CSQLTrie loadTrie(Connection conn, Connection[] connPool,
    Properties config,
    PipelineEnvironment env) throws IOException, SQLException {
    // Makes sure a shared word indexer exists, always registered globally regardless of how the
    // trie itself is stored.
    HashWordIndexer wordIndexer = (HashWordIndexer) env.getResource(PipelineEnvResourcesType.WORDINDEXER);
    if (wordIndexer == null) {
      wordIndexer = new HashWordIndexer(WORDINDEXER_SIZE);
      setResource(env, PipelineEnvResourcesType.WORDINDEXER, true, wordIndexer);
    }
    
    // Deserialize trie
    String serializedTrie = config.getProperty("trie.serializedFile");
    
    String surfaceMapFile = config.getProperty("trie.surfaceCache.edgeSurfaceCacheBinFile");
    
    logger.info("Deserialize Edges and Surfaces: " + surfaceMapFile);
    // The cache file is read as a Java object stream wrapping Kryo data, so the writer must have
    // produced the same layering.
    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(
        surfaceMapFile)));
    Input input = new Input(ois);
    Kryo kryo = new Kryo();
    // Kryo assigns registration ids in call order, so these registrations must match the writer's
    // order for the data to decode.
    kryo.register(String.class);
    kryo.register(Integer.class);
    kryo.register(HashMap.class);
    // Reads the edge map first and the surface array second, the order in which they must appear
    // in the file.
    HashMap<String, Integer> edges = kryo.readObject(input, HashMap.class);
    String[] surfaces = kryo.readObject(input, String[].class);
    input.close();
    ois.close();
    
    // Both values are required; a missing key makes Integer.parseInt throw NumberFormatException
    // before the trie file is opened.
    int cacheSize = Integer.parseInt(config.getProperty("trie.surfaceCache.cacheSize"));
    int sqlLimit = Integer.parseInt(config.getProperty("trie.surfaceCache.sqlLimit"));
    
    logger.info("Deserialize Trie: " + serializedTrie);
    BufferedReader in = new BufferedReader(new FileReader(serializedTrie));
    W2CSQLTrie trie =
        W2CSQLTrieSerializer.readFromFile(in, conn, connPool, edges, surfaces, cacheSize, sqlLimit);
    
    in.close();
    return trie;
  }
  
  /**
   * No file is read in web-service mode; the trie only gets a data-access object over the
   * connection.
   */
  public static W2CSQLWebServiceTrie loadTrie(Connection conn) throws SQLException {
    logger.info("Deserialize WebService Trie ");
    W2CSQLWebServiceTrie trie = new W2CSQLWebServiceTrie();
    trie.setDba(new W2CSQLDataAccess(conn));
    return trie;
  }
  
  /**
   * Picks the trie flavour: trie.local true with trie.surfaceCache true gives the pooled cached
   * trie, trie.local true alone gives the file-based trie, and anything else gives the web-service
   * trie.
   */
  private static W2CSQLTrie loadTrie(Properties config,
    PipelineEnvironment env, boolean isGlobal) throws FileNotFoundException, IOException,
    InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
    
    W2CSQLTrie resource = null;
    
    // Reuses a connection already in the environment; otherwise the new one is stored with the
    // same isGlobal flag as the trie.
    Connection conn =
        (Connection) env.getResource(PipelineEnvResourcesType.TRIE_DB_CONN);
    if (conn == null) {
      conn = connectTrieDB(config);
      setResource(env, PipelineEnvResourcesType.TRIE_DB_CONN, isGlobal, conn);
    }
    
    if (config.containsKey("trie.local")
        && Boolean.parseBoolean(config.getProperty("trie.local"))) {
      if (config.containsKey("trie.surfaceCache") && Boolean.parseBoolean(config.getProperty(
          "trie.surfaceCache"))) {
        // The pool is created only for the surface-cache path and, like the connection, is reused
        // if already present.
        Connection[] connPool = (Connection[]) env.getResource(PipelineEnvResourcesType.TRIE_DB_CONN_POOL);
        if (connPool == null) {
          connPool = createTrieDBPool(config);
          setResource(env, PipelineEnvResourcesType.TRIE_DB_CONN_POOL, isGlobal, connPool);
        }
        resource = loadTrie(conn, connPool, config, env);
      } else {
        resource = loadTrie(conn, config);
      }
    } else {
      resource = loadTrie(conn);
    }
    return resource;
  }
  
  /**
   * Opens a reader over the index directory from index.directory; the caller owns the returned
   * reader and its closing.
   */
  public static DirectoryReader loadLuceneDirectoryReader(Properties config) throws IOException {
    String indexDirectory = config.getProperty("index.directory");
    File indexFile = new File(indexDirectory);
    Directory directory = FSDirectory.open(indexFile);
    DirectoryReader currentReader = DirectoryReader.open(directory);
    return currentReader;
  }
  
  /**
   * Same layering as the surface cache: Kryo data inside a Java object stream, read as an
   * unregistered HashMap.
   */
  public static HashMap<Integer, String> loadLuceneIndexIdMap(Properties config) throws IOException {
    
    String fileName = config.getProperty("index.id_map_file");
    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(
        fileName)));
    Kryo kryo = new Kryo();
    
    Input input = new Input(ois);
    HashMap<Integer, String> map = kryo.readObject(input, HashMap.class);
    input.close();
    ois.close();
    return map;
  }
  
  // Sketch managers and sketch cache
  public static SketchSummaryManager loadSketchSummaryManager(Properties config,
    String language) throws NumberFormatException, IOException {
    boolean enableLM = Boolean.parseBoolean(config.getProperty("enableLM"));
    
    if (config.containsKey("sk.raf")) {
      enableLM = !Boolean.parseBoolean(config.getProperty("sk.raf"));
    }
    boolean cRAF = false;
    if (config.containsKey("sk.cRAF")) {
      cRAF = Boolean.parseBoolean(config.getProperty("sk.cRAF"));
    }
    boolean onlyMeta = Boolean.parseBoolean(config.getProperty("sk.onlyMeta", "false"));
    logger.info("RAF: " + enableLM + " CRAF: " + cRAF + " OnlyMeta: " + onlyMeta);
    SketchSummaryManager skMgr;
    if (enableLM) {
      skMgr = new SketchSummaryManager();
    } else if (cRAF) {
      skMgr = CSketchRAFSummaryManager.create(getPoolSize(config, "sk.rafPool"), language);
    } else if (onlyMeta) {
      skMgr = SketchMetaCache.createCache(getPoolSize(config, "sk.rafPool"), language);
    } else {
      skMgr =
          SketchRAFSummaryManager.create(getPoolSize(config, "sk.rafPool"), language);
    }
    return skMgr;
  }
  
  /**
   * Builds a context-sketch cache holding at most sk.cacheSize entries (default 50).
   */
  public static SketchCache loadSketchCache(Properties config,
    String language) throws IOException {
    boolean enableLM = Boolean.parseBoolean(config.getProperty("enableLM"));
    Integer cacheSize = Integer.valueOf(config.getProperty("sk.cacheSize", "50"));
    SketchSummaryManager skMgr;
    if (enableLM) {
      skMgr = new SketchSummaryManager();
    } else {
      // sk.rafPool is read directly here rather than through getPoolSize, so a missing key throws
      // NumberFormatException instead of falling back to par.numThreads.
      skMgr =
          SketchRAFSummaryManager.create(
              Integer.valueOf(config.getProperty("sk.rafPool")), language);
    }
    SketchCache skCache =
        new SketchCache(language, SketchSummaryManager.SketchType.CONTEXT, skMgr, cacheSize);
    return skCache;
  }
  
  // Context Corpus Stat
  @SuppressWarnings("unchecked")
  public static CorpusStat loadCorpusStat(Properties config, PipelineEnvironment env,
    String language, String fileName) throws IOException,
    ClassNotFoundException {
    Boolean binary = false;
    if (config.containsKey("sk.corpusStat.bin")) {
      binary = Boolean.valueOf(config.getProperty("sk.corpusStat.bin"));
    }
    if (binary) {
      HashIndexer<String> indexer =
          (HashIndexer<String>) env.getResource(PipelineEnvResourcesType.CORPUS_STAT_INDEXER);
      // The corpus-stat word indexer is deserialized once and always stored globally, so
      // loadSparseBOWManager and later stat loads reuse it.
      if (indexer == null) {
        String fileNameIndexer = config.getProperty("sk.corpusStat.bin.wordIndexer");
        logger.info("Deserializing corpus stat word indexer from file: " + fileNameIndexer);
        ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(
            new FileInputStream(fileNameIndexer)));
        indexer = (HashIndexer<String>) ois.readObject();
        ois.close();
        env.setGlobalReource(PipelineEnvResourcesType.CORPUS_STAT_INDEXER, indexer);
      }
      String corpusStatDir =
          GlobalSystemConfig.wdaStatDirectory + "/" + language + "/binary/" + fileName
              + ".bin";
      // The binary file must hold an IndexerCorpusStat, or the cast fails.
      IndexerCorpusStat stat =
          (IndexerCorpusStat) CorpusStatSerializer.deserializeBinary(corpusStatDir);
      stat.setWordIndexer(indexer);
      return stat;
    } else {
      // Unlike sk.raf in the sketch loader, sk.corpusStat.raf replaces enableLM without negation;
      // true reads a random-access-file directory, false a single serialized file.
      Boolean enableLM = Boolean.valueOf(config.getProperty("enableLM"));
      if (config.containsKey("sk.corpusStat.raf")) {
        enableLM = Boolean.parseBoolean(config.getProperty("sk.corpusStat.raf"));
      }
      CorpusStat stat;
      if (enableLM) {
        String corpusStatDir = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/raf/";
        stat =
            CorpusStatRandFileSerializer.deserializeFromRandomAccessFile(corpusStatDir, fileName);
      } else {
        String contextStatFileName =
            GlobalSystemConfig.wdaStatDirectory + "/" + language + "/" + fileName;
        stat = CorpusStatSerializer.deserialize(contextStatFileName);
      }
      return stat;
    }
  }
  
  /**
   * enableLM selects the low-memory adapter; otherwise the in-memory one is returned.
   */
  public static OntoCorpusStatAdapter loadOntologyCorporaAdapter(Properties config) throws IOException {
    Boolean enableLM = Boolean.valueOf(config.getProperty("enableLM"));
    if (enableLM) {
      return new LowMemoryOntoCorpusStatAdapter();
    } else {
      return new InMemoryOntoCorpusStatAdapter();
    }
  }
  
  // Sparse BOW Manager
  @SuppressWarnings("unchecked")
  public static SparseBOWManager loadSparseBOWManager(Properties config,
    PipelineEnvironment env) throws IOException, ClassNotFoundException {
    HashIndexer<String> indexer = (HashIndexer<String>) env
        .getResource(PipelineEnvResourcesType.CORPUS_STAT_INDEXER);
    if (indexer == null) {
      String fileNameIndexer = config.getProperty("sk.corpusStat.bin.wordIndexer");
      logger.info("Deserializing corpus stat word indexer from file: " + fileNameIndexer);
      ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(
          new FileInputStream(fileNameIndexer)));
      indexer = (HashIndexer<String>) ois.readObject();
      ois.close();
      env.setGlobalReource(PipelineEnvResourcesType.CORPUS_STAT_INDEXER, indexer);
    }
    
    String dir = config.getProperty("sparse_bow.dir");
    return SparseBOWManager.createSparseBOWManager(dir, indexer);
  }
  
  /**
   * par.numThreads is required here; a missing key throws NumberFormatException.
   */
  public static TableContextAdapter loadTableContextAdapter(Properties config) {
    return TableContextAdapter.getInstance(Integer.parseInt(config.getProperty("par.numThreads")));
  }
  
  // sr source
  public static WikiSRAdapter loadSRSource(Properties config) {
    WikiSRAdapter adapter;
    
    Boolean enableLM = Boolean.valueOf(config.getProperty("enableLM"));
    String source = config.getProperty("sr.source", "web");
    
    if (enableLM || source.equalsIgnoreCase("web")) {
      adapter = new WebServiceWikiSRAdapter();
    } else if (source.equalsIgnoreCase("disk")) {
      adapter = new DiskWikiSRAdapter(config.getProperty("sr.directory"));
      adapter.init();
    } else {
      int poolSize = getPoolSize(config, "sr.poolSize");
      if (config.containsKey("sr.directory")) {
        adapter = new RAFWikiSRAdapter(config.getProperty("sr.directory"), poolSize);
      } else {
        adapter = new RAFWikiSRAdapter(poolSize);
      }
      adapter.init();
    }
    return adapter;
  }
  
  /**
   * Key selection by (isReplaceLinks, isBackOff): (false, any) uses lm.ngram_raw, (true, false)
   * keeps lm.ngram, and (true, true) uses lm.ngram_backoff. Each arpaBinaryFile key picks the
   * model path.
   */
  public static ARPALMWrapper loadNGramModel(Properties config, boolean isBackOff,
    boolean isReplaceLinks) {
    String ngramModelFile = config.getProperty("lm.ngram.arpaBinaryFile");
    if (isReplaceLinks) {
      if (isBackOff) {
        ngramModelFile = config.getProperty("lm.ngram_backoff.arpaBinaryFile");
      }
    } else {
      ngramModelFile = config.getProperty("lm.ngram_raw.arpaBinaryFile");
    }
    return new ARPALMWrapper(ngramModelFile, false, true);
  }
  
  /**
   * Same selection with a prefix, except that the raw case also uses
   * <prefix>.lm.ngram.arpaBinaryFile, so only the (true, true) pair differs from the default.
   */
  public static ARPALMWrapper loadOtherNGramModel(Properties config, boolean isBackOff,
    boolean isReplaceLinks, String configPrefix) {
    String ngramModelFile = config.getProperty(configPrefix + ".lm.ngram.arpaBinaryFile");
    if (isReplaceLinks) {
      if (isBackOff) {
        ngramModelFile = config.getProperty(configPrefix + ".lm.ngram_backoff.arpaBinaryFile");
      }
    } else {
      ngramModelFile = config.getProperty(configPrefix + ".lm.ngram.arpaBinaryFile");
    }
    return new ARPALMWrapper(ngramModelFile, false, true);
  }
  
  /**
   * Plain Java deserialization of a single NGramCountMap from ngram.countBinaryFile.
   */
  public static NGramCountMap loadNgramCountMap(Properties config) throws IOException,
      ClassNotFoundException {
    String fileName = config.getProperty("ngram.countBinaryFile");
    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(
        fileName)));
    NGramCountMap map = (NGramCountMap) ois.readObject();
    ois.close();
    return map;
  }
  
  /**
   * The class named by text.tokenizerClass is instantiated reflectively, so it needs an accessible
   * no-argument constructor and must implement Tokenizer; stop-word variants get Lucene's English
   * stop set.
   */
  public static Tokenizer loadTokenizer(Properties config, boolean addStopWord) throws InstantiationException,
      IllegalAccessException, ClassNotFoundException {
    String tokenizerClassName = config.getProperty("text.tokenizerClass");
    Tokenizer t = (Tokenizer) Class.forName(tokenizerClassName).newInstance();
    if (addStopWord) t.setStopwords(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
    return t;
  }
  
  /**
   * Each pool slot is a separate tokenizer instance built by loadTokenizer.
   */
  public static Tokenizer[] loadTokenizerPool(Properties config, boolean addStopWord) throws InstantiationException,
      IllegalAccessException, ClassNotFoundException {
    int num = getPoolSize(config, "text.tokenizerPoolSize");
    Tokenizer[] pool = new Tokenizer[num];
    for (int i = 0; i < num; ++i) {
      pool[i] = loadTokenizer(config, addStopWord);
    }
    return pool;
  }
  
  /**
   * text.ssplit.enablePOS defaults to false; a custom text.ssplitClass needs a public constructor
   * taking a primitive boolean and must be a StanfordNLPSSplit, else the cast fails.
   */
  public static StanfordNLPSSplit loadSentenceSplit(Properties config) throws InstantiationException,
      IllegalAccessException, ClassNotFoundException, IllegalArgumentException,
      InvocationTargetException, SecurityException, NoSuchMethodException {
    Boolean enablePOS = false;
    if (config.containsKey("text.ssplit.enablePOS")) {
      enablePOS = Boolean.parseBoolean(config.getProperty("text.ssplit.enablePOS"));
    }
    
    if (config.containsKey("text.ssplitClass")) {
      Class[] boolArgClass = new Class[]{boolean.class};
      Object[] boolArg = new Object[]{enablePOS};
      Constructor<?> constructor =
          Class.forName(config.getProperty("text.ssplitClass"))
              .getConstructor(boolArgClass);
      return (StanfordNLPSSplit) constructor.newInstance(boolArg);
    } else {
      return new StanfordNLPSSplit(enablePOS);
    }
  }
  
  /**
   * Builds getPoolSize("text.sentenceSplitPoolSize") independent splitters, each reading the same
   * configuration.
   */
  public static StanfordNLPSSplit[] loadSentenceSplitPool(Properties config) throws InstantiationException,
      IllegalAccessException, ClassNotFoundException, IllegalArgumentException,
      SecurityException, InvocationTargetException, NoSuchMethodException {
    Integer num = getPoolSize(config, "text.sentenceSplitPoolSize");
    StanfordNLPSSplit[] pool = new StanfordNLPSSplit[num];
    for (int i = 0; i < num; ++i) {
      pool[i] = loadSentenceSplit(config);
    }
    return pool;
  }
  
  /**
   * Disk mode wraps a DependencyReader that is looked up first and, if absent, loaded and stored
   * globally even when the analyzer itself is local; otherwise each call makes a new Stanford
   * analyzer.
   */
  public static SyntacticAnalyzer loadSSyntacAnalyzer(Properties config,
    PipelineEnvironment env) throws IOException {
    boolean disk = Boolean.valueOf(config.getProperty("text.syntacticAnalyzer.disk", "false"));
    if (disk) {
      DependencyReader reader = (DependencyReader) env.getResource(PipelineEnvResourcesType.WIKI_TEXT_DEPENDENCY);
      if (reader == null) {
        reader = loadDependencyReader(config);
        env.setGlobalReource(PipelineEnvResourcesType.WIKI_TEXT_DEPENDENCY, reader);
      }
      return new DiskSyntacticAnalyzer(reader);
    } else {
      return new StanfordSyntacticAnalyzer();
    }
  }
  
  /**
   * In disk mode the first iteration may create the dependency reader, and later iterations look
   * it up again in the environment rather than receiving it directly.
   */
  public static SyntacticAnalyzer[] loadSSyntacAnalyzerPool(Properties config,
    PipelineEnvironment env) throws IOException {
    int num = getPoolSize(config, "text.stanfordSyntacticAnalyzerPoolSize");
    SyntacticAnalyzer[] pool = new SyntacticAnalyzer[num];
    for (int i = 0; i < num; ++i) {
      pool[i] = loadSSyntacAnalyzer(config, env);
    }
    return pool;
  }
  
  /**
   * Builds a CoreNLP pipeline with fixed settings: every newline ends a sentence, untokenizable
   * characters are kept without warnings, and numeric NER classifiers are turned off.
   */
  public static StanfordCoreNLP loadSNER() {
    Properties props = new Properties();
    props.put("annotators", "tokenize, ssplit, pos, lemma, ner");
    props.put("ssplit.newlineIsSentenceBreak", "always");
    props.put("ssplit.htmlBoundariesToDiscard", ".*");
    props.put("tokenize.options", "untokenizable=noneKeep");
    props.put("parse.model", "edu/stanford/nlp/models/lexparser/englishRNN.ser.gz");
    props.put("ner.applyNumericClassifiers", "false");
    StanfordCoreNLP NER = new StanfordCoreNLP(props);
    return NER;
  }
  
  /**
   * Each slot gets its own CoreNLP pipeline built by loadSNER, with the count taken from
   * text.stanfordNERPoolSize or its fallbacks.
   */
  public static StanfordCoreNLP[] loadSNERPool(Properties config) {
    int num = getPoolSize(config, "text.stanfordNERPoolSize");
    StanfordCoreNLP[] pool = new StanfordCoreNLP[num];
    for (int i = 0; i < num; ++i) {
      pool[i] = loadSNER();
    }
    return pool;
  }
  
  /**
   * The reader is built from a pool size, a random-access file and a position file, all from
   * text.depReader properties.
   */
  public static DependencyReader loadDependencyReader(Properties config) throws IOException {
    int poolSize = getPoolSize(config, "text.depReader.poolSize");
    DependencyReader reader =
        new DependencyReader(poolSize, config.getProperty("text.depReader.rafFile"),
            config.getProperty("text.depReader.posFile"));
    return reader;
  }
  
  /**
   * Loads the ontology from the OWL file and the instance file into a store whose classes are
   * OntGenOntologyClass.
   */
  public static WebSailDbpStore<OntGenOntologyClass> loadDBP(Properties config) throws IOException,
      SAXException, ParserConfigurationException, IllegalAccessException, InstantiationException,
      ClassNotFoundException {
    String owlFileName = config.getProperty("ontology.owlFile");
    String instanceFileName = config.getProperty("ontology.instanceFile");
    WebSailDbpStore<OntGenOntologyClass> dbp = new WebSailDbpStore<OntGenOntologyClass>();
    dbp.loadDbpStore(owlFileName, instanceFileName, OntGenOntologyClass.class);
    return dbp;
  }
  
  /**
   * enableLM selects the web-service adapter; otherwise the local adapter is built from the
   * configuration; both come from getInstance.
   */
  public static DbpOntologyAdapter loadDBPAdapter(Properties config) {
    Boolean enableLM = Boolean.valueOf(config.getProperty("enableLM"));
    DbpOntologyAdapter adapter;
    if (enableLM) {
      adapter = WebServiceDbpOntologyAdapter.getInstance();
    } else {
      adapter = LocalDbpOntologyAdapter.getInstance(config);
    }
    return adapter;
  }
  
  /**
   * mongo.numConn is required, and an IOException is rethrown unchecked so loadResource sees a
   * RuntimeException.
   */
  private static Object loadFeatureSetDocAdapter(Properties config) {
    try {
      FeatureSetDocAdapter fsAdapter =
          new FeatureSetDocAdapter(AdapterHelper.getAuthenticatedDb(
              Integer.parseInt(config.getProperty("mongo.numConn"))),
              config.getProperty("featureDocCollectionName"));
      return fsAdapter;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Builds a client across all listed hosts with auto-connect retry enabled.
   */
  public static MongoClient connectMongoDB(Properties config) throws UnknownHostException {
    MongoClientOptions.Builder builder = MongoClientOptions.builder();
    builder.autoConnectRetry(true);
    
    // The read preference is looked up by name through ReadPreference.valueOf, for example
    // "secondaryPreferred".
    if (config.containsKey("mongo.readPreference")) {
      builder.readPreference(ReadPreference.valueOf(config.getProperty("mongo.readPreference")));
    }
    
    // connectionsPerHost is applied only when its key is present, so getPoolSize's par.numThreads
    // fallback never applies here.
    if (config.containsKey("mongo.connectionsPerHost")) {
      builder.connectionsPerHost(getPoolSize(config, "mongo.connectionsPerHost"));
    }
    
    List<ServerAddress> addresses = new ArrayList<ServerAddress>();
    // mongo.hosts is a comma-separated list of host:port pairs; "a:27017,b:27018" gives two
    // addresses, while a missing key throws NullPointerException and an entry without a port
    // throws ArrayIndexOutOfBoundsException.
    String hosts = config.getProperty("mongo.hosts");
    String[] parts = hosts.split(",");
    for (String hostStr : parts) {
      String[] hostParts = hostStr.split(":");
      String hostAddr = hostParts[0];
      Integer hostPort = Integer.valueOf(hostParts[1]);
      addresses.add(new ServerAddress(hostAddr, hostPort));
    }
    
    MongoClient mongoClient = new MongoClient(addresses, builder.build());
    
    return mongoClient;
  }
  
  /**
   * Opens a new line-based socket client to the host and port in the sk.skfe_server properties on
   * each call.
   */
  public static StringLineSocketClient connectSKFEServer(Properties config) throws UnknownHostException,
      IOException {
    String hostName = config.getProperty("sk.skfe_server.hostName");
    int hostPort = Integer.parseInt(config.getProperty("sk.skfe_server.hostPort"));
    StringLineSocketClient s = new StringLineSocketClient(hostName, hostPort);
    return s;
  }
  
  /**
   * Each pool slot holds its own socket client, with the count taken from sk.skfe_server.pool_size
   * or its fallbacks.
   */
  public static StringLineSocketClient[] connectSKFEServerPool(Properties config) throws UnknownHostException,
      IOException {
    int poolSize = getPoolSize(config, "sk.skfe_server.pool_size");
    StringLineSocketClient[] pool = new StringLineSocketClient[poolSize];
    for (int i = 0; i < poolSize; ++i) {
      pool[i] = connectSKFEServer(config);
    }
    return pool;
  }
  
  /**
   * Reads redirectMapFile into a string-to-id map, passing the shared word indexer's internal
   * indexer, which is created and registered globally if absent.
   */
  public static HashMap<String, Integer> getRedirectMap(Properties config,
    PipelineEnvironment env) throws IOException {
    HashWordIndexer wordIndexer =
        (HashWordIndexer) env.getResource(PipelineEnvResourcesType.WORDINDEXER);
    if (wordIndexer == null) {
      wordIndexer = new HashWordIndexer(WORDINDEXER_SIZE);
      setResource(env, PipelineEnvResourcesType.WORDINDEXER, true, wordIndexer);
    }
    return GeneralUtils.getTitleRedirectsIDMapsFromFile(
        config.getProperty("redirectMapFile"), wordIndexer.getIndexer());
  }
  
  /**
   * Reads titleIdMapFile into an id-to-title map using the same shared word indexer.
   */
  public static HashMap<Integer, String> getTitleMap(Properties config,
    PipelineEnvironment env) throws IOException {
    HashWordIndexer wordIndexer =
        (HashWordIndexer) env.getResource(PipelineEnvResourcesType.WORDINDEXER);
    if (wordIndexer == null) {
      wordIndexer = new HashWordIndexer(WORDINDEXER_SIZE);
      setResource(env, PipelineEnvResourcesType.WORDINDEXER, true, wordIndexer);
    }
    
    return GeneralUtils.getIDToTitleMapFromFile(config.getProperty("titleIdMapFile"),
        wordIndexer.getIndexer());
  }
  
  /**
   * Needs both the word indexer and the redirect map; a missing redirect map is built and stored
   * globally, so a later REDIRECT_MAP request could reuse it.
   */
  public static HashMap<Integer, String> getWikiIdToFreebaseTypeMap(Properties config,
    PipelineEnvironment env) throws IOException {
    HashWordIndexer wordIndexer =
        (HashWordIndexer) env.getResource(PipelineEnvResourcesType.WORDINDEXER);
    if (wordIndexer == null) {
      wordIndexer = new HashWordIndexer(WORDINDEXER_SIZE);
      setResource(env, PipelineEnvResourcesType.WORDINDEXER, true, wordIndexer);
    }
    
    @SuppressWarnings("unchecked")
    HashMap<String, Integer> redirectMap = (HashMap<String, Integer>) env
        .getResource(PipelineEnvResourcesType.REDIRECT_MAP);
    if (redirectMap == null) {
      redirectMap = getRedirectMap(config, env);
      setResource(env, PipelineEnvResourcesType.REDIRECT_MAP, true, redirectMap);
    }
    return FreebaseTypeUtil.getWikiIdToFreebaseTypeMap(
        config.getProperty("freebaseEntityFile"), redirectMap, wordIndexer.getIndexer());
  }
  
  /**
   * Reverse direction of getWikiIdToFreebaseTypeMap, reading the same freebaseEntityFile with the
   * same prerequisites.
   */
  public static HashMap<String, Integer> getFreebaseType2WikiIdMap(Properties config,
    PipelineEnvironment env) throws IOException {
    HashWordIndexer wordIndexer =
        (HashWordIndexer) env.getResource(PipelineEnvResourcesType.WORDINDEXER);
    if (wordIndexer == null) {
      wordIndexer = new HashWordIndexer(WORDINDEXER_SIZE);
      setResource(env, PipelineEnvResourcesType.WORDINDEXER, true, wordIndexer);
    }
    
    @SuppressWarnings("unchecked")
    HashMap<String, Integer> redirectMap = (HashMap<String, Integer>) env
        .getResource(PipelineEnvResourcesType.REDIRECT_MAP);
    if (redirectMap == null) {
      redirectMap = getRedirectMap(config, env);
      setResource(env, PipelineEnvResourcesType.REDIRECT_MAP, true, redirectMap);
    }
    return FreebaseTypeUtil.getFreebaseType2WikiIdMap(
        config.getProperty("freebaseEntityFile"), redirectMap, wordIndexer.getIndexer());
  }
  
  // Util Function
  public static int getPoolSize(Properties config, String key) {
    if (config.containsKey(key)) {
      return Integer.parseInt(config.getProperty(key));
    } else if (config.containsKey("par.numThreads")) {
      return Integer.parseInt(config.getProperty("par.numThreads"));
    } else {
      return 1;
    }
  }
  
  /**
   * Each line is page id, table id, row and column separated by tabs; they are grouped page, then
   * table, then (row, column) pairs in file order, with duplicates kept and extra columns ignored.
   */
  public static Object loadTableWikifierTestCells(Properties config) throws IOException {
    String cellsFile = config.getProperty("me.limayeTestCells");
    HashMap<Integer, HashMap<Integer, ArrayList<Pair<Integer, Integer>>>> cells =
        new HashMap<Integer, HashMap<Integer, ArrayList<Pair<Integer, Integer>>>>();
    List<String> cellsList = FileReadUtils.getFileLinesAsList(cellsFile);
    for (String cellStr : cellsList) {
      String[] parts = cellStr.split("\t");
      Integer pgId = Integer.valueOf(parts[0]);
      Integer tableId = Integer.valueOf(parts[1]);
      Integer rowId = Integer.valueOf(parts[2]);
      Integer colId = Integer.valueOf(parts[3]);
      if (!cells.containsKey(pgId)) {
        cells.put(pgId, new HashMap<Integer, ArrayList<Pair<Integer, Integer>>>());
      }
      if (!cells.get(pgId).containsKey(tableId)) {
        cells.get(pgId).put(tableId, new ArrayList<Pair<Integer, Integer>>());
      }
      Pair<Integer, Integer> pair = new ImmutablePair<Integer, Integer>(rowId, colId);
      cells.get(pgId).get(tableId).add(pair);
    }
    return cells;
  }
  
  /**
   * Returns whatever single object the namesToTitlesMap file holds, unbuffered and uncast, leaving
   * the cast to the caller.
   */
  public static Object loadNameToTitleIdMap(Properties config) throws IOException,
      ClassNotFoundException {
    String objectFileName = config.getProperty("namesToTitlesMap");
    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(objectFileName));
    Object out = ois.readObject();
    ois.close();
    return out;
  }
  
  /**
   * Reads a UTF-8 file of id and abstract pairs separated by a tab and stores each abstract as its
   * token list; for a repeated id the later line wins, and only the text before a second tab is
   * kept.
   */
  public static Object loadAbstracts(Properties config) throws IOException {
    Tokenizer tokenizer = new StanfordNLPTokenizer();
    HashMap<Integer, List<Token>> wikiAbstracts = new HashMap<Integer, List<Token>>();
    String abstractsFile = config.getProperty("wikiAbstracts");
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
        abstractsFile), "UTF-8"));
    String line;
    try {
      while ((line = in.readLine()) != null) {
        String[] parts = line.split("\t");
        Integer id = Integer.valueOf(parts[0]);
        String wikiAbstract = parts[1];
        // One tokenizer is reused for every line, so each line is initialized, read, then cleared
        // before the next.
        tokenizer.initialize(wikiAbstract);
        wikiAbstracts.put(id, tokenizer.getAllTokens());
        tokenizer.clear();
      }
    } finally {
      in.close();
    }
    return wikiAbstracts;
  }
  
  /**
   * Ignores the configuration and reads a fixed dictionary path through
   * FileReadUtils.getFileLinesAsStemSet.
   */
  public static Set<String> loadAclKpeDictionary(Properties config) throws IOException {
    String fileName = "/websail/common/keyphrase_extraction/dictionary/acl.keydict.j48";
    return FileReadUtils.getFileLinesAsStemSet(fileName);
  }
  
  /**
   * Also ignores the configuration; reads a fixed pattern-dictionary path the same way.
   */
  public static Set<String> loadACLPatternDictionary(Properties config) throws IOException {
    String fileName = "/websail/common/keyphrase_extraction/dictionary/patternDictionary.txt";
    return FileReadUtils.getFileLinesAsStemSet(fileName);
  }
}
