package edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Default ranking of trie candidates, best first: internal (Wikipedia) link probability with
 * case, then lowercased, then the external probabilities; a missing probability counts as 0.
 * Ties are broken by concept id and surface, so two candidates compare equal only when they are
 * the same concept under the same surface (a TreeSet keeps one of them).
 */
public class W2CSQLTrieComparatorImpl implements Comparator<W2CSQLCandidate>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(W2CSQLCandidate a, W2CSQLCandidate b) {
		int r = descending(a.getInternalProb(), b.getInternalProb());
		if (r == 0) r = descending(a.getInternalProbLC(), b.getInternalProbLC());
		if (r == 0) r = descending(a.getExternalProb(), b.getExternalProb());
		if (r == 0) r = descending(a.getExternalProbLC(), b.getExternalProbLC());
		return r != 0 ? r : tieBreak(a, b);
	}

	/**
	 * Larger values first; null counts as 0.
	 */
	protected static int descending(Double a, Double b) {
		return Double.compare(b == null ? 0d : b, a == null ? 0d : a);
	}

	protected static int tieBreak(W2CSQLCandidate a, W2CSQLCandidate b) {
		int r = Integer.compare(a.getConceptId(), b.getConceptId());
		if (r != 0) return r;
		String sa = a.getSurface() == null ? "" : a.getSurface();
		String sb = b.getSurface() == null ? "" : b.getSurface();
		return sa.compareTo(sb);
	}
}
