package edu.melvatix.websail.datastructure.trie.impl.w2cSQL;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLTrieComparatorImpl;

import java.io.Serializable;

/**
 * One concept (Wikipedia page) that a surface form links to, with the link probabilities and
 * their denominators from internal (Wikipedia) and external (web) links. "LC" values are counted
 * over the lowercased surface, the others over the surface with its case. A value is null when
 * the source has no link of this surface to the concept.
 * Natural order is W2CSQLTrieComparatorImpl's, so sets built without a comparator (such as the
 * ones Gson fills) rank the same way as the trie.
 */
public class W2CSQLCandidate implements Comparable<W2CSQLCandidate>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final W2CSQLTrieComparatorImpl NATURAL_ORDER = new W2CSQLTrieComparatorImpl();

	private int surfaceId;
	private String surface;
	private int conceptId;
	private String conceptTitle;

	private Double internalProb;
	private Double internalProbLC;
	private Double externalProb;
	private Double externalProbLC;

	private Integer internalDenom;
	private Integer internalDenomLC;
	private Integer externalDenom;
	private Integer externalDenomLC;

	public W2CSQLCandidate() {
	}

	public W2CSQLCandidate(int surfaceId, String surface, int conceptId, String conceptTitle) {
		this.surfaceId = surfaceId;
		this.surface = surface;
		this.conceptId = conceptId;
		this.conceptTitle = conceptTitle;
	}

	@Override
	public int compareTo(W2CSQLCandidate o) {
		return NATURAL_ORDER.compare(this, o);
	}

	public int getSurfaceId() {
		return surfaceId;
	}

	public void setSurfaceId(int surfaceId) {
		this.surfaceId = surfaceId;
	}

	public String getSurface() {
		return surface;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}

	public int getConceptId() {
		return conceptId;
	}

	public void setConceptId(int conceptId) {
		this.conceptId = conceptId;
	}

	public String getConceptTitle() {
		return conceptTitle;
	}

	public void setConceptTitle(String conceptTitle) {
		this.conceptTitle = conceptTitle;
	}

	public Double getInternalProb() {
		return internalProb;
	}

	public void setInternalProb(Double internalProb) {
		this.internalProb = internalProb;
	}

	public Double getInternalProbLC() {
		return internalProbLC;
	}

	public void setInternalProbLC(Double internalProbLC) {
		this.internalProbLC = internalProbLC;
	}

	public Double getExternalProb() {
		return externalProb;
	}

	public void setExternalProb(Double externalProb) {
		this.externalProb = externalProb;
	}

	public Double getExternalProbLC() {
		return externalProbLC;
	}

	public void setExternalProbLC(Double externalProbLC) {
		this.externalProbLC = externalProbLC;
	}

	public Integer getInternalDenom() {
		return internalDenom;
	}

	public void setInternalDenom(Integer internalDenom) {
		this.internalDenom = internalDenom;
	}

	public Integer getInternalDenomLC() {
		return internalDenomLC;
	}

	public void setInternalDenomLC(Integer internalDenomLC) {
		this.internalDenomLC = internalDenomLC;
	}

	public Integer getExternalDenom() {
		return externalDenom;
	}

	public void setExternalDenom(Integer externalDenom) {
		this.externalDenom = externalDenom;
	}

	public Integer getExternalDenomLC() {
		return externalDenomLC;
	}

	public void setExternalDenomLC(Integer externalDenomLC) {
		this.externalDenomLC = externalDenomLC;
	}

	@Override
	public String toString() {
		return surface + "\t" + conceptId + "\t" + conceptTitle + "\tin:" + internalProb + "/" + internalProbLC
				+ "\tex:" + externalProb + "/" + externalProbLC;
	}
}
