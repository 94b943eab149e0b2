package edu.melvatix.websail.el.adapter.wikidoc.model;

import edu.melvatix.websail.el.models.WikiTitle;

import java.util.ArrayList;

import org.jongo.marshall.jackson.oid.ObjectId;

/**
 * One ranker's result for one mention. runId ties it to a RunInfoDoc and mentionKey ties it to a
 * MentionDoc.
 */
public class RankResultDoc {
	// unique id of the mongodb
	@ObjectId
	protected String _id;
	
	private String mentionKey;
	
	private String surface; //surface form to make debugging easier
	
	private WikiTitle gold;
	
	private String source;
	
	// run id associates the mention result with a certain ranker
	private String runId;
	
	/**
	 * Features of the ranked candidates, in the form produced for FeatureSetDoc.
	 */
	private ArrayList<FeatureDoc> featureDocs;
	
	//whether the candidate placed on top of rank1 positon is correct
	private boolean correct;
	
	//whether the correct candidate existed in the candidate list
	private boolean correctExisted; 
	
	//number of candidates from which a correct was chosen
	private int numCandidates;

	public String getKey() {
		return _id;
	}
	
	public String getMentionKey() {
		return mentionKey;
	}

	public String getRunId() {
		return runId;
	}

	public ArrayList<FeatureDoc> getFeatureDocs() {
		return featureDocs;
	}

	public boolean getCorrect() {
		return correct;
	}

	public boolean getCorrectExisted() {
		return correctExisted;
	}

	public int getNumCandidates() {
		return numCandidates;
	}
	
	public void setKey(String _id) {
		this._id = _id;
	}
	
	public void setMentionKey(String mentionKey) {
		this.mentionKey = mentionKey;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public void setFeatureDocs(ArrayList<FeatureDoc> featureDocs) {
		this.featureDocs = featureDocs;
	}

	public void setCorrect(boolean isCorrect) {
		this.correct = isCorrect;
	}

	public void setCorrectExisted(boolean isCorrectExisted) {
		this.correctExisted = isCorrectExisted;
	}

	public void setNumCandidates(int numCandidates) {
		this.numCandidates = numCandidates;
	}

	public String getSurface() {
		return surface;
	}

	public WikiTitle getGold() {
		return gold;
	}

	public String getSource() {
		return source;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}

	public void setGold(WikiTitle gold) {
		this.gold = gold;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
