package edu.melvatix.websail.el.erd.shorttext.mention;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Finds every token n-gram of the query that is a surface in the trie, not only the maximal
 * matches, and makes one interpretation of each maximal set of those mentions that don't overlap
 * (no further mention can be added to it without overlap). "new york times" with the surfaces
 * "new york", "york times", "new york times" and "times" gives {new york times}, {new york,
 * times}.
 */
public class ERDMultiSetTrieMentionExtractor extends ERDShortTMMMentionExtractor {

	public ERDMultiSetTrieMentionExtractor() {
	}

	public ERDMultiSetTrieMentionExtractor(Tokenizer tokenizer, W2CSQLTrie trie) {
		super(tokenizer, trie);
	}

	@Override
	public void extractInterpretations(ERDShortTextProblem problem) {
		try {
			ArrayList<ERDShortTextMention> mentions = allMatches(problem.getQueryString(), problem.getQueryId());
			for (ArrayList<ERDShortTextMention> set : maximalNonOverlappingSets(mentions)) {
				addInterpretation(problem, set);
			}
			addGoldCandidates(problem);
		} catch (Exception e) {
			logger.severe("Unexpected error while extracting mentions from query " + problem.getQueryId());
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<Mention> extractMention(String text) throws Exception {
		return new ArrayList<Mention>(allMatches(text, currentBuckSource));
	}

	/**
	 * Mentions of every n-gram that the trie knows, ordered by start then by length.
	 */
	protected ArrayList<ERDShortTextMention> allMatches(String text, String sourceId) throws Exception {
		List<Token> tokens = tokenize(text);
		String[] words = Tokenizer.convertTokensToStringArray(tokens);
		ArrayList<ERDShortTextMention> mentions = new ArrayList<ERDShortTextMention>();
		for (int start = 0; start < words.length; start++) {
			for (int end = start + 1; end <= words.length; end++) {
				String[] gram = new String[end - start];
				for (int i = start; i < end; i++) {
					gram[i - start] = words[i].toLowerCase();
				}
				HashMap<String, TreeSet<W2CSQLCandidate>> candidates = trie.getAllCandidates(gram, candidateGlobalLimit);
				if (candidates == null || candidates.isEmpty()) {
					continue;
				}
				mentions.add(toMention(text, tokens, start, end, sourceId, candidates));
			}
		}
		return mentions;
	}

	/**
	 * Every maximal set of mentions in which no two overlap, each in the order of the offsets. A
	 * set is maximal when no mention fits wholly in a gap before, between or after its mentions.
	 */
	public static <M extends Mention> ArrayList<ArrayList<M>> maximalNonOverlappingSets(List<M> mentions) {
		ArrayList<ArrayList<M>> sets = new ArrayList<ArrayList<M>>();
		collect(mentions, 0, new ArrayList<M>(), sets);
		return sets;
	}

	/**
	 * Extends the set, whose mentions end by offset from, with each mention that starts at or after
	 * from and leaves no other mention room in the gap before it.
	 */
	private static <M extends Mention> void collect(List<M> mentions, int from, ArrayList<M> current,
			ArrayList<ArrayList<M>> sets) {
		boolean extended = false;
		for (M m : mentions) {
			if (m.getStartOffset() < from || fitsInGap(mentions, from, m.getStartOffset())) {
				continue;
			}
			extended = true;
			current.add(m);
			collect(mentions, m.getEndOffset(), current, sets);
			current.remove(current.size() - 1);
		}
		if (!extended && !current.isEmpty()) {
			sets.add(new ArrayList<M>(current));
		}
	}

	/**
	 * Whether some mention lies wholly in [from, to).
	 */
	private static boolean fitsInGap(List<? extends Mention> mentions, int from, int to) {
		for (Mention n : mentions) {
			if (n.getStartOffset() >= from && n.getEndOffset() <= to) {
				return true;
			}
		}
		return false;
	}
}
