package edu.melvatix.cs.websail.tac.dataReader.dao;

/**
 * Holds one post's poster, post date, quote and text as plain strings. All four start null and are
 * read and written only through the getters and setters.
 */
public class TACWebPost {
	private String	poster;
	private String 	postDate;
	private String		quote;
	private String 	text;
	
	
	public String getPoster() {
		return poster;
	}
	
	public String getPostDate() {
		return postDate;
	}
	
	public String getQuote() {
		return quote;
	}
	
	public String getText() {
		return text;
	}
	
	public void setPoster(String poster) {
		this.poster = poster;
	}
	
	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}
	
	public void setQuote(String qoute) {
		this.quote = qoute;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	
}
