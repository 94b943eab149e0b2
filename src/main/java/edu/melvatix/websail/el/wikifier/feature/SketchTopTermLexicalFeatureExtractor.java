/*
 * Deprecated subclass whose extract returns only the six values of the top-word mode, loading
 * sketches through the uncached deprecated path.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.wda.model.CorpusStat;

/**
 * @deprecated SketchLexicalFeatureExtractor computes both the normal and the top-word features.
 */
@Deprecated
public class SketchTopTermLexicalFeatureExtractor extends
		SketchLexicalFeatureExtractor {

	public SketchTopTermLexicalFeatureExtractor() {
		super("DEPRECATED");
	}

	public SketchTopTermLexicalFeatureExtractor(MaxTFSketch textSummary,
			MaxTFSketch contextSummary, CorpusStat articleStat,
			CorpusStat contextStat, String language, SketchSummaryManager skMgr) {
		// The term lists can be null because top-word mode never reads them.
		super("DEPRECATED", textSummary, contextSummary, null,
				null, articleStat, contextStat, language, skMgr);
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		return super.extract(candidate, true);
	}

	@Override
	public void addFeatures(Candidate c) {
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}

}
