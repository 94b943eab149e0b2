package edu.melvatix.websail.utils.ds;

import java.io.Serializable;

/**
 * Two values kept together, such as a page id and its title.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private A first;
	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
