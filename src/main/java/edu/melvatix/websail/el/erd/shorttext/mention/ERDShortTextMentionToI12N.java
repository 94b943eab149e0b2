package edu.melvatix.websail.el.erd.shorttext.mention;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A query need not link every surface it holds ("apply toni and guy" links "toni and guy", not
 * "apply"), so each interpretation of k mentions is expanded into the interpretations of its
 * non-empty subsets of mentions. Subsets whose spans an interpretation already has are not added
 * again. Interpretations of more than i12n.maxMentions (default 8) mentions are not expanded.
 */
public class ERDShortTextMentionToI12N implements PipelineExecutable {
	static Logger logger = Logger.getLogger(ERDShortTextMentionToI12N.class.getName());

	int threadId = 0;
	int maxMentions = 8;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		if (config.containsKey("i12n.maxMentions")) {
			maxMentions = Integer.parseInt(config.getProperty("i12n.maxMentions").trim());
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			ERDShortTextProblem problem = unit.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			if (problem == null) {
				logger.warning("Problem not found in Buck Unit of " + prev.getSource());
				continue;
			}
			expandMentionsToI12Ns(problem);
		}
		return true;
	}

	public void expandMentionsToI12Ns(ERDShortTextProblem problem) {
		HashSet<String> known = new HashSet<String>();
		ArrayList<ERDShortTextInterpretation> originals = new ArrayList<ERDShortTextInterpretation>(problem
				.getInterpretations(false).values());
		for (ERDShortTextInterpretation i12n : originals) {
			known.add(i12n.getSpanSignature());
		}
		for (ERDShortTextInterpretation i12n : originals) {
			ArrayList<Mention> mentions = i12n.getIntepretationMentions();
			int k = mentions.size();
			if (k < 2 || k > maxMentions) {
				continue;
			}
			// every proper, non-empty subset, one bit per mention
			for (int mask = 1; mask < (1 << k) - 1; mask++) {
				ERDShortTextInterpretation subset = new ERDShortTextInterpretation(problem.nextInterpretationId(), problem);
				for (int i = 0; i < k; i++) {
					if ((mask & (1 << i)) != 0) {
						WikifyRankResult r = i12n.getRankResults().get(i);
						subset.addMention((ERDShortTextMention) mentions.get(i), r);
					}
				}
				if (known.add(subset.getSpanSignature())) {
					problem.addInterpretation(subset, false);
				}
			}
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
	public void setThreadId(int id) {
		this.threadId = id;
	}
}
