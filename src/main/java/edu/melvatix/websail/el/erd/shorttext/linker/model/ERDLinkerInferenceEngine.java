package edu.melvatix.websail.el.erd.shorttext.linker.model;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import weka.classifiers.Classifier;
import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * Decides whether a surface found in a short query should be linked at all. A Weka classifier
 * (engine.wekaClassifier, logistic regression by default) is trained on the ERD mention features
 * (engine.features, the erdm.* features of ERDSurfaceLinkFeatureExtractor by default) of mentions
 * whose gold link label is known; link gives every unique mention of a problem its probability of
 * being linked as linker score.
 */
public class ERDLinkerInferenceEngine extends InferenceEngine {

	/** The features ERDSurfaceLinkFeatureExtractor sets on every mention. */
	public static final String[] DEFAULT_FEATURES = { "erdm.probSurfaceLinked", "erdm.probSurfaceLinkedSA",
			"erdm.surfaceNumCandidateFraction", "erdm.surfaceLength", "erdm.numCandidate",
			"erdm.surfaceQueryFraction", "erdm.inFreebaseSurface" };

	private static final String CLASS_ATTRIBUTE = "linked";

	protected Classifier classifier;
	protected ArrayList<Mention> validationMentions = new ArrayList<Mention>();

	@Override
	public void init() {
		if (featureSet == null || featureSet.isEmpty()) {
			featureSet = new ArrayList<String>(Arrays.asList(DEFAULT_FEATURES));
		}
		classifier = new Logistic();
		String className = config == null ? null : config.getProperty("engine.wekaClassifier");
		if (className != null) {
			try {
				classifier = (Classifier) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				logger.severe("Cannot create classifier " + className + ", using logistic regression: " + e);
			}
		}
	}

	/**
	 * Trains on the mentions whose gold link label is set. Without any such mention the current
	 * model (e.g. one just loaded) is kept.
	 */
	@Override
	public void train(ArrayList<Mention> mentions) throws Exception {
		Instances data = toInstances(mentions, "ERD mention linker training");
		if (data.numInstances() == 0) {
			logger.warning("No labelled mention to train the mention linker; the model is kept.");
			return;
		}
		logger.info("Train mention linker on " + data.numInstances() + " mentions");
		classifier.buildClassifier(data);
		if (!validationMentions.isEmpty()) {
			int correct = 0;
			int total = 0;
			for (Mention m : validationMentions) {
				if (m.goldLinkLabel() == null) {
					continue;
				}
				total++;
				if ((linkProbability(m) >= 0.5) == m.goldLinkLabel()) {
					correct++;
				}
			}
			logger.info("Mention linker validation accuracy: " + correct + "/" + total);
		}
	}

	/**
	 * Sets the linker score of each unique mention of the problem.
	 */
	public void link(ERDShortTextProblem problem) {
		for (Mention m : problem.getUniqMentions()) {
			try {
				((ERDShortTextMention) m).setLinkerScore(linkProbability(m));
			} catch (Exception e) {
				logger.severe("Cannot link mention " + m.getSignature() + ": " + e);
			}
		}
	}

	/**
	 * The probability that the mention is linked.
	 */
	public double linkProbability(Mention m) throws Exception {
		Instances header = defineAttributes(1, "ERD mention linker");
		Instance instance = toInstance(m, header);
		return classifier.distributionForInstance(instance)[1];
	}

	/**
	 * The mention's candidates in their order, every one scored with the mention's link
	 * probability, which also becomes its linker score; the label says whether it is linked.
	 */
	@Override
	public WikifyRankResult inference(Mention mention) throws Exception {
		double prob = linkProbability(mention);
		if (mention instanceof ERDShortTextMention) {
			((ERDShortTextMention) mention).setLinkerScore(prob);
		}
		WikifyRankResult result = new WikifyRankResult(mention);
		for (Candidate c : mention.getCandidates()) {
			result.addCandidate(c, prob, prob);
		}
		result.setChosenIndex(0);
		result.setLabel(prob >= 0.5);
		result.setSet(!mention.getCandidates().isEmpty());
		return result;
	}

	@Override
	public void saveModel(String fileName) throws IOException {
		try {
			SerializationHelper.write(fileName, classifier);
		} catch (Exception e) {
			throw new IOException("Cannot save the mention linker to " + fileName, e);
		}
	}

	@Override
	public void loadModel(String fileName) throws IOException, ClassNotFoundException {
		try {
			classifier = (Classifier) SerializationHelper.read(fileName);
		} catch (Exception e) {
			throw new IOException("Cannot load the mention linker from " + fileName, e);
		}
	}

	@Override
	public void addValidationSet(ArrayList<Mention> mentions) {
		validationMentions.addAll(mentions);
	}

	protected Instances toInstances(ArrayList<Mention> mentions, String name) {
		Instances data = defineAttributes(mentions.size(), name);
		for (Mention m : mentions) {
			if (m.goldLinkLabel() == null) {
				continue;
			}
			Instance instance = toInstance(m, data);
			instance.setClassValue(m.goldLinkLabel() ? "1" : "0");
			data.add(instance);
		}
		return data;
	}

	/**
	 * One numeric attribute per feature, then the class ("0" not linked, "1" linked).
	 */
	protected Instances defineAttributes(int size, String name) {
		FastVector attributes = new FastVector(featureSet.size() + 1);
		for (String feature : featureSet) {
			attributes.addElement(new Attribute(feature));
		}
		FastVector classValues = new FastVector(2);
		classValues.addElement("0");
		classValues.addElement("1");
		attributes.addElement(new Attribute(CLASS_ATTRIBUTE, classValues));
		Instances data = new Instances(name, attributes, size);
		data.setClassIndex(attributes.size() - 1);
		return data;
	}

	protected Instance toInstance(Mention m, Instances dataset) {
		Instance instance = new Instance(featureSet.size() + 1);
		instance.setDataset(dataset);
		HashMap<String, FeatureValue> features = m instanceof ERDShortTextMention ? ((ERDShortTextMention) m)
				.getMentionFeatures() : null;
		for (int i = 0; i < featureSet.size(); i++) {
			FeatureValue fv = features == null ? null : features.get(featureSet.get(i));
			if (fv == null || fv.getIsMissing() || fv.getValue() == null) {
				instance.setMissing(i);
			} else {
				instance.setValue(i, fv.getValue());
			}
		}
		return instance;
	}
}
