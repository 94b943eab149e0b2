package edu.melvatix.websail.wda.model;

import java.io.Serializable;

/**
 * Raw counts of one term over a corpus: tf is its total frequency, and dfK is the number of
 * documents holding it at least K times (so df1 >= df2 >= df3).
 */
public class TermStat implements Serializable {

	private static final long serialVersionUID = -2350410532471196137L;

	protected String term;
	protected Long tf = 0L;
	protected int df1 = 0;
	protected int df2 = 0;
	protected int df3 = 0;

	protected TermStat() {
	}

	public TermStat(String term) {
		this.term = term;
	}

	public TermStat(String term, long tf) {
		this.term = term;
		this.tf = tf;
	}

	public TermStat(String term, long tf, int df1, int df2, int df3) {
		this.term = term;
		this.tf = tf;
		this.df1 = df1;
		this.df2 = df2;
		this.df3 = df3;
	}

	/**
	 * Counts one more document in which the term occurs tf times. For example, tf 2 adds 2 to the
	 * total frequency and one to df1 and df2; tf 0 changes nothing.
	 */
	public void updateDF(long tf) {
		if (tf <= 0) {
			return;
		}
		this.tf += tf;
		df1++;
		if (tf >= 2) {
			df2++;
		}
		if (tf >= 3) {
			df3++;
		}
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public Long getTf() {
		return tf;
	}

	public void setTf(Long tf) {
		this.tf = tf;
	}

	public int getDf1() {
		return df1;
	}

	public void setDf1(int df1) {
		this.df1 = df1;
	}

	public int getDf2() {
		return df2;
	}

	public void setDf2(int df2) {
		this.df2 = df2;
	}

	public int getDf3() {
		return df3;
	}

	public void setDf3(int df3) {
		this.df3 = df3;
	}

	@Override
	public String toString() {
		return term + "\t" + tf + "\t" + df1 + "\t" + df2 + "\t" + df3;
	}
}
