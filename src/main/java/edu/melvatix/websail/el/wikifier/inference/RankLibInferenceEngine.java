package edu.melvatix.websail.el.wikifier.inference;

import ciir.umass.edu.learning.DataPoint;
import ciir.umass.edu.learning.DenseDataPoint;
import ciir.umass.edu.learning.RANKER_TYPE;
import ciir.umass.edu.learning.RankList;
import ciir.umass.edu.learning.Ranker;
import ciir.umass.edu.learning.RankerFactory;
import ciir.umass.edu.learning.RankerTrainer;
import ciir.umass.edu.metric.METRIC;
import ciir.umass.edu.metric.MetricScorer;
import ciir.umass.edu.metric.MetricScorerFactory;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.candidate.CandidateScoreComparator;
import edu.melvatix.websail.el.models.candidate.CandidateScoreWrapper;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Learning-to-rank engine on the RankLib rankers (engine.rankLibType, LambdaMART by default). Each
 * mention is one query; its candidates are the documents, labelled 1 when correct and 0 otherwise,
 * with the values of featureSet as features 1..n (a missing value counts as 0). Rankers are trained
 * for precision at 1, the share of mentions whose first candidate is correct.
 */
public class RankLibInferenceEngine extends InferenceEngine {

	protected RANKER_TYPE rankerType;
	protected MetricScorer scorer;
	protected Ranker ranker;
	protected ArrayList<RankList> validationSet;

	/**
	 * RankLib's MART and LambdaMART share one thread pool (MyThreadPool) whose await waits for every
	 * task of the pool, so two trainings at once block each other; engines train one at a time.
	 */
	private static final Object TRAIN_LOCK = new Object();

	@Override
	public void init() {
		rankerType = featureConfig != null ? featureConfig.rankLibType : RANKER_TYPE.LAMBDAMART;
		scorer = new MetricScorerFactory().createScorer(METRIC.Precision, 1);
	}

	/**
	 * Trains on the mentions that have a correct candidate; the others cannot tell the ranker
	 * anything.
	 */
	@Override
	public void train(ArrayList<Mention> mentions) throws Exception {
		ArrayList<RankList> samples = new ArrayList<RankList>();
		int qid = 0;
		for (Mention m : mentions) {
			RankList rl = toRankList(m, qid, true);
			if (rl != null) {
				samples.add(rl);
				qid++;
			}
		}
		if (samples.isEmpty()) {
			throw new Exception("No mention with a correct candidate to train the ranker on");
		}
		logger.info("Train " + rankerType + " on " + samples.size() + " mentions");
		RankerTrainer trainer = new RankerTrainer();
		synchronized (TRAIN_LOCK) {
			if (validationSet != null && !validationSet.isEmpty()) {
				ranker = trainer.train(rankerType, samples, validationSet, featureIds(), scorer);
			} else {
				ranker = trainer.train(rankerType, samples, featureIds(), scorer);
			}
		}
	}

	@Override
	public WikifyRankResult inference(Mention mention) throws Exception {
		if (ranker == null) {
			throw new IllegalStateException("The ranker is neither trained nor loaded");
		}
		if (mention.getCandidates() == null || mention.getCandidates().isEmpty()) {
			return new WikifyRankResult(mention);
		}
		ArrayList<CandidateScoreWrapper> result = new ArrayList<CandidateScoreWrapper>();
		for (Candidate c : mention.getCandidates()) {
			double score = ranker.eval(toDataPoint(c, 0, false));
			result.add(new CandidateScoreWrapper(score, score, c));
		}
		Collections.sort(result, new CandidateScoreComparator());
		return candidateScores2RankResult(mention, result);
	}

	@Override
	public void saveModel(String fileName) throws IOException {
		if (ranker == null) {
			throw new IOException("No trained ranker to save");
		}
		ranker.save(fileName);
	}

	@Override
	public void loadModel(String fileName) throws IOException, ClassNotFoundException {
		if (!new File(fileName).exists()) {
			throw new FileNotFoundException(fileName);
		}
		ranker = new RankerFactory().loadRankerFromFile(fileName);
	}

	/**
	 * Held-out mentions on which the rankers that use one pick their best model.
	 */
	@Override
	public void addValidationSet(ArrayList<Mention> mentions) {
		validationSet = new ArrayList<RankList>();
		int qid = 0;
		for (Mention m : mentions) {
			RankList rl = toRankList(m, qid, true);
			if (rl != null) {
				validationSet.add(rl);
				qid++;
			}
		}
	}

	/**
	 * The query of one mention, or null when it has no candidate, or (with needCorrect) no correct
	 * one.
	 */
	protected RankList toRankList(Mention m, int qid, boolean needCorrect) {
		if (m.getCandidates() == null || m.getCandidates().isEmpty()) {
			return null;
		}
		ArrayList<DataPoint> points = new ArrayList<DataPoint>();
		boolean hasCorrect = false;
		for (Candidate c : m.getCandidates()) {
			boolean correct = isCandidateCorrect(c);
			hasCorrect |= correct;
			points.add(toDataPoint(c, qid, correct));
		}
		if (needCorrect && !hasCorrect) {
			return null;
		}
		return new RankList(points);
	}

	/**
	 * The candidate as a RankLib line "label qid:q 1:v1 2:v2 ... # titleId".
	 */
	protected DataPoint toDataPoint(Candidate c, int qid, boolean correct) {
		StringBuilder line = new StringBuilder();
		line.append(correct ? "1" : "0").append(" qid:").append(qid);
		for (int i = 0; i < featureSet.size(); i++) {
			FeatureValue fv = getFeatureValue(c, featureSet.get(i));
			double value = fv.getIsMissing() || fv.getValue() == null ? 0.0 : fv.getValue();
			line.append(' ').append(i + 1).append(':').append((float) value);
		}
		line.append(" # ").append(c.getTitleId());
		return new DenseDataPoint(line.toString());
	}

	protected int[] featureIds() {
		int[] features = new int[featureSet.size()];
		for (int i = 0; i < features.length; i++) {
			features[i] = i + 1;
		}
		return features;
	}

	public Ranker getRanker() {
		return ranker;
	}
}
