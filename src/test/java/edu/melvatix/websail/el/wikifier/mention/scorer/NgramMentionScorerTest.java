/*
 * Checks NgramMentionScorer and NgramWeightMentionScorer against a tiny ARPA language model. A
 * plain score is log10 of the link count minus the summed n-gram log probabilities of the words.
 * The weighted score of the two-word surface is twice that, and a surface with zero links scores
 * negative infinity.
 */
package edu.melvatix.websail.el.wikifier.mention.scorer;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.Token;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Surfaces score by log10(links) minus their n-gram log probability; the weighted scorer favours
 * longer surfaces; unlinked surfaces never win.
 */
public class NgramMentionScorerTest {

	/**
	 * Token offsets are all zero because only the words and the link count enter the score.
	 */
	private static MentionTokenSpan span(long links, String... words) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (String w : words) {
			tokens.add(new Token(w, 0, 0, tokens.size()));
		}
		return new MentionTokenSpan(0, 0, tokens, 0, null, 1, links);
	}

	@Test
	public void linkedSurfacesScoreAgainstTheirFrequency() {
		ARPALMWrapper lm = new ARPALMWrapper("data/lm/tiny.arpa", false, false);
		// log10(1000) - (P(the) + P(capital|the)) = 3 - (-0.69897 - 0.3)
		assertEquals(3.99897, new NgramMentionScorer(lm).score(span(1000, "the", "capital")), 1e-4);
		// For this two-word surface the weighted score is exactly twice the plain one: 2 ×
		// 3.99897.
		assertEquals(2 * 3.99897, new NgramWeightMentionScorer(lm).score(span(1000, "the", "capital")), 1e-4);
		// Zero links makes log10(0) negative infinity, so an unlinked surface can never outscore a
		// linked one.
		assertEquals(Double.NEGATIVE_INFINITY, new NgramWeightMentionScorer(lm).score(span(0, "capital")), 0);
	}
}
