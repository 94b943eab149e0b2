package edu.melvatix.websail.el.pipeline.impl.linker;

import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.LinkerPLWorker;
import edu.melvatix.websail.el.pipeline.impl.ranker.RankerWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.inference.linker.MentionLinker;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Decides the links of the ranked mentions of every okay unit (its RankCandidateMentionsBUT, from
 * a RankerWorker) with a MentionLinker and stores them as the unit's LinkMentionsBUT. The linker
 * is built from the linker.* settings (linker.className, linker.features...; read as the engine.*
 * settings of InferenceEngine) and loaded from linker.inputModelFile when that is set. Rank
 * results without candidates give no link.
 */
public class LinkerWorker implements LinkerPLWorker {

	protected Properties config;
	protected MentionLinker linker;
	protected int threadId = 0;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		Properties engineConfig = RankerWorker.engineConfig(config, "linker.");
		try {
			linker = (MentionLinker) InferenceEngine.getIntstance(engineConfig, env);
			if (config.containsKey("linker.inputModelFile")) {
				logger.info("Load linker model from file: " + config.getProperty("linker.inputModelFile"));
				linker.loadModel(config.getProperty("linker.inputModelFile"));
			}
			return true;
		} catch (Exception e) {
			logger.severe("Cannot build the linker: " + e);
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<WikifyRankResult> rankResults = unit.get(BuckUnitTypes.RankCandidateMentionsBUT.class);
			if (rankResults == null) {
				logger.severe("No ranked mentions in this BuckUnit.");
				unit.setOkay(false);
				continue;
			}
			ArrayList<WikifyLinkResult> links = new ArrayList<WikifyLinkResult>();
			for (WikifyRankResult r : rankResults) {
				if (r.getRankCandidates() == null || r.getRankCandidates().isEmpty()) {
					continue;
				}
				try {
					links.add(linker.inferenceLinker(r));
				} catch (Exception e) {
					logger.severe("Unexpected error while linking mention " + r.getMention().getSignature());
					e.printStackTrace();
				}
			}
			unit.set(BuckUnitTypes.LinkMentionsBUT.class, links);
			oneSuccess = true;
		}
		return oneSuccess;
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
