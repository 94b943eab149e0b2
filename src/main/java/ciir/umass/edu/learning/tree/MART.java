package ciir.umass.edu.learning.tree;

import ciir.umass.edu.learning.CoorAscent;
import ciir.umass.edu.learning.Evaluator;
import ciir.umass.edu.learning.RANKER_TYPE;
import ciir.umass.edu.learning.RankList;
import ciir.umass.edu.learning.Ranker;
import ciir.umass.edu.learning.boosting.RankBoost;
import ciir.umass.edu.metric.METRIC;
import ciir.umass.edu.utilities.MyThreadPool;

import java.util.List;

/**
 * Only the pseudo-response and leaf-output steps are overridden, so every other part of training
 * comes from LambdaMART.
 */
public class MART extends LambdaMART {
	public static void main(String[] args) {
		MyThreadPool.init(Runtime.getRuntime().availableProcessors());
		System.out.println("#threads = " + MyThreadPool.getInstance().getMaximumPoolSize());
		CoorAscent.nRestart = 2;
		RankBoost.nIteration = 100;
		final Evaluator eval = new Evaluator(RANKER_TYPE.MART, METRIC.NDCG, 10);
		eval.evaluate("data/Fold1/train.txt", "data/Fold1/vali.txt", "data/Fold1/test.txt", "");
		MyThreadPool.getInstance().shutdown();
	}

	public MART() {
		super();
	}

	public MART(List<RankList> samples, int[] features) {
		super();
		setTrainingSet(samples);
		setFeatures(features);
	}

	@Override
	public Ranker createNew() {
		// Returns a new untrained MART from the no-arg constructor, not a copy of this model's
		// trees.
		return new MART();
	}

	@Override
	public String model() {
		String output = "## MART\n";
		output += "## No. of trees = " + nTrees + "\n";
		output += "## No. of leaves = " + nTreeLeaves + "\n";
		output += "## No. of threshold candidates = " + nThreshold + "\n";
		output += "## Learning rate = " + learningRate + "\n";
		output += "## Stop early = " + nRoundToStopEarly + "\n";
		output += "\n";
		output += toString();
		return output;
	}

	@Override
	protected void computePseudoResponses() {
		// Plain residual: label 2 with model score 0.5 gives 1.5. The index i must line up across
		// martSamples, pseudoResponses and modelScores.
		for (int i = 0; i < martSamples.length; i++)
			pseudoResponses[i] = martSamples[i].getLabel() - modelScores[i];
		
	}

	@Override
	protected void updateTreeOutput(final RegressionTree rt) {
		/*	 
		 * The above 'pseudoResponses' are fitted by a regression tree.
		 * However, we also want to change the original output=mean-response-of-sample-in-leaf to output=gamma-of-samples-in-leaf
		 * which is the mean of the pseudoResponses (of samples in the leaf) instead of their original responses (by default in regression tree)
		 */
		final List<Split> leaves = rt.leaves();
		for (int i = 0; i < leaves.size(); i++) {
			float s1 = 0F;
			final Split s = leaves.get(i);
			final int[] idx = s.getSamples();
			for (int j = 0; j < idx.length; j++) {
				final int k = idx[j];
				s1 += pseudoResponses[k];
			}
			// Float division, so a leaf with no samples gets NaN instead of throwing. Example:
			// residuals 1.5 and -0.5 give an output of 0.5.
			s1 = s1 / idx.length;//mean of the pseudo-label
			s.setOutput(s1);
		}
	}
}
