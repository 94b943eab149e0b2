/*
 * Trains a Weka logistic regression on instances built from table mentions and prints correct
 * count, precision, percent correct and AUC for another mention list. train must run before
 * evaluate, which scores the stored model; the data from each is kept for the getters.
 */
package edu.melvatix.websail.el.wikifier.inference.mmul;

import edu.melvatix.websail.el.models.mention.MMULMention;
import edu.melvatix.websail.el.wikifier.feature.TableMmulFeatureFactory;

import java.io.IOException;
import java.util.ArrayList;

import weka.classifiers.Evaluation;
import weka.classifiers.functions.Logistic;
import weka.core.Instances;

public class TableColMMULClassifier extends MMULClassifier {
	Logistic model = new Logistic();
	TableMmulFeatureFactory featureFactory;
	Instances trainData;
	Instances testData;

	public TableColMMULClassifier(TableMmulFeatureFactory tableFactory) {
		this.featureFactory = tableFactory;
	}

	/**
	 * Adds every converted mention, missing values included, and relies on the header from getData
	 * already naming its class attribute, since no class index is set here. Any failure is
	 * rethrown as a RuntimeException.
	 */
	public void train(ArrayList<MMULMention> mmulMentions) {
		try {
			Instances data = new Instances(featureFactory.getData());

			for (int i = 0; i < mmulMentions.size(); i++) {
				data.add(featureFactory.mmulMentionToInstance(mmulMentions
						.get(i)));
			}
			model.buildClassifier(data);
			trainData = data;
		} catch (Exception e) {
			throw new RuntimeException("Failed to train the column classifier", e);
		}
	}

	public void test(ArrayList<MMULMention> mmulMentions) {
	}

	public boolean inference(MMULMention mmulMention) {
		return false;
	}

	public double confidence(MMULMention mmulMention) {
		return -1;
	}

	public void saveModel(String fileName) {

	}

	public void loadModel(String fileName) {

	}

	/**
	 * Unlike train, failures are only printed. Precision here is for class index 1, and testData
	 * is updated only when evaluation succeeds.
	 */
	public void evaluate(ArrayList<MMULMention> mentions) {
		Instances data;
		try {
			data = new Instances(featureFactory.getData());
			for (int i = 0; i < mentions.size(); i++) {
				data.add(featureFactory.mmulMentionToInstance(mentions.get(i)));
			}
			Evaluation eval = new Evaluation(data);
			eval.evaluateModel(model, data);
			System.out.println("Correct:" + eval.correct() + "\tPrecision:"
					+ eval.precision(1));
			System.out.println("PercentCorrect:" + eval.pctCorrect());
			System.out.println("AUC:" + eval.areaUnderROC(1));
			testData = data;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Instances getTestData() {
		return testData;
	}

	public void setTestData(Instances testData) {
		this.testData = testData;
	}

	public Instances getTrainData() {
		return trainData;
	}

	public void setTrainData(Instances trainData) {
		this.trainData = trainData;
	}

}
