/*
 * Builds or fetches one inference engine in init, then uses it on two paths: execute, which fills
 * each okay unit of a buck with one ranking result per mention, and rankCandidate, which returns
 * only the ranked candidates of one mention. init must run first, because both paths read the
 * engine field that it sets. A failure on one mention is logged and skipped, so it does not fail
 * the whole unit.
 */
package edu.melvatix.websail.el.pipeline.impl.ranker;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.RankerPLWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Ranks the candidates of every mention of the okay units with a trained engine and stores the
 * results as the unit's RankCandidateMentionsBUT. The engine is the one a previous step put in
 * the environment's global outputs under ranker.inputEnvEngineKey, or else one built from the
 * ranker.* settings (ranker.className, ranker.features...) and loaded from ranker.inputModelFile.
 */
public class RankerWorker implements RankerPLWorker {
	public static final Logger logger = Logger.getLogger(RankerWorker.class.getName());

	protected Properties config;
	/**
	 * Set only by init and shared by execute and rankCandidate.
	 */
	protected InferenceEngine engine;
	protected int threadId = 0;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		try {
			String envKey = config.getProperty("ranker.inputEnvEngineKey");
			if (envKey != null) {
				// A value that is not an InferenceEngine throws ClassCastException here, which the
				// catch below turns into a false return.
				engine = (InferenceEngine) env.getPipelineGlobalOuputs().get(envKey);
				if (engine != null) {
					return true;
				}
				logger.warning("No engine under environment key " + envKey + "; building one.");
			}
			engine = InferenceEngine.getIntstance(engineConfig(config, "ranker."), env);
			if (config.containsKey("ranker.inputModelFile")) {
				logger.info("Load model from file: " + config.getProperty("ranker.inputModelFile"));
				// Without ranker.inputModelFile the engine is used as built, with no model loaded
				// here.
				engine.loadModel(config.getProperty("ranker.inputModelFile"));
			}
			return true;
		} catch (Exception e) {
			logger.severe("Cannot build the ranker: " + e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The settings with every key under prefix also given under "engine.", the prefix the
	 * inference engines read.
	 */
	public static Properties engineConfig(Properties config, String prefix) {
		// putAll first keeps every original key, and the loop then adds prefixed copies; with
		// prefix ranker., ranker.className also appears as engine.className, overwriting any
		// engine.className already in config.
		Properties engineConfig = new Properties();
		engineConfig.putAll(config);
		for (Map.Entry<Object, Object> entry : config.entrySet()) {
			String key = entry.getKey().toString();
			if (key.startsWith(prefix)) {
				engineConfig.put("engine." + key.substring(prefix.length()), entry.getValue());
			}
		}
		return engineConfig;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// True once any okay unit with mentions is processed, even if every mention in it failed;
		// a buck with no such unit gives false.
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			if (mentions == null) {
				logger.severe("No mentions in this BuckUnit.");
				// Cleared so later steps skip this unit.
				unit.setOkay(false);
				continue;
			}
			ArrayList<WikifyRankResult> results = new ArrayList<WikifyRankResult>();
			for (Mention m : mentions) {
				try {
					// A mention that throws adds nothing, so results can be shorter than mentions
					// and positions may not line up.
					results.add(engine.inference(m));
				} catch (Exception e) {
					logger.severe("Unexpected error while ranking candidates from mention "
							+ m.getSignature());
					e.printStackTrace();
				}
			}
			unit.set(BuckUnitTypes.RankCandidateMentionsBUT.class, results);
			oneSuccess = true;
		}
		return oneSuccess;
	}

	@Override
	public ArrayList<Candidate> rankCandidate(ArticleMention mention) {
		try {
			return engine.inference(mention).getRankCandidates();
		} catch (Exception e) {
			logger.severe("Unexpected error while ranking candidates from mention "
					+ mention.getSignature());
			e.printStackTrace();
			// Callers get null, not an empty list, when inference fails.
			return null;
		}
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void setThreadId(int tid) {
		this.threadId = tid;
	}
}
