/*
 * Scores a candidate by summing, over the mention context tokens, the log of each token's add-one
 * smoothed probability in the candidate's context sketch. init and execute both return false, so
 * it only works when built with the constructor and extract is called directly.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;

import java.util.List;
import java.util.Properties;

@Deprecated
public class SketchContextScoreFeatureExtractor extends FeatureExtractor {

	private List<Token> context;
	private String language;
	private SketchSummaryManager skMgr;
	
	public SketchContextScoreFeatureExtractor( String language, List<Token> mentionContext, SketchSummaryManager skMgr ) {
		super("DEPRECATED");
		this.context = mentionContext;
		this.language = language;
		this.skMgr = skMgr;
		
	}
	
	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		MaxTFSketch conceptSketch = this.skMgr.loadContextSketch(this.language, candidate.getTitleId());
		Double[] score = new Double[1];
		score[0] = 0d;
		
		if ( conceptSketch == null || conceptSketch == SketchSummaryManager.NOT_FOUND_SKETCH ) {
			logger.warning("Failed to extract SLX Feature: cannot get context summary for " + candidate.getTitleId() );
			return null;
		}

 		// sum of log smoothed term probabilities over the mention context
 		double z = conceptSketch.getSketch().total() + 1;
 		// For example, with a sketch total of 9, z is 10; a word counted 4 times adds log(0.5) ≈
 		// -0.693, an absent word adds log(0.1) ≈ -2.303, for a score near -2.996. An empty context
 		// leaves the score at 0.
 		for ( Token t : this.context ) {			
 			String w = t.getText();
			double prTFW = (conceptSketch.getSketch().query(w) + 1) / z;
			// Clamping at 1 keeps each token's contribution at or below zero even if a query
			// exceeds the total.
			if ( prTFW > 1 ) prTFW = 1;
			score[0] += Math.log(prTFW);
		}
 		
    	return score;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		return false;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		return false;
	}

	@Override
	public void addFeatures(Candidate c) {
		
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}
}
