package edu.melvatix.websail.el.models;

import java.io.Serializable;

/**
 * A token of a text: its string, its character offsets [start, end) in the text, its index
 * among all tokens of the text and its index inside the sentence (local index).
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks the position before the first token of a sentence.
	 */
	public static final Token START = new Token("<s>", -1, -1, -1);
	/**
	 * Marks the position after the last token of a sentence.
	 */
	public static final Token END = new Token("</s>", -1, -1, -1);

	private String text;
	private int startOffset;
	private int endOffset;
	private int index;
	private int localIndex;

	public Token() {
	}

	public Token(String text, int startOffset, int endOffset, int index) {
		this.text = text;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.index = index;
		this.localIndex = index;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getLocalIndex() {
		return localIndex;
	}

	public void setLocalIndex(int localIndex) {
		this.localIndex = localIndex;
	}

	@Override
	public String toString() {
		return text;
	}
}
