package edu.melvatix.websail.el.wikifier.mention.scorer;

import edu.melvatix.websail.el.models.MentionTokenSpan;

/**
 * Scores a token run matched in the surface trie, to choose among overlapping matches; higher is
 * better. The basic score is how often the surface is linked.
 */
public class MentionScorer {

	public double score(MentionTokenSpan span) {
		return span.getNumLinks();
	}
}
