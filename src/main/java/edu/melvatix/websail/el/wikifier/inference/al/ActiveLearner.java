package edu.melvatix.websail.el.wikifier.inference.al;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;
import java.util.PriorityQueue;

/**
 * This class represents an interface for an active learning algorithm.
 * 
 *
 */
abstract public class ActiveLearner extends InferenceEngine {
	
	// variables needed for active learning
	protected ArrayList<Mention> labeledData; // labeled data
	protected Integer batchSize; // number of instances to be queried in each iteration
	protected ArrayList<Double> trainingAcc;

	
	public ActiveLearner(ArrayList<Mention> labeledData) throws Exception {
		// Defaults to querying one instance per iteration.
		this(labeledData, 1);
	}
	
	/**
	 * Initialize the active learner with the labeled data.
	 * 
	 * @param labeledData: labeled data
	 * @param batchSize: number of instances to be queried in each iteration
	 */
	public ActiveLearner(ArrayList<Mention> labeledData, int batchSize) throws Exception {
		// The copy is shallow: mentions are shared with the caller, but adding to labeledData
		// never grows the caller's list.
		this.labeledData = (ArrayList<Mention>) labeledData.clone();
		this.batchSize	 = batchSize;
	}
	
	/**
	 * Initialize model object. 
	 * @param args: additional parameters to the model.
	 * @throws Exception
	 */
	abstract public void initializeModel(String[] args) throws Exception;
	
	/**
	 * Evaluate a set of unlabeled data
	 * @param u: unlabeled instances to be evaluated.
	 * @return: a priority queue of queries to be labeled
	 */
	abstract public PriorityQueue<MentionScoreWrapper> evaluateUnlabeledData(ArrayList<Mention> u) throws Exception;
	
	/**
	 * Run the learning process.
	 * Input:
	 * @param unlabeledData: unlabeled data.
	 * @param testData: test data to access accuracy.
	 * @param oracle: labeling oracle for recently queried instances.
	 * @param maxNumData: maximum number of unlabeled instances to query.
	 * @return accuracy measures for learned in each iteration (in array list).
	 * @throws Exception
	 */
	public ArrayList<Double> runActiveLearning(ArrayList<Mention> unlabeledData, 
			ArrayList<Mention> testData, MentionOracle oracle, int maxNumData, boolean trainAcc) throws Exception {
		// Reset on every run, so getTrainingAccuracies returns null before the first run and an
		// empty list when trainAcc is false.
		trainingAcc = new ArrayList<Double>();
		int numData = labeledData.size();
		// Works on a copy so that removing queried mentions leaves the caller's unlabeled list
		// intact.
		ArrayList<Mention> u = (ArrayList<Mention>) unlabeledData.clone();
		ArrayList<Double> accs = new ArrayList<Double>();
		// The limit bounds the total labeled set, initial data included, and a batch can overshoot
		// it: 9 labeled, limit 10 and batch 5 ends at 14. Each pass must take at least one mention
		// out of u for the loop to reach either exit.
		while (numData < maxNumData && u.size() > 0) { // perform one iteration
			PriorityQueue<MentionScoreWrapper> nextQueries = evaluateUnlabeledData(u); // evaluate unlabeled data instance
			Mention m = null;
			MentionScoreWrapper mS = null;
			for (int i=0; (mS = nextQueries.poll()) != null && i<batchSize; i++) {
				m = mS.getMention();
				// Label each instance
				oracle.label(m);
				// Removes the first element equal to m.
				u.remove(m);
				labeledData.add(m);
			}
			// Retrain model with new labeled instances
			train(labeledData); 
			// Evaluate test set
			Double acc = evalTestSet(testData, false).getAccuracy();
			// Progress output: the labeled set size after each iteration, comma separated.
			System.out.print(labeledData.size() + ", ");
			accs.add(acc);
			numData = labeledData.size();
			if (trainAcc) {
				// Training accuracy is measured on the labeled set the model was just trained on.
				Double tAcc = evalTestSet(labeledData, false).getAccuracy();
				trainingAcc.add(tAcc);
			}
		}
		System.out.println("");
		return accs;
	}
	
	/**
	 * Getters and Setters
	 */
	public ArrayList<Mention> getLabeledData() {
		// Returns the live list, so callers' changes affect later training.
		return labeledData;
	}

	public void setLabeledData(ArrayList<Mention> labeledData) {
		this.labeledData = (ArrayList<Mention>) labeledData.clone();
	}

	public Integer getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	public ArrayList<Double> getTrainingAccuracies() {
		return trainingAcc;
	}
	
	/*
	 * Wrapper for Active Learning
	 */
	public class MentionScoreWrapper {
		private Mention mention;
		private Double score;
		
		public MentionScoreWrapper(Mention m, double score_) {
			this.setMention(m);
			this.setScore(score_);
		}

		public Double getScore() {
			return score;
		}

		public void setScore(double score) {
			this.score = score;
		}

		public Mention getMention() {
			return mention;
		}

		public void setMention(Mention mention) {
			this.mention = mention;
		}
		
	}
}
