package edu.melvatix.websail.el.models;

import java.util.List;

/**
 * The tokens of a mention found in a surface dictionary: the ids of the surface forms it matches,
 * how many candidate titles and how many links those surfaces have, the text it comes from, and
 * the tokens just before and after it (Token.START / Token.END at sentence edges).
 */
public class MentionTokenSpan extends TokenSpan {

	private static final long serialVersionUID = 1L;

	private List<Integer> surfaceIds;
	private int numCandidates;
	private long numLinks;
	private String source;
	private Token before;
	private Token after;

	public MentionTokenSpan() {
	}

	public MentionTokenSpan(int startOffset, int endOffset, List<? extends Token> tokens, int index,
			List<Integer> surfaceIds, int numCandidates, long numLinks) {
		super(startOffset, endOffset, tokens, index);
		this.surfaceIds = surfaceIds;
		this.numCandidates = numCandidates;
		this.numLinks = numLinks;
	}

	public List<Integer> getSurfaceIds() {
		return surfaceIds;
	}

	public void setSurfaceId(List<Integer> surfaceIds) {
		this.surfaceIds = surfaceIds;
	}

	public int getNumCandidates() {
		return numCandidates;
	}

	public void setNumCandidates(int numCandidates) {
		this.numCandidates = numCandidates;
	}

	public long getNumLinks() {
		return numLinks;
	}

	public void setNumLinks(long numLinks) {
		this.numLinks = numLinks;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Token getBefore() {
		return before;
	}

	public void setBefore(Token before) {
		this.before = before;
	}

	public Token getAfter() {
		return after;
	}

	public void setAfter(Token after) {
		this.after = after;
	}
}
