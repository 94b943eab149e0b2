/*
 * Helpers for linking table cells to entities: finding a page id for an entity id in SQL, choosing
 * a table annotator for a model, building a CandidateFactory either from a locally loaded trie
 * cache and a random-access context stat or from a MySQL-backed trie and binary article and
 * context stats, filling a mention's candidates using a table cell's context, and scoring a
 * context against a sketch. Both factory builders load the FE config and set the language before
 * loading the trie, and set the redirect file before loading the redirect map.
 */
package edu.melvatix.websail.el.tableWikifier.utils;

import edu.melvatix.websail.el._archive.FeatureFactory;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.MysqlUtils;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.tableWikifier.model.TableProcessModels;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.tableAnnotators.BaselineTableAnnotator;
import edu.melvatix.websail.el.tableWikifier.tableAnnotators.TableAnnotator;
import edu.melvatix.websail.el.tableWikifier.tableAnnotators.UIUCTableAnnotator;
import edu.melvatix.websail.el.tableWikifier.tableAnnotators.WebSAILTableAnnotator;
import edu.melvatix.websail.el.wikifier.text.TableTextFactory;
import edu.melvatix.websail.el.wikifier.text.tokenizer.BaseLuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.CorpusStatLM;
import edu.melvatix.websail.wda.util.CorpusStatRandFileSerializer;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class TableWikifierUtils {

	private static final Logger log = Logger.getLogger(TableWikifierUtils.class.getName());

	/**
	 * Returns -1 when no row matches; if several rows match, the last one read wins.
	 */
	public static Integer getPageIDForEntityID(Connection conn, Integer entityId) throws SQLException {
		PreparedStatement entitiesPS = 
				conn.prepareStatement("SELECT entityID , page_id FROM entities WHERE entityID = ? ");

		entitiesPS.setInt(1, entityId);

		ResultSet entitiesRS = entitiesPS.executeQuery();


		Integer pgId = -1;

		while (entitiesRS.next()) {
			pgId = entitiesRS.getInt("page_id");

		}

		entitiesRS.close();
		entitiesPS.close();

		return pgId;


	}

	/**
	 * Gets the annotator for the model i.e. baseline, UIUC, WebSAIL.
	 * @param model
	 * @return
	 * @throws IOException
	 */
	public static TableAnnotator getAnnotator(TableProcessModels model) throws IOException {
		// Any model other than these three gives null, so callers must check the result.
		if (model == TableProcessModels.BASELINE) {
			return new BaselineTableAnnotator();
		} else if (model == TableProcessModels.UIUC) {
			return new UIUCTableAnnotator();
		} else if (model == TableProcessModels.WEBSAIL) {
			return new WebSAILTableAnnotator();

		}else
			return null;
	}

	/**
	 * Loads the trie cache without database connections and reads only the context stat, from a
	 * random-access file.
	 */
	public static CandidateFactory getCandidateFactoryLM(String language,String pageRedirectFile) throws IOException{
		log.info("Initializing Candidate Factory ...");
		CandidateFactory cf = new CandidateFactory();
		cf.setFeConfigFile("config/fe.config");
		cf.loadFEConfig();
		cf.setLanguage(language);
		cf.loadTrieCache();

		// With stat directory "/stats" and language "en" this is "/stats/en/raf/".
		String corpusStatDir = GlobalSystemConfig.wdaStatDirectory+"/"+language+"/raf/" ;
		String articleStatFileName="articles.stat";
		String contextStatFileName="contexts.stat";

		CorpusStatLM contextStat = CorpusStatRandFileSerializer.deserializeFromRandomAccessFile(corpusStatDir, contextStatFileName);


		cf.setContextStat(contextStat);
		// The redirect file must be set before loadRedirectMap reads it.
		cf.setRedirectFile(pageRedirectFile);
		cf.loadRedirectMap();

		log.info("Candidate Factory READY");
		return cf;
	}

	/**
	 * Loads an instance of candidate factory
	 * @param language
	 * @param pageRedirectFile
	 * @param mysqlConfig
	 * @param numThreads - the number of threads used in the Trie construction.
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static CandidateFactory getCandidateFactory(
			String language,
			String pageRedirectFile, 
			Properties mysqlConfig,
			Integer numThreads) throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, SQLException{
		log.info("Initializing Candidate Factory ...");
		CandidateFactory cf = new CandidateFactory();
		cf.setFeConfigFile("config/fe.config");
		cf.loadFEConfig();
		cf.setLanguage(language);

		// Opens numThreads+1 connections, one for the trie and one per pool slot; this method
		// closes none of them.
		Connection trieConn = MysqlUtils.getNewConnection(mysqlConfig);

		Connection[] connPool = new Connection[numThreads];

		// A zero numThreads gives an empty pool; a negative one makes the array allocation throw.
		for (int i = 0; i < numThreads; i++){
			connPool[i] = MysqlUtils.getNewConnection(mysqlConfig);
		}
		log.info("Loading Trie");
		cf.loadTrieCache(trieConn, connPool);		

		String corpusStatDir = GlobalSystemConfig.wdaStatDirectory+"/"+language+"/raf/" ;
		String articleStatFileName="articles.stat";
		String contextStatFileName="contexts.stat";
		
		log.info("Loading Context Stat file");
		CorpusStat contextStat = CorpusStatSerializer
				.deserializeBinary(corpusStatDir+"/"+contextStatFileName);
		log.info("Loading Article Stat file");
		CorpusStat articleStat = CorpusStatSerializer
				.deserializeBinary(corpusStatDir+"/"+articleStatFileName);


		cf.setArticleStat(articleStat);
		cf.setContextStat(contextStat);
		cf.setRedirectFile(pageRedirectFile);
		cf.loadRedirectMap();


		log.info("Candidate Factory READY");
		return cf;
	}

	@SuppressWarnings("deprecation")
	public static void loadCandidatesInMention(CandidateFactory cf, ArticleMention m, WtTable wt,
			String articleText,
			LuceneStandardTokenizer tokenizer,
			BaseLuceneStandardTokenizer surfaceTokenizer,
			Integer rowIdx, Integer colIdx) throws Exception {


		//Create table context for the surface forms in the table
		TableTextFactory tableTf = new TableTextFactory(wt, wt.getArticleText(), tokenizer);
		// The cell's row and column are set after the text is prepared, and the context is built
		// only once both are set.
		tableTf.prepareText();
		tableTf.setRowIdx(rowIdx);
		tableTf.setColIdx(colIdx);
		tableTf.prepareContext();



		// The third argument is passed as null; the factory combines article text, table context
		// and the mention.
		FeatureFactory ff = cf.loadFF(
				articleText, 
				tableTf,
				null, 
				m);

		cf.setCandidates(surfaceTokenizer, m, ff, true);
	}

	public static Double getSketchContextSimilarity(MaxTFSketch sk,
			ArrayList<Token> context, Integer denom) {
		// Sums log probabilities, so an empty context returns 0.
		Double logProb = 0d;
		for (Token t : context) {
			// Adding one keeps an unseen token from giving log(0): a count of 0 gives 1, and with
			// denom 100 the term is log(0.01) ≈ -4.6.
			Integer num = sk.getSketch().query(t.getText()) + 1;
			// The cast keeps the division from being integer division, which would make most terms
			// 0.
			logProb = logProb + Math.log((double) num/denom);
		}
		return logProb;
	}

	public static ArticleMention cellTextToMention(String cellText){

		// The mention covers the whole text, e.g. "Paris" spans offsets 0 to 5.
		return new ArticleMention(cellText, 0, cellText.length());

	}
}
