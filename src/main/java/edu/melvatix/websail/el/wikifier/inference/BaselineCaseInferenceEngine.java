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
public class BaselineCaseInferenceEngine extends BaselineInferenceEngine {

	@Override
	protected Double computeScore(Candidate c) {
		// Takes the larger of prior.external_case and prior.internal_case, in place of the
		// parent's none_case pair.
		return c.getFeatureValue("prior.external_case").getValue() > c.getFeatureValue("prior.internal_case").getValue() ? c.getFeatureValue("prior.external_case").getValue() : c.getFeatureValue("prior.internal_case").getValue();
	}

}
