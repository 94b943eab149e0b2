package edu.melvatix.websail.datastructure.trie.impl.w2cSQL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Endpoint of a trie path: the ids of the surface forms (case variants, rows of
 * w2ctrie_surface_forms_map) that end there, with the number of candidate concepts and of links
 * those surfaces have in all.
 */
public class W2CSQLMentionNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Integer> mentionKeys = new ArrayList<Integer>();
	private int numberOfConcepts;
	private long numberOfLinks;

	public W2CSQLMentionNode() {
	}

	/**
	 * Adds a surface id once; returns false when it was already there.
	 */
	public boolean addMentionKey(Integer surfaceId) {
		if (mentionKeys.contains(surfaceId)) {
			return false;
		}
		return mentionKeys.add(surfaceId);
	}

	public List<Integer> getMentionKeys() {
		return mentionKeys;
	}

	public int getNumberOfConcepts() {
		return numberOfConcepts;
	}

	public void setNumberOfConcepts(int numberOfConcepts) {
		this.numberOfConcepts = numberOfConcepts;
	}

	public long getNumberOfLinks() {
		return numberOfLinks;
	}

	public void setNumberOfLinks(long numberOfLinks) {
		this.numberOfLinks = numberOfLinks;
	}
}
