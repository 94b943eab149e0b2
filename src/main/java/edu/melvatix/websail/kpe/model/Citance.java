package edu.melvatix.websail.kpe.model;

/**
 * A sentence of one paper that cites another paper: the citing paper, the cited paper and the
 * sentence as written, citation markers included.
 */
public class Citance {
	private String from;
	private String to;
	private String sentence;

	public Citance(String from, String to, String sentence) {
		this.from = from;
		this.to = to;
		this.sentence = sentence;
	}

	/**
	 * Id of the citing paper.
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Id of the cited paper.
	 */
	public String getTo() {
		return to;
	}

	public String getSentence() {
		return sentence;
	}
}
