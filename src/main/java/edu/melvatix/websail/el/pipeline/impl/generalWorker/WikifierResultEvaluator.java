/*
 * Accumulates ranking accuracy statistics across all batches and publishes them when the pipeline
 * closes. Each execute call walks every unit's ranked results and counts mentions with no
 * candidate, with a single candidate, with no correct candidate, and with a correct or incorrect
 * top candidate. It also records gold title ids and top-ranked title ids in two sets. close turns
 * those sets into distinct-title counts and their overlap, optionally stores the stat under a
 * configured key in the environment's global outputs, and logs it. init must run first, as it
 * creates the stat and both sets.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.result.EvaluationStat;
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

public class WikifierResultEvaluator implements PipelineExecutable {

	private int threadId = 0;
	private EvaluationStat stat;
	/**
	 * Distinct gold title ids of all results, including those with no candidates.
	 */
	private HashSet<Integer> goldBOT;
	/**
	 * Distinct top-candidate title ids, taken only from results that have at least one candidate.
	 */
	private HashSet<Integer> outBOT;
	public static final Logger logger = Logger
			.getLogger(WikifierResultEvaluator.class.getName());
	
	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		stat = new EvaluationStat();
		goldBOT = new HashSet<Integer>();
		outBOT = new HashSet<Integer>();
		return true;
	}
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {

			ArrayList<WikifyRankResult> results = unit
					.get(BuckUnitTypes.RankCandidateMentionsBUT.class);

			for (WikifyRankResult result : results) {
				// Every result must carry a gold annotation, since its title id is read
				// unconditionally.
				Integer goldId = result.getMention().getGoldAnnotation()
						.getTitleId();
				goldBOT.add(goldId);
				// Counted before the candidate check, so totalMentions = noCandidate +
				// mentionsCorrect + mentionsIncorrect.
				stat.totalMentions++;
				
				ArrayList<Candidate> rankedCandidates = result.getRankCandidates();

				// Check if there is candidate.
				if (rankedCandidates == null || rankedCandidates.size() == 0) {
					// Skipped mentions add nothing to the accuracy counts or to outBOT.
					stat.noCandidate++;
					continue;
				}
				
				
				// Check if there is only one candidate;
				if (rankedCandidates.size() == 1)
					stat.singleCandidate++;
	
				// Check if gold is in candidate list;
				boolean goldExist = false;
				for (Candidate c : rankedCandidates) {
					if (c.isCorrect()) {
						goldExist = true;
						break;
					}
				}
				// Such mentions are also always counted in mentionsIncorrect below, since their
				// top candidate cannot be correct.
				if (!goldExist)
					stat.noCorrect++;
				
				
				
				// Check the accuracy, 
				// Here we only check the top ranked candidate.
				// Since all candidate must be properly sorted and ranked.

				Candidate primaryCandidate = rankedCandidates.get(0);

				if (primaryCandidate.isCorrect())
					stat.mentionsCorrect++;
				else
					stat.mentionsIncorrect++;
				
				outBOT.add(primaryCandidate.getTitleId());
			}
		}
		return true;

	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {

		stat.goldTitleNum = goldBOT.size();
		stat.outputTitleNum = outBOT.size();
		// With gold {1,2,3} and output {2,3,4}, the intersection is 2.
		stat.intersectTitleNum = numIntersect(goldBOT, outBOT);
		
		// Without the key, the stat is only logged.
		if (config.containsKey("rankEval.outputEnvEvalStatKey")) {
			env.getPipelineGlobalOuputs().put(
					config.getProperty("rankEval.outputEnvEvalStatKey"), stat);

			logger.info("Save evaluation result to environment's pipeline global output, key: "
					+ config.getProperty("rankEval.outputEnvEvalStatKey"));
		} else {
			logger.warning("rankEval.outputEnvEvalStatKey is not defined, skip output evaluation result to pipeline global output.");
		}
		
		logger.info("Evaluation Result:\n" + stat.toString());

		return true;
	}

	private int numIntersect(HashSet<Integer> set1, HashSet<Integer> set2) {
		int num = 0;
		// Walks the first set and probes the second, so an empty set on either side gives 0.
		for(Integer a : set1)
			if (set2.contains(a))
				num++;
		return num;
	}

	/**
	 * The thread id is stored but has no effect on the evaluation.
	 */
	public int getThreadId() {

		return this.threadId;
	}

	public void setThreadId(int id) {

		this.threadId = id;
	}
}
