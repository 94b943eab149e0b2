/*
 * Adds a one-mention interpretation for each ranked unique mention of a problem, choosing its top
 * candidate. addSimpleInterpretations seeds a set with the signatures of the current predicted
 * interpretations. It adds a new interpretation only when that set does not yet hold its
 * signature, so a single-mention reading made by an earlier step is not repeated. The problem's
 * unique rank results must already be set.
 */
package edu.melvatix.websail.el.erd.shorttext.linker.i12n;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Adds the simplest interpretations of a query: each ranked unique mention alone, linked to its
 * best candidate. One that an interpretation already gives (same span, same entity) is not added
 * again; a mention without candidates gives none.
 */
public class ERDShortTextSimpleI12NWoker implements PipelineExecutable {
	static Logger logger = Logger.getLogger(ERDShortTextSimpleI12NWoker.class.getName());

	int threadId = 0;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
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
			addSimpleInterpretations(problem);
		}
		return true;
	}

	public void addSimpleInterpretations(ERDShortTextProblem problem) {
		// A signature pairs each span with its entity, so only an existing one-mention
		// interpretation with the same top candidate matches; a larger interpretation holding the
		// mention has a different signature.
		HashSet<String> known = new HashSet<String>();
		for (ERDShortTextInterpretation i12n : problem.getInterpretations(false).values()) {
			known.add(i12n.getSignature());
		}
		for (WikifyRankResult r : problem.getUniqRankResult()) {
			if (r.getRankCandidates() == null || r.getRankCandidates().isEmpty()) {
				continue;
			}
			WikifyRankResult best = new WikifyRankResult(r);
			// Index 0 is the best candidate, and it is set on the new result, so r keeps its own
			// chosen index.
			best.setChosenIndex(0);
			best.setLabel(r.getLabel());
			// The id is taken before the duplicate check; when nothing is added, the next
			// interpretation gets the same id.
			ERDShortTextInterpretation i12n = new ERDShortTextInterpretation(problem.nextInterpretationId(), problem);
			i12n.addMention((ERDShortTextMention) r.getMention(), best);
			if (known.add(i12n.getSignature())) {
				problem.addInterpretation(i12n, false);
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
