package edu.melvatix.websail.el.models;

/**
 * A token with its part-of-speech and named-entity tags.
 */
public class TaggedToken extends Token {

	private static final long serialVersionUID = 1L;

	private String POS;
	private String NER;
	/**
	 * Id of the token's edge in the surface trie, null when the trie doesn't know the token.
	 */
	private Integer edgeId;

	public TaggedToken() {
	}

	public TaggedToken(String text, int startOffset, int endOffset, int index, String POS, String NER) {
		super(text, startOffset, endOffset, index);
		this.POS = POS;
		this.NER = NER;
	}

	public String getPOS() {
		return POS;
	}

	public void setPOS(String POS) {
		this.POS = POS;
	}

	public String getNER() {
		return NER;
	}

	public void setNER(String NER) {
		this.NER = NER;
	}

	public Integer getEdgeId() {
		return edgeId;
	}

	public void setEdgeId(Integer edgeId) {
		this.edgeId = edgeId;
	}

	@Override
	public String toString() {
		return getText() + "/" + POS + "/" + NER;
	}
}
