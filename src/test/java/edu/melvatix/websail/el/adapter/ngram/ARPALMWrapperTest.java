/*
 * Checks ARPALMWrapper.getScore on data/lm/tiny.arpa. It covers sums of log10 probabilities for
 * ngrams stored in the file, the backoff-weighted fallback for ngrams that are not stored, and
 * equal scores from the binary model read through the same wrapper.
 */
package edu.melvatix.websail.el.adapter.ngram;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Scores of data/lm/tiny.arpa (log10), worked out by hand from its entries.
 */
public class ARPALMWrapperTest {
	/**
	 * Tolerance on the log10 scores, since the hand-worked sums use five-digit constants such as
	 * -0.69897.
	 */
	private static final double EPS = 1e-4;

	@Test
	public void seenTrigramChainsItsOwnEntries() {
		ARPALMWrapper lm = new ARPALMWrapper("data/lm/tiny.arpa", false, false);
		// P(the) + P(capital|the) + P(of|the capital)
		assertEquals(-0.69897 - 0.3 - 0.1, lm.getScore(new String[]{"the", "capital", "of"}), EPS);
		assertEquals(-1.5, lm.getScore("page_id_12"), EPS);
	}

	@Test
	public void unseenNgramsBackOffThroughTheContextWeights() {
		ARPALMWrapper lm = new ARPALMWrapper("data/lm/tiny.arpa", false, false);
		// P(the) + bow(the) + P(of)
		assertEquals(-0.69897 - 0.5 - 1.0, lm.getScore(new String[]{"the", "of"}), EPS);
		// "the capital page_id_12": bow(the capital) + bow(capital) + P(page_id_12)
		assertEquals(-0.69897 - 0.3 + (-0.2 - 0.4 - 1.5),
				lm.getScore(new String[]{"the", "capital", "page_id_12"}), EPS);
	}

	@Test
	public void binaryModelScoresLikeItsArpaSource() {
		ARPALMWrapper text = new ARPALMWrapper("data/lm/tiny.arpa", false, false);
		// The third constructor flag selects the binary format, while the text model above passes
		// false.
		ARPALMWrapper binary = new ARPALMWrapper("data/lm/tiny.barpa.lm", false, true);
		String[] ngram = {"<s>", "the", "capital", "of", "ontology_id_Country", "is"};
		assertEquals(text.getScore(ngram), binary.getScore(ngram), EPS);
	}
}
