/*
 * Ranks a mention's candidates by a fixed score per candidate, with no learned state. inference
 * scores each candidate through computeScore, sorts the wrapped scores with
 * CandidateScoreComparator, and passes them to the inherited candidateScores2RankResult.
 * Subclasses change the ranking only by overriding computeScore.
 */
package edu.melvatix.websail.el.wikifier.inference;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.candidate.CandidateScoreComparator;
import edu.melvatix.websail.el.models.candidate.CandidateScoreWrapper;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * { <br>
 * Example of a simple (baseline) implementation. <br>
 * <br>
 * } <br>
 * <br>
 * 
 *
 */
public class BaselineInferenceEngine extends InferenceEngine {

	@Override
	public void init() {
	}

	@Override
	public void train(ArrayList<Mention> mentions) throws Exception {
	}

	@Override
	public WikifyRankResult inference(Mention mention) throws Exception {
		
		ArrayList<CandidateScoreWrapper> result = new ArrayList<CandidateScoreWrapper>();
		// A mention with no candidate list yields a result built from the mention alone, without
		// any scoring.
		if (mention.getCandidates() == null) {
			return new WikifyRankResult(mention);
		}
		for (Candidate c : mention.getCandidates()) {
			Double score = computeScore(c);
			// The same score fills both score slots of the wrapper.
			result.add(new CandidateScoreWrapper(score, score, c));
		}
		java.util.Collections.sort(result, new CandidateScoreComparator());
		return this.candidateScores2RankResult(mention, result);
	}


	@Override
	public void saveModel(String fileName) throws IOException {
		// There is no model, so saving only creates the named file.
		OutputFileManager.createFile(fileName);
	}

	@Override
	public void loadModel(String fileName) throws IOException, ClassNotFoundException {
	}

	protected Double computeScore(Candidate c) {
		// Returns the larger of the two prior features, and the internal value on a tie; for
		// example, external 0.3 and internal 0.5 give 0.5.
		return c.getFeatureValue("prior.external_none_case").getValue() > c.getFeatureValue("prior.internal_none_case").getValue() ? c.getFeatureValue("prior.external_none_case").getValue() : c.getFeatureValue("prior.internal_none_case").getValue();
	}

	@Override
	public void addValidationSet(ArrayList<Mention> mentions) {
	}

}
