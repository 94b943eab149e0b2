package edu.melvatix.websail.el.erd.shorttext;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One reading of a short-text query: a set of mentions that don't overlap, each with the rank
 * result that gives its entity, plus the interpretation's features and linker score.
 */
public class ERDShortTextInterpretation {

	private int id;
	private ERDShortTextProblem problem;
	private ArrayList<Mention> mentions = new ArrayList<Mention>();
	// rank result of each mention (same index); null until ranked
	private ArrayList<WikifyRankResult> rankResults = new ArrayList<WikifyRankResult>();
	private HashMap<String, FeatureValue> features = new HashMap<String, FeatureValue>();
	private Double score = 0.0;

	public ERDShortTextInterpretation(int id, ERDShortTextProblem problem) {
		this.id = id;
		this.problem = problem;
	}

	/**
	 * A copy under a new id, sharing the mentions and rank results.
	 */
	public ERDShortTextInterpretation(int id, ERDShortTextInterpretation other) {
		this(id, other.problem);
		mentions.addAll(other.mentions);
		rankResults.addAll(other.rankResults);
	}

	public int getId() {
		return id;
	}

	public ERDShortTextProblem getProblem() {
		return problem;
	}

	public void addMention(ERDShortTextMention mention, WikifyRankResult result) {
		mentions.add(mention);
		rankResults.add(result);
	}

	public ArrayList<Mention> getIntepretationMentions() {
		return mentions;
	}

	public ArrayList<WikifyRankResult> getRankResults() {
		return rankResults;
	}

	public void setRankResult(int index, WikifyRankResult result) {
		rankResults.set(index, result);
	}

	/**
	 * Keeps only the mentions found (by identity) in the given list.
	 */
	void retainMentions(List<Mention> kept) {
		for (int i = mentions.size() - 1; i >= 0; i--) {
			boolean found = false;
			for (Mention k : kept) {
				if (k == mentions.get(i)) {
					found = true;
					break;
				}
			}
			if (!found) {
				mentions.remove(i);
				rankResults.remove(i);
			}
		}
	}

	/**
	 * Whether the mention overlaps a mention of this interpretation.
	 */
	public boolean overlaps(Mention m) {
		for (Mention o : mentions) {
			if (m.getStartOffset() < o.getEndOffset() && o.getStartOffset() < m.getEndOffset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The entity of the mention at index i: the chosen candidate of its rank result, else its gold
	 * title, else null.
	 */
	public Integer getTitleId(int i) {
		WikifyRankResult r = rankResults.get(i);
		if (r != null && !r.getRankCandidates().isEmpty()) {
			int chosen = r.getChosenIndex() == null ? 0 : r.getChosenIndex();
			return r.getRankCandidates().get(chosen).getTitleId();
		}
		Mention m = mentions.get(i);
		if (m.getGoldAnnotation() != null) {
			return m.getGoldAnnotation().getTitleId();
		}
		return null;
	}

	/**
	 * The spans of the mentions, in offset order, e.g. "0-8|9-14".
	 */
	public String getSpanSignature() {
		return signature(false);
	}

	/**
	 * The spans of the mentions with their entities, in offset order, e.g. "0-8:70|9-14:21".
	 */
	public String getSignature() {
		return signature(true);
	}

	private String signature(boolean withTitles) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < mentions.size(); i++) {
			Mention m = mentions.get(i);
			String part = String.format("%05d-%05d", m.getStartOffset(), m.getEndOffset());
			parts.add(withTitles ? part + ":" + getTitleId(i) : part);
		}
		java.util.Collections.sort(parts);
		return String.join("|", parts);
	}

	public HashSet<Integer> getBagOfTitleIds() {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < mentions.size(); i++) {
			Integer t = getTitleId(i);
			if (t != null)
				ids.add(t);
		}
		return ids;
	}

	public HashSet<String> getBagOfMentionStrings() {
		HashSet<String> strings = new HashSet<String>();
		for (Mention m : mentions) {
			strings.add(m.getSurfaceForm());
		}
		return strings;
	}

	public HashMap<String, FeatureValue> getFeatures() {
		return features;
	}

	public FeatureValue getFeatureValue(String name) {
		return features.get(name);
	}

	public void setFeatureValue(String name, FeatureValue value) {
		features.put(name, value);
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("I12N#").append(id).append("{");
		for (int i = 0; i < mentions.size(); i++) {
			if (i > 0)
				sb.append(", ");
			Mention m = mentions.get(i);
			sb.append(m.getSurfaceForm());
			WikifyRankResult r = rankResults.get(i);
			if (r != null && !r.getRankCandidates().isEmpty()) {
				int chosen = r.getChosenIndex() == null ? 0 : r.getChosenIndex();
				sb.append("->").append(r.getRankCandidates().get(chosen).getTitle());
			} else if (m.getGoldAnnotation() != null) {
				sb.append("->").append(m.getGoldAnnotation().getTitle());
			}
		}
		sb.append("} score=").append(score);
		return sb.toString();
	}
}
