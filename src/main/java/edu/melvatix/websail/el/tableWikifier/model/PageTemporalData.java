package edu.melvatix.websail.el.tableWikifier.model;

import java.util.HashMap;

/**
 * Years mentioned in the lead text of a Wikipedia page: how often each year occurs and how many
 * year mentions there are in all. Written and read with Kryo (one map of page id to this class).
 */
public class PageTemporalData {

	private int pageId;
	private HashMap<Integer, Integer> pageYearCounts;
	private int numYearMentions;

	/**
	 * Needed by Kryo.
	 */
	public PageTemporalData() {
		pageYearCounts = new HashMap<Integer, Integer>();
	}

	public PageTemporalData(int pageId, HashMap<Integer, Integer> pageYearCounts, int numYearMentions) {
		this.pageId = pageId;
		this.pageYearCounts = pageYearCounts;
		this.numYearMentions = numYearMentions;
	}

	public int getPageId() {
		return pageId;
	}

	public HashMap<Integer, Integer> getPageYearCounts() {
		return pageYearCounts;
	}

	public int getNumYearMentions() {
		return numYearMentions;
	}
}
