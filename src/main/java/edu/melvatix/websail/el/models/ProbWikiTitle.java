package edu.melvatix.websail.el.models;

/**
 * A title with the probability (confidence) that it is the right one.
 */
public class ProbWikiTitle extends WikiTitle {

	private static final long serialVersionUID = 1L;

	private double probability;

	public ProbWikiTitle() {
	}

	public ProbWikiTitle(int titleId, String title, double probability) {
		super(titleId, title);
		this.probability = probability;
	}

	public double getProbability() {
		return probability;
	}

	public void setProbability(double probability) {
		this.probability = probability;
	}

	@Override
	public String toString() {
		return super.toString() + ":" + probability;
	}
}
