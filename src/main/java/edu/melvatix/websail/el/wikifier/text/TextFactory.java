package edu.melvatix.websail.el.wikifier.text;

import edu.melvatix.websail.datastructure.sketch.CountMinSketch;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Text representation of an article for the lexical features: the article tokens, its term set
 * and term-frequency sketch, and the same for the context around a mention (the tokens of the
 * mention plus GlobalSystemConfig.contextWindow / 2 tokens on each side).
 * Usage: prepareText once per article, then setOffsets and prepareContext per mention.
 */
public class TextFactory {

	/**
	 * Size of the count-min sketches built for an article or a context.
	 */
	public static final int SKETCH_DEPTH = 4;
	public static final int SKETCH_WIDTH = 1 << 14;

	protected String articleText;

	/**
	 * Tokenizer of the article; its stop word and case settings decide the terms.
	 */
	protected Tokenizer tokenizer;

	protected List<Token> articleTokens;
	protected List<String> articleTermSet;
	protected MaxTFSketch articleSketch;

	/**
	 * Character offsets [startOffset, endOffset) of the current mention.
	 */
	protected int startOffset = -1;
	protected int endOffset = -1;

	protected List<Token> contextTokens;
	protected List<String> contextTermSet;
	protected MaxTFSketch contextSketch;

	/**
	 * Sentence splitter and plain tokenizer handed to the n-gram features.
	 */
	protected StanfordNLPSSplit sSplit;
	protected StanfordNLPTokenizer basicTokenizer;

	/**
	 * Keeps the text only; the article is tokenized with a StanfordNLPTokenizer when the text or a
	 * context is prepared.
	 */
	public TextFactory(final String articleText) {
		this.articleText = articleText;
	}

	public TextFactory(final String articleText, final Tokenizer tokenizer) {
		this.articleText = articleText;
		this.tokenizer = tokenizer;
	}

	/**
	 * Tokenizes the article and builds its term set and sketch.
	 */
	public void prepareText() throws IOException {
		prepareText(true);
	}

	/**
	 * Tokenizes the article and builds its term set; the article sketch is built only when
	 * buildSketch is set (otherwise it is expected from setArticleSketch).
	 */
	public void prepareText(final boolean buildSketch) throws IOException {
		if (tokenizer == null) {
			tokenizer = new StanfordNLPTokenizer();
		}
		tokenizer.initialize(articleText);
		articleTokens = new ArrayList<Token>(tokenizer.getAllTokens());
		tokenizer.clear();
		final HashMap<String, Integer> counts = getTermCount(articleTokens, false);
		articleTermSet = new ArrayList<String>(counts.keySet());
		if (buildSketch) {
			articleSketch = buildSketch(counts);
		}
	}

	/**
	 * Sets the mention offsets that the next prepareContext reads around.
	 */
	public void setOffsets(final int startOffset, final int endOffset) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * Collects the context tokens around the current offsets; the article is tokenized first if
	 * prepareText has not run.
	 */
	public void prepareContextTokens() throws IOException {
		if (articleTokens == null) {
			prepareText(false);
		}
		contextTokens = getContextTokens(articleTokens, startOffset, endOffset,
				GlobalSystemConfig.contextWindow / 2);
	}

	/**
	 * Collects the context tokens and builds the context term set and sketch.
	 */
	public void prepareContext() throws IOException {
		prepareContextTokens();
		final HashMap<String, Integer> counts = getTermCount(contextTokens, false);
		contextTermSet = new ArrayList<String>(counts.keySet());
		contextSketch = buildSketch(counts);
	}

	/**
	 * A sketch of the given term counts.
	 */
	protected static MaxTFSketch buildSketch(final Map<String, Integer> counts) {
		final MaxTFSketch sk = new MaxTFSketch(new CountMinSketch(SKETCH_DEPTH, SKETCH_WIDTH,
				GlobalSystemConfig.sketchSeed));
		for (final Map.Entry<String, Integer> e : counts.entrySet()) {
			sk.update(e.getKey(), e.getValue());
		}
		return sk;
	}

	/**
	 * Number of occurrences of each token text, lowercased when lowercase is set.
	 */
	public static HashMap<String, Integer> getTermCount(final List<Token> tokens, final boolean lowercase) {
		final HashMap<String, Integer> counts = new HashMap<String, Integer>();
		for (final Token t : tokens) {
			final String term = lowercase ? t.getText().toLowerCase() : t.getText();
			final Integer c = counts.get(term);
			counts.put(term, c == null ? 1 : c + 1);
		}
		return counts;
	}

	/**
	 * The tokens overlapping the mention [start, end) plus up to window tokens before and after
	 * them, in text order. When no token overlaps the mention (e.g. it lies between two tokens),
	 * the window is taken around that position.
	 */
	public static List<Token> getContextTokens(final List<Token> tokens, final int start, final int end,
			final int window) {
		// first: index of the first token ending after start; last: index after the last token
		// starting before end.
		int first = 0;
		while (first < tokens.size() && tokens.get(first).getEndOffset() <= start) {
			first++;
		}
		int last = first;
		while (last < tokens.size() && tokens.get(last).getStartOffset() < end) {
			last++;
		}
		final int from = Math.max(0, first - window);
		final int to = Math.min(tokens.size(), last + window);
		return new ArrayList<Token>(tokens.subList(from, to));
	}

	public String getArticleText() {
		return articleText;
	}

	public List<String> getArticleTermSet() {
		return articleTermSet;
	}

	public MaxTFSketch getArticleSketch() {
		return articleSketch;
	}

	public void setArticleSketch(final MaxTFSketch articleSketch) {
		this.articleSketch = articleSketch;
	}

	public List<Token> getContextTokens() {
		return contextTokens;
	}

	public List<String> getContextTermSet() {
		return contextTermSet;
	}

	public MaxTFSketch getContextSketch() {
		return contextSketch;
	}

	public StanfordNLPSSplit getsSplit() {
		return sSplit;
	}

	public void setsSplit(final StanfordNLPSSplit sSplit) {
		this.sSplit = sSplit;
	}

	public StanfordNLPTokenizer getBasicTokenizer() {
		return basicTokenizer;
	}

	public void setBasicTokenizer(final StanfordNLPTokenizer basicTokenizer) {
		this.basicTokenizer = basicTokenizer;
	}
}
