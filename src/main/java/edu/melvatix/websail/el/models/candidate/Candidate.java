package edu.melvatix.websail.el.models.candidate;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.HashMap;

/**
 * A title that a mention may link to, with the features computed for the pair, grouped by
 * feature group. Two candidates are equal when they name the same title.
 */
public class Candidate {

	private WikiTitle wikiTitle;
	private Mention mention;
	/**
	 * Feature values, keyed by group name and then by feature key.
	 */
	protected HashMap<String, HashMap<String, FeatureValue>> featureGroups = new HashMap<String, HashMap<String, FeatureValue>>();

	/**
	 * Object the candidate was read from (e.g. its stored document), if any.
	 */
	private Object aux;
	private Boolean isInOntology = false;

	// Features kept by type, as the baseline extractors and the candidate table store them.
	private Double[] probabilityFeatures;
	private Double[] linkCountFeatures;
	private Integer probabilityRank;
	private Double contextScore;
	private Double ftNgramFeature;
	private Double ftUnigramConcept;
	private Double ftBONgramFeature;
	private Double ftUnigramClass;
	private Double[] lexicalFeature;
	private Double[] fixedLexicalFeature;
	private Double[] boLexFeature;
	private Double[] srMeasures;
	private Double[] existingLinkFeature;
	private Double[] rerankFeature;
	private long totalTitleSketchCount;
	private long totalContextSketchCount;
	private Boolean isTitle;
	private Boolean isMentionExact;

	public Candidate(int titleId, String title) {
		this.wikiTitle = new WikiTitle(titleId, title);
	}

	public Candidate(Mention mention, String title, int titleId) {
		this(titleId, title);
		this.mention = mention;
	}

	/**
	 * Copies the title, the mention and the features of c. Each group map is copied, the feature
	 * values in it are shared.
	 */
	public Candidate(Candidate c) {
		this(c, c.getMention());
	}

	/**
	 * Copies the title and the features of c, for another mention.
	 */
	public Candidate(Candidate c, Mention mention) {
		this(c.getTitleId(), c.getTitle());
		this.wikiTitle.setLanguage(c.getWikiTitle().getLanguage());
		this.mention = mention;
		for (java.util.Map.Entry<String, HashMap<String, FeatureValue>> group : c.getFeatureGroups().entrySet()) {
			this.featureGroups.put(group.getKey(), new HashMap<String, FeatureValue>(group.getValue()));
		}
	}

	public WikiTitle getWikiTitle() {
		return wikiTitle;
	}

	public void setWikiTitle(WikiTitle wikiTitle) {
		this.wikiTitle = wikiTitle;
	}

	public int getTitleId() {
		return wikiTitle.getTitleId();
	}

	public void setTitleId(int titleId) {
		wikiTitle.setTitleId(titleId);
	}

	public String getTitle() {
		return wikiTitle.getTitle();
	}

	public void setTitle(String title) {
		wikiTitle.setTitle(title);
	}

	public Mention getMention() {
		return mention;
	}

	public void setMention(Mention mention) {
		this.mention = mention;
	}

	/**
	 * True when the mention's gold title is this candidate's title. False without a mention or a
	 * gold title.
	 */
	public boolean isCorrect() {
		if (mention == null || mention.getGoldAnnotation() == null) return false;
		return mention.getGoldAnnotation().getTitleId() == getTitleId();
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
		String[] parts = featureName.split("\\.");
		if (parts.length < 2 || !featureGroups.containsKey(parts[0]))
			return null;
		return featureGroups.get(parts[0]).get(parts[1]);
	}

	/**
	 * Set the feature value named {@code <group>.<key>}; the group is created on first use.
	 * @return the previous value, or null
	 * @throws Exception if the name is not in the form {@code <group>.<key>}
	 */
	public FeatureValue setFeatureValue(String featureName, FeatureValue value) throws Exception {
		String[] parts = featureName.split("\\.");
		if (parts.length != 2)
			throw new Exception("Feature name should be in a format of <group>.<key>");
		if (!featureGroups.containsKey(parts[0]))
			featureGroups.put(parts[0], new HashMap<String, FeatureValue>());
		return featureGroups.get(parts[0]).put(parts[1], value);
	}

	public Object getAux() {
		return aux;
	}

	public void setAux(Object aux) {
		this.aux = aux;
	}

	public Boolean getIsInOntology() {
		return isInOntology;
	}

	public void setIsInOntology(Boolean isInOntology) {
		this.isInOntology = isInOntology;
	}

	public Double[] getProbabilityFeature() {
		return probabilityFeatures;
	}

	/**
	 * Also gives the values as the named features that the engines read: prior.internal_case,
	 * prior.external_case, prior.internal_none_case, prior.external_none_case, prior.average_case,
	 * prior.average_none_case, in this order.
	 */
	public void setProbabilityFeatures(Double[] probabilityFeatures) {
		this.probabilityFeatures = probabilityFeatures;
		setNamedFeatures("prior", new String[] { "internal_case", "external_case", "internal_none_case",
				"external_none_case", "average_case", "average_none_case" }, probabilityFeatures);
	}

	private void setNamedFeatures(String group, String[] keys, Double[] values) {
		for (int i = 0; values != null && i < values.length && i < keys.length; i++) {
			if (values[i] != null) {
				if (!featureGroups.containsKey(group)) {
					featureGroups.put(group, new HashMap<String, FeatureValue>());
				}
				featureGroups.get(group).put(keys[i], new FeatureValue(values[i]));
			}
		}
	}

	public Double[] getLinkCountFeatures() {
		return linkCountFeatures;
	}

	/**
	 * Also gives the counts as the named link_count features (internal_case, external_case,
	 * internal_none_case, external_none_case, then the surface counts
	 * internal_surface_count_case ... external_surface_count_none_case).
	 */
	public void setLinkCountFeatures(Double[] linkCountFeatures) {
		this.linkCountFeatures = linkCountFeatures;
		setNamedFeatures("link_count", new String[] { "internal_case", "external_case", "internal_none_case",
				"external_none_case", "internal_surface_count_case", "external_surface_count_case",
				"internal_surface_count_none_case", "external_surface_count_none_case" }, linkCountFeatures);
	}

	public Integer getProbabilityRank() {
		return probabilityRank;
	}

	public void setProbabilityRank(Integer probabilityRank) {
		this.probabilityRank = probabilityRank;
	}

	public Double getContextScore() {
		return contextScore;
	}

	public void setContextScore(Double contextScore) {
		this.contextScore = contextScore;
	}

	public Double getFtNgramFeature() {
		return ftNgramFeature;
	}

	public void setFtNgramFeature(Double ftNgramFeature) {
		this.ftNgramFeature = ftNgramFeature;
	}

	public Double getFtUnigramConcept() {
		return ftUnigramConcept;
	}

	public void setFtUnigramConcept(Double ftUnigramConcept) {
		this.ftUnigramConcept = ftUnigramConcept;
	}

	public Double getFtBONgramFeature() {
		return ftBONgramFeature;
	}

	public void setFtBONgramFeature(Double ftBONgramFeature) {
		this.ftBONgramFeature = ftBONgramFeature;
	}

	public Double getFtUnigramClass() {
		return ftUnigramClass;
	}

	public void setFtUnigramClass(Double ftUnigramClass) {
		this.ftUnigramClass = ftUnigramClass;
	}

	public Double[] getLexicalFeature() {
		return lexicalFeature;
	}

	public void setLexicalFeature(Double[] lexicalFeature) {
		this.lexicalFeature = lexicalFeature;
	}

	public Double[] getFixedLexicalFeature() {
		return fixedLexicalFeature;
	}

	public void setFixedLexicalFeature(Double[] fixedLexicalFeature) {
		this.fixedLexicalFeature = fixedLexicalFeature;
	}

	public Double[] getBoLexFeature() {
		return boLexFeature;
	}

	public void setBoLexFeature(Double[] boLexFeature) {
		this.boLexFeature = boLexFeature;
	}

	public Double[] getSrMeasures() {
		return srMeasures;
	}

	public void setSrMeasures(Double[] srMeasures) {
		this.srMeasures = srMeasures;
	}

	public Double[] getExistingLinkFeature() {
		return existingLinkFeature;
	}

	public void setExistingLinkFeature(Double[] existingLinkFeature) {
		this.existingLinkFeature = existingLinkFeature;
	}

	public Double[] getRerankFeature() {
		return rerankFeature;
	}

	public void setRerankFeature(Double[] rerankFeature) {
		this.rerankFeature = rerankFeature;
	}

	public long getTotalTitleSketchCount() {
		return totalTitleSketchCount;
	}

	public void setTotalTitleSketchCount(long totalTitleSketchCount) {
		this.totalTitleSketchCount = totalTitleSketchCount;
	}

	public long getTotalContextSketchCount() {
		return totalContextSketchCount;
	}

	public void setTotalContextSketchCount(long totalContextSketchCount) {
		this.totalContextSketchCount = totalContextSketchCount;
	}

	public Boolean getIsTitle() {
		return isTitle;
	}

	public void setIsTitle(Boolean isTitle) {
		this.isTitle = isTitle;
	}

	public Boolean getIsMentionExact() {
		return isMentionExact;
	}

	public void setIsMentionExact(Boolean isMentionExact) {
		this.isMentionExact = isMentionExact;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Candidate)) return false;
		return getTitleId() == ((Candidate) o).getTitleId();
	}

	@Override
	public int hashCode() {
		return getTitleId();
	}

	@Override
	public String toString() {
		return getTitle() + "(" + getTitleId() + ")";
	}
}
