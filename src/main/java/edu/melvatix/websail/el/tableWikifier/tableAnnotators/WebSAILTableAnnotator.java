/*
 * Links surface links in table cells to entities using the globally configured InferenceEngine.
 * The first call to processTable or processTableCell runs init, which either gives an
 * ontology-based engine the DBpedia store and sketch cache or loads a model file named in
 * ./config/tableWikifier.config. For each surface link, a mention is built, candidates are loaded,
 * their titles are filled in from idToTitleMap, and they are ranked. The top candidate is printed
 * beside the real target. init reads dbp and skCache only once, so all setters should be called
 * before the first processing call.
 */
package edu.melvatix.websail.el.tableWikifier.tableAnnotators;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.tableWikifier.model.WtLink;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.utils.TableWikifierUtils;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.inference.OntoGenInferenceEngine;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.tokenizer.BaseLuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class WebSAILTableAnnotator implements TableAnnotator {

	private final Logger log = Logger.getLogger(WebSAILTableAnnotator.class.getName());
	private InferenceEngine engine;

	private BaseLuceneStandardTokenizer tokenizer;
	private LuceneStandardTokenizer mentionTokenizer;

	/**
	 * Set only after init finishes; if init throws, it stays false and the next call tries again.
	 */
	private Boolean isInit = false;

	private CandidateFactory cf;
	private WebSailDbpStore<OntGenOntologyClass> dbp;
	private SketchCache skCache;

	/**
	 * Maps candidate title ids to titles; it must be set before any link gets candidates, because
	 * it is read for each candidate.
	 */
	private HashMap<Integer,String> idToTitleMap;

	public WebSAILTableAnnotator() throws IOException {

		tokenizer = new BaseLuceneStandardTokenizer("",
				GlobalSystemConfig.stopWordDirectory);
		mentionTokenizer = new LuceneStandardTokenizer();
	}

	public void setCf(CandidateFactory cf) {
		this.cf = cf;
	}

	private void init() throws IOException, ClassNotFoundException {

		engine = InferenceEngine.getInstance();

		Properties tableWikifierConfig = new Properties();
		try (FileInputStream configIn = new FileInputStream(
				"./config/tableWikifier.config")) {
			tableWikifierConfig.load(configIn);
		}

		// The configured engine class name is compared without regard to case; the casts depend on
		// getInstance returning an OntoGenInferenceEngine in that case.
		if(FeatureConfig.global.inferenceEngine.equalsIgnoreCase(OntoGenInferenceEngine.class.getName())){
			((OntoGenInferenceEngine)engine).setDbp(this.dbp);
			((OntoGenInferenceEngine)engine).setSkCache(this.skCache);

		}
		else{
			// The two properties are joined with no separator, so baseDir must end with one, e.g.
			// "models/" + "ws.model" gives "models/ws.model".
			String wikifierModel = tableWikifierConfig.getProperty("baseDir") +
					tableWikifierConfig.getProperty("websailModel");
			engine.loadModel(wikifierModel);
		}

		// The tokenizers are cleared once here, at init, and not per mention.
		tokenizer.clear();
		mentionTokenizer.clear();
		isInit = true;
	}

	@Override
	public void processTableCell(WtTable wt, Integer rowId, Integer colId) {

		try {			
			if (!isInit) {
				init();
			}

			WikiCell[][] td = wt.getTableData();
			log.info("Surface links size ... \t"
					+ td[rowId][colId].getSurfaceLinks().size());

			// Each surface link in the cell is linked separately; an exception ends the whole cell
			// through the catches below.
			for (WikiLink e : td[rowId][colId].getSurfaceLinks()) {

				log.info("DEBUG: " + e.getSurface());

				String cellText = e.getSurface();
				ArticleMention m = TableWikifierUtils
						.cellTextToMention(cellText);

				log.info("DEBUG: Loading candidates ... ");

				// Load candidates in mention
				TableWikifierUtils.loadCandidatesInMention(cf,m,wt,
						wt.getArticleText(), mentionTokenizer,
						tokenizer, rowId, colId);

				log.info("DEBUG: Loading candidates ... DONE ");
				ArrayList<Candidate> candidates = m.getCandidates(); // Candidates added by adapter.

				if (candidates != null) {
					for(Candidate c: candidates){
						// Ids that are not in the map get a null title.
						c.setTitle(idToTitleMap.get(c.getTitleId()));
					}
				}

				// A link with no candidates is skipped; later links in the cell are still processed.
				if (candidates == null || candidates.size() == 0) {
					log.warning("DEBUG: No candidates found for: " + cellText);
					continue;
				}


				log.info("DEBUG: Trying Inference ...");

				// The clone is shallow; it keeps the column and link tokens added below out of the
				// table's own row token list.
				ArrayList<Token> context = (ArrayList<Token>) wt.getRowAllTokens(rowId).clone();
				context.addAll(wt.getRowLinkTokens(rowId));
				context.addAll(wt.getColAllTokens(colId));
				context.addAll(wt.getColLinkTokens(colId));

				ArrayList<Candidate> sortedCandidates = engine.inference(m)
						.getRankCandidates();

				// Element 0 of the ranked list is the prediction; an empty list would throw here
				// and end the cell.
				WtLink wl = new WtLink(sortedCandidates.get(0).getTitle(), cellText, sortedCandidates.get(0).getTitleId());

				System.out.println("OUTPUT\tText:" + cellText + "\tReal:\t"
						+ e.getTarget().getId() + "\tPredicted:\t"
						+ wl.getTarget().getId());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void processTable(WtTable wt) {
		int maxRows = wt.getNumDataRows();
		int maxCols = wt.getNumCols();

		try {
			// processTableCell catches its own exceptions, so one failing cell does not stop the
			// loop over the rest.
			if (!isInit) {
				init();
			}

			for (int rowId = 0; rowId < maxRows; rowId++) {
				for (int colId = 0; colId < maxCols; colId++) {
					processTableCell(wt, rowId, colId);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDbp(WebSailDbpStore<OntGenOntologyClass> dbp) {
		this.dbp=dbp;
	}


	public void setSkCache(SketchCache skCache) {
		this.skCache = skCache;
	}

	public void setIdToTitleMap(HashMap<Integer,String> idTitleMap) {
		this.idToTitleMap = idTitleMap;
	}

}
