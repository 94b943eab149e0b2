/*
 * Attaches a list of string tags to one mention through that mention's key, stored as its own
 * record with a database object id.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import java.util.ArrayList;

import org.jongo.marshall.jackson.oid.ObjectId;

public class MentionTagDoc {
	
	@ObjectId
	protected String _id; // mongodb key is MongoDB ID
	
	private ArrayList<String> tags;

	/**
	 * Must equal the key of the tagged mention document.
	 */
	private String mentionKey;

	public String get_id() {
		return _id;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public String getMentionKey() {
		return mentionKey;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public void setMentionKey(String mentionKey) {
		this.mentionKey = mentionKey;
	}
}
