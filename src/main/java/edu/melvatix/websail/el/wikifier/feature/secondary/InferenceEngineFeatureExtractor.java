/*
 * Gives each candidate two features from an inference engine's ranking of its mention: its
 * zero-based position (ie.rank) and its score (ie.score). As a pipeline step, init takes the
 * engine from the global outputs, and execute runs populateFeatures on the mentions of each okay
 * unit. populateFeatures points mention at each mention in turn, rebuilds rankMap from the engine,
 * then reads it through extract. extract builds rankMap only when it is null, so addFeatures and
 * getFeatures read the map built last.
 */
package edu.melvatix.websail.el.wikifier.feature.secondary;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.FeatureExtractor;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Secondary features from a first inference engine, for a second (re-)ranker: the zero-based rank
 * of the candidate in the engine's ranking of the mention (ie.rank) and its score there
 * (ie.score).
 */
public class InferenceEngineFeatureExtractor extends FeatureExtractor {

	private Mention mention;
	private InferenceEngine engine;
	/** Title id to {rank, score}, for the current mention only. */
	private HashMap<Integer, Double[]> rankMap;

	public InferenceEngineFeatureExtractor() {
		super("ie");
	}

	public InferenceEngineFeatureExtractor(Mention mention, InferenceEngine engine) {
		super("ie");
		this.mention = mention;
		this.engine = engine;
	}

	/**
	 * {rank, score} of the candidate, or null when the engine did not rank it.
	 */
	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		if (rankMap == null) {
			computeRankMap();
		}
		Double[] value = rankMap.get(candidate.getTitleId());
		if (value == null) {
			logger.warning("Failed to extract " + extractorName + ": the engine did not rank titleId "
					+ candidate.getTitleId());
			return null;
		}
		// A copy, so callers cannot change the values stored for later candidates.
		return value.clone();
	}

	private void computeRankMap() throws Exception {
		rankMap = new HashMap<Integer, Double[]>();
		WikifyRankResult result = engine.inference(mention);
		ArrayList<Candidate> ranked = result.getRankCandidates();
		// The first position of a title id counts.
		for (int i = ranked.size() - 1; i >= 0; i--) {
			// Walking from the end lets earlier positions overwrite later ones: a title id at
			// positions 1 and 4 is put at 4, then at 1, and keeps rank 1.0. The score is read at
			// the same index as the ranked candidate.
			rankMap.put(ranked.get(i).getTitleId(), new Double[] { i * 1.0, result.getCandidateScores().get(i) });
		}
	}

	/**
	 * Takes the engine a previous step put in the pipeline's global outputs under
	 * ranker.inputEnvEngineKey.
	 */
	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		String key = config.getProperty("ranker.inputEnvEngineKey");
		if (key != null) {
			// A value of another type throws ClassCastException here; without the key, an engine
			// given to the constructor is kept.
			engine = (InferenceEngine) env.getPipelineGlobalOuputs().get(key);
		}
		if (engine == null) {
			logger.severe("No inference engine in the environment under ranker.inputEnvEngineKey=" + key);
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			if (mentions != null && populateFeatures(mentions)) {
				oneSuccess = true;
			} else {
				// A unit without mentions, or whose features failed, is marked not okay so later
				// steps skip it.
				unit.setOkay(false);
			}
		}
		// True when at least one unit got its features.
		return oneSuccess;
	}

	private boolean populateFeatures(ArrayList<Mention> mentions) {
		for (Mention m : mentions) {
			// Mentions without candidates get no features and leave rankMap as it was.
			if (m.getCandidates() == null) {
				continue;
			}
			// mention must be set before computeRankMap, which ranks the current mention.
			this.mention = m;
			try {
				computeRankMap();
				for (Candidate c : m.getCandidates()) {
					Double[] value = extract(c);
					if (value == null) {
						// A candidate the engine did not rank still gets both features, as missing
						// values.
						c.setFeatureValue("ie.rank", FeatureValue.missing);
						c.setFeatureValue("ie.score", FeatureValue.missing);
					} else {
						c.setFeatureValue("ie.rank", new FeatureValue(value[0]));
						c.setFeatureValue("ie.score", new FeatureValue(value[1]));
					}
				}
			} catch (Exception e) {
				logger.severe("Unexpected error while ranking mention " + m.getSurfaceForm());
				e.printStackTrace();
				// One failing mention fails the whole unit, while the mentions before it keep
				// their features.
				return false;
			}
		}
		return true;
	}

	@Override
	public void addFeatures(Candidate c) {
		try {
			Double[] value = extract(c);
			// Unlike populateFeatures, this sets no features for an unranked candidate.
			if (value != null) {
				c.setFeatureValue("ie.rank", new FeatureValue(value[0]));
				c.setFeatureValue("ie.score", new FeatureValue(value[1]));
			}
		} catch (Exception e) {
			logger.warning("Cannot add " + extractorName + " features of candidate " + c.getTitleId());
			e.printStackTrace();
		}
	}

	@Override
	public Object getFeatures(Candidate c) {
		try {
			return extract(c);
		} catch (Exception e) {
			e.printStackTrace();
			// null both for an unranked candidate and after an error.
			return null;
		}
	}
}
