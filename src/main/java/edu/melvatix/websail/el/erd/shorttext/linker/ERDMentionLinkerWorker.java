/*
 * Links the mentions of each short-text problem in a buck with a shared inference engine, then
 * drops mentions whose linker score falls under a threshold. init takes the engine from the
 * pipeline's global outputs, so a stage that stores it under "mentionLinker" must run first.
 * execute relies on that engine and on the saved config. Each problem is linked before it is
 * pruned, so the threshold applies to the state that link leaves behind.
 */
package edu.melvatix.websail.el.erd.shorttext.linker;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.erd.shorttext.linker.model.ERDLinkerInferenceEngine;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.Properties;
import java.util.logging.Logger;

public class ERDMentionLinkerWorker implements PipelineExecutable {
	Logger logger = Logger.getLogger(ERDMentionLinkerWorker.class.getName());
	Properties config;
	boolean isTrain = false;
	ERDLinkerInferenceEngine engine;
	
	
	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		if (config.containsKey("erdrun.modeTrain")) {
			isTrain = Boolean.parseBoolean(config.getProperty("erdrun.modeTrain"));
		}
		// The cast expects whatever is stored under this key to be an ERDLinkerInferenceEngine. An
		// absent entry makes init return false, so execute never runs with a null engine.
		engine = (ERDLinkerInferenceEngine) env.getPipelineGlobalOuputs().get("mentionLinker");
		if (engine == null) {
			logger.severe("Cannot find 'mentionLinker' in Global outputs");
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			ERDShortTextProblem problem = unit.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			engine.link(problem);
			// Defaults to 0.5. If meLinker.scoreThreshold is "0.7", mentions scoring under 0.7 are
			// removed instead. The property is read again for every unit.
			double confidenceThreshold = 0.5;
			if (config.containsKey("meLinker.scoreThreshold")) {
				confidenceThreshold = Double.parseDouble(config.getProperty("meLinker.scoreThreshold"));
			}
			problem.removeMentionUnderLinkerScore(confidenceThreshold);
		}
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return false;
	}

	@Override
	public int getThreadId() {
		return 0;
	}

	@Override
	public void setThreadId(int id) {
	}

}
