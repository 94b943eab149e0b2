/*
 * Checks TrieResultConverter.getCandidates, which folds the per-surface candidate sets of a trie
 * lookup into one Candidate per concept for a mention. newYork() builds two case variants of one
 * surface, each holding concepts 10 and 70. The test passes the mention text in matching and
 * non-matching case to show where the case-sensitive and lowercased probabilities are taken from.
 */
package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;

public class TrieResultConverterTest {

	/**
	 * Builds a candidate with the given internal probabilities and denominator, and the lowercased
	 * denominator is fixed at 2100 for every candidate.
	 */
	private static W2CSQLCandidate candidate(String surface, int conceptId, double prob, double probLC, int denom) {
		W2CSQLCandidate c = new W2CSQLCandidate(0, surface, conceptId, "T" + conceptId);
		c.setInternalProb(prob);
		c.setInternalProbLC(probLC);
		c.setInternalDenom(denom);
		c.setInternalDenomLC(2100);
		return c;
	}

	private static HashMap<String, TreeSet<W2CSQLCandidate>> newYork() {
		HashMap<String, TreeSet<W2CSQLCandidate>> set = new HashMap<String, TreeSet<W2CSQLCandidate>>();
		set.put("New York", new TreeSet<W2CSQLCandidate>());
		set.get("New York").add(candidate("New York", 10, 0.70, 0.68, 2000));
		set.get("New York").add(candidate("New York", 70, 0.28, 0.30, 2000));
		set.put("new york", new TreeSet<W2CSQLCandidate>());
		set.get("new york").add(candidate("new york", 10, 0.50, 0.68, 100));
		set.get("new york").add(candidate("new york", 70, 0.45, 0.30, 100));
		return set;
	}

	@Test
	public void caseVariantsMergeIntoOneCandidatePerConcept() {
		ArticleMention m = new ArticleMention("new york", 0, 8);
		ArrayList<Candidate> cs = TrieResultConverter.getCandidates(newYork(), m, "new york", 10, false);
		assertEquals(2, cs.size());
		// Concept 10 comes first, and it leads concept 70 both on case-sensitive probability (0.50
		// over 0.45 in the matching variant) and on lowercased probability (0.68 over 0.30).
		assertEquals(10, cs.get(0).getTitleId());
		// probabilities with case come from the variant equal to the mention, lowercased ones from any
		assertEquals(0.50, cs.get(0).getProbabilityFeature()[0], 1e-9);
		assertEquals(0.68, cs.get(0).getProbabilityFeature()[2], 1e-9);
		assertTrue(cs.get(0).getIsMentionExact());
		assertEquals(m, cs.get(0).getMention());

		// no variant with the mention's case: no probability with case; the limit keeps the best concept
		cs = TrieResultConverter.getCandidates(newYork(), m, "NEW YORK", 1, false);
		assertEquals(1, cs.size());
		assertEquals(0.0, cs.get(0).getProbabilityFeature()[0], 1e-9);
		assertEquals(0.68, cs.get(0).getProbabilityFeature()[2], 1e-9);
	}
}
