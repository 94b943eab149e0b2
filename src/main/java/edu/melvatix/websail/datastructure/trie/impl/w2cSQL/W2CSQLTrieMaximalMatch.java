package edu.melvatix.websail.datastructure.trie.impl.w2cSQL;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * A longest run of words, from startIdx (inclusive) to endIdx (exclusive), that is a surface in
 * the trie, with the candidates of each surface form (case variant) that ends there, keyed by the
 * surface text. The web service trie fills it from JSON.
 */
public class W2CSQLTrieMaximalMatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private int startIdx;
	private int endIdx;
	private HashMap<String, TreeSet<W2CSQLCandidate>> allCandidates;

	public W2CSQLTrieMaximalMatch() {
		this.allCandidates = new HashMap<String, TreeSet<W2CSQLCandidate>>();
	}

	public W2CSQLTrieMaximalMatch(int startIdx, int endIdx, HashMap<String, TreeSet<W2CSQLCandidate>> allCandidates) {
		this.startIdx = startIdx;
		this.endIdx = endIdx;
		this.allCandidates = allCandidates;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public void setStartIdx(int startIdx) {
		this.startIdx = startIdx;
	}

	public int getEndIdx() {
		return endIdx;
	}

	public void setEndIdx(int endIdx) {
		this.endIdx = endIdx;
	}

	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates() {
		return allCandidates;
	}

	public void setAllCandidates(HashMap<String, TreeSet<W2CSQLCandidate>> allCandidates) {
		this.allCandidates = allCandidates;
	}
}
