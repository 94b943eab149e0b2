package edu.melvatix.websail.el.wikifier.mention.rule;

import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;

import java.util.List;

/**
 * Default TMM token rule, on case, syntax (Penn Treebank tags) and named entities:
 * <ul>
 * <li>a mention starts at a noun, adjective, number, foreign word or capitalized word, and ends at
 * a noun, number, foreign word or capitalized word, so "the big dog" can give "big dog" but not
 * "the big";</li>
 * <li>a mention never cuts a named entity: it neither starts after nor ends before a token of the
 * same entity type;</li>
 * <li>a mention holds a word with a letter that is a noun, foreign word, named entity or
 * capitalized, so lone numbers and adjectives are no mentions.</li>
 * </ul>
 * Tokens without tags may start and end a mention when they begin with a letter or digit.
 */
public class CSNETMMTokenRule extends TMMTokenRule {

	@Override
	public boolean isValidStart(TokenSpan phrase, int iToken) {
		List<Token> tokens = phrase.getTokens();
		Token t = tokens.get(iToken);
		String ne = ner(t);
		if (ne != null) {
			return iToken == 0 || !ne.equals(ner(tokens.get(iToken - 1)));
		}
		String pos = pos(t);
		if (pos == null) {
			return isWord(t);
		}
		return isNoun(pos) || pos.startsWith("JJ") || pos.equals("CD") || pos.equals("FW") || isCapitalized(t);
	}

	@Override
	public boolean isValidEnd(TokenSpan phrase, int iToken) {
		List<Token> tokens = phrase.getTokens();
		Token t = tokens.get(iToken);
		String ne = ner(t);
		if (ne != null) {
			return iToken + 1 == tokens.size() || !ne.equals(ner(tokens.get(iToken + 1)));
		}
		String pos = pos(t);
		if (pos == null) {
			return isWord(t);
		}
		return isNoun(pos) || pos.equals("CD") || pos.equals("FW") || isCapitalized(t);
	}

	@Override
	public boolean isValidMention(MentionTokenSpan mention) {
		for (Token t : mention.getTokens()) {
			if (!hasLetter(t.getText())) {
				continue;
			}
			String pos = pos(t);
			if (ner(t) != null || isCapitalized(t) || pos == null || isNoun(pos) || pos.equals("FW")) {
				return true;
			}
		}
		return false;
	}

	private static String pos(Token t) {
		return t instanceof TaggedToken ? ((TaggedToken) t).getPOS() : null;
	}

	/**
	 * The entity type of the token, or null outside of named entities.
	 */
	private static String ner(Token t) {
		if (!(t instanceof TaggedToken)) {
			return null;
		}
		String ne = ((TaggedToken) t).getNER();
		return ne == null || ne.equals("O") ? null : ne;
	}

	private static boolean isNoun(String pos) {
		return pos.startsWith("NN");
	}

	private static boolean isCapitalized(Token t) {
		String text = t.getText();
		return text.length() > 0 && Character.isUpperCase(text.charAt(0));
	}

	private static boolean isWord(Token t) {
		String text = t.getText();
		return text.length() > 0 && Character.isLetterOrDigit(text.charAt(0));
	}

	private static boolean hasLetter(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
