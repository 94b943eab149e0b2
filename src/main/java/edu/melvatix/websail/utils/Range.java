package edu.melvatix.websail.utils;

/**
 * The items from start up to end (exclusive) that one thread works on.
 */
public class Range {

	private int start;
	private int end;

	public Range(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
