package edu.melvatix.websail.el.wikifier.text.tokenizer;

import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.util.CharArraySet;
import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Splits a text into tokens that keep their character offsets in the text.
 * A tokenizer holds the tokens of the last text given to initialize until clear is called, so one
 * instance must not be shared by concurrent callers.
 */
public abstract class Tokenizer {

	/**
	 * Text currently tokenized.
	 */
	protected String text;

	/**
	 * Tokens of the current text, in text order.
	 */
	protected List<Token> tokens;

	/**
	 * Tokens whose lowercased text is in this set are dropped. Null keeps every token.
	 */
	protected CharArraySet stopwords;

	/**
	 * Lowercase the token texts.
	 */
	protected boolean toLower = false;

	/**
	 * Tokenizes text; the tokens are then read with getAllTokens.
	 */
	public void initialize(final String text) throws IOException {
		this.text = text;
		this.tokens = tokenize(text);
	}

	/**
	 * Splits text into tokens with offsets into text, honouring the stop words and case settings.
	 */
	protected abstract List<Token> tokenize(String text) throws IOException;

	/**
	 * The tokens of the text given to initialize, or an empty list when there is none.
	 */
	public List<Token> getAllTokens() {
		if (tokens == null) {
			return new ArrayList<Token>();
		}
		return tokens;
	}

	/**
	 * Forgets the current text and its tokens; the settings stay.
	 */
	public void clear() {
		text = null;
		tokens = null;
	}

	public String getText() {
		return text;
	}

	public void setStopwords(final CharArraySet stopwords) {
		this.stopwords = stopwords;
	}

	public CharArraySet getStopwords() {
		return stopwords;
	}

	public void setToLower(final boolean toLower) {
		this.toLower = toLower;
	}

	public boolean isToLower() {
		return toLower;
	}

	/**
	 * True when the token text is a stop word of this tokenizer (compared lowercased).
	 */
	protected boolean isStopword(final String tokenText) {
		return stopwords != null && stopwords.contains(tokenText.toLowerCase());
	}

	/**
	 * Token texts joined by single spaces, e.g. [New, York] gives "New York".
	 */
	public static String convertTokensToString(final List<Token> tokens) {
		final StringBuilder sb = new StringBuilder();
		for (final Token t : tokens) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(t.getText());
		}
		return sb.toString();
	}

	public static String[] convertTokensToStringArray(final List<Token> tokens) {
		final String[] words = new String[tokens.size()];
		for (int i = 0; i < words.length; i++) {
			words[i] = tokens.get(i).getText();
		}
		return words;
	}

	/**
	 * Shifts the offsets of every token by offset, in place.
	 */
	public static void adjustTokensOffset(final List<Token> tokens, final int offset) {
		for (final Token t : tokens) {
			t.setStartOffset(t.getStartOffset() + offset);
			t.setEndOffset(t.getEndOffset() + offset);
		}
	}

	/**
	 * Copies of the tokens with their text lowercased and/or Porter-stemmed; offsets, indexes and
	 * tags are kept, and the given tokens are left unchanged.
	 */
	public static List<Token> normalize(final List<Token> tokens, final boolean lowercase, final boolean stem) {
		final List<Token> normalized = new ArrayList<Token>(tokens.size());
		final PorterStemmer stemmer = stem ? new PorterStemmer() : null;
		for (final Token t : tokens) {
			String word = t.getText();
			if (lowercase) {
				word = word.toLowerCase();
			}
			if (stem) {
				stemmer.setCurrent(word);
				stemmer.stem();
				word = stemmer.getCurrent();
			}
			final Token copy;
			if (t instanceof TaggedToken) {
				final TaggedToken tt = (TaggedToken) t;
				copy = new TaggedToken(word, t.getStartOffset(), t.getEndOffset(), t.getIndex(), tt.getPOS(), tt.getNER());
			} else {
				copy = new Token(word, t.getStartOffset(), t.getEndOffset(), t.getIndex());
			}
			copy.setLocalIndex(t.getLocalIndex());
			normalized.add(copy);
		}
		return normalized;
	}

	/**
	 * Builds a regular expression that matches the phrase the tokens were made from. Token texts
	 * may be normalized, so each token's piece is cut from surface by the token offsets relative to
	 * the first token, and quoted. Pieces separated by space in the surface are joined by "\s+";
	 * with flexibleSpaces every gap, or its absence, becomes "\s*".
	 * For example, the tokens of "module, and" give \Qmodule\E\s*\Q,\E\s*\Qand\E.
	 */
	public static String genPattern(final List<Token> tokens, final String surface, final boolean flexibleSpaces) {
		if (tokens.isEmpty()) {
			return Pattern.quote(surface.trim());
		}
		int base = 0;
		while (base < surface.length() && Character.isWhitespace(surface.charAt(base))) {
			base++;
		}
		final int first = tokens.get(0).getStartOffset();
		final StringBuilder sb = new StringBuilder();
		int prevEnd = -1;
		for (final Token t : tokens) {
			final int start = Math.min(surface.length(), base + t.getStartOffset() - first);
			final int end = Math.min(surface.length(), base + t.getEndOffset() - first);
			if (prevEnd >= 0) {
				if (flexibleSpaces) {
					sb.append("\\s*");
				} else if (start > prevEnd) {
					sb.append("\\s+");
				}
			}
			sb.append(Pattern.quote(surface.substring(start, end)));
			prevEnd = end;
		}
		return sb.toString();
	}

	/**
	 * POS tags of tagged tokens joined by single spaces, e.g. "JJ NN NNS". Untagged tokens give
	 * their text.
	 */
	public static String getTokenPOSString(final List<Token> tokens) {
		final StringBuilder sb = new StringBuilder();
		for (final Token t : tokens) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			if (t instanceof TaggedToken && ((TaggedToken) t).getPOS() != null) {
				sb.append(((TaggedToken) t).getPOS());
			} else {
				sb.append(t.getText());
			}
		}
		return sb.toString();
	}

	/**
	 * Knuth-Morris-Pratt search of the token texts of pattern in hayStack, starting at token
	 * position from.
	 * @return the position in hayStack of the first match at or after from, or -1.
	 */
	public static int kmpSearch(final List<Token> hayStack, final List<Token> pattern, final int from) {
		final int m = pattern.size();
		if (m == 0) {
			return from <= hayStack.size() ? Math.max(from, 0) : -1;
		}
		final String[] p = convertTokensToStringArray(pattern);
		// failure[i]: length of the longest proper prefix of p[0..i] that is also its suffix
		final int[] failure = new int[m];
		for (int i = 1, k = 0; i < m; i++) {
			while (k > 0 && !p[i].equals(p[k])) {
				k = failure[k - 1];
			}
			if (p[i].equals(p[k])) {
				k++;
			}
			failure[i] = k;
		}
		int k = 0;
		for (int i = Math.max(from, 0); i < hayStack.size(); i++) {
			final String w = hayStack.get(i).getText();
			while (k > 0 && !w.equals(p[k])) {
				k = failure[k - 1];
			}
			if (w.equals(p[k])) {
				k++;
			}
			if (k == m) {
				return i - m + 1;
			}
		}
		return -1;
	}
}
