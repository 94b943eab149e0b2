/*
 * Wraps a phrase found in a source together with its tokens and a lowercased normalized form of
 * those tokens, which alone drives equality, hashing and ordering. Scores and a type are set
 * through fluent methods that return this. tfidf combines log TF and IDF, and merge averages both
 * with another phrase's values.
 */
package edu.melvatix.websail.kpe.model;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KeyPhrase implements Comparable<KeyPhrase>{
	private String source;
	private String phrase;
	private List<Token> tokens;
	private String normalizedPhrase;
	private String type;
	
	private double logTF;
	private double idf;
	private double searchScore;
	
	public KeyPhrase(String source, String phrase, List<Token> tokens){
		this.source = source;
		this.phrase = phrase;
		this.tokens = tokens;
		
		// Built from the tokens rather than the raw phrase text, then lowercased, so phrases that
		// differ only in case compare equal.
		this.normalizedPhrase = Tokenizer.convertTokensToString(tokens);
		this.normalizedPhrase = this.normalizedPhrase.toLowerCase();
	}
	public String getSource() {
		return source;
	}
	public String getPhrase() {
		return phrase;
	}
	public List<Token> getTokens() {
		return tokens;
	}
	public String getNormalizedPhrase() {
		return normalizedPhrase;
	}
	public String getSigPhrase(){
		// Spaces become underscores and the result is wrapped in underscores, e.g. "neural
		// network" gives "_neural_network_".
		return '_' + normalizedPhrase.replaceAll(" ", "_") + '_';
	}
	public double getSearchScore() {
		return searchScore;
	}
	public void setSearchScore(double searchScore) {
		this.searchScore = searchScore;
	}
	@Override
	public int compareTo(KeyPhrase o) {
		return normalizedPhrase.compareTo(o.getNormalizedPhrase());
	}
	@Override
	public String toString(){
		return StringUtils.normalizeSpace(phrase);
	}
	/**
	 * Another KeyPhrase matches on the normalized phrase; any other object matches when its
	 * toString equals the normalized phrase.
	 */
	@Override
	public boolean equals(Object o){
		if (o instanceof KeyPhrase){
			KeyPhrase kp = (KeyPhrase) o;
			return kp.normalizedPhrase.equals(this.normalizedPhrase);
		}
		return normalizedPhrase.equals(o.toString());
	}
	@Override
	public int hashCode(){
		return normalizedPhrase.hashCode();
	}
	
	public KeyPhrase logTF(double logTF){
		this.logTF = logTF;
		return this;
	}
	public KeyPhrase idf(double idf){
		this.idf = idf;
		return this;
	}
	public double logTF(){
		return logTF;
	}
	public double idf(){
		return idf;
	}
	/**
	 * A plain mean rather than a weighted one: logTF 1.0 merged with 3.0 gives 2.0. Merging A with
	 * B and then with C leaves C at half weight.
	 */
	public void merge(KeyPhrase kp){
		logTF = (logTF+ kp.logTF)/2.0;
		idf =  (idf+ kp.idf)/2.0;
	}
	
	public KeyPhrase type(String type){
		this.type=type;
		return this;
	}
	public String type(){
		return this.type;
	}
	
	/**
	 * Adding 1 keeps a phrase with zero log TF at its IDF, e.g. logTF 0 and idf 2.5 give 2.5.
	 */
	public double tfidf(){
		return (logTF+1)*idf;
	}
	/**
	 * Splits each token on hyphens, so "state-of-the-art" adds "state", "of", "the" and "art".
	 * bowExact keeps each token whole, and neither method changes case.
	 */
	public HashSet<String> bow() {
		HashSet<String> bow = new HashSet<>();
		for (Token t : getTokens()){
			String[] parts = t.getText().split("-");
			for (String part : parts){
				bow.add(part);
			}
		}
		return bow;
	}
	public HashSet<String> bowExact() {
		HashSet<String> bow = new HashSet<>();
		for (Token t : getTokens()){
			bow.add(t.getText());
		}
		return bow;
	}
}
