package edu.melvatix.websail.el.models;

import java.util.HashSet;

/**
 * What is known of the term weights a sketch was built from: their L1 and L2 norms, the
 * top-weighted words and the number of documents they come from.
 */
public class SketchMetadata {

	private int id;
	private double l1Norm;
	private double l2Norm;
	private HashSet<String> topWords = new HashSet<String>();
	private int totalDocuments;

	public SketchMetadata() {
	}

	public SketchMetadata(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getL1Norm() {
		return l1Norm;
	}

	public void setL1Norm(double l1Norm) {
		this.l1Norm = l1Norm;
	}

	public double getL2Norm() {
		return l2Norm;
	}

	public void setL2Norm(double l2Norm) {
		this.l2Norm = l2Norm;
	}

	public HashSet<String> getTopWords() {
		return topWords;
	}

	public void setTopWords(HashSet<String> topWords) {
		this.topWords = topWords;
	}

	public int getTotalDocuments() {
		return totalDocuments;
	}

	public void setTotalDocuments(int totalDocuments) {
		this.totalDocuments = totalDocuments;
	}
}
