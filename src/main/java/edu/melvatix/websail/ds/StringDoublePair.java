package edu.melvatix.websail.ds;

/**
 * A string with a score, such as a mention id and its log link count.
 */
public class StringDoublePair {

	private String stringElement;
	private double doubleElement;

	public StringDoublePair(String stringElement, double doubleElement) {
		this.stringElement = stringElement;
		this.doubleElement = doubleElement;
	}

	public String getStringElement() {
		return stringElement;
	}

	public double getDoubleElement() {
		return doubleElement;
	}
}
