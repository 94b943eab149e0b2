package edu.melvatix.cs.websail.tac.dataReader.dao;

/**
 * A TAC source document: its id and its full text, which is the document's markup (the whole DOC
 * or doc element) as read from the source file. TACNewswireDoc, TACForumDoc and TACWebDoc add the
 * fields of each genre.
 */
public abstract class TACDocument {
	String id;
	/**
	 * Kept with its tags, so the character offsets of the TAC queries index into it.
	 */
	String fullText;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getFullText() {
		return fullText;
	}
	
	public void setFullText(String fullText) {
		this.fullText = fullText;
	}
}
