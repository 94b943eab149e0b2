/*
 * Holds per-title mention totals, counting all mentions and the labeled subset, as one stored
 * record whose string key is mapped to a database object id.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import org.jongo.marshall.jackson.oid.ObjectId;

public class AggMentionDoc {
	
	@ObjectId
	protected String _id; // mongodb key is MongoDB ID
	
	protected String title;
	
	/**
	 * Both totals are longs that start at 0, so an unset total reads as zero rather than as
	 * missing.
	 */
	protected long totalMentions;

	protected long totalLabeledMentions;
	
	public String get_id() {
		return _id;
	}

	public long getTotalMentions() {
		return totalMentions;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void setTotalMentions(long totalMention) {
		this.totalMentions = totalMention;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTotalLabeledMentions() {
		return totalLabeledMentions;
	}

	public void setTotalLabeledMentions(long totalLabeledMentions) {
		this.totalLabeledMentions = totalLabeledMentions;
	}
	
}
