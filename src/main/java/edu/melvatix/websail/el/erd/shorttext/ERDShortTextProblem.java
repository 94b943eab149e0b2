package edu.melvatix.websail.el.erd.shorttext;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * One ERD short-text query: its tokens, the gold interpretations read from the annotations, the
 * predicted interpretations built by the pipeline, and the unique mentions (one per surface and
 * offsets) that the predicted interpretations share, with their rank results.
 */
public class ERDShortTextProblem {
	static Logger logger = Logger.getLogger(ERDShortTextProblem.class.getName());

	private String queryId;
	private String queryString;
	private List<Token> queryTokens;

	private HashMap<Integer, ERDShortTextInterpretation> goldInterpretations = new HashMap<Integer, ERDShortTextInterpretation>();
	private HashMap<Integer, ERDShortTextInterpretation> interpretations = new HashMap<Integer, ERDShortTextInterpretation>();

	// one mention per span (surface and offsets), in the order they were first seen
	private ArrayList<Mention> uniqMentions = new ArrayList<Mention>();
	// rank result of each unique mention
	private ArrayList<WikifyRankResult> uniqRankResult = new ArrayList<WikifyRankResult>();

	public ERDShortTextProblem(String queryId, String queryString) {
		this(queryId, queryString, new StanfordNLPTokenizer());
	}

	/**
	 * Without a tokenizer, the query is split on white space.
	 */
	public ERDShortTextProblem(String queryId, String queryString, Tokenizer tokenizer) {
		this.queryId = queryId;
		this.queryString = queryString;
		this.queryTokens = new ArrayList<Token>();
		if (tokenizer != null) {
			try {
				tokenizer.initialize(queryString);
				queryTokens.addAll(tokenizer.getAllTokens());
				tokenizer.clear();
			} catch (IOException e) {
				logger.warning("Cannot tokenize query " + queryId + ": " + e.getMessage());
			}
		}
		if (tokenizer == null || queryTokens.isEmpty()) {
			int offset = 0;
			for (String t : queryString.split("\\s+")) {
				if (t.isEmpty())
					continue;
				int start = queryString.indexOf(t, offset);
				offset = start + t.length();
				queryTokens.add(new Token(t, start, offset, queryTokens.size()));
			}
		}
	}

	public String getQueryId() {
		return queryId;
	}

	public String getQueryString() {
		return queryString;
	}

	public List<Token> getQueryTokens() {
		return queryTokens;
	}

	public int getQueryNumTokens() {
		return queryTokens.size();
	}

	public HashMap<Integer, ERDShortTextInterpretation> getGoldInterpretations() {
		return goldInterpretations;
	}

	public HashMap<Integer, ERDShortTextInterpretation> getInterpretations(boolean isGold) {
		return isGold ? goldInterpretations : interpretations;
	}

	/**
	 * Adds an interpretation under its id. A predicted interpretation's mentions join the unique
	 * mentions (a mention of an already known span is replaced by the known one).
	 */
	public void addInterpretation(ERDShortTextInterpretation i12n, boolean isGold) {
		if (isGold) {
			goldInterpretations.put(i12n.getId(), i12n);
			return;
		}
		ArrayList<Mention> mentions = i12n.getIntepretationMentions();
		for (int i = 0; i < mentions.size(); i++) {
			mentions.set(i, addUniqMention(mentions.get(i)));
		}
		interpretations.put(i12n.getId(), i12n);
	}

	/**
	 * Adds a mention to the interpretation of the given id, creating the interpretation first if
	 * needed. A null mention (an annotation that could not be mapped) is skipped.
	 */
	public void addMentionToIntepretation(Integer interpretationId, ERDShortTextMention mention, boolean isGold) {
		if (mention == null) {
			return;
		}
		HashMap<Integer, ERDShortTextInterpretation> i12ns = getInterpretations(isGold);
		ERDShortTextInterpretation i12n = i12ns.get(interpretationId);
		if (i12n == null) {
			i12n = new ERDShortTextInterpretation(interpretationId, this);
			i12ns.put(interpretationId, i12n);
		}
		if (isGold) {
			i12n.addMention(mention, null);
		} else {
			i12n.addMention((ERDShortTextMention) addUniqMention(mention), null);
		}
	}

	/**
	 * Returns the unique mention of m's span, registering m if the span is new. When the problem
	 * has gold interpretations, a new mention is labelled as to be linked when a gold mention has
	 * its span.
	 */
	public Mention addUniqMention(Mention m) {
		for (Mention u : uniqMentions) {
			if (sameSpan(u, m)) {
				return u;
			}
		}
		if (!goldInterpretations.isEmpty()) {
			m.goldLinkLabel(isGoldMention(m));
		}
		uniqMentions.add(m);
		return m;
	}

	/**
	 * Whether a gold interpretation has a mention of m's span.
	 */
	public boolean isGoldMention(Mention m) {
		for (ERDShortTextInterpretation gold : goldInterpretations.values()) {
			for (Mention g : gold.getIntepretationMentions()) {
				if (sameSpan(g, m)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean sameSpan(Mention a, Mention b) {
		return a.getStartOffset() == b.getStartOffset() && a.getEndOffset() == b.getEndOffset()
				&& a.getSurfaceForm().equals(b.getSurfaceForm());
	}

	public ArrayList<Mention> getUniqMentions() {
		return uniqMentions;
	}

	/**
	 * Keeps only the given unique mentions; predicted interpretations lose the mentions that are
	 * gone, and an interpretation left without mentions is dropped.
	 */
	public void setUniqMentions(ArrayList<Mention> mentions) {
		this.uniqMentions = mentions;
		Iterator<Map.Entry<Integer, ERDShortTextInterpretation>> it = interpretations.entrySet().iterator();
		while (it.hasNext()) {
			ERDShortTextInterpretation i12n = it.next().getValue();
			i12n.retainMentions(mentions);
			if (i12n.getIntepretationMentions().isEmpty()) {
				it.remove();
			}
		}
		if (!uniqRankResult.isEmpty()) {
			ArrayList<WikifyRankResult> kept = new ArrayList<WikifyRankResult>();
			for (WikifyRankResult r : uniqRankResult) {
				if (mentions.contains(r.getMention()))
					kept.add(r);
			}
			uniqRankResult = kept;
		}
	}

	/**
	 * Drops the unique mentions whose linker score is below the threshold.
	 */
	public void removeMentionUnderLinkerScore(double threshold) {
		ArrayList<Mention> kept = new ArrayList<Mention>();
		for (Mention m : uniqMentions) {
			Double score = ((ERDShortTextMention) m).getLinkerScore();
			if (score != null && score >= threshold) {
				kept.add(m);
			}
		}
		setUniqMentions(kept);
	}

	public ArrayList<WikifyRankResult> getUniqRankResult() {
		return uniqRankResult;
	}

	/**
	 * Stores the rank results of the unique mentions and hands each predicted interpretation the
	 * result of its mentions.
	 */
	public void setUniqRankResult(ArrayList<WikifyRankResult> uniqRankResult) {
		this.uniqRankResult = uniqRankResult;
		for (ERDShortTextInterpretation i12n : interpretations.values()) {
			ArrayList<Mention> mentions = i12n.getIntepretationMentions();
			for (int i = 0; i < mentions.size(); i++) {
				WikifyRankResult r = getRankResult(mentions.get(i));
				if (r != null) {
					i12n.setRankResult(i, r);
				}
			}
		}
	}

	/**
	 * The rank result of the unique mention of m's span, or null.
	 */
	public WikifyRankResult getRankResult(Mention m) {
		for (WikifyRankResult r : uniqRankResult) {
			if (r.getMention() == m || sameSpan(r.getMention(), m)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The next free id of a predicted interpretation.
	 */
	public int nextInterpretationId() {
		int max = 0;
		for (Integer id : interpretations.keySet()) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	public void removeInterpretation(Integer id) {
		interpretations.remove(id);
	}

	public String getUniqMentionString() {
		StringBuilder sb = new StringBuilder();
		for (Mention m : uniqMentions) {
			if (sb.length() > 0)
				sb.append(" | ");
			sb.append(m.getSurfaceForm()).append("[").append(m.getStartOffset()).append(",")
					.append(m.getEndOffset()).append("]");
		}
		return sb.toString();
	}

	/**
	 * One line a predicted interpretation: query id, interpretation id, label (1 when the
	 * interpretation matches a gold one by its titles, else 0) and the features as name:value.
	 */
	public ArrayList<String> toInterpretationFeatureStrings() {
		ArrayList<String> lines = new ArrayList<String>();
		ArrayList<Integer> ids = new ArrayList<Integer>(interpretations.keySet());
		Collections.sort(ids);
		for (Integer id : ids) {
			ERDShortTextInterpretation i12n = interpretations.get(id);
			StringBuilder sb = new StringBuilder();
			sb.append(queryId).append("\t").append(id).append("\t").append(isGoldMatch(i12n) ? 1 : 0);
			ArrayList<String> names = new ArrayList<String>(i12n.getFeatures().keySet());
			Collections.sort(names);
			for (String name : names) {
				FeatureValue v = i12n.getFeatures().get(name);
				sb.append("\t").append(name).append(":").append(v.getValue());
			}
			lines.add(sb.toString());
		}
		return lines;
	}

	/**
	 * Whether a gold interpretation has the same bag of titles.
	 */
	public boolean isGoldMatch(ERDShortTextInterpretation i12n) {
		for (ERDShortTextInterpretation gold : goldInterpretations.values()) {
			if (gold.getBagOfTitleIds().equals(i12n.getBagOfTitleIds())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return queryId + "\t" + queryString;
	}
}
