/*
 * Ranks each unique mention of a short-text problem with an inference engine and stores the
 * results back on the problem. init reuses an engine already published in the pipeline's global
 * outputs under "ranker", and only without one does it fall back to the parent's init. execute
 * then walks the units of a Buck and skips those that are not okay. It passes each remaining
 * problem to rankMentionInInterpretations with that engine.
 */
package edu.melvatix.websail.el.erd.shorttext.ranker;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.impl.ranker.RankerWorker;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;
import java.util.Properties;

public class ERDShortTextMentionRankerWorker extends RankerWorker {

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {

		this.config = config;

		// ERDShortTextRankerModelWorker publishes its trained engine under its outputEnvEngineKey
		// setting, so that engine is found here only when that key is "ranker".
		engine = (InferenceEngine) env.getPipelineGlobalOuputs().get("ranker");
		if (engine == null) {
			// init reports true whatever the parent's init does.
			super.init(env, config);
		}

		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = false;

		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay())
				continue;
			ERDShortTextProblem problem = unit
					.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			rankMentionInInterpretations(engine, problem);
			oneSuccess = true;
		}

		// This is true when at least one unit was okay, and false when prev holds no okay units.
		return oneSuccess;
	}

	public void rankMentionInInterpretations(InferenceEngine engine,
			ERDShortTextProblem problem) {
		boolean isTrain = config != null
				&& config.contains("erdrun.modeTrain")
				&& Boolean.parseBoolean(config.getProperty("erdrun.modeTrain"));

		ArrayList<WikifyRankResult> rankResults = new ArrayList<WikifyRankResult>();
		ArrayList<Mention> uniqMentions = problem.getUniqMentions();
		for (Mention m : uniqMentions) {
			try {
				WikifyRankResult result = engine.inference(m);
				logger.info("MeRanker:\t" + m.getSurfaceForm() + "\t" + result.toString());
				rankResults.add(result);
			} catch (Exception e) {
				logger.severe("Unexpected error while ranking candidates from mention "
						+ m.getSignature());
				e.printStackTrace();
			}
		}
		// The problem's result list is replaced even when it is empty.
		problem.setUniqRankResult(rankResults);
	}


}
