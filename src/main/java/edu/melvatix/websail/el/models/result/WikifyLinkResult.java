/*
 * Pairs a WikifyRankResult with a confidence value; both can be replaced through setters, and the
 * rank result is stored by reference rather than copied.
 */
package edu.melvatix.websail.el.models.result;

public class WikifyLinkResult {
	private WikifyRankResult rankResult;

	private double confidence;

	public WikifyLinkResult(WikifyRankResult rankResult,
			double confidence) {
		this.confidence = confidence;
		this.rankResult = rankResult;
	}

	public WikifyRankResult getRankResult() {
		return rankResult;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setRankResult(WikifyRankResult rankResult) {
		this.rankResult = rankResult;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}
}
