/*
 * Holds one output group: a list of key phrase strings, which starts empty and is appended to
 * through the list getPhrases returns, plus one representative phrase.
 */
package edu.melvatix.websail.kpe.model.output;

import java.util.ArrayList;

public class PaperKeyPhraseGroup {

	ArrayList<String> phrases = new ArrayList<String>();
	String repPhrase;

	public ArrayList<String> getPhrases() {
		return phrases;
	}

	public String getRepPhrase() {
		return repPhrase;
	}

	public void setPhrases(ArrayList<String> phrases) {
		this.phrases = phrases;
	}

	public void setRepPhrase(String repPhrase) {
		this.repPhrase = repPhrase;
	}

}
