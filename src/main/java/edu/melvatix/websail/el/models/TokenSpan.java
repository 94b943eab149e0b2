package edu.melvatix.websail.el.models;

import java.io.Serializable;
import java.util.List;

/**
 * A run of tokens (a sentence, a chunk, a phrase) with its character offsets [start, end) and its
 * index among the spans of the text.
 */
public class TokenSpan implements Serializable {

	private static final long serialVersionUID = 1L;

	private int startOffset;
	private int endOffset;
	private List<Token> tokens;
	private int index;

	public TokenSpan() {
	}

	public TokenSpan(int startOffset, int endOffset, List<? extends Token> tokens, int index) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		setTokens(tokens);
		this.index = index;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public List<Token> getTokens() {
		return tokens;
	}

	@SuppressWarnings("unchecked")
	public void setTokens(List<? extends Token> tokens) {
		this.tokens = (List<Token>) tokens;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return "[" + startOffset + ":" + endOffset + ")" + tokens;
	}
}
