/*
 * Holds a mention, whether it is judged a link, and its score; all three are set only by the
 * constructor and have no setters.
 */
package edu.melvatix.websail.el.models.result;

import edu.melvatix.websail.el.models.mention.Mention;

public class SurfaceLinkResult {
	private Mention mention;
	private boolean isLink;
	private double score;

	public SurfaceLinkResult(Mention mention, boolean isLink, double score) {
		this.mention = mention;
		this.isLink = isLink;
		this.score = score;
	}

	public Mention getMention() {
		return mention;
	}

	public boolean isLink() {
		return isLink;
	}

	public double getScore() {
		return score;
	}
}
