package edu.melvatix.websail.wda.model;

import edu.melvatix.websail.wda.util.Measurement;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Term statistics of one corpus: the number of documents, and for each term its counts with the
 * measures computed against that number of documents.
 */
public class CorpusStat implements Serializable {

	private static final long serialVersionUID = -5618473915539027720L;

	protected String name;
	protected int totalDocs;
	protected int totalTerms;
	protected long totalTermFrequency;
	protected HashMap<String, TermMeasureStat> terms = new HashMap<String, TermMeasureStat>();

	public CorpusStat(String name, int totalDocs) {
		this.name = name;
		this.totalDocs = totalDocs;
	}

	/**
	 * Adds a term seen tf times with no document counts.
	 */
	public void addTerm(String term, long tf) {
		TermMeasureStat t = new TermMeasureStat(term, tf);
		Measurement.computeAllMeasures(t, totalDocs);
		putTerm(t);
	}

	/**
	 * Adds a copy of t whose measures are computed against this corpus's document count. A term
	 * added again replaces the earlier one.
	 */
	public void addTerm(TermStat t) {
		TermMeasureStat tM = new TermMeasureStat(t);
		Measurement.computeAllMeasures(tM, totalDocs);
		putTerm(tM);
	}

	private void putTerm(TermMeasureStat t) {
		TermMeasureStat old = terms.put(t.getTerm(), t);
		if (old == null) {
			totalTerms++;
		} else {
			totalTermFrequency -= old.getTf();
		}
		totalTermFrequency += t.getTf();
	}

	/**
	 * Returns null for an unknown term.
	 */
	public TermMeasureStat getTermMeasureStat(String key) throws IOException {
		return terms.get(key);
	}

	public HashMap<String, TermMeasureStat> getTerms() {
		return terms;
	}

	public String getName() {
		return name;
	}

	public int getTotalDocs() {
		return totalDocs;
	}

	public int getTotalTerms() {
		return totalTerms;
	}

	public long getTotalTermFrequency() {
		return totalTermFrequency;
	}
}
