/*
 * Loads short-text queries and their gold annotations from two tab-separated files, wrapping each
 * query in an ERDShortTextBuck that holds an ERDShortTextProblem. It works in two modes.
 * initialize (or loadAllTexts) reads every query into an in-memory map and attaches each
 * annotation line to its query's problem by interpretation id. loadText without a prior initialize
 * rescans the files for one query on each call and stores the mentions it finds as the buck's gold
 * annotations. Each annotation resolves a Freebase type to a Wikipedia title, then to a title id,
 * and is placed in the query at the first match of its surface string.
 */
package edu.melvatix.websail.el.data.erd;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.models.ProbWikiTitle;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.ERDShortTextBuck;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class ERDShortTextDataAdapter {

	public static Logger logger = Logger.getLogger(ERDShortTextDataAdapter.class.getName());

	private String dataFile;
	private String annotationFile;
	private HashMap<String, String> freebaseType2WikiMap;
	private HashMap<String, Integer> redirectMap;

	/**
	 * Null until initialize runs; once it is set, loadText answers only from this map and never
	 * reads the files again.
	 */
	private HashMap<String, ERDShortTextBuck> bucks;

	private Tokenizer tokenizer;

	// constructor when loading all
	public ERDShortTextDataAdapter(String dataFileName,
			String annotationFileName,
			HashMap<String, String> freebaseType2WikiMap,
			HashMap<String, Integer> redirectMap) {
		this.dataFile = dataFileName;
		this.annotationFile = annotationFileName;
		this.freebaseType2WikiMap = freebaseType2WikiMap;
		this.redirectMap = redirectMap;

		this.tokenizer = new StanfordNLPTokenizer();
	}

	/**
	 * Data-only mode: no annotation file, maps or tokenizer are set, so texts load without gold
	 * mentions.
	 */
	public ERDShortTextDataAdapter(String dataFileName) {
		this.dataFile = dataFileName;
	}

	public void initialize() {
		bucks = loadAllTextFromFile();
		if (this.annotationFile != null) {
			this.loadAllAnnotationsFromFileIntoBucks(bucks);
		}
	}

	/**
	 * Without initialize, each call scans the data file and, when an annotation file is set, the
	 * whole annotation file too. An id that is absent from the data file, or whose query is
	 * skipped for length, gives null.
	 */
	public ERDShortTextBuck loadText(String textId) {
		if (this.bucks != null) {
			return bucks.get(textId);
		}

		ERDShortTextBuck buck = loadTextFromFile(textId);
		if (this.annotationFile == null || buck == null) {
			return buck;
		} else {

			ArrayList<Mention> mentions = loadAnnotationFromFile(buck);
			buck.unit().set(BuckUnitTypes.GoldAnnotationMentionsBUT.class,
					mentions);

			return buck;
		}
	}

	public ArrayList<ERDShortTextBuck> loadAllTexts() {
		if (this.bucks == null) {
			initialize();
		}
		ArrayList<ERDShortTextBuck> bucks = new ArrayList<ERDShortTextBuck>();
		bucks.addAll(this.bucks.values());
		return bucks;
	}

	/**
	 * Field 0 is the query id and field 1 the text. Example: "a b c d e f g h i" splits into nine
	 * pieces, more than eight, so it gives null; repeated spaces add empty pieces that also count.
	 */
	private ERDShortTextBuck parseTextLine(String line) {
		String[] parts = line.split("\t");
		String sourceId = parts[0];
		String text = parts[1];
		
		//skip queries longer than 8 tokens
		String[] toks = text.split(" ");
		if(toks.length > 8)
			return null;

		ERDShortTextProblem problem = new ERDShortTextProblem(sourceId, text,
				this.tokenizer);

		return new ERDShortTextBuck(sourceId, text, problem);
	}

	/**
	 * Fields are tab-separated: 0 is the query id, 1 the interpretation id, 2 the Freebase type, 3
	 * the surface and 4 the confidence. A failed type or title lookup is logged and gives null.
	 */
	private ERDShortTextMention parseAnnotationLine(String line, String queryId,
			String queryString) {
		String[] parts = line.split("\t");
		String title = this.freebaseType2WikiMap.get(parts[2]);
		if (title == null) {
			logger.warning("Cannot find Wikipedia Title for Freebase Type: "
					+ parts[2]);
			return null;
		}

		Integer titleId = this.redirectMap.get(title);
		if (titleId == null) {
			logger.warning("Cannot find Wikipedia Title Id for Title: " + title);
			return null;
		}

		String surface = parts[3];
		Double confidence = Double.parseDouble(parts[4]);

		// Takes the first occurrence of the surface, so a repeated surface always maps to its
		// leftmost place. Example: surface "new" in "new york new" gives offsets 0 to 3.
		int startOffset = queryString.indexOf(surface);
		if (startOffset == -1) {
			logger.warning("Cannot find surface '" + surface + "' in text '"
					+ queryString + "' ");
			return null;
		}
		int endOffset = startOffset + surface.length();
		ERDShortTextMention mention = new ERDShortTextMention(surface,
				startOffset, endOffset, queryId);

		ProbWikiTitle wikiTitle = new ProbWikiTitle(titleId, title, confidence);

		mention.setGoldAnnotation(wikiTitle);
		return mention;
	}

	/*
	 * Loads the single text with the given id from the data file.
	 */
	private ERDShortTextBuck loadTextFromFile(String textId) {
		InputFileManager inMgr = new InputFileManager(dataFile);
		String line = null;
		ERDShortTextBuck buck = null;

		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");
			// Stops at the first line with the id even when parseTextLine rejects it, so a later
			// line with the same id is never used.
			if (parts[0].equals(textId)) {
				buck = parseTextLine(line);
				break;
			}
		}
		inMgr.close();

		return buck;
	}

	private HashMap<String, ERDShortTextBuck> loadAllTextFromFile() {
		HashMap<String, ERDShortTextBuck> bucks = new HashMap<String, ERDShortTextBuck>();
		InputFileManager inMgr = new InputFileManager(dataFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			ERDShortTextBuck buck = parseTextLine(line);
			if (buck != null) {
				// When a query id repeats, the last line read is kept.
				bucks.put(buck.getSource(), buck);
			}
		}

		inMgr.close();
		return bucks;
	}

	private ArrayList<Mention> loadAnnotationFromFile(ERDShortTextBuck buck) {
		// Keyed by surface, so several lines with the same surface, such as ones in different
		// interpretations, collapse into the last one read. The returned order follows the hash
		// map.
		HashMap<String, ERDShortTextMention> surfaceMentionMap = new HashMap<String, ERDShortTextMention>();
		String text = buck.unit()
				.get(BuckUnitTypes.TextBUT.class);
		String textId = buck.getSource();
		InputFileManager inMgr = new InputFileManager(annotationFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");
			if (!parts[0].equals(textId)) {
				continue;
			}
			Integer interpretation = Integer.valueOf(parts[1]);
			ERDShortTextMention mention = parseAnnotationLine(line, textId, text);
			if (mention != null) {
				surfaceMentionMap.put(parts[3], mention);
			}

		}
		inMgr.close();

		ArrayList<Mention> mentions = new ArrayList<Mention>();
		mentions.addAll(surfaceMentionMap.values());

		return mentions;
	}

	/**
	 * Unlike the single-text path, mentions are grouped by interpretation inside each query's
	 * problem rather than set as the buck's gold mention list. Lines for query ids with no buck
	 * are logged and ignored.
	 */
	private void loadAllAnnotationsFromFileIntoBucks(
			HashMap<String, ERDShortTextBuck> bucks) {
		InputFileManager inMgr = new InputFileManager(annotationFile);
		String line = null;
		while ((line = inMgr.readLine()) != null) {
			if (line == null || line.trim().equals("")) {
				continue;
			}
			String[] parts = line.split("\t");
			String queryId = parts[0];
			Integer interpretationId = Integer.valueOf(parts[1]);
			ERDShortTextBuck buck = bucks.get(queryId);
			if (buck == null) {
				logger.warning("Cannot find buck for textId: " + queryId);
				continue;
			}
			ERDShortTextProblem problem = buck.unit()
					.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			// Surfaces are searched in the problem's query string, not in the buck's text unit.
			String queryString = problem.getQueryString();

			ERDShortTextMention mention = parseAnnotationLine(line, queryId,
					queryString);
			problem.addMentionToIntepretation(interpretationId, mention, true);

		}
		inMgr.close();
	}

	/**
	 * Arguments in order: data file, annotation file, Freebase type map file, title redirect file.
	 * The run only loads everything into memory.
	 */
	public static void main(String[] args) throws IOException {
		ERDShortTextDataAdapter ad = new ERDShortTextDataAdapter(args[0],
				args[1],
				FreebaseTypeUtil.getFreebaseTypeToWikiMap(args[2]),
				GeneralUtils.getTitleRedirectsIDMapsFromFile(args[3]));

		ad.initialize();
	}
}
