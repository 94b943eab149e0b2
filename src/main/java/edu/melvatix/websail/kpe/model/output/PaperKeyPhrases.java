/*
 * Converts key phrase groups into plain string groups for one paper. Each group passed to
 * addKeyPhraseGroup becomes a new PaperKeyPhraseGroup appended to keys. Its phrase list follows
 * the order of getKps, and its representative is the phrase of getLongestKP.
 */
package edu.melvatix.websail.kpe.model.output;

import edu.melvatix.websail.kpe.model.KeyPhrase;
import edu.melvatix.websail.kpe.model.KeyPhraseGroup;

import java.util.ArrayList;

public class PaperKeyPhrases {
	private String paperId;
	private ArrayList<PaperKeyPhraseGroup> keys = new ArrayList<PaperKeyPhraseGroup>();

	public PaperKeyPhrases() {
		this.paperId = null;
	}

	public PaperKeyPhrases(String paperId) {
		this.paperId = paperId;
	}

	public String getPaperId() {
		return paperId;
	}

	public ArrayList<PaperKeyPhraseGroup> getKeys() {
		return keys;
	}

	public void setPaperId(String paperId) {
		this.paperId = paperId;
	}

	public void setKeys(ArrayList<PaperKeyPhraseGroup> keys) {
		this.keys = keys;
	}

	public void addKeyPhraseGroups(ArrayList<KeyPhraseGroup> kpgs) {
		for (KeyPhraseGroup g : kpgs)
			addKeyPhraseGroup(g);
	}

	public void addKeyPhraseGroup(KeyPhraseGroup kpg) {
		PaperKeyPhraseGroup pkpg = new PaperKeyPhraseGroup();

		// Strings are added through getPhrases, which returns the group's own list, so they end up
		// stored in pkpg.
		for (KeyPhrase kp : kpg.getKps())
			pkpg.getPhrases().add(kp.getPhrase());

		pkpg.setRepPhrase(kpg.getLongestKP().getPhrase());

		this.keys.add(pkpg);
	}

}
