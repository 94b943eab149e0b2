/*
 * Collects key phrases from one source into a set, alongside running sums of their log TF and IDF
 * and a count, which the average methods and getSumTFIDF read. add updates the set and the sums
 * together, and addAll skips phrases already in the set. The max and representative lookups scan
 * the set on each call. Sort and search scores are only stored as callers set them.
 */
package edu.melvatix.websail.kpe.model;

import edu.melvatix.websail.el.models.Token;

import java.util.HashSet;

public class KeyPhraseGroup {
	private HashSet<KeyPhrase> kps;
	private double sumLogTF;
	private double sumIDF;
	private String source;
	private int size;
	private double sortScore;
	/**
	 * Boxed, so it stays null until setSearchScore is called.
	 */
	private Double searchScore;
	public KeyPhraseGroup(String source){
		this.source = source;
		sumIDF = 0;
		sumLogTF = 0;
		size = 0;
		kps =new HashSet<>();
	}
	public HashSet<KeyPhrase> getKps() {
		return kps;
	}
	/**
	 * Divides by size, which counts every add call, including a phrase the set already held.
	 * setKps replaces the set without touching the sums or size. With logTF 1 and 3 added, the
	 * result is 2.0.
	 */
	public double getAvgLogTF(){
		if (kps.size() == 0){
			return 0;
		}
		return sumLogTF/size;
	}
	public double getAvgIDF(){
		if (kps.size()==0){
			return 0;
		}
		return sumIDF/size;
	}
	
	/**
	 * max starts at 0, so a group whose values are all negative reports 0.
	 */
	public double getMaxLogTF(){
		if (kps.size() == 0){
			return 0;
		}
		double max=0;
		for (KeyPhrase kp : kps){
			max = Math.max(kp.logTF(), max);
		}
		return max;
	}
	public double getMaxIDF(){
		if (kps.size() == 0){
			return 0;
		}
		double max=0;
		for (KeyPhrase kp : kps){
			max = Math.max(kp.idf(), max);
		}
		return max;
	}
	/**
	 * Averages per-phrase tfidf over the distinct set size, not over the size counter.
	 */
	public double getAvgTFIDF() {
		if (kps.size() == 0){
			return 0;
		}
		double tfidf=0;
		for (KeyPhrase kp : kps){
			tfidf+=kp.tfidf();
		}
		return tfidf/kps.size();
	}
	public double getMaxTFIDF() {
		if (kps.size() == 0){
			return 0;
		}
		double max = 0;
		for (KeyPhrase kp : kps){
			max=Math.max(kp.tfidf(), max);
		}
		return max;
	}
	/**
	 * Applies the tfidf formula to the sums, not a sum of per-phrase tfidf: summed logTF 2 and
	 * summed IDF 3 give (2+1)*3 = 9.
	 */
	public double getSumTFIDF(){
		return (getSumLogTF()+1)*getSumIDF();
	}

	public String getSource() {
		return source;
	}
	public void setKps(HashSet<KeyPhrase> kps) {
		this.kps = kps;
	}
	public void setSource(String source) {
		this.source = source;
	}
	@Override
	public String toString(){
		return source + "\t" + kps + "\t" + getAvgLogTF() + "\t" + getAvgIDF();
	}
	@Override
	public boolean equals(Object o){
		if (o instanceof KeyPhraseGroup){
			KeyPhraseGroup kpg = (KeyPhraseGroup) o;
			// Equality and hash use only the phrase set, so source, sums and scores are ignored.
			return kps.equals(kpg.kps);
		}
		return false;
	}
	@Override
	public int hashCode(){
		return kps.hashCode();
	}
	/**
	 * Performs no duplicate check; addAll checks the set first so sums and size stay in step.
	 */
	public void add(KeyPhrase key) {
		kps.add(key);
		size++;
		sumLogTF+=key.logTF();
		sumIDF+=key.idf();
	}
	public void addAll(KeyPhraseGroup newKPs) {
		for (KeyPhrase newKP : newKPs.getKps()){
			if (!getKps().contains(newKP)){
				add(newKP);
			}
		}
	}
	public double getSumLogTF() {
		return sumLogTF;
	}
	public void setSumLogTF(double sumLogTF) {
		this.sumLogTF = sumLogTF;
	}
	public double getSumIDF() {
		return sumIDF;
	}
	public void setSumIDF(double sumIDF) {
		this.sumIDF = sumIDF;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public double getSortScore() {
		return sortScore;
	}
	public void setSortScore(double sortScore) {
		this.sortScore = sortScore;
	}
	public Double getSearchScore() {
		return searchScore;
	}
	public void setSearchScore(Double searchScore) {
		this.searchScore = searchScore;
	}
	
	/**
	 * Strict > keeps the first phrase met in HashSet iteration order on ties. Returns null for an
	 * empty set.
	 */
	public KeyPhrase getLongestKP(){
		KeyPhrase maxLenKP=null;
		int maxLen=0;
		for (KeyPhrase kp : getKps()){
			if (kp.getNormalizedPhrase().length()>maxLen){
				maxLen = kp.getNormalizedPhrase().length();
				maxLenKP = kp;
			}
		}
		return maxLenKP;
	}
	
	/**
	 * The threshold starts at 0, so this returns null when no phrase scores above zero.
	 * getMaxTFIDFKP behaves the same way.
	 */
	public KeyPhrase getMaxSearchScoreKP(){
		KeyPhrase maxLenKP=null;
		double maxLen=0;
		for (KeyPhrase kp : getKps()){
			if (kp.getSearchScore()>maxLen){
				maxLen = kp.getSearchScore();
				maxLenKP = kp;
			}
		}
		return maxLenKP;
	}
	
	public KeyPhrase getMaxTFIDFKP(){
		KeyPhrase maxLenKP=null;
		double maxLen=0;
		for (KeyPhrase kp : getKps()){
			if (kp.tfidf()>maxLen){
				maxLen = kp.tfidf();
				maxLenKP = kp;
			}
		}
		return maxLenKP;
	}
	public HashSet<String> bow() {
		HashSet<String> bow = new HashSet<>();
		for (KeyPhrase kp : kps){
			for (Token t : kp.getTokens()){
				String[] parts = t.getText().split("-");
				for (String part : parts){
					bow.add(part);
				}
			}
		}
		return bow;
	}
	public HashSet<String> bowExact() {
		HashSet<String> bow = new HashSet<>();
		for (KeyPhrase kp : kps){
			for (Token t : kp.getTokens()){
				bow.add(t.getText());
			}
		}
		return bow;
	}
	public double getGroupScore() {
		return getSortScore();
	}
	/**
	 * The representative is the phrase with the longest normalized text.
	 */
	public KeyPhrase getRepresentative() {
		return getLongestKP();
	}
}
