package edu.melvatix.cs.websail.tac.dataReader.dao;

/**
 * A newswire document: the id and type attributes of its DOC element, its HEADLINE and DATELINE,
 * and the text of its TEXT paragraphs.
 */
public class TACNewswireDoc extends TACDocument{
	String type;
	String headline;
	String dateline;
	String text;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getHeadline() {
		return headline;
	}
	
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	
	public String getDateline() {
		return dateline;
	}
	
	public void setDateline(String dateline) {
		this.dateline = dateline;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
