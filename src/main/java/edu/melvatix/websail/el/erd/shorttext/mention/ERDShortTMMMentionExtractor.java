package edu.melvatix.websail.el.erd.shorttext.mention;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLCandidateExternalProbComparator;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.TrieResultConverter;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.mention.TrieMentionExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Trie maximal matching (TMM) on a short query: the query is scanned left to right and the longest
 * surface starting at each position becomes a mention. The mentions found make one interpretation
 * of the problem. Every mention (and every gold mention still without candidates) gets its trie
 * candidates with their prior and link count features.
 */
public class ERDShortTMMMentionExtractor extends TrieMentionExtractor {

	/** Names of the prior features, in the order of Candidate.getProbabilityFeature(). */
	static final String[] PRIOR_FEATURES = { "prior.internal_case", "prior.external_case",
			"prior.internal_none_case", "prior.external_none_case", "prior.average_case",
			"prior.average_none_case" };
	/** Names of the link count features, in the order of Candidate.getLinkCountFeatures(). */
	static final String[] LINK_COUNT_FEATURES = { "link_count.internal_case", "link_count.external_case",
			"link_count.internal_none_case", "link_count.external_none_case",
			"link_count.internal_surface_count_case", "link_count.external_surface_count_case",
			"link_count.internal_surface_count_none_case", "link_count.external_surface_count_none_case" };

	public ERDShortTMMMentionExtractor() {
	}

	public ERDShortTMMMentionExtractor(Tokenizer tokenizer, W2CSQLTrie trie) {
		super(tokenizer, trie);
	}

	/**
	 * As a pipeline step: extracts the interpretations of each unit's problem and keeps the unique
	 * mentions as the unit's mentions.
	 */
	@Override
	public boolean execute(PipelineEnvironment env, Buck buck) {
		boolean oneSuccess = false;
		currentBuckSource = buck.getSource();
		for (BuckUnit unit : buck.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ERDShortTextProblem problem = unit.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			if (problem == null) {
				logger.warning("Problem not found in Buck Unit of " + buck.getSource());
				continue;
			}
			extractInterpretations(problem);
			unit.set(BuckUnitTypes.MentionsBUT.class, problem.getUniqMentions());
			oneSuccess = true;
		}
		return oneSuccess;
	}

	/**
	 * Adds the interpretation made of the query's maximal matches to the problem.
	 */
	public void extractInterpretations(ERDShortTextProblem problem) {
		try {
			ArrayList<ERDShortTextMention> mentions = maximalMatches(problem.getQueryString(), problem.getQueryId());
			if (!mentions.isEmpty()) {
				addInterpretation(problem, mentions);
			}
			addGoldCandidates(problem);
		} catch (Exception e) {
			logger.severe("Unexpected error while extracting mentions from query " + problem.getQueryId());
			e.printStackTrace();
		}
	}

	/**
	 * Adds to the problem a new interpretation made of the mentions, not yet ranked.
	 */
	protected void addInterpretation(ERDShortTextProblem problem, List<ERDShortTextMention> mentions) {
		ERDShortTextInterpretation i12n = new ERDShortTextInterpretation(problem.nextInterpretationId(), problem);
		for (ERDShortTextMention m : mentions) {
			i12n.addMention(m, null);
		}
		problem.addInterpretation(i12n, false);
	}

	@Override
	public ArrayList<Mention> extractMention(String text) throws Exception {
		return new ArrayList<Mention>(maximalMatches(text, currentBuckSource));
	}

	protected ArrayList<ERDShortTextMention> maximalMatches(String text, String sourceId) throws Exception {
		List<Token> tokens = tokenize(text);
		ArrayList<ERDShortTextMention> mentions = new ArrayList<ERDShortTextMention>();
		if (tokens.isEmpty()) {
			return mentions;
		}
		String[] words = Tokenizer.convertTokensToStringArray(tokens);
		ArrayList<W2CSQLTrieMaximalMatch> matches = trie.getMaximalMatchingCandidates(words,
				new W2CSQLCandidateExternalProbComparator(), candidateEachLimit, candidateGlobalLimit);
		for (W2CSQLTrieMaximalMatch match : matches) {
			mentions.add(toMention(text, tokens, match.getStartIdx(), match.getEndIdx(), sourceId,
					match.getAllCandidates()));
		}
		return mentions;
	}

	/**
	 * The mention over tokens [start, end) of the text, with the given trie candidates.
	 */
	protected ERDShortTextMention toMention(String text, List<Token> tokens, int start, int end, String sourceId,
			HashMap<String, TreeSet<W2CSQLCandidate>> trieCandidates) {
		int startOffset = tokens.get(start).getStartOffset();
		int endOffset = tokens.get(end - 1).getEndOffset();
		ERDShortTextMention m = new ERDShortTextMention(text.substring(startOffset, endOffset), startOffset,
				endOffset, sourceId);
		setCandidates(m, trieCandidates);
		return m;
	}

	protected void setCandidates(Mention m, HashMap<String, TreeSet<W2CSQLCandidate>> trieCandidates) {
		ArrayList<Candidate> candidates = TrieResultConverter.getCandidates(trieCandidates, m, m.getSurfaceForm(),
				candidateEachLimit, false);
		for (Candidate c : candidates) {
			setCandidateFeatures(c);
		}
		m.setCandidates(candidates);
	}

	/**
	 * Gives the prior and link count arrays of the candidate as named features.
	 */
	static void setCandidateFeatures(Candidate c) {
		try {
			Double[] probs = c.getProbabilityFeature();
			for (int i = 0; probs != null && i < probs.length && i < PRIOR_FEATURES.length; i++) {
				c.setFeatureValue(PRIOR_FEATURES[i], new FeatureValue(probs[i]));
			}
			Double[] counts = c.getLinkCountFeatures();
			for (int i = 0; counts != null && i < counts.length && i < LINK_COUNT_FEATURES.length; i++) {
				c.setFeatureValue(LINK_COUNT_FEATURES[i], new FeatureValue(counts[i]));
			}
		} catch (Exception e) {
			logger.warning("Cannot set features of candidate " + c.getTitleId());
		}
	}

	/**
	 * Gold mentions come from the annotations without candidates; they get those of their surface,
	 * so that a ranker can be trained on them.
	 */
	protected void addGoldCandidates(ERDShortTextProblem problem) throws Exception {
		for (ERDShortTextInterpretation gold : problem.getGoldInterpretations().values()) {
			for (Mention m : gold.getIntepretationMentions()) {
				if (m.getCandidates() != null && !m.getCandidates().isEmpty()) {
					continue;
				}
				String[] words = Tokenizer.convertTokensToStringArray(tokenize(m.getSurfaceForm()));
				for (int i = 0; i < words.length; i++) {
					words[i] = words[i].toLowerCase();
				}
				setCandidates(m, trie.getAllCandidates(words, candidateGlobalLimit));
			}
		}
	}
}
