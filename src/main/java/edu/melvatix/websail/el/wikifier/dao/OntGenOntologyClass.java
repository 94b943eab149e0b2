/*
 * Keeps a count-min sketch of token-text counts for each direct subclass and scores a token
 * context against each subclass by summing smoothed log probabilities, returning the
 * highest-scoring one. A Weka updateable multinomial naive Bayes classifier is held alongside, for
 * train and update. init, or the three-argument constructor, must run first: it creates the
 * classifier and one sketch per subclass, all with the same depth, width and seed. Counts come in
 * through addTokensToCounts, which also grows the single totalWordCount that every subclass uses
 * as its denominator.
 */
package edu.melvatix.websail.el.wikifier.dao;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.websail.datastructure.sketch.CountMinSketch;
import edu.melvatix.websail.datastructure.sketch.Sketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.tableWikifier.misc.TableWikificationStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import weka.classifiers.bayes.NaiveBayesMultinomialUpdateable;
import weka.core.Instance;
import weka.core.Instances;

// An ontology class that keeps a count-min sketch of word counts for each of
// its direct subclasses and uses them to pick the most likely subclass for a
// given context (i.e. set of tokens).
public class OntGenOntologyClass extends OntologyClass {
	/**
	 * Created only in init; train and update dereference it, so calling them on an instance built
	 * with the no-argument constructor needs init first.
	 */
	NaiveBayesMultinomialUpdateable classifier;
	// set of sub-classes for this ontology
	HashSet<String> subClasses = new HashSet<String>();
	// set of sketches for words for each of direct subclasses 
	HashMap<String, Sketch> subClassSketches = new HashMap<String, Sketch>();
	/**
	 * Sum of tokens added through addTokensToCounts across all subclasses, not per subclass;
	 * addTokenToCounts leaves it unchanged.
	 */
	Integer totalWordCount = 0;
	Integer sketchDepth;
	Integer sketchWidth;
	/**
	 * Every sketch is built with this one seed.
	 */
	Long seed = 110886L;
	Boolean init = false;
	TableWikificationStats stats = new TableWikificationStats();

	public OntGenOntologyClass() {
	}

	public OntGenOntologyClass(int sketchDepth, int sketchWidth,
			HashSet<String> validSubClasses) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		init(sketchDepth, sketchWidth, validSubClasses);
	}

	public void train(Instances instances) throws Exception {
		classifier.buildClassifier(instances);
	}

	public void update(Instance instance) throws Exception {
		classifier.updateClassifier(instance);
	}

	public void setDataset() {
	}

	public HashMap<String, Sketch> getSubClassSketches() {
		return subClassSketches;
	}

	public void setSubClassSketches(HashMap<String, Sketch> subClassSketches) {
		this.subClassSketches = subClassSketches;
	}

	public void addTokenToCounts(Token t, String childClass) {
		// Throws NullPointerException if childClass has no sketch, that is, if it was not in the
		// set given to init or setSubClasses.
		subClassSketches.get(childClass).update(t.getText(), 1);
	}

	public void addTokensToCounts(ArrayList<Token> tokens, String childClass) {
		for (Token t : tokens) {
			subClassSketches.get(childClass).update(t.getText(), 1);
		}
		totalWordCount += tokens.size();
	}

	public Double getProbOfTokens(ArrayList<Token> context, String subClass) {
		Double logProb = 0.0;
		// Sums log((count + 1) / totalWordCount) over the tokens; e.g. counts 3 and 0 with
		// totalWordCount 100 give log(0.04) + log(0.01), about -3.22 - 4.61 = -7.83, and an empty
		// context gives 0.0.
		for (int i = 0; i < context.size(); i++) {
			// laplacian smoothing
			Double numerator = subClassSketches.get(subClass).query(
					context.get(i).getText())
					+ 1.0;
			Double denominator = totalWordCount + 0.0;
			if (numerator > 0.0) {
				logProb += Math.log(numerator / denominator);
			}
		}
		return logProb;
	}

	// given context finds the most likely class for context
	public String getBestSubClass(ArrayList<Token> context) {
		Double maxProb = Double.NEGATIVE_INFINITY;
		String bestSubClass = "";
		for (String subClass : subClasses) {
			Double prob = getProbOfTokens(context, subClass);
			// A score of exactly 0.0, which an empty context produces, is skipped, so such a
			// context falls through to the frequency fallback below.
			if (prob > maxProb && prob != 0.0) {
				maxProb = prob;
				bestSubClass = subClass;
			}
		}
		// Fallback picks the subclass whose sketch has the largest total count; if every total is
		// 0 or there are no subclasses, the empty string is returned.
		if (bestSubClass.equalsIgnoreCase("")) {
			long maxCount = 0;
			for (String subClass : subClasses) {
				long subClassFreq = subClassSketches.get(subClass).total();
				if (subClassFreq > maxCount){
					maxCount = subClassFreq;
					bestSubClass = subClass;
				}
			}
		}
		return bestSubClass;
	}

	public HashSet<String> getSubClasses2() {
		return subClasses;
	}

	@Override
	public void setSubClasses(HashSet<String> subClasses) {
		this.subClasses = subClasses;
		// Keeps existing sketches and adds one for each new name with the current depth and width,
		// so set those first; sketches for names dropped from the set stay in the map.
		for (String subClass : this.subClasses) {
			if (!subClassSketches.containsKey(subClass)) {
				subClassSketches.put(subClass, new CountMinSketch(sketchDepth,
						sketchWidth, seed));
			}
		}
	}

	public Integer getSketchDepth() {
		return sketchDepth;
	}

	public void setSketchDepth(Integer sketchDepth) {
		this.sketchDepth = sketchDepth;
	}

	public Integer getSketchWidth() {
		return sketchWidth;
	}

	public void setSketchWidth(Integer sketchWidth) {
		this.sketchWidth = sketchWidth;
	}

	public Boolean isInit() {
		return init;
	}

	public void init(Integer sketchDepth, Integer sketchWidth,
			HashSet<String> subClasses) {
		this.classifier = new NaiveBayesMultinomialUpdateable();
		this.sketchDepth = sketchDepth;
		this.sketchWidth = sketchWidth;
		// put replaces any sketch already held under that name, discarding its counts.
		for (String subClass : subClasses) {
			subClassSketches.put(subClass, new CountMinSketch(sketchDepth,
					sketchWidth, seed));
		}
		this.subClasses = subClasses;
		this.init = true;
	}

	public TableWikificationStats getStats() {
		return stats;
	}

	public void setStats(TableWikificationStats stats) {
		this.stats = stats;
	}

}
