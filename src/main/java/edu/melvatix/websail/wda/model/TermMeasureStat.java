package edu.melvatix.websail.wda.model;

/**
 * A term's counts with the measures derived from them (see Measurement.computeAllMeasures):
 * idf and residual idf over df1 and df2, burstiness and the adaptation ratios.
 */
public class TermMeasureStat extends TermStat {

	private static final long serialVersionUID = 4177513380270652931L;

	private double idf;
	private double rIDF;
	private double burstiness;
	private double adapt2;
	private double adapt3;
	private double adapt4;
	private double idf2;
	private double rIDF2;

	/**
	 * For serializers only.
	 */
	private TermMeasureStat() {
	}

	public TermMeasureStat(String term) {
		super(term);
	}

	public TermMeasureStat(String term, long tf) {
		super(term, tf);
	}

	/**
	 * Copies the counts of t; the measures stay 0 until they are computed.
	 */
	public TermMeasureStat(TermStat t) {
		super(t.getTerm(), t.getTf(), t.getDf1(), t.getDf2(), t.getDf3());
	}

	public double getIdf() {
		return idf;
	}

	public void setIdf(double idf) {
		this.idf = idf;
	}

	public double getrIDF() {
		return rIDF;
	}

	public void setrIDF(double rIDF) {
		this.rIDF = rIDF;
	}

	public double getBurstiness() {
		return burstiness;
	}

	public void setBurstiness(double burstiness) {
		this.burstiness = burstiness;
	}

	public double getAdapt2() {
		return adapt2;
	}

	public void setAdapt2(double adapt2) {
		this.adapt2 = adapt2;
	}

	public double getAdapt3() {
		return adapt3;
	}

	public void setAdapt3(double adapt3) {
		this.adapt3 = adapt3;
	}

	public double getAdapt4() {
		return adapt4;
	}

	public void setAdapt4(double adapt4) {
		this.adapt4 = adapt4;
	}

	public double getIdf2() {
		return idf2;
	}

	public void setIdf2(double idf2) {
		this.idf2 = idf2;
	}

	public double getrIDF2() {
		return rIDF2;
	}

	public void setrIDF2(double rIDF2) {
		this.rIDF2 = rIDF2;
	}
}
