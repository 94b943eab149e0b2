package edu.melvatix.websail.el.models.mention;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A surface form found in a text at character offsets [start, end), with the candidate titles it
 * may link to, its gold title when known, and its features grouped by feature group.
 * Subclasses say where the mention comes from (getSource) and how it is keyed (getSignature).
 */
public abstract class Mention {

	private String surfaceForm;
	private int startOffset;
	private int endOffset;
	private WikiTitle goldAnnotation;
	/**
	 * Whether the mention should be linked (a key phrase), when that is known.
	 */
	private Boolean goldLinkLabel;
	private ArrayList<Candidate> candidates = new ArrayList<Candidate>();
	/**
	 * Feature values, keyed by group name and then by feature key.
	 */
	protected HashMap<String, HashMap<String, FeatureValue>> featureGroups = new HashMap<String, HashMap<String, FeatureValue>>();

	protected Mention() {
	}

	public Mention(String surfaceForm, int startOffset, int endOffset) {
		this.surfaceForm = surfaceForm;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public Mention(String surfaceForm, int startOffset, int endOffset, WikiTitle goldAnnotation) {
		this(surfaceForm, startOffset, endOffset);
		this.goldAnnotation = goldAnnotation;
	}

	/**
	 * A key that identifies this mention in its source.
	 */
	public abstract String getSignature();

	/**
	 * The id of the text this mention comes from.
	 */
	public abstract String getSource();

	public String getSurfaceForm() {
		return surfaceForm;
	}

	public void setSurfaceForm(String surfaceForm) {
		this.surfaceForm = surfaceForm;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public WikiTitle getGoldAnnotation() {
		return goldAnnotation;
	}

	public void setGoldAnnotation(WikiTitle goldAnnotation) {
		this.goldAnnotation = goldAnnotation;
	}

	public Boolean goldLinkLabel() {
		return goldLinkLabel;
	}

	public void goldLinkLabel(Boolean goldLinkLabel) {
		this.goldLinkLabel = goldLinkLabel;
	}

	public ArrayList<Candidate> getCandidates() {
		return candidates;
	}

	public void setCandidates(ArrayList<Candidate> candidates) {
		this.candidates = candidates;
	}

	public HashMap<String, HashMap<String, FeatureValue>> getFeatureGroups() {
		return featureGroups;
	}

	public void setFeatureGroups(HashMap<String, HashMap<String, FeatureValue>> featureGroups) {
		this.featureGroups = featureGroups;
	}

	/**
	 * Get the feature value named {@code <group>.<key>}.
	 * @return the value, or null if it is not set
	 */
	public FeatureValue getFeatureValue(String featureName) {
		String[] parts = featureName.split("\\.", 2);
		if (parts.length < 2 || !featureGroups.containsKey(parts[0]))
			return null;
		return featureGroups.get(parts[0]).get(parts[1]);
	}

	/**
	 * Set the feature value named {@code <group>.<key>}.
	 * @return the previous value, or null
	 * @throws Exception if the name is not in the form {@code <group>.<key>}
	 */
	public FeatureValue setFeatureValue(String featureName, FeatureValue value) throws Exception {
		String[] parts = featureName.split("\\.", 2);
		if (parts.length != 2)
			throw new Exception("Feature name should be in a format of <group>.<key>");
		if (!featureGroups.containsKey(parts[0]))
			featureGroups.put(parts[0], new HashMap<String, FeatureValue>());
		return featureGroups.get(parts[0]).put(parts[1], value);
	}

	@Override
	public String toString() {
		return getSignature();
	}
}
