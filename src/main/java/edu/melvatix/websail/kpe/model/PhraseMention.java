/*
 * Mention subclass that adds a source, a token span and the tokens just before and after the
 * mention. Its constructors pass the surface form, offsets and an optional gold annotation to
 * Mention.
 */
package edu.melvatix.websail.kpe.model;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.Mention;

public class PhraseMention extends Mention{
	private String source;
	private TokenSpan span;
	/**
	 * Set only through setBefore and setAfter, so both stay null otherwise.
	 */
	private Token before;
	private Token after;
	
	public PhraseMention(){
		super();
	}
	
	public PhraseMention(String surfaceForm, int startOffset, int endOffset, String source, TokenSpan span) {
		super(surfaceForm, startOffset, endOffset);
		this.source = source;
		this.span = span;
	}

	public PhraseMention(String surfaceForm, int startOffset, int endOffset, WikiTitle goldAnnotation, String source, TokenSpan span) {
		super(surfaceForm, startOffset, endOffset, goldAnnotation);
		this.source = source;
		this.span = span;
	}
	
	/**
	 * Joins surface form and source with "@", e.g. "graph" from "doc1" gives "graph@doc1".
	 */
	@Override
	public String getSignature(){
		return this.getSurfaceForm()+"@"+getSource();
	}
	
	@Override
	public String getSource(){
		return this.source;
	}

	public TokenSpan getSpan() {
		return span;
	}

	public void setSpan(TokenSpan span) {
		this.span = span;
	}

	public Token getBefore() {
		return before;
	}

	public Token getAfter() {
		return after;
	}

	public void setBefore(Token before) {
		this.before = before;
	}

	public void setAfter(Token after) {
		this.after = after;
	}
}
