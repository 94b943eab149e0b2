/*
 * Produces one feature per candidate, prior.probability_rank: the zero-based position of the
 * candidate's title id in the ranked list that the baseline inference engine returns for the
 * candidate's mention. init takes the engine from the pipeline environment. execute passes each
 * okay unit's mentions to populateFeatures. That method rebuilds the title-id-to-rank map for each
 * mention before extracting for that mention's candidates, so inside it extract reads the current
 * mention's ranks.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.inference.BaselineInferenceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class BaselineRankFeatureExtractor extends FeatureExtractor {
	
	/**
	 * Maps title id to rank for the current mention; it is null until first built and is replaced,
	 * not cleared, each time computeRankMap runs.
	 */
	private HashMap<Integer, Integer> rankMap; // cache
	private Mention mention;
	private BaselineInferenceEngine bEngine;
	
	public BaselineRankFeatureExtractor() {
		super("prior");
	}
	
	public BaselineRankFeatureExtractor(Mention mention, BaselineInferenceEngine bEngine) {
		super("prior");
		
		this.rankMap = null;
		this.bEngine = bEngine;
		this.mention = mention;
	}

	/* (non-Javadoc)
	 * @see edu.melvatix.websail.el.wikifier.feature.FeatureExtractor#extract(edu.melvatix.websail.el.models.candidate.Candidate)
	 */
	@Override
	public Double[] extract(Candidate candidate) throws Exception{
		if (this.rankMap == null)
			this.computeRankMap();
		Double[] value = new Double[1];
		Integer rank = this.rankMap.get(candidate.getTitleId());
		if (rank == null) {
			logger.warning("Failed to extract "+this.extractorName+
							": cannot get Probability Rank for titleId "+
							candidate.getTitleId());
			return null;
		}
		// E.g. if the engine ranks titles A, B, C, candidate B gets 1.0.
		value[0] = rank * 1.0;
		return value;
	}

	private void computeRankMap() throws Exception {
		this.rankMap = new HashMap<Integer, Integer>();
		ArrayList<Candidate> baselineRankCandidates = 
				this.bEngine.inference(this.mention).getRankCandidates();
		int i = 0;
		// Ranks follow the iteration order of getRankCandidates; a title id that appears twice
		// keeps its later, larger position.
		for (Candidate c : baselineRankCandidates) {
			this.rankMap.put(c.getTitleId(), i);
			i++;
		}
	}
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// True if at least one unit was fully populated; a unit whose population fails is marked
		// not okay, and the loop goes on with the rest.
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			// Only handle units which are okay; otherwise just bypass
			if (unit.isOkay()) {
				// the information of mentions can be found in the input units.
				ArrayList<Mention> mentions = 
						unit.get(BuckUnitTypes.MentionsBUT.class);

				// each mention is populated with its candidate list.
				if (this.populateFeatures(mentions))
					oneSuccess = true;
				else
					unit.setOkay(false);
			}
		}
		return oneSuccess;
	}
	
	public boolean populateFeatures(ArrayList<Mention> mentions) {
		for (Mention m : mentions) {
			this.mention = m;
			try {
				// Rebuilt for each mention because extract builds the map only when it is null,
				// and would otherwise keep the previous mention's ranks.
				this.computeRankMap();
			} catch (Exception e) {
				logger.severe("Unexpected error while initializing rank map.");
				e.printStackTrace();
				return false;
			}
			for (Candidate c : m.getCandidates()) {
				try {
					// If extract returns null, indexing feature[0] throws, and the catch below
					// ends the whole call with false, leaving later candidates and mentions
					// untouched.
					Double[] feature = this.extract(c);
					// update features in candidate object
					c.setFeatureValue("prior.probability_rank",
							new FeatureValue(feature[0]));
				} catch (Exception e) {
					logger.warning("Unexpected error while extracting feature " +
								   "of candidate: " + c.getTitleId());
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		// Replaces any engine given to the constructor.
		this.bEngine = (BaselineInferenceEngine)
			env.getResource(PipelineEnvResourcesType.BASELINE_RANKER);
		if (this.bEngine == null) {
			logger.severe(PipelineEnvResourcesType.BASELINE_RANKER +
					" cannot be found in the environment.");
			return false;
		}
		return true;
	}

	@Override
	public void addFeatures(Candidate c) {
	}
	
	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}
}
