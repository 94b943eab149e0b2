package edu.melvatix.websail.el.wikifier.mention.scorer;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.models.MentionTokenSpan;

/**
 * The n-gram score weighted by the number of tokens of the surface, so that of two surfaces linked
 * as often relative to their frequency the longer wins.
 */
public class NgramWeightMentionScorer extends NgramMentionScorer {

	public NgramWeightMentionScorer(ARPALMWrapper ngramModel) {
		super(ngramModel);
	}

	@Override
	public double score(MentionTokenSpan span) {
		double score = super.score(span);
		if (Double.isInfinite(score)) {
			return score;
		}
		return score * span.getTokens().size();
	}
}
