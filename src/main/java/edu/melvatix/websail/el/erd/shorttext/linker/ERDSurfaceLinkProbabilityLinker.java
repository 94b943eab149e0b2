/*
 * Prunes each short-text problem's unique mentions with the filtering inherited from
 * SurfaceLinkProbabilityLinker and replaces the problem's list with the result. Units are handled
 * independently, and execute returns true in every case.
 */
package edu.melvatix.websail.el.erd.shorttext.linker;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.linker.SurfaceLinkProbabilityLinker;

import java.util.ArrayList;

public class ERDSurfaceLinkProbabilityLinker extends SurfaceLinkProbabilityLinker {

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			ERDShortTextProblem problem = unit.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			// A unit without a problem is skipped; later units in this buck are still
			// filtered.
			if (problem == null) {
				logger.warning("Problem not found in Buck Unit ");
				continue;
			}
			filterMentionsInInterpretations(problem);
		}
		return true;
	}

	private void filterMentionsInInterpretations(ERDShortTextProblem problem) {
		// The result is set back on the problem, so stages that call getUniqMentions afterwards
		// see only the mentions the filter kept.
		ArrayList<Mention> filteredMentions = super.getFilteredMentions(problem.getUniqMentions());
		problem.setUniqMentions(filteredMentions);
	}

}
