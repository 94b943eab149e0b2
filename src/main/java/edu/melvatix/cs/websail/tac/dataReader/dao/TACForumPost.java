package edu.melvatix.cs.websail.tac.dataReader.dao;

/**
 * One post of a discussion forum thread: the author, datetime and id attributes of its post
 * element and its text, quoted text included.
 */
public class TACForumPost {
	String author;
	/**
	 * Kept as the raw attribute string.
	 */
	String dateTime;
	String id;
	String text;
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getDateTime() {
		return dateTime;
	}
	
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
