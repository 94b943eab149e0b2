/*
 * Baseline learner that picks its queries at random. It wraps a single inference engine, trains it
 * on the learner's copy of the labeled data in initializeModel, and retrains it through train.
 * Saving, loading and inference are passed to that engine. evaluateUnlabeledData draws up to
 * batchSize distinct mentions and gives them falling scores, so ActiveLearner's loop polls them as
 * one batch. The engine stays null until initializeModel runs, so that call has to come first.
 */
package edu.melvatix.websail.el.wikifier.inference.al;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.mention.MentionScoreComparator;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * This class implements a baseline Active Learner where instances are chosen randomly
 * from the unlabeled set.
 * 
 *
 * @deprecated
 */
@Deprecated
public class RandomActiveLearner extends ActiveLearner {
	
	private InferenceEngine engine;

	public RandomActiveLearner(ArrayList<Mention> labeledData)
			throws Exception {
		super(labeledData);
	}

	public RandomActiveLearner(ArrayList<Mention> labeledData, int batchSize) throws Exception {
		super(labeledData, batchSize);
	}
	
	/**
	 * args: [0]: model type: for instance, edu.iastate.el.system.ChenModel.
	 */
	@Override
	public void initializeModel(String[] args) throws Exception {
		// With no arguments the default engine type is used; otherwise args[0] names the engine
		// type.
		if (args == null || args.length < 1)
			engine = InferenceEngine.getInstance();
		else
			engine = InferenceEngine.getInstance(args[0]);
		// Retrain model
		engine.train(labeledData);
	}
	
	/**
	 * Randomly evaluate data
	 */
	@Override
	public PriorityQueue<MentionScoreWrapper> evaluateUnlabeledData(
			ArrayList<Mention> unlabeledData) {
		// Unseeded, so each call draws a different batch and runs cannot be repeated.
		Random rand = new Random();
		PriorityQueue<MentionScoreWrapper> p = 
			new PriorityQueue<MentionScoreWrapper>(this.batchSize, new MentionScoreComparator());
		HashSet<Integer> uniqueCon = new HashSet<Integer>(this.batchSize);
		// Randomly generate up to batchSize number of distinct queries
		int numQueries = Math.min(this.batchSize, unlabeledData.size());
		for (int i=0; i<numQueries; i++) {
			int index = rand.nextInt(unlabeledData.size());
			// Keeps drawing until it gets an index not yet picked in this call; the loop ends
			// because numQueries never exceeds the list size.
			while (uniqueCon.contains(index)) 
				index = rand.nextInt(unlabeledData.size());
			uniqueCon.add(index);
			Mention m = unlabeledData.get(index);
			// Scores drop by one per draw, e.g. batchSize 3 gives 3, 2 and 1, so each chosen
			// mention gets a distinct score.
			p.add(new MentionScoreWrapper(m, this.batchSize-i));
		}		
		return p;
	}

	@Override
	public void train(ArrayList<Mention> mentions) throws Exception {
		engine.train(mentions);
	}

	@Override
	public void init() {
		// dummy
	}

	@Override
	public void saveModel(String fileName) throws IOException {
		engine.saveModel(fileName);
	}

	@Override
	public void loadModel(String fileName) throws IOException,
			ClassNotFoundException {
		engine.loadModel(fileName);
	}

	@Override
	public WikifyRankResult inference(Mention mention) throws Exception {
		return engine.inference(mention);
	}
	
	@Override
	public void addValidationSet(ArrayList<Mention> mentions) {
		return;
	}

}
