/*
 * Builds a table mention's context from one of two sources and scores it against candidate
 * sketches. Each getInstance collects four token lists (row text, column text, row links, column
 * links), either from the tokenized table or from the saved row and column context documents, and
 * hands them to the private constructor. The constructor tokenizes the mention's surface, drops
 * those terms from the two text lists, keeps the token texts as string lists and builds six
 * sketches through the SketchSummaryManager. All fields are fixed once built. Each similarity call
 * removes repeats from one term list and passes it, with the matching sketch, to the feature
 * extractor.
 */
package edu.melvatix.websail.el.tableWikifier.model;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableColContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableRowContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The table context of a table mention: the text tokens and the link (entity) tokens of its row
 * and of its column, as sketches and as term lists. The tokens of the mention's own surface are
 * left out of the text context. "Full" is row and column together.
 *
 * The similarity methods compare one part of the context with a candidate's context sketch
 * (cosine over the context's unique terms); they give -1 when there is nothing to compare: no
 * candidate sketch or an empty context part.
 */
public class TableMentionContext {

	/**
	 * Token texts in table order, repeats kept. The text lists have the surface terms removed; the
	 * entity lists do not. Repeats are dropped only when a similarity is computed.
	 */
	private final ArrayList<String> rowTextStrings;
	private final ArrayList<String> colTextStrings;
	private final ArrayList<String> rowEntityStrings;
	private final ArrayList<String> colEntityStrings;

	/**
	 * Each sketch is built once in the constructor. Each full sketch is made from the row tokens
	 * followed by the column tokens, not by merging the row and column sketches.
	 */
	private final MaxTFSketch rowTextContextSketch;
	private final MaxTFSketch colTextContextSketch;
	private final MaxTFSketch fullTextContextSketch;
	private final MaxTFSketch rowEntityContextSketch;
	private final MaxTFSketch colEntityContextSketch;
	private final MaxTFSketch fullEntityContextSketch;

	private TableMentionContext(TableMention mention, ArrayList<Token> rowText, ArrayList<Token> colText,
			ArrayList<Token> rowLinks, ArrayList<Token> colLinks, SketchSummaryManager skMgr, Tokenizer tokenizer)
			throws IOException {
		HashSet<String> surfaceTerms = new HashSet<String>();
		// The tokenizer is shared and keeps state between initialize and clear, so the whole
		// sequence holds its lock. Another thread using it in between could add its own tokens or
		// clear these.
		synchronized (tokenizer) {
			tokenizer.initialize(mention.getSurfaceForm());
			for (Token t : tokenizer.getAllTokens()) {
				surfaceTerms.add(t.getText());
			}
			tokenizer.clear();
		}
		// Every occurrence of an exact surface term is removed. If the surface gives the terms New
		// and York, a row text of New, York, Yankees keeps only Yankees. Link tokens are kept as
		// they are.
		rowText = withoutTerms(rowText, surfaceTerms);
		colText = withoutTerms(colText, surfaceTerms);

		rowTextStrings = strings(rowText);
		colTextStrings = strings(colText);
		rowEntityStrings = strings(rowLinks);
		colEntityStrings = strings(colLinks);

		rowTextContextSketch = skMgr.sketch(rowText);
		colTextContextSketch = skMgr.sketch(colText);
		fullTextContextSketch = skMgr.sketch(concat(rowText, colText));
		rowEntityContextSketch = skMgr.sketch(rowLinks);
		colEntityContextSketch = skMgr.sketch(colLinks);
		fullEntityContextSketch = skMgr.sketch(concat(rowLinks, colLinks));
	}

	/**
	 * The context read from the table itself (for web tables, whose contexts are not saved).
	 */
	public static TableMentionContext getInstance(TableMention mention, WtTable table, SketchSummaryManager skMgr,
			Tokenizer tokenizer) throws IOException {
		// Filling the table's per-row and per-column tokens uses the same shared tokenizer, so it
		// takes the same lock the constructor takes.
		synchronized (tokenizer) {
			table.setPerColumnPerRowTokens(tokenizer);
		}
		// The table's token lists are copied before they are handed to the constructor.
		return new TableMentionContext(mention,
				new ArrayList<Token>(table.getRowAllTokens(mention.getCellRow())),
				new ArrayList<Token>(table.getColAllTokens(mention.getCellCol())),
				new ArrayList<Token>(table.getRowLinkTokens(mention.getCellRow())),
				new ArrayList<Token>(table.getColLinkTokens(mention.getCellCol())), skMgr, tokenizer);
	}

	/**
	 * The context from the row and column contexts saved by ContextExtractSave; a row or column
	 * without a saved context adds nothing. The table is not read.
	 */
	public static TableMentionContext getInstance(TableMention mention, WtTable table,
			TableContextAdapter contextAdapter, SketchSummaryManager skMgr, Tokenizer tokenizer) throws IOException {
		TableRowContextDoc rowDoc = contextAdapter.getRowContext(mention.getPgId(), mention.getTableId(),
				mention.getCellRow());
		TableColContextDoc colDoc = contextAdapter.getColContext(mention.getPgId(), mention.getTableId(),
				mention.getCellCol());
		// One empty list may stand for several missing parts; the constructor builds new lists
		// from its arguments and does not add to them itself.
		ArrayList<Token> empty = new ArrayList<Token>();
		return new TableMentionContext(mention,
				rowDoc == null ? empty : rowDoc.getTextTokensContext(),
				colDoc == null ? empty : colDoc.getTextTokensContext(),
				rowDoc == null ? empty : rowDoc.getLinkTokensContext(),
				colDoc == null ? empty : colDoc.getLinkTokensContext(), skMgr, tokenizer);
	}

	public double rowTextSimilarity(MaxTFSketch candidateSketch, CorpusStat stat, SketchLexicalFeatureExtractor fe) {
		return similarity(unique(rowTextStrings), rowTextContextSketch, candidateSketch, stat, fe);
	}

	public double colTextSimilarity(MaxTFSketch candidateSketch, CorpusStat stat, SketchLexicalFeatureExtractor fe) {
		return similarity(unique(colTextStrings), colTextContextSketch, candidateSketch, stat, fe);
	}

	public double fullTextSimilarity(MaxTFSketch candidateSketch, CorpusStat stat, SketchLexicalFeatureExtractor fe) {
		return similarity(getUniqueFullTextStrings(), fullTextContextSketch, candidateSketch, stat, fe);
	}

	public double rowEntitySimilarity(MaxTFSketch candidateSketch, CorpusStat stat, SketchLexicalFeatureExtractor fe) {
		return similarity(unique(rowEntityStrings), rowEntityContextSketch, candidateSketch, stat, fe);
	}

	public double colEntitySimilarity(MaxTFSketch candidateSketch, CorpusStat stat, SketchLexicalFeatureExtractor fe) {
		return similarity(unique(colEntityStrings), colEntityContextSketch, candidateSketch, stat, fe);
	}

	public double fullEntitySimilarity(MaxTFSketch candidateSketch, CorpusStat stat,
			SketchLexicalFeatureExtractor fe) {
		return similarity(getUniqueFullEntityStrings(), fullEntityContextSketch, candidateSketch, stat, fe);
	}

	private static double similarity(List<String> terms, MaxTFSketch contextSketch, MaxTFSketch candidateSketch,
			CorpusStat stat, SketchLexicalFeatureExtractor fe) {
		// The NOT_FOUND_SKETCH check compares references, so only that exact object counts as not
		// found. The terms come from the same tokens as contextSketch, so an empty term list means
		// an empty context part, and the result is -1 instead of a score.
		if (candidateSketch == null || candidateSketch == SketchSummaryManager.NOT_FOUND_SKETCH
				|| candidateSketch.getSketch() == null || terms.isEmpty()) {
			return -1;
		}
		// The same corpus statistics are passed for both the context side and the candidate side.
		return fe.computeSimilarity(terms, contextSketch, stat, candidateSketch, stat);
	}

	public MaxTFSketch getFullTextContextSketch() {
		return fullTextContextSketch;
	}

	public MaxTFSketch getFullEntityContextSketch() {
		return fullEntityContextSketch;
	}

	/**
	 * The terms of the row and column text context, repeats kept.
	 */
	public List<String> getFullTextContextStrings() {
		// Row terms come before column terms: a row of a, b and a column of b, c give a, b, b, c.
		ArrayList<String> all = new ArrayList<String>(rowTextStrings);
		all.addAll(colTextStrings);
		return all;
	}

	public List<String> getUniqueFullTextStrings() {
		return unique(getFullTextContextStrings());
	}

	public List<String> getUniqueFullEntityStrings() {
		ArrayList<String> all = new ArrayList<String>(rowEntityStrings);
		all.addAll(colEntityStrings);
		return unique(all);
	}

	private static ArrayList<Token> withoutTerms(List<Token> tokens, HashSet<String> terms) {
		ArrayList<Token> kept = new ArrayList<Token>();
		for (Token t : tokens) {
			if (!terms.contains(t.getText())) {
				kept.add(t);
			}
		}
		return kept;
	}

	private static ArrayList<Token> concat(List<Token> first, List<Token> second) {
		ArrayList<Token> all = new ArrayList<Token>(first);
		all.addAll(second);
		return all;
	}

	private static ArrayList<String> strings(List<Token> tokens) {
		ArrayList<String> strings = new ArrayList<String>();
		for (Token t : tokens) {
			strings.add(t.getText());
		}
		return strings;
	}

	private static List<String> unique(List<String> strings) {
		// LinkedHashSet keeps the first occurrence of each term, in order, so a, b, a, c becomes
		// a, b, c.
		return new ArrayList<String>(new LinkedHashSet<String>(strings));
	}
}
