package edu.melvatix.websail.el.adapter.wikidoc.model;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;

import java.util.HashMap;

/**
 * The stored features of one candidate concept of a mention, grouped by feature group name and
 * then by feature name, as Candidate holds them.
 */
public class FeatureDoc {
	private int conceptId;

	private String pageTitle;

	private HashMap<String, HashMap<String, FeatureValue>> featureGroups;

	/**
	 * Needed by the object mapper.
	 */
	public FeatureDoc() {}

	/**
	 * Takes the candidate's concept and its feature groups (the map itself, not a copy).
	 */
	public FeatureDoc(Candidate c) {
		this.conceptId = c.getTitleId();
		this.pageTitle = c.getTitle();
		this.featureGroups = c.getFeatureGroups();
	}

	/**
	 * Get the feature value named {@code <group>.<key>}.
	 * @return the value, or null if the group or the key is not set
	 */
	public FeatureValue getFeatureValue(String featureName) {
		String[] parts = featureName.split("\\.");
		if (parts.length < 2 || featureGroups == null || !featureGroups.containsKey(parts[0]))
			return null;
		return featureGroups.get(parts[0]).get(parts[1]);
	}

	public int getConceptId() {
		return conceptId;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public HashMap<String, HashMap<String, FeatureValue>> getFeatureGroups() {
		return featureGroups;
	}

	public void setConceptId(int conceptId) {
		this.conceptId = conceptId;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public void setFeatureGroups(HashMap<String, HashMap<String, FeatureValue>> featureGroups) {
		this.featureGroups = featureGroups;
	}
}
