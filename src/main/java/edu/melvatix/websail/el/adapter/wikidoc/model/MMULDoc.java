/*
 * Stores one mention for labeling: the article it appears in, where its link came from, its
 * surface, its offsets and a verdict flag. WikiDocUtil.mentionToMMUL fills it from an article
 * mention.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import org.jongo.marshall.jackson.oid.ObjectId;

public class MMULDoc {
	
	@ObjectId
	protected String _id; // mongodb key is MongoDB ID
	
	private ArticleSource article;
		
	private LinkSource source;
	
	private String surface; // mention
	
	private int startOffset; // mention start offset in the original text
	
	private int endOffset;
	
	/**
	 * A Boolean rather than a boolean, so it can hold no verdict (null) as well as true or false.
	 */
	private Boolean isCorrect;
	
	public MMULDoc(){}
	
	public MMULDoc(ArticleSource article, LinkSource source, String surface, int startOffset, int endOffset) {
		super();
		this.article = article;
		this.source = source;
		this.surface = surface;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		// Every mention built through this constructor starts without a verdict, until
		// setIsCorrect is called.
		isCorrect = null;
	}

	public String get_id() {
		return _id;
	}

	public ArticleSource getArticle() {
		return article;
	}

	public LinkSource getSource() {
		return source;
	}

	public String getSurface() {
		return surface;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public Boolean getIsCorrect() {
		return isCorrect;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void setArticle(ArticleSource article) {
		this.article = article;
	}

	public void setSource(LinkSource source) {
		this.source = source;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public void setIsCorrect(Boolean isCorrect) {
		this.isCorrect = isCorrect;
	}
}
