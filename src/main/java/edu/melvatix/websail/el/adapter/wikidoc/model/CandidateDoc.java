/*
 * Stores the link statistics of one candidate concept for a surface form: commonness and
 * non-commonness probabilities from inside and outside links, each with the denominator it was
 * computed over. WikiDocUtil multiplies each probability by its denominator to recover link
 * counts, then turns these into a candidate's probability and count features. The six-argument
 * constructor sets only the surface, the probabilities and the concept. Every denominator stays at
 * 0 until its setter runs.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import edu.melvatix.websail.el.models.WikiTitle;

public class CandidateDoc {	
	
	private String surface;
	
	// in link lm non-commonness
	private double inNCProb;
	// in link lm commonness
	private double inCProb;
	
	// ex non-commonness
	private double exNCProb;
	// ex commonness
	private double exCProb;
	
	// Denominators of the corresponding probabilities; prob * denom gives the link count
	private long inNCDenom;
	private long inCDenom;
	private long exNCDenom;
	private long exCDenom;
	
	//candidate
	private WikiTitle concept;
	
	/**
	 * The empty constructor lets the object be filled field by field through the setters.
	 */
	public CandidateDoc() {}
	
	public CandidateDoc(String surface, double inNCProb, double inCProb, double exNCProb ,double exCProb, WikiTitle concept) {
		super();
		this.surface = surface;
		this.inCProb = inCProb;
		this.inNCProb = inNCProb;
		this.exCProb = exCProb;
		this.exNCProb = exNCProb;
		this.concept = concept;
	}
	
	/**
	 * Adds the four probabilities without weighting, so equal sums can rest on very different link
	 * counts, and the total can exceed 1.
	 */
	public double getSumProb(){
		return inCProb + inNCProb + exCProb + exNCProb;
	}
	
	public String getSurface() {
		return surface;
	}

	public double getInNCProb() {
		return inNCProb;
	}

	public double getInCProb() {
		return inCProb;
	}

	
	public double getExNCProb() {
		return exNCProb;
	}

	public double getExCProb() {
		return exCProb;
	}



	public WikiTitle getConcept() {
		return concept;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}

	public void setInNCProb(double inNCProb) {
		this.inNCProb = inNCProb;
	}

	public void setInCProb(double inCProb) {
		this.inCProb = inCProb;
	}

	public void setExNCProb(double exNCProb) {
		this.exNCProb = exNCProb;
	}

	public void setExCProb(double exCProb) {
		this.exCProb = exCProb;
	}



	public void setConcept(WikiTitle concept) {
		this.concept = concept;
	}

	public long getInNCDenom() {
		return inNCDenom;
	}

	public long getInCDenom() {
		return inCDenom;
	}

	public long getExNCDenom() {
		return exNCDenom;
	}

	public long getExCDenom() {
		return exCDenom;
	}

	public void setInNCDenom(long inNCDenom) {
		this.inNCDenom = inNCDenom;
	}

	public void setInCDenom(long inCDenom) {
		this.inCDenom = inCDenom;
	}

	public void setExNCDenom(long exNCDenom) {
		this.exNCDenom = exNCDenom;
	}

	public void setExCDenom(long exCDenom) {
		this.exCDenom = exCDenom;
	}
	
}
