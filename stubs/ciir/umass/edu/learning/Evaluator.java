/*
 * Stand-in for the older RankLib's ciir.umass.edu.learning.Evaluator: the served RankLib
 * (RankyMcRankFace) keeps its evaluator as ciir.umass.edu.eval.Evaluator, to which this hands on.
 */
package ciir.umass.edu.learning;

import ciir.umass.edu.metric.METRIC;

public class Evaluator extends ciir.umass.edu.eval.Evaluator {

	public Evaluator(RANKER_TYPE rType, METRIC trainMetric, int k) {
		super(rType, trainMetric, k);
	}
}
