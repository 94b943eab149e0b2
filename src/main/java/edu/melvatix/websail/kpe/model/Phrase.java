/*
 * Mutable record for a token span with its text, location and several scores. Each value has a
 * same-named pair of methods: the one taking an argument sets the value and returns this for
 * chaining, and the one without reads it back.
 */
package edu.melvatix.websail.kpe.model;

import edu.melvatix.websail.el.models.TokenSpan;

public class Phrase {
	TokenSpan span;
	String text;
	/**
	 * Every score is 0.0 until its setter is called.
	 */
	double corpusNgram, paperNgram, corpusSCP, paperSCP, significantScore;
	String location;
	
	
	@Override
	public String toString(){
		StringBuilder sb =new StringBuilder();
		sb.append(span.getTokens());
		sb.append("(");
		sb.append(this.corpusSCP());
		sb.append(")");
		sb.append("\n");
		return sb.toString();
	}
	public Phrase span(TokenSpan span){
		this.span = span;
		return this;
	}
	public TokenSpan span(){
		return span;
	}
	public Phrase text(String text){
		this.text = text;
		return this;
	}
	public String text(){
		return text;
	}
	public Phrase location(String location){
		this.location = location;
		return this;
	}
	public String location(){
		return location;
	}
	public Phrase corpusNgram(double score){
		this.corpusNgram = score;
		return this;
	}
	public double corpusNgram(){
		return this.corpusNgram;
	}
	/**
	 * Normalizes per token, e.g. corpusNgram -6.0 over 3 tokens gives -2.0. An empty span divides
	 * by zero, and a null span throws.
	 */
	public double nCorpusNgram(){
		return corpusNgram/span.getTokens().size();
	}
	public Phrase paperNgram(double score){
		this.paperNgram = score;
		return this;
	}
	public double paperNgram(){
		return this.paperNgram;
	}
	public double nPaperNgram(){
		return paperNgram/span.getTokens().size();
	}
	public Phrase corpusSCP(double score){
		this.corpusSCP = score;
		return this;
	}
	public double corpusSCP(){
		return this.corpusSCP;
	}
	public Phrase paperSCP(double score){
		this.paperSCP = score;
		return this;
	}
	public double paperSCP(){
		return this.paperSCP;
	}
	public Phrase sigScore(double score){
		this.significantScore = score;
		return this;
	}
	public double sigScore(){
		return this.significantScore;
	}
}
