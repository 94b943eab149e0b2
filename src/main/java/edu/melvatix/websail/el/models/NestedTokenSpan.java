package edu.melvatix.websail.el.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parse tree: the tokens it covers, its phrase label (e.g. "S", "NP", "VP"), its
 * parent and its children. A sentence is the root node; leaves have no children (null).
 */
public class NestedTokenSpan extends TokenSpan {

	private static final long serialVersionUID = 1L;

	private String pos;
	private NestedTokenSpan parent;
	private ArrayList<NestedTokenSpan> children;

	public NestedTokenSpan() {
	}

	public NestedTokenSpan(int startOffset, int endOffset, List<? extends Token> tokens, int index, String pos) {
		super(startOffset, endOffset, tokens, index);
		this.pos = pos;
	}

	public String pos() {
		return pos;
	}

	public NestedTokenSpan pos(String pos) {
		this.pos = pos;
		return this;
	}

	public NestedTokenSpan parent() {
		return parent;
	}

	public NestedTokenSpan parent(NestedTokenSpan parent) {
		this.parent = parent;
		return this;
	}

	public ArrayList<NestedTokenSpan> children() {
		return children;
	}

	/**
	 * Appends child below this node and makes this node its parent.
	 */
	public NestedTokenSpan addChild(NestedTokenSpan child) {
		if (children == null) children = new ArrayList<NestedTokenSpan>();
		children.add(child);
		child.parent = this;
		return this;
	}

	@Override
	public String toString() {
		return "(" + pos + " " + getTokens() + ")";
	}
}
