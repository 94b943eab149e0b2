/*
 * Holds a web document's type, the source of that type, a date-time and a headline, all stored as
 * unparsed strings, plus a list of posts. Unlike the forum document, the post list starts null and
 * has no add method, so callers must supply a list through setPosts.
 */
package edu.melvatix.cs.websail.tac.dataReader.dao;

import java.util.ArrayList;

public class TACWebDoc extends TACDocument{
	String 					 doctype;
	String 					 doctypeSource;
	String 					 datetime;
	String 					 headline;
	ArrayList<TACWebPost> posts;
	
	
	/**
	 * Returns null until setPosts has been called.
	 */
	public ArrayList<TACWebPost> getPosts() {
		return posts;
	}
	
	public void setPosts(ArrayList<TACWebPost> posts) {
		this.posts = posts;
	}
	
	public String getDoctype() {
		return doctype;
	}
	
	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}
	
	public String getDoctypeSource() {
		return doctypeSource;
	}
	
	public void setDoctypeSource(String doctypeSource) {
		this.doctypeSource = doctypeSource;
	}
	
	public String getDatetime() {
		return datetime;
	}
	
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	
	public String getHeadline() {
		return headline;
	}
		
	public void setHeadline(String headline) {
		this.headline = headline;
	}
}
