package edu.melvatix.websail.el.wikifier.mention.scorer;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

/**
 * Scores a surface by how often it is linked relative to how often it occurs:
 * log10(link count) - log10 P(surface) under the n-gram model. An unlinked surface scores negative
 * infinity; where the model gives no finite score only the link count counts.
 */
public class NgramMentionScorer extends MentionScorer {

	protected ARPALMWrapper ngramModel;

	public NgramMentionScorer(ARPALMWrapper ngramModel) {
		this.ngramModel = ngramModel;
	}

	@Override
	public double score(MentionTokenSpan span) {
		if (span.getNumLinks() <= 0) {
			return Double.NEGATIVE_INFINITY;
		}
		double logLinks = Math.log10(span.getNumLinks());
		double logProb = ngramModel.getScore(Tokenizer.convertTokensToStringArray(span.getTokens()));
		if (Double.isNaN(logProb) || Double.isInfinite(logProb)) {
			return logLinks;
		}
		return logLinks - logProb;
	}
}
