/*
 * Answers whole queries straight from a map of surface names to title ids, then tells the pipeline
 * to stop. init fetches the map from the environment's resources and fails when it is absent.
 * execute looks up every unit's query and adds one single-mention interpretation per listed title.
 * Afterwards it sets "breakPipeline" in the global outputs and returns false whatever matched.
 */
package edu.melvatix.websail.el.erd.shorttext.ranker;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/* 
 * This worker looks up query names in the phrase table. For a match, it adds the titles
 * as interpretations of the problem. It always breaks the call chain.
 */

public class ERDShortTextShortCircuitWorker implements PipelineExecutable {

	Logger logger = Logger.getLogger(ERDShortTextShortCircuitWorker.class
			.getName());

	/**
	 * Keys are compared as exact query strings, and nothing here normalizes the query first.
	 */
	HashMap<String, ArrayList<Integer>> nameToTitlesMap;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// The resource must really be a HashMap of String to ArrayList of Integer, or the cast
		// fails.
		nameToTitlesMap = (HashMap<String, ArrayList<Integer>>) env
				.getResource(PipelineEnvResourcesType.ERD_SURFACE_WIKI_IDS_MAP);

		if (nameToTitlesMap == null) {
			logger.info(PipelineEnvResourcesType.ERD_SURFACE_WIKI_IDS_MAP
					+ " not found in pipeline");
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// add matched titles as interpretations of each problem
		for (BuckUnit unit : prev.units()) {
			ERDShortTextProblem problem = unit
					.get(BuckUnitTypes.ERDShortTextProblemBUT.class);

			String query = problem.getQueryString();
			// Only a query equal to a whole key matches, and a query with no match leaves its
			// problem unchanged.
			if (nameToTitlesMap.containsKey(query)) {
				ArrayList<Integer> titles = nameToTitlesMap.get(query);
				// Interpretation ids run 1, 2, 3 in the order the titles are listed, so two titles
				// give interpretations 1 and 2.
				int idx =0;
				for (Integer titleId : titles) {
					// A fresh mention covering the whole query, from offset 0 to query.length(),
					// is built for each title, so interpretations share no mention objects.
					ERDShortTextMention mention = new ERDShortTextMention(query,
							0, query.length(), problem.getQueryId());
					WikifyRankResult result = new WikifyRankResult(mention);
					Candidate c = new Candidate(mention, "", titleId);
					// Each interpretation holds one candidate with score 1.0.
					result.addCandidate(c, 1.0);
					
					ERDShortTextInterpretation i12n = new ERDShortTextInterpretation(++idx, problem);
					i12n.addMention(mention, result);
					problem.addInterpretation(i12n, false);					
				}
			}
		}

		// The stop request is recorded even when no query matched.
		env.getPipelineGlobalOuputs().put("breakPipeline", true);

		// always return false
		return false;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		// close reports false as well.
		return false;
	}

	@Override
	public int getThreadId() {
		// The thread id is fixed at 0, and setThreadId ignores its argument.
		return 0;
	}

	@Override
	public void setThreadId(int id) {
	}

}
