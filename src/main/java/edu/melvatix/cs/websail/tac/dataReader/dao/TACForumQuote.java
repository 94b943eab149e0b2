/*
 * Pairs an author name with a text string; both start null until set.
 */
package edu.melvatix.cs.websail.tac.dataReader.dao;

public class TACForumQuote {
	String origAuthor;
	String text;
	
	public String getOrigAuthor() {
		return origAuthor;
	}
	
	public void setOrigAuthor(String origAuthor) {
		this.origAuthor = origAuthor;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	
}
