/*
 * Stores one mention together with its surrounding text, its offsets in both that local text and
 * the whole article, its gold title and its candidate documents. WikiDocUtil.toMention builds an
 * article mention from the surface, the article offsets, the gold title and each candidate
 * document. The candidate list must therefore be set before conversion. The six-argument
 * constructor leaves article, gold and candidates null.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import edu.melvatix.websail.el.models.WikiTitle;

import java.util.ArrayList;

import org.jongo.marshall.jackson.oid.ObjectId;

public class MentionDoc {
	// unique id of the mongodb
	@ObjectId
	protected String _id;
	
	private ArticleSource article; 
	
	// text of the local document containing the mention
	private String context;
	
	private String surface;
	
	// start offset of this mention in the local document
	private int localStartOffset;
	
	// end offset
	private int localEndOffset;
	
	// start offset of this mention in the Wikipedia article. 
	private int startOffset;
	
	// end offset
	private int endOffset;
	
	/**
	 * Kept apart from candidates and not updated when that list changes, so the two can disagree.
	 */
	private int numCandidates;
	
	/**
	 * Copied as-is onto the gold annotation of the mention built from this document.
	 */
	private WikiTitle gold;
	
	private ArrayList<CandidateDoc> candidates;
	
	public MentionDoc() {
		super();
	}

	public MentionDoc(String context, String surface, int localStartOffset, int localEndOffset, int startOffset, int endOffset) {
		super();
		this.context = context;
		this.localStartOffset = localStartOffset;
		this.localEndOffset = localEndOffset;
		this.surface = surface;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}	
	
	public String getSurface() {
		return surface;
	}

	public String getKey() {
		return _id;
	}

	public ArticleSource getArticle() {
		return article;
	}

	public String getContext() {
		return context;
	}

	public int getLocalStartOffset() {
		return localStartOffset;
	}

	public int getLocalEndOffset() {
		return localEndOffset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public WikiTitle getGold() {
		return gold;
	}

	public ArrayList<CandidateDoc> getCandidates() {
		return candidates;
	}

	public void setKey(String key) {
		this._id = key;
	}

	public void setArticle(ArticleSource article) {
		this.article = article;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}
	
	/**
	 * The parameter is named startOffset, but this sets only the local offset. The article offset
	 * is set through setStartOffset.
	 */
	public void setLocalStartOffset(int startOffset) {
		this.localStartOffset = startOffset;
	}

	public void setLocalEndOffset(int endOffset) {
		this.localEndOffset = endOffset;
	}

	public void setGold(WikiTitle gold) {
		this.gold = gold;
	}

	public void setCandidates(ArrayList<CandidateDoc> candidates) {
		this.candidates = candidates;
	}
	
	public void setSurface(String surface) {
		this.surface = surface;
	}

	public int getNumCandidates() {
		return numCandidates;
	}

	public void setNumCandidates(int numCandidates) {
		this.numCandidates = numCandidates;
	}
}
