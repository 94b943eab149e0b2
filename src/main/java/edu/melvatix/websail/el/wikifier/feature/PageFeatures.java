/*
 * Mutable holder for two page-level link flags, both starting false, and an average relatedness
 * score that stays null until setAvgSr is called; being package-private, only this package uses
 * it.
 */
package edu.melvatix.websail.el.wikifier.feature;

class PageFeatures {
	boolean pageContainsExactLink = false;
	boolean linkAmbiguous = false;
	
	Double avgSr = null;

	public boolean isPageContainsExactLink() {
		return pageContainsExactLink;
	}

	public void setPageContainsExactLink(boolean pageContainsExactLink) {
		this.pageContainsExactLink = pageContainsExactLink;
	}

	public boolean isLinkAmbiguous() {
		return linkAmbiguous;
	}

	public void setLinkAmbiguous(boolean linkAmbiguous) {
		this.linkAmbiguous = linkAmbiguous;
	}

	public Double getAvgSr() {
		return avgSr;
	}

	public void setAvgSr(Double avgSr) {
		this.avgSr = avgSr;
	}
}
