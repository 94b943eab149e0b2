/*
 * Rates the ranker's top candidate for each mention with a Weka classifier that a subclass
 * assigns. trainLinker takes the first candidate of each non-empty rank result together with the
 * gap between the two best scores, and builds a labeled dataset through getTrainingWekaInstances,
 * defineAttributes and getInstance before training the classifier. inferenceLinker builds one
 * instance with the same attribute layout and returns the probability of the positive class. Both
 * methods are synchronized because they share the classifier and the trainingScoreDiffFeature
 * list.
 */
package edu.melvatix.websail.el.wikifier.inference.linker;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * A wrapper to a Weka classifier for the EL system.
 * 
 */
abstract public class WekaMentionLinker extends MentionLinker
{

	/**
	 * Assigned by subclasses, as the SVM linker's constructor does; it is null until then, so
	 * training or inference before that fails.
	 */
	public Classifier classifier;
	private static final String SCORE_DIFF_FEATURE_NAME = "linker.scoreDifference";
	/**
	 * Score gaps for the training candidates, in the same order as the candidate list built in
	 * trainLinker; getTrainingWekaInstances reads entry i for candidate i.
	 */
	private ArrayList<FeatureValue> trainingScoreDiffFeature;

	@Override
	synchronized public void trainLinker(ArrayList<WikifyRankResult> rankResults) throws Exception
	{
		trainingScoreDiffFeature = new ArrayList<FeatureValue>();
		int totalInstances = 0;
		int correctInstances = 0;
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		for (WikifyRankResult result : rankResults)
			if (result.getRankCandidates() != null && result.getRankCandidates().size() >= 1)
			{
				candidates.add(result.getRankCandidates().get(0));
				trainingScoreDiffFeature.add(scoreDifference(result));
				totalInstances++;
				if (isCandidateCorrect(result.getRankCandidates().get(0)))
					correctInstances++;
			}
		Instances dataset = getTrainingWekaInstances(candidates, "Linking Training Instances");
		logger.info("Start trainging ranker using " + totalInstances + " instances with " + correctInstances
				+ " being correct");
		classifier.buildClassifier(dataset);

		Evaluation eval = new Evaluation(dataset);
		// Ten-fold cross-validation runs only when there are more than 10 instances, and its
		// summary is only logged; the unseeded Random makes the folds differ from run to run.
		if (dataset.numInstances() > 10)
		{
			eval.crossValidateModel(classifier, dataset, 10, new Random());
			logger.info("Classifier model: \n" + classifier.toString() + "\nRanking Instance Evaluation:\n"
					+ eval.toSummaryString());
		}
	}

	@Override
	synchronized public WikifyLinkResult inferenceLinker(WikifyRankResult rankResult) throws Exception
	{
		// With no candidate to judge, confidence is 0.0 and the classifier is not consulted.
		if (rankResult.getRankCandidates() == null || rankResult.getRankCandidates().size() < 1)
			return new WikifyLinkResult(rankResult, 0.0);

		Instances dataset = defineAttributes(1, "Linking Testing Instance");
		Instance instance = getInstance(rankResult.getRankCandidates().get(0), dataset, false);
		FeatureValue fv = scoreDifference(rankResult);

		if (fv.getIsMissing())
			instance.setMissing(dataset.attribute(SCORE_DIFF_FEATURE_NAME));
		else
			instance.setValue(dataset.attribute(SCORE_DIFF_FEATURE_NAME), fv.getValue());

		// Index 0 of the distribution is the first class value, "1", as set up in
		// defineAttributes, so this is the probability that the top candidate is correct.
		double prob = classifier.distributionForInstance(instance)[0];

		return new WikifyLinkResult(rankResult, prob);
	}

	/**
	 * Gap between the first and second candidate scores, e.g. 0.9 and 0.6 give about 0.3; with
	 * fewer than two candidates a FeatureValue with -1.0 is returned, and callers check
	 * getIsMissing before using it.
	 */
	private FeatureValue scoreDifference(WikifyRankResult rankResult)
	{
		if (rankResult.getRankCandidates() == null || rankResult.getRankCandidates().size() == 0)
			return new FeatureValue(-1.0, false, true);

		if (rankResult.getRankCandidates().size() == 1)
			return new FeatureValue(-1.0, false, true);

		Double diff = rankResult.getCandidateScores().get(0) - rankResult.getCandidateScores().get(1);
		return new FeatureValue(diff);

	}

	@Override
	public void init()
	{
	}

	/**
	 * Convert candidates to Weka instances and set up attributes for the high level classifier (if necessary).
	 * 
	 * @param candidates
	 *            Candidate instances.
	 * @param name
	 *            Name of the dataset.
	 * @return Generated Weka instances.
	 */
	public Instances getTrainingWekaInstances(ArrayList<Candidate> candidates, String name)
	{
		Instances dataset = defineAttributes(candidates.size(), name);
		for (int i = 0; i < candidates.size(); i++)
		{
			Instance instance = getInstance(candidates.get(i), dataset, true);
			FeatureValue fv = trainingScoreDiffFeature.get(i);
			if (fv.getIsMissing())
				instance.setMissing(dataset.attribute(SCORE_DIFF_FEATURE_NAME));
			else
				instance.setValue(dataset.attribute(SCORE_DIFF_FEATURE_NAME), fv.getValue());
			dataset.add(instance);
		}
		return dataset;
	}

	/**
	 * Define attributes and create an empty Weka dataset.
	 * 
	 * @param size
	 *            Initial capacity of the dataset.
	 * @param name
	 *            Name of the dataset.
	 * @return Created Weka instances.
	 */
	protected Instances defineAttributes(int size, String name)
	{
		// Class values are added as "1" then "-1"; inferenceLinker relies on "1" being at index 0.
		ArrayList<String> nominalValues = new ArrayList<String>();
		nominalValues.add("1");
		nominalValues.add("-1");
		// Layout: one numeric attribute per feature name, then the score gap, then the class; e.g.
		// three features give five attributes, with the gap at index 3 and the class at index 4.
		Attribute[] attributes = new Attribute[featureSet.size() + 2];

		for (int i = 0; i < featureSet.size(); i++)
			attributes[i] = new Attribute(featureSet.get(i));
		
		attributes[featureSet.size()] = new Attribute(SCORE_DIFF_FEATURE_NAME);
		
		FastVector norminalValues = new FastVector(nominalValues.size());
		for (String nominalValue : nominalValues)
			norminalValues.addElement(nominalValue);
		attributes[featureSet.size() + 1] = new Attribute("result", norminalValues);

		// create dataset with initial capacity
		FastVector fvAttributes = new FastVector(attributes.length);
		for (Attribute attr : attributes)
			fvAttributes.addElement(attr);
		Instances dataset = new Instances(name, fvAttributes, size);
		dataset.setClass(attributes[featureSet.size() + 1]);
		return dataset;
	}

	/**
	 * Get one instance for a Candidate.
	 * 
	 * @param candidate
	 *            The Candidate.
	 * @param dataset
	 *            Weka dataset.
	 * @return The converted instance.
	 */
	protected Instance getInstance(Candidate candidate, Instances dataset, boolean isTraining)
	{
		// The length matches the attribute count from defineAttributes, and setDataset is needed
		// so attributes can be found by name and the nominal label can be set from a string.
		Instance data = new Instance(featureSet.size() + 2);
		data.setDataset(dataset);
		for (String featureName : featureSet)
		{
			FeatureValue fv = super.getFeatureValue(candidate, featureName);
			// A null feature value is logged and then treated like a missing one.
			if (fv == null)
				logger.severe(candidate.getTitleId() + ": " + featureName + " contains null.");

			// mark missing values
			if (fv == null || fv.getIsMissing())
				data.setMissing(dataset.attribute(featureName));
			else
			{
				data.setValue(dataset.attribute(featureName), fv.getValue());
			}
		}
		// A label is set only when training on a mention with a gold annotation: "1" for a correct
		// candidate, "-1" otherwise; in all other cases the class is left missing.
		if (isTraining == true && candidate.getMention().getGoldAnnotation() != null)
		{
			int result = -1;
			if (isCandidateCorrect(candidate))
				result = 1;
			data.setValue(dataset.attribute("result"), result + "");
		} else
			data.setMissing(dataset.attribute("result"));
		return data;
	}

	@Override
	public void saveModel(String fileName) throws IOException
	{
		try
		{
			// Write errors are printed and swallowed, so callers never see them thrown.
			SerializationHelper.write(fileName, classifier);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void loadModel(String fileName) throws IOException, ClassNotFoundException
	{
		try
		{
			// If reading fails, the exception is printed and the previous classifier stays in
			// place.
			classifier = (Classifier) SerializationHelper.read(fileName);
			System.out.println(classifier);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public InferenceEngine clone()
	{
		InferenceEngine ie = super.clone();
		WekaMentionLinker wIE = (WekaMentionLinker) ie;
		try
		{
			// A separate copy keeps training on the clone from changing this linker's classifier;
			// if copying fails the method returns null.
			wIE.classifier = Classifier.makeCopy(classifier);
			return wIE;
		} catch (Exception e)
		{
			logger.severe("Unexpected error while copying Weka's classifier.");
			e.printStackTrace();
			return null;
		}
	}

}
