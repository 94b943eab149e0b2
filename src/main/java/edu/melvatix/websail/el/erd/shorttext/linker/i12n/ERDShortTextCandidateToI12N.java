/*
 * Multiplies each predicted interpretation into one new interpretation for each combination of its
 * mentions' top candidates. expandCandidatesToI12Ns takes a snapshot of the predicted
 * interpretations and records their signatures. For each interpretation it then counts through the
 * combinations of candidate indexes and builds one interpretation per combination. A new
 * interpretation is added to the problem only if its signature is not already known. Ids come from
 * nextInterpretationId, so each must be added before the next id is taken.
 */
package edu.melvatix.websail.el.erd.shorttext.linker.i12n;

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
 * Explodes the candidates into interpretations: an interpretation whose mentions are ranked gets,
 * for every choice of one of the i12n.candidateLimit (default 3) best candidates of each mention,
 * an interpretation choosing those candidates. A mention that is not ranked keeps its entity.
 * Interpretations choosing the same entities for the same spans are added once.
 */
public class ERDShortTextCandidateToI12N implements PipelineExecutable {
	static Logger logger = Logger.getLogger(ERDShortTextCandidateToI12N.class.getName());

	int threadId = 0;
	/**
	 * Caps how many of the top candidates of each mention take part; init sets it from
	 * i12n.candidateLimit.
	 */
	int candidateLimit = 3;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		if (config.containsKey("i12n.candidateLimit")) {
			candidateLimit = Integer.parseInt(config.getProperty("i12n.candidateLimit").trim());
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
			expandCandidatesToI12Ns(problem);
		}
		return true;
	}

	public void expandCandidatesToI12Ns(ERDShortTextProblem problem) {
		HashSet<String> known = new HashSet<String>();
		// A copy of the values, so the interpretations added below are not exploded again and do
		// not change the map being looped over.
		ArrayList<ERDShortTextInterpretation> originals = new ArrayList<ERDShortTextInterpretation>(problem
				.getInterpretations(false).values());
		for (ERDShortTextInterpretation i12n : originals) {
			known.add(i12n.getSignature());
		}
		for (ERDShortTextInterpretation i12n : originals) {
			ArrayList<Mention> mentions = i12n.getIntepretationMentions();
			int[] choices = new int[mentions.size()];
			for (int i = 0; i < choices.length; i++) {
				WikifyRankResult r = i12n.getRankResults().get(i);
				// The number of index values for the mention: limit 3 with 5 candidates gives 3,
				// and with 2 candidates gives 2. An unranked mention, or one with no candidates,
				// gets 1, so it adds no branching and the odometer still ends.
				choices[i] = r == null ? 1 : Math.min(candidateLimit, r.getRankCandidates().size());
				if (choices[i] == 0) {
					choices[i] = 1;
				}
			}
			// counts through every combination of candidate indexes, like an odometer
			int[] index = new int[mentions.size()];
			while (true) {
				ERDShortTextInterpretation exploded = new ERDShortTextInterpretation(problem.nextInterpretationId(),
						problem);
				for (int i = 0; i < index.length; i++) {
					WikifyRankResult r = i12n.getRankResults().get(i);
					WikifyRankResult chosen = null;
					if (r != null) {
						// The chosen index is set on a new result built from r, so r and the
						// original interpretation keep theirs.
						chosen = new WikifyRankResult(r);
						chosen.setChosenIndex(index[i]);
						chosen.setLabel(r.getLabel());
					}
					exploded.addMention((ERDShortTextMention) mentions.get(i), chosen);
				}
				// A combination that repeats a known signature, such as an original's own choices,
				// is not added, and its unused id goes to the next one.
				if (known.add(exploded.getSignature())) {
					problem.addInterpretation(exploded, false);
				}
				int pos = 0;
				// With choices [2,3], index runs through [0,0],[1,0],[0,1],[1,1],[0,2],[1,2], six
				// combinations; the next step carries past the last position and ends the loop.
				while (pos < index.length && ++index[pos] == choices[pos]) {
					index[pos] = 0;
					pos++;
				}
				if (pos == index.length) {
					break;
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
