package edu.melvatix.websail.el.data.tac;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.lucene.analysis.util.CharArraySet;

/**
 * Text clean-up for TAC queries and source documents.
 */
public class TACTextProcessor {

	/**
	 * The words of a full name before its last name: a capitalised first name, optionally followed
	 * by a middle initial, as in "Barack " or "George W. ", on the last name's line (spaces and
	 * tabs only, no line break).
	 */
	private static final String FIRST_NAMES = "\\p{Lu}\\p{Ll}[\\p{L}'-]*\\h+(?:\\p{Lu}\\.\\h+)?";

	/**
	 * A query name with its character references decoded and its white space collapsed to single
	 * spaces, e.g. " Procter &amp;\n Gamble " gives "Procter & Gamble".
	 */
	public static String cleanSurfaceForm(String name) {
		if (name == null) {
			return null;
		}
		return StringEscapeUtils.unescapeHtml4(name).replaceAll("\\s+", " ").trim();
	}

	/**
	 * The document's full text with its markup blanked out but every offset kept: each tag becomes
	 * as many spaces as it has characters (line breaks inside a tag stay line breaks), and each
	 * character reference becomes its character followed by spaces up to the reference's length,
	 * so "&amp;" gives "&" and four spaces. The query offsets, which count the raw markup, then
	 * still point at the same words. Null stays null.
	 */
	public static String cleanText(String fullText) {
		if (fullText == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(fullText.length());
		int i = 0;
		while (i < fullText.length()) {
			char c = fullText.charAt(i);
			if (c == '<') {
				int close = fullText.indexOf('>', i);
				if (close < 0) {
					// an unclosed '<' is plain text
					sb.append(c);
					i++;
					continue;
				}
				for (int k = i; k <= close; k++) {
					sb.append(fullText.charAt(k) == '\n' ? '\n' : ' ');
				}
				i = close + 1;
			} else if (c == '&') {
				int semi = fullText.indexOf(';', i);
				String decoded = null;
				if (semi > i + 1 && semi - i <= 10) {
					String ref = fullText.substring(i, semi + 1);
					decoded = StringEscapeUtils.unescapeHtml4(ref);
					if (decoded.equals(ref) || decoded.length() > ref.length()) {
						decoded = null;
					}
				}
				if (decoded == null) {
					sb.append(c);
					i++;
					continue;
				}
				sb.append(decoded);
				for (int k = decoded.length(); k < semi + 1 - i; k++) {
					sb.append(' ');
				}
				i = semi + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * When the surface is a single capitalised word (a bare last name such as "Obama"), returns the
	 * first fuller form of it in the article: the capitalised first name right before it, with a
	 * middle initial if there is one, e.g. "Barack Obama" out of "President Barack Obama", or
	 * "George W. Bush". A stop word ("The Obama ...") is no first name. Any other surface, or one
	 * with no fuller form in the text, is returned unchanged. Acronyms (all upper case) are not
	 * expanded.
	 */
	public static String expandIfLastName(String surface, String articleText, CharArraySet stopwords) {
		if (surface == null || articleText == null) {
			return surface;
		}
		String s = surface.trim();
		if (s.isEmpty() || s.matches(".*\\s.*") || !Character.isUpperCase(s.charAt(0))
				|| s.equals(s.toUpperCase())) {
			return surface;
		}
		Pattern p = Pattern.compile("(?<![\\p{L}.])(" + FIRST_NAMES + ")" + Pattern.quote(s) + "(?![\\p{L}])");
		Matcher m = p.matcher(articleText);
		while (m.find()) {
			String[] words = m.group(1).trim().split("\\s+");
			if (stopwords != null && stopwords.contains(words[0].toLowerCase())) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (String word : words) {
				sb.append(word).append(' ');
			}
			return sb.append(s).toString();
		}
		return surface;
	}
}
