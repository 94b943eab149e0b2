/*
 * Holds one key phrase together with three lists of other key phrases, kept apart as exact, sub
 * and sup matches. Each list starts empty, and callers fill it through its getter or replace it
 * through its setter.
 */
package edu.melvatix.websail.kpe.model;

import java.util.ArrayList;

public class KeyMatchResult {
	KeyPhrase kp;
	ArrayList<KeyPhrase> exactMatch;
	ArrayList<KeyPhrase> subMatch;
	ArrayList<KeyPhrase> supMatch;
	public KeyMatchResult(KeyPhrase kp){
		this.kp = kp;
		exactMatch = new ArrayList<KeyPhrase>();
		subMatch = new ArrayList<KeyPhrase>();
		supMatch = new ArrayList<KeyPhrase>();
	}
	@Override
	public String toString(){
		// Tab-separated phrase text and list sizes, e.g. a phrase with one exact, no sub and two
		// sup matches prints "neural net\t1\t0\t2".
		return kp.toString()+"\t"+exactMatch.size()+"\t"+subMatch.size()+"\t"+supMatch.size();
	}
	public KeyPhrase getKp() {
		return kp;
	}
	public ArrayList<KeyPhrase> getExactMatch() {
		return exactMatch;
	}
	public ArrayList<KeyPhrase> getSubMatch() {
		return subMatch;
	}
	public ArrayList<KeyPhrase> getSupMatch() {
		return supMatch;
	}
	public void setKp(KeyPhrase kp) {
		this.kp = kp;
	}
	public void setExactMatch(ArrayList<KeyPhrase> exactMatch) {
		this.exactMatch = exactMatch;
	}
	public void setSubMatch(ArrayList<KeyPhrase> subMatch) {
		this.subMatch = subMatch;
	}
	public void setSupMatch(ArrayList<KeyPhrase> supMatch) {
		this.supMatch = supMatch;
	}
}
