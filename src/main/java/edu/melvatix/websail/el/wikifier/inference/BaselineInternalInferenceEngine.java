package edu.melvatix.websail.el.wikifier.inference;

import edu.melvatix.websail.el.models.candidate.Candidate;

/**
 * { <br>
 * Example of a simple (baseline) implementation. <br>
 * <br>
 * } <br>
 * <br>
 * 
 *
 */
public class BaselineInternalInferenceEngine extends BaselineInferenceEngine {
	@Override
	protected Double computeScore(Candidate c) {
		// Uses only prior.internal_case, so the score is that feature value unchanged.
		return c.getFeatureValue("prior.internal_case").getValue();
	}
}
