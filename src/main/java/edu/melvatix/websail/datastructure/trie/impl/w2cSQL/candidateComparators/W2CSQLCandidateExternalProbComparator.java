package edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;

/**
 * Ranks candidates by their external (web) link probability, with case and then lowercased,
 * and falls back to the default ranking for ties.
 */
public class W2CSQLCandidateExternalProbComparator extends W2CSQLTrieComparatorImpl {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(W2CSQLCandidate a, W2CSQLCandidate b) {
		int r = descending(a.getExternalProb(), b.getExternalProb());
		if (r == 0) r = descending(a.getExternalProbLC(), b.getExternalProbLC());
		return r != 0 ? r : super.compare(a, b);
	}
}
