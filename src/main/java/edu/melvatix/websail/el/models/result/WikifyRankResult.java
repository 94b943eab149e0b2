package edu.melvatix.websail.el.models.result;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ranking result of a {@link Mention}: its candidates with their scores,
 * the chosen candidate index and the feature values grouped by feature group.
 */

public class WikifyRankResult {
	/**
	 * The tested {@link Mention}
	 */
	private Mention mention;
	/**
	 * All the candidates tested
	 */
	private ArrayList<Candidate> rankCandidates;

	/**
	 * The winning score for each candidate
	 */
	private ArrayList<Double> candidateWinningScores;
	
	/**
	 * The score for each candidate
	 */
	private ArrayList<Double> candidateScores;
	
	/**
	 * When true, it is a positive example.
	 * When false, it is a negative sample
	 */
	private Boolean label;
	
	/**
	 * The index of the chosen candidate
	 */
	private Integer chosenIndex=0;
	/**
	 * Feature values, keyed by group name and then by feature key.
	 */
	private HashMap<String,HashMap<String,FeatureValue>> featureGroups;
	/**
	 * A flag to mark if the scores (and the chosen index) are set.
	 */
	boolean isSet=true;

	/**
	 * All three lists and the feature map start empty, so addCandidate and setFeatureValue can be
	 * called right away.
	 */
	public WikifyRankResult(Mention m) {

		// initiate with an empty list
		this.mention = m;
		this.rankCandidates = new ArrayList<Candidate>();
		this.candidateWinningScores = new ArrayList<Double>();
		this.candidateScores = new ArrayList<Double>();
		this.featureGroups = new HashMap<String,HashMap<String,FeatureValue>>();
	}
	
	/**
	 * The candidate and score lists are shared with the source, not copied, so adding a candidate
	 * through either result changes both. Feature groups start empty, and chosen index, label and
	 * isSet keep their field defaults.
	 */
	public WikifyRankResult(WikifyRankResult rankResult) {
		this.mention = rankResult.getMention();
		this.candidateScores = rankResult.getCandidateScores();
		this.candidateWinningScores = rankResult.getCandidateWinningScores();
		this.rankCandidates = rankResult.getRankCandidates();		
		this.featureGroups = new HashMap<String,HashMap<String,FeatureValue>>();
	}

	/**
	 * Shares the lists in the same way as the copy constructor, but attaches them to the given
	 * mention instead.
	 */
	public WikifyRankResult(Mention m, WikifyRankResult rankResult) {
		this.mention = m;
		this.candidateScores = rankResult.getCandidateScores();
		this.candidateWinningScores = rankResult.getCandidateWinningScores();
		this.rankCandidates = rankResult.getRankCandidates();		
		this.featureGroups = new HashMap<String,HashMap<String,FeatureValue>>();
	}

	/**
	 * Keeps the three lists the same length so that index i refers to one candidate in each. The
	 * score slot holds 0.0 until it is set.
	 */
	public void addCandidate(Candidate c, Double winScore) {
		this.rankCandidates.add(c);
		this.candidateWinningScores.add(winScore);
		this.candidateScores.add(0.0);

	}	
	
	/**
	 * Appends at the same index in all three lists.
	 */
	public void addCandidate(Candidate c, Double winScore, Double score) {
		this.rankCandidates.add(c);
		this.candidateWinningScores.add(winScore);
		this.candidateScores.add(score);
	}

	/**
	 * @return the mention
	 */
	public Mention getMention() {
		return this.mention;
	}

	/**
	 * @return the rankCandidates
	 */
	public ArrayList<Candidate> getRankCandidates() {
		return this.rankCandidates;
	}

	/**
	 * @return the winningScores
	 */
	public ArrayList<Double> getWinningScores() {
		return this.candidateWinningScores;
	}

	/**
	 * @return the candidateScores
	 */
	public ArrayList<Double> getCandidateScores() {
		return this.candidateScores;
	}

	/**
	 * @return the chosenIndex
	 */
	public Integer getChosenIndex() {
		return this.chosenIndex;
	}
	/**
	 * @param
	 * chosenIndex
	 *            the chosenIndex to set
	 */
	public void setChosenIndex(Integer chosenIndex) {
			this.chosenIndex = chosenIndex;
	}

	/**
	 * @param
	 * rankCandidates
	 *            the rankCandidates to set
	 */
	public void setRankCandidates(ArrayList<Candidate> rankCandidates) {
		this.rankCandidates = rankCandidates;
	}

	/**
	 * @return the candidateWinningScores
	 */
	public ArrayList<Double> getCandidateWinningScores() {
		return this.candidateWinningScores;
	}

	/**
	 * @param
	 * candidateWinningScores
	 *            the candidateWinningScores to set
	 */
	public void setCandidateWinningScores(ArrayList<Double> candidateWinningScores) {
		this.candidateWinningScores = candidateWinningScores;
	}

	/**
	 * @param
	 * candidateScores
	 *            the candidateScores to set
	 */
	public void setCandidateScores(ArrayList<Double> candidateScores) {
		this.candidateScores = candidateScores;
	}
	
	@Override
	public String toString(){
		// Shows only the first candidate and its score, whatever the chosen index is.
		if(this.rankCandidates.size()>0)
			return this.mention.getSurfaceForm()+" = ["+this.rankCandidates.get(0).getTitleId()+":"+this.candidateScores.get(0)+"]";
		else
			return this.mention.getSurfaceForm()+" = [ ]";
	}

	/**
	 * @return the isSet
	 */
	public boolean isSet() {
		return isSet;
	}

	/**
	 * @param isSet the isSet to set
	 */
	public void setSet(boolean isSet) {
		this.isSet = isSet;
	}
	/**
	 * @return the label
	 */
	public Boolean getLabel() {
		return label;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(Boolean label) {
		this.label = label;
	}	
	/**
	 * Get the feature value named {@code <group>.<key>}
	 * @param featureName
	 * @return the value, or null if it is not set
	 */
	public FeatureValue getFeatureValue(String featureName) {
		// split takes a regex, so the dot is escaped. The name must contain a dot, and extra parts
		// are ignored, so "a.b.c" reads group "a", key "b".
		String[] parts = featureName.split("\\.");
		String group, key;
		group = parts[0];
		key = parts[1];
		if(!this.featureGroups.containsKey(group))
			return null;
		if(!this.featureGroups.get(group).containsKey(key))
			return null;
		FeatureValue value =  this.featureGroups.get(group).get(key);
		return value;
	}	
	/**
	 * Set the feature value named {@code <group>.<key>}
	 * @param featureName
	 * @param value
	 * @return the previous value, or null
	 * @throws Exception if the name is not in the form {@code <group>.<key>}
	 */
	public FeatureValue setFeatureValue(String featureName,FeatureValue value) throws Exception {
		
		String[] parts = featureName.split("\\.");
		// split drops trailing empty strings, so "a." yields one part and "a.b.c" yields three.
		// Both are rejected.
		if(parts.length!=2)
			throw new Exception("Feature name should be in a format of <group>.<key>");
		String group, key;
		group = parts[0];
		key = parts[1];
		
		// A group's map is created the first time a key in that group is set.
		if(!this.featureGroups.containsKey(group))
			this.featureGroups.put(group, new HashMap<String,FeatureValue>());

		// The old value is read before the put so it can be returned, null if the key was new.
		FeatureValue old = this.featureGroups.get(group).get(key);
		this.featureGroups.get(group).put(key, value);
		return old;
	}

}
