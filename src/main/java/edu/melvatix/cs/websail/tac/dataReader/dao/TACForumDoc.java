/*
 * Holds a forum document's headline with growable lists of posts and quotes. Both lists start
 * empty, but the setters may replace them with null, so the add methods first recreate a missing
 * list. Getters hand out the live lists, so changes made through them change the document.
 */
package edu.melvatix.cs.websail.tac.dataReader.dao;

import java.util.ArrayList;

public class TACForumDoc extends TACDocument{
	String headline;
	ArrayList<TACForumPost> posts=new ArrayList<TACForumPost>();
	ArrayList<TACForumQuote> quotes=new ArrayList<TACForumQuote>();
	
	public String getHeadline() {
		return headline;
	}
	
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	
	public ArrayList<TACForumPost> getPosts() {
		return posts;
	}
	
	public void setPosts(ArrayList<TACForumPost> posts) {
		this.posts = posts;
	}
	
	public ArrayList<TACForumQuote> getQuotes() {
		return quotes;
	}
	
	public void setQuotes(ArrayList<TACForumQuote> quotes) {
		this.quotes = quotes;
	}
	
	public void addPost(TACForumPost post){
		if(posts==null)
			posts=new ArrayList<TACForumPost>();
		posts.add(post);
	}
	
	public void addQuote(TACForumQuote quote){
		if(quotes==null)
			quotes=new ArrayList<TACForumQuote>();
		quotes.add(quote);
	}
	
	
}
