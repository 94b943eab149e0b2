/*
 * Ranks candidates by comparing features pairwise. init builds one FeatureComparator per name in
 * featureSet. inference scores each candidate against all the others with those comparators, then
 * sorts and converts the scores the way the baseline engine does. No model is trained, saved or
 * loaded.
 */
package edu.melvatix.websail.el.wikifier.inference;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.candidate.CandidateScoreComparator;
import edu.melvatix.websail.el.models.candidate.CandidateScoreWrapper;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.feature.FeatureComparator;

import java.io.IOException;
import java.util.ArrayList;

/**
 * { <br>
 * Scores each candidate by summing, over all features, the results of comparing it with every other candidate. <br>
 * }
 * 
 *
 */
public class FeatureSortingInferenceEngine extends InferenceEngine {

	/**
	 * Stays null until init runs, so init must be called before inference.
	 */
	protected ArrayList<FeatureComparator> comparators;

	public FeatureSortingInferenceEngine() {

	}

	@Override
	public void init() {
		comparators = new ArrayList<FeatureComparator>();
		for (String featureName : featureSet) {
			comparators.add(new FeatureComparator(featureName));
		}
	}

	@Override
	public WikifyRankResult inference(Mention mention) throws Exception {

		ArrayList<CandidateScoreWrapper> result = new ArrayList<CandidateScoreWrapper>();
		if (mention.getCandidates() == null) {
			return new WikifyRankResult(mention);
		}
		for (Candidate c : mention.getCandidates()) {
			Double score = computeScore(c, mention.getCandidates());
			result.add(new CandidateScoreWrapper(score, score, c));
		}
		java.util.Collections.sort(result, new CandidateScoreComparator());
		return this.candidateScores2RankResult(mention, result);
	}

	/**
	 * Sums fc.compare(other, c) over every comparator and every candidate with a different title
	 * id; for example, 2 features and 3 distinct candidates give 2 × 2 = 4 comparison results
	 * added together. Candidates that share c's title id, c itself included, add nothing.
	 */
	protected Double computeScore(Candidate c, ArrayList<Candidate> allCs) {
		Double winning = 0.0;
		for (FeatureComparator fc : comparators) {
			for (Candidate other : allCs) {
				if (other.getTitleId() == c.getTitleId()) {
					continue;
				}
				FeatureValue fvC = c.getFeatureValue(fc.getFeatureName());
				FeatureValue fvO = other.getFeatureValue(fc.getFeatureName());
				int result = fc.compare(fvO, fvC);
				winning += result;
			}
		}
		// With no comparators or no other candidates, the score stays 0.0.
		return winning;
	}

	@Override
	public void train(ArrayList<Mention> mentions) throws Exception {

	}

	@Override
	public void saveModel(String fileName) throws IOException {
	}

	@Override
	public void loadModel(String fileName) throws IOException, ClassNotFoundException {
	}

	@Override
	public void addValidationSet(ArrayList<Mention> mentions) {
	}

}
