/*
 * Builds and uses a configurable Weka binary classifier over table mentions, driven by keys in a
 * Properties object. train, test and evaluate each turn mentions into Instances, from a cached
 * ARFF file or through the feature factory, then print Weka metrics. train picks the base
 * classifier by class name, optionally tunes LibSVM, and wraps it in cost-sensitive and threshold
 * layers. test, evaluate, confidence, saveModel and getInstanceWiseResults use the stored model,
 * so train or loadModel must run first.
 */
package edu.melvatix.websail.el.wikifier.inference.mmul;

import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.mention.MMULMention;
import edu.melvatix.websail.el.wikifier.feature.TableMmulFeatureFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.lang3.tuple.ImmutablePair;

import weka.classifiers.Classifier;
import weka.classifiers.CostMatrix;
import weka.classifiers.Evaluation;
import weka.classifiers.UpdateableClassifier;
import weka.classifiers.functions.LibSVM;
import weka.classifiers.meta.CostSensitiveClassifier;
import weka.classifiers.meta.ThresholdSelector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;
import weka.core.SerializationHelper;
import weka.filters.Filter;
import weka.filters.supervised.instance.SMOTE;

public class TableAllMmulClassifier extends MMULClassifier {
	TableMmulFeatureFactory featureFactory;
	/**
	 * The classifier used for prediction, possibly a ThresholdSelector around a
	 * CostSensitiveClassifier around the base; set by getLearntModel and loadModel.
	 */
	Classifier model;
	UpdateableClassifier updateableClassifier;
	Instances trainData;
	Instances evalData;
	Instances testData;
	Properties mmulConfig;

	/**
	 * Leaves mmulConfig null, so setMmulConfig must be called before train, test or evaluate,
	 * whose property reads would otherwise throw a NullPointerException that is caught and
	 * printed.
	 */
	public TableAllMmulClassifier(TableMmulFeatureFactory tableFactory) {
		this.featureFactory = tableFactory;
		this.init();
	}

	public TableAllMmulClassifier(TableMmulFeatureFactory tableFactory,
			Properties mmulConfig) {
		this.featureFactory = tableFactory;
		this.mmulConfig = mmulConfig;
	}

	private final void init() {
	}

	/**
	 * A missing mmul.smote key counts as false, since Boolean.valueOf returns true only for "true"
	 * in any case. Every exception, including config parse errors, is printed and not rethrown.
	 */
	public void train(ArrayList<MMULMention> mmulMentions) {

		System.out.println("TRAINING !! ");

		try {

			Instances data = instancesFromFileOrCalculate(
					mmulConfig.getProperty("trainArffFile"), mmulMentions);
			if (Boolean.valueOf(mmulConfig.getProperty("mmul.smote")) == true)
				data = doSmote(data);
			trainData = data;
			// The model is built on all training data; the cross-validation below trains its own
			// fold models, so its figures estimate this model rather than score it.
			model = getLearntModel(trainData);

			Evaluation eval = new Evaluation(trainData);
			// With an unseeded Random the folds, and so the printed figures, differ between runs.
			eval.crossValidateModel(model, trainData, 10, new Random());
			System.out.println("\n=== "
					+ mmulConfig.getProperty("mmul.classifierBase")
					+ " ===\n\n");
			printEvalDetails(eval);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets this.model as a side effect as well as returning it. The LibSVM branch needs the
	 * svm.type and svm.kernel keys present, because equalsIgnoreCase is called on them; an
	 * unrecognised name keeps the LibSVM default.
	 */
	private Classifier getLearntModel(Instances data) throws Exception {
		model = (Classifier) Class.forName(
				mmulConfig.getProperty("mmul.classifierBase")).newInstance();

		// set svm parameters if its svm
		// TODO Set more parameters
		if (mmulConfig.getProperty("mmul.classifierBase").endsWith("LibSVM")) {
			((LibSVM) model).setProbabilityEstimates(true);
			if (mmulConfig.getProperty("mmul.classifier.svm.type")
					.equalsIgnoreCase("csvc"))
				((LibSVM) model).setSVMType(new SelectedTag(0,
						LibSVM.TAGS_SVMTYPE));
			else if (mmulConfig.getProperty("mmul.classifier.svm.type")
					.equalsIgnoreCase("nusvc"))
				((LibSVM) model).setSVMType(new SelectedTag(1,
						LibSVM.TAGS_SVMTYPE));

			// The poly branch also needs mmul.classifier.svm.degree to parse as an integer, or
			// Integer.valueOf throws.
			if (mmulConfig.getProperty("mmul.classifier.svm.kernel")
					.equalsIgnoreCase("rbf"))
				((LibSVM) model).setKernelType(new SelectedTag(2,
						LibSVM.TAGS_KERNELTYPE));
			else if (mmulConfig.getProperty("mmul.classifier.svm.kernel")
					.equalsIgnoreCase("linear"))
				((LibSVM) model).setKernelType(new SelectedTag(0,
						LibSVM.TAGS_KERNELTYPE));
			else if (mmulConfig.getProperty("mmul.classifier.svm.kernel")
					.equalsIgnoreCase("poly")) {
				((LibSVM) model).setKernelType(new SelectedTag(1,
						LibSVM.TAGS_KERNELTYPE));
				((LibSVM) model).setDegree(Integer.valueOf(mmulConfig
						.getProperty("mmul.classifier.svm.degree")));
			} else if (mmulConfig.getProperty("mmul.classifier.svm.kernel")
					.equalsIgnoreCase("sigmoid"))
				((LibSVM) model).setKernelType(new SelectedTag(3,
						LibSVM.TAGS_KERNELTYPE));
		}

		// check if costsensitive superclasser should be applied
		if (Boolean.valueOf(mmulConfig.getProperty("mmul.classifier.costSensitive")) == true)
			model = getCsModel(model);

		// check if thresholded superclassifier should be applied
		if (Boolean.valueOf(mmulConfig.getProperty("mmul.classifier.thresholded")) == true)
			model = getThresholdedModel(model);

		// Wrappers are applied before building, so building the outermost one trains the inner
		// ones; with both flags set the ThresholdSelector wraps the CostSensitiveClassifier.
		model.buildClassifier(data);
		System.out.println("\n\n\n\n ***** " + model.getClass().getName()
				+ " ***** \n");
		System.out.print(model);
		return model;
	}

	/**
	 * Runs SMOTE mmul.smote.iter times, each pass filtering the previous pass's output, so
	 * synthetic instances from one pass feed the next; with zero iterations the data comes back
	 * unchanged.
	 */
	private Instances doSmote(Instances data) throws Exception {
		System.out.print("\n\nSMOTE Enabled :");
		int numIter = Integer.parseInt(mmulConfig.getProperty("mmul.smote.iter"));
		int nnbr = Integer.parseInt(mmulConfig.getProperty("mmul.smote.nnbr"));
		double smotePerc = Double.valueOf(mmulConfig.getProperty("mmul.smote.perc"));
		for (int i = 0; i < numIter; i++) {
			System.out.print(".");
			SMOTE smoteFilter = new SMOTE();
			smoteFilter.setNearestNeighbors(nnbr);
			smoteFilter.setPercentage(smotePerc);
			smoteFilter.setInputFormat(data);
			data = Filter.useFilter(data, smoteFilter);
		}
		System.out.print("New dataset size : " + data.numInstances());
		return data;
	}

	/**
	 * Reads four semicolon-separated numbers into a 2x2 cost matrix row by row; for example
	 * "0;1;5;0" puts 1 in cell (0,1) and 5 in cell (1,0). Fewer than four parts throws
	 * ArrayIndexOutOfBoundsException, and extra parts are ignored.
	 */
	private Classifier getCsModel(Classifier model) throws Exception {
		// intializing costsensitive matrix
		String[] parts = mmulConfig.getProperty("mmul.classifier.csc.matrix")
				.split(";");
		CostMatrix cm = new CostMatrix(2);
		cm.setCell(0, 0, Double.valueOf(parts[0]));
		cm.setCell(0, 1, Double.valueOf(parts[1]));
		cm.setCell(1, 0, Double.valueOf(parts[2]));
		cm.setCell(1, 1, Double.valueOf(parts[3]));
		CostSensitiveClassifier csClassifier = new CostSensitiveClassifier();
		csClassifier.setCostMatrix(cm);
		csClassifier.setClassifier(model);
		return csClassifier;
	}

	/**
	 * The measure and designated class use fixed tag ids; the threshold itself is chosen when the
	 * wrapper is built.
	 */
	private Classifier getThresholdedModel(Classifier model) {
		ThresholdSelector thresholdedClassifier = new ThresholdSelector();
		thresholdedClassifier.setClassifier(model);
		thresholdedClassifier.setMeasure(new SelectedTag(5,
				ThresholdSelector.TAGS_MEASURE));
		thresholdedClassifier.setDesignatedClass(new SelectedTag(2,
				ThresholdSelector.TAGS_OPTIMIZE));
		return thresholdedClassifier;
	}

	/**
	 * Scores the stored model without retraining, so the test data must match the training header.
	 */
	public void test(ArrayList<MMULMention> mmulMentions) {
		System.out.println("TESTING !! ");

		try {
			Instances data = instancesFromFileOrCalculate(
					mmulConfig.getProperty("testArffFile"), mmulMentions);
			testData = data;
			Evaluation eval = new Evaluation(testData);
			eval.evaluateModel(model, testData);
			System.out.println("\n=== "
					+ mmulConfig.getProperty("mmul.classifierBase")
					+ " ===\n\n");
			printEvalDetails(eval);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean inference(MMULMention mmulMention) {
		return false;
	}

	/**
	 * Returns the probability at index 1 of the model's class distribution, or -1 when conversion
	 * or prediction throws, for example before any model is trained or loaded.
	 */
	public double confidence(MMULMention mmulMention) {

		double prob = -1;
		try {
			Instance inst = featureFactory.mmulMentionToInstance(mmulMention,
					true);
			prob = model.distributionForInstance(inst)[1];
			return prob;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prob;
	}

	/**
	 * Writes the model with Java serialization to the prefix plus "-svm.model"; prefix "out/table"
	 * gives "out/table-svm.model", whatever the classifier type.
	 */
	public void saveModel(String fileNamePrefix) {
		try {
			FileOutputStream fos = new FileOutputStream(fileNamePrefix + "-svm.model");
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(model);
				oos.flush();
				oos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the full file name, unlike saveModel's prefix. It expects a CostSensitiveClassifier
	 * wrapping LibSVM and turns on probability estimates; another stored shape fails the cast
	 * after model is already assigned, and the exception is printed.
	 */
	public void loadModel(String fileName) {
		try {
			model = (Classifier) SerializationHelper.read(fileName);
			((LibSVM)((CostSensitiveClassifier)model).getClassifier()).setProbabilityEstimates(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void evaluate(ArrayList<MMULMention> mmulMentions) {
		System.out.println("Evaluation Set");
		Instances data;
		try {
			data = instancesFromFileOrCalculate(
					mmulConfig.getProperty("evalArffFile"), mmulMentions);
			evalData = data;
			Evaluation eval = new Evaluation(evalData);
			eval.evaluateModel(model, evalData);
			System.out.println("\n=== "
					+ mmulConfig.getProperty("mmul.classifierBase")
					+ " ===\n\n");
			printEvalDetails(eval);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the ARFF file when it exists; otherwise converts each mention and drops instances with
	 * missing values, so there can be fewer rows than mentions, and nothing is written back.
	 * Either way the last attribute becomes the class.
	 */
	private Instances instancesFromFileOrCalculate(String arffFileName,
			ArrayList<MMULMention> mmulMentions) throws IOException,
			ClassNotFoundException {
		Instances data;
		File arffFile = new File(arffFileName);
		if (arffFile.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(arffFile));
			try {
				data = new Instances(reader);
			} finally {
				reader.close();
			}
		} else {
			data = new Instances(featureFactory.getData());
			int prev = 0;
			for (int i = 0; i < mmulMentions.size(); i++) {
				Instance inst = featureFactory
						.mmulMentionToInstance(mmulMentions.get(i));
				if (!(inst.hasMissingValue()))
					data.add(inst);
				prev = ProgressMonitor.progressBar(i, mmulMentions.size(), 50,
						prev);
			}
		}
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/**
	 * Precision is reported for class index 0, while AUC and the four rates are for class index 1.
	 */
	private void printEvalDetails(Evaluation eval) {
		System.out.println(eval.toSummaryString("\nResults\n======\n", false));
		System.out.println(eval);
		System.out.println("Correct:" + eval.correct() + "\tPrecision:"
				+ eval.precision(0));
		System.out.println("PercentCorrect:" + eval.pctCorrect());
		System.out.println("AUC:" + eval.areaUnderROC(1));
		System.out.println("FPR:" + eval.falsePositiveRate(1));
		System.out.println("TPR:" + eval.truePositiveRate(1));
		System.out.println("FNR:" + eval.falseNegativeRate(1));
		System.out.println("TNR:" + eval.trueNegativeRate(1));
	}

	/**
	 * Pairs each instance's probability for class index 1 with whether its true class value is
	 * 1.0; a positive instance scored 0.8 gives (0.8, true). Needs a trained or loaded model and
	 * data with its class index set.
	 */
	public ArrayList<ImmutablePair<Double, Boolean>> getInstanceWiseResults(
			Instances data) throws Exception {
		ArrayList<ImmutablePair<Double, Boolean>> results = new ArrayList<ImmutablePair<Double, Boolean>>();
		for (int i = 0; i < data.numInstances(); i++) {
			double prob = model.distributionForInstance(data.instance(i))[1];
			boolean origLabel = ((data.instance(i).value(data.classIndex()) == 1.0) ? true
					: false);
			results.add(new ImmutablePair<Double, Boolean>(prob, origLabel));
		}
		return results;
	}

	public Properties getMmulConfig() {
		return mmulConfig;
	}

	public void setMmulConfig(Properties mmulConfig) {
		this.mmulConfig = mmulConfig;
	}

}
