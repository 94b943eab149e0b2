package edu.melvatix.websail.el.wikifier.mention.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Where trie mentions may start and end: on nouns, numbers and capitalized words, never inside a
 * named entity; and which runs are mentions.
 */
public class CSNETMMTokenRuleTest {
	private final CSNETMMTokenRule rule = new CSNETMMTokenRule();

	private static TokenSpan sentence(String... wordTagNer) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (int i = 0; i < wordTagNer.length; i += 3) {
			tokens.add(new TaggedToken(wordTagNer[i], i, i + 1, i / 3, wordTagNer[i + 1], wordTagNer[i + 2]));
		}
		return new TokenSpan(0, wordTagNer.length, tokens, 0);
	}

	@Test
	public void mentionsStartAndEndOnContentWordsOutsideOfEntityInsides() {
		TokenSpan s = sentence("the", "DT", "O", "big", "JJ", "O", "New", "NNP", "LOCATION", "York", "NNP",
				"LOCATION", "office", "NN", "O", "in", "IN", "O");
		assertFalse(rule.isValidStart(s, 0)); // determiner
		assertTrue(rule.isValidStart(s, 1)); // adjective may start
		assertFalse(rule.isValidEnd(s, 1)); // but not end
		assertFalse(rule.isValidEnd(s, 2)); // "New" is inside the entity New York
		assertFalse(rule.isValidStart(s, 3)); // and so is "York"
		assertTrue(rule.isValidEnd(s, 3));
		assertFalse(rule.isValidEnd(s, 5));
		assertEquals(1, rule.findFirstValidStart(s));
		assertEquals(3, rule.findFirstValidEnd(s, 1));
	}

	@Test
	public void aMentionNeedsANounEntityOrCapitalizedWord() {
		TokenSpan s = sentence("1990", "CD", "O", "green", "JJ", "O", "tea", "NN", "O");
		assertFalse(rule.isValidMention(new MentionTokenSpan(0, 2, s.getTokens().subList(0, 2), 0, null, 1, 1)));
		assertTrue(rule.isValidMention(new MentionTokenSpan(0, 3, s.getTokens().subList(1, 3), 0, null, 1, 1)));
	}
}
