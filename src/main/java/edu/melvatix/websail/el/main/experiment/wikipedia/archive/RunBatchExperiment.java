/*
 * Loads mentions from pairs of Mongo collections, shuffles them, splits them into folds, and for
 * every feature configuration file in a directory runs cross-validation and then trains one model
 * on all mentions. For each file, main loads the properties into FeatureConfig before any engine
 * work, because crossValidation reads FeatureConfig.global to decide how RankLib's pool is
 * handled. crossValidation hands one MLWorker per fold to a fixed thread pool. Each worker trains
 * and evaluates an engine and copies its results into EvaluationStat objects the caller created.
 * The caller averages those only after every worker has finished, and all workers of one run write
 * to the same OutputFileManager.
 */
package edu.melvatix.websail.el.main.experiment.wikipedia.archive;

import ciir.umass.edu.learning.RANKER_TYPE;
import ciir.umass.edu.utilities.MyThreadPool;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.EvaluationStat;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.inference.RankLibInferenceEngine;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * run batch experiment with p-fold cross validation
 * 
 */
@Deprecated
public class RunBatchExperiment {

	/**
	 * number of thread for running machine learning jobs
	 */
	private static final int NTHREDS = 10;
	
	/**
	 * configuration directory containing feature configuration files
	 */
	private static String featureConfigDirectory = "config/batch/";
	
	/**
	 * directory for containing output logs
	 */
	private static String outDirectory = "ml_out/";
	
	/**
	 * Directory that receives, per configuration file, the model trained on all mentions and a
	 * copy of that configuration file.
	 */
	private static String outModel = "ml_model";
	
	/**
	 * number of fold for cross-validation
	 */
	private static int partitionNum = 10;
	
	/**
	 * limit number of mentions dumped, -1 for no limit
	 */
	private static int limit = -1;

	/**
	 * Mentions are loaded and shuffled once, and the same fold split is reused for every
	 * configuration file, so all configurations are compared on identical folds.
	 */
	public static void main(String [] args) throws Exception {
		// arguments come in pairs: mention collection, feature collection
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		// The index advances by two per pass (the loop increment plus the i++ inside), so args a b
		// c d load (a,b) then (c,d); an odd trailing argument is never read because the bound is
		// args.length-1. Each pair is loaded with the current limit.
		for (int i=0; i<args.length-1; i++) {
			String mentionCollection = args[i];
			String featureCollection = args[i+1];
			// skip
			i ++;
			mentions.addAll(ExperimentUtil.loadMentionsMongo(limit, mentionCollection, featureCollection,
					null, null, true));
		}
		
		// The seed comes from the clock and is not printed, so each run shuffles, and therefore
		// splits into folds, differently.
		long seed = System.nanoTime();
    	  Collections.shuffle(mentions, new Random(seed));
		
		// The start time is taken after loading and shuffling, so the time printed at the end
		// covers partitioning, every cross-validation and the final training, but not loading from
		// Mongo.
		long start_time = System.currentTimeMillis();
		System.out.print("loading condidate objects...");
		int totalMentions = mentions.size();
		System.out.println("Success! Total mentions: " + totalMentions);
		
		// partition
		ArrayList<ArrayList<Mention>> parts = ExperimentUtil.partitionData(mentions, partitionNum, limit);

		// parts is indexed 0..partitionNum-1 by crossValidation, so partitionData must have
		// returned at least partitionNum lists.
		File inFolder = new File(featureConfigDirectory);
		
		// mkdir creates only the last directory level; the parent of outDirectory must already
		// exist.
		File outFolder = new File(outDirectory);
		if (!outFolder.exists()) {
			outFolder.mkdir();
		}
		
		// If featureConfigDirectory does not exist, listFiles returns null and this loop throws
		// NullPointerException; files are processed in whatever order the file system lists them.
		for (File file : inFolder.listFiles()) {
			System.out.print("loading feature configuration: " + file.getName());
			Properties config = new Properties();
			try (FileInputStream configStream = new FileInputStream(file)) { config.load(configStream); }
			FeatureConfig.loadConfiguration(config);
			System.out.println("Success!");
			
			// The output file is named after the configuration file, e.g. a.config with the
			// default directory gives ml_out//a.config.out; the doubled slash resolves to the same
			// path.
			OutputFileManager outMgr = new OutputFileManager(outDirectory+"/"+file.getName()+".out");
			
			// perform cross validation
			crossValidation(parts, outMgr);
		}
		  
		// Learn on all the data
		System.out.println("Training models");
		// Second pass over the same files: each configuration is loaded again before its engine is
		// obtained, and the engine is trained on every mention rather than on one fold's training
		// set.
		for (File file : inFolder.listFiles()) {
			System.out.print("loading feature configuration: " + file.getName());
			Properties config = new Properties();
			try (FileInputStream configStream = new FileInputStream(file)) { config.load(configStream); }
			FeatureConfig.loadConfiguration(config);
			InferenceEngine engine = InferenceEngine.getInstance();
		    		    
		    engine.train(mentions);
		   
		    // The model goes to ml_model/<name>.model and the configuration file is copied beside
		    // it as ml_model/<name>, so each model sits next to the settings that produced it.
		    engine.saveModel(outModel+"/"+file.getName()+".model");
		    FileUtils.copyFile(file, new File(outModel+"/"+file.getName()));	
		}

			
		long end_time = System.currentTimeMillis();
	    long difference = end_time-start_time;
	    // Minutes and leftover seconds: 125000 ms gives 2 min and 125 - 120 = 5 sec.
	    System.out.println("time:" + String.format("%d min, %d sec", 
                TimeUnit.MILLISECONDS.toMinutes(difference),
                TimeUnit.MILLISECONDS.toSeconds(difference) - 
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
        		));
	}
	
	/**
	 * With fewer than numArgs() arguments it prints usage and keeps every default; otherwise it
	 * overwrites, in order, the config directory, fold count, mention limit and output directory.
	 * Integer.valueOf throws NumberFormatException on a non-numeric count or limit, and arguments
	 * past the fourth are ignored.
	 */
	public static void initializeParameters(String[] args) {
		if (args.length < numArgs()) {
			printInstruction();
			System.out.println("Assume default setting...");
		}
		else {
			featureConfigDirectory = args[0];
			partitionNum = Integer.valueOf(args[1]);
			limit = Integer.valueOf(args[2]);
			outDirectory = args[3];
		}
	}

	/**
	 * Runs one fold per partition in parallel, writes averaged test and training metrics to
	 * outMgr, and returns the mean test accuracy over folds. Rates are averaged by dividing by
	 * partitionNum, while the correct, incorrect and no-correct counts are summed as totals across
	 * folds.
	 */
	public static double crossValidation(ArrayList<ArrayList<Mention>> parts,
			OutputFileManager outMgr) throws InterruptedException, IOException {
		
		ArrayList<EvaluationStat> stats = new ArrayList<EvaluationStat>();
		ArrayList<EvaluationStat> trainStats = new ArrayList<EvaluationStat>();
		outMgr.println("Start " + partitionNum + "-fold cross validation");
		
		// RankLib's own thread pool is set up only for MART and LambdaMART rankers; the same test
		// after the folds shuts it down, so init and shutdown are paired.
		if (FeatureConfig.global.inferenceEngine.equals(RankLibInferenceEngine.class.getName())) {
			RANKER_TYPE type = FeatureConfig.global.rankLibType;
			if (type == RANKER_TYPE.MART || type == RANKER_TYPE.LAMBDAMART) {
				MyThreadPool.init(10);
			}
		}
		
		// Each fold is one task. With the default 10 folds and NTHREDS of 10, all folds train at
		// once, and their lines to the shared outMgr interleave.
		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		
		// Fold iF tests on parts[iF] and trains on every other part; with 3 folds, fold 0 tests
		// part 0 and trains on parts 1 and 2.
		for (int iF = 0; iF < partitionNum; iF ++) {
			System.out.println("Fold: " + (iF+1));
			ArrayList<Mention> trainingSet = new ArrayList<Mention>();
			ArrayList<Mention> testSet = parts.get(iF);
		    
			for (int iP = 0; iP < partitionNum; iP ++) {
		    	if (iP != iF) {
		   
		    		trainingSet.addAll(parts.get(iP));
		    	}	    	
		    }
				   
		    // Stats are created here and added in fold order so the caller keeps references to
		    // them; the worker writes into these objects, and the lists are read only after
		    // awaitTermination.
		    EvaluationStat stat = new EvaluationStat();
		    EvaluationStat tStat = new EvaluationStat();
		    trainStats.add(tStat);
		    stats.add(stat);
		    
			MLWorker worker = new MLWorker(trainingSet, testSet, iF, stat, tStat, outMgr);
			executor.execute(worker);

		}
		
		// shutdown refuses new tasks but lets queued folds run; awaitTermination with
		// Long.MAX_VALUE seconds effectively waits until every fold is done.
		executor.shutdown();
		// Wait until all threads are finish
		executor.awaitTermination(Long.MAX_VALUE, java.util.concurrent.TimeUnit.SECONDS);
		
		if (FeatureConfig.global.inferenceEngine.equals(RankLibInferenceEngine.class.getName())) {
			RANKER_TYPE type = FeatureConfig.global.rankLibType;
			if (type == RANKER_TYPE.MART || type == RANKER_TYPE.LAMBDAMART) {
		
				MyThreadPool.getInstance().shutdown();
			}
		}
		
		double tavgAcc = 0;
		double tavgOVAAcc = 0;
		double tavgAMBAcc = 0;
		double tBOTPrec = 0;
		double tBOTReca = 0;
		double tBOTF1 = 0;
		int tnoCorrect = 0;
		int tnumCorrect = 0;
		int tnumIncorrect = 0;
		// Training-set results of each fold: rates are summed here to be averaged below, and
		// counts are summed as totals.
		for (EvaluationStat stat: trainStats) {
			tavgAcc += stat.getAccuracy();
			tavgOVAAcc += stat.getOverallAccuracy();
			tavgAMBAcc += stat.getAmbiguousAccuracy();
			tBOTPrec += stat.getBOTPrecision();
			tBOTReca += stat.getBOTRecall();
			tBOTF1 += stat.getBOTF1();
			tnoCorrect += stat.noCorrect;
			tnumCorrect += stat.mentionsCorrect;
			tnumIncorrect += stat.mentionsIncorrect;
		}
		
		double avgAcc = 0;
		double avgOVAAcc = 0;
		double avgAMBAcc = 0;
		double botPrec = 0;
		double botReca = 0;
		double botF1 = 0;
		int noCorrect = 0;
		int numCorrect = 0;
		int numIncorrect = 0;
		
		for (EvaluationStat stat: stats) {
			avgAcc += stat.getAccuracy();
			avgOVAAcc += stat.getOverallAccuracy();
			avgAMBAcc += stat.getAmbiguousAccuracy();
			botPrec += stat.getBOTPrecision();
			botReca += stat.getBOTRecall();
			botF1 += stat.getBOTF1();
			noCorrect += stat.noCorrect;
			numCorrect += stat.mentionsCorrect;
			numIncorrect += stat.mentionsIncorrect;
		}
		
		// Each list holds exactly partitionNum entries, one per fold, so this turns the summed
		// rates into means; e.g. fold accuracies 0.8, 0.9 and 0.7 over 3 folds give 0.8.
		avgAcc /= partitionNum;
		avgOVAAcc /= partitionNum;
		avgAMBAcc /= partitionNum;
		botPrec /= partitionNum;
		botReca /= partitionNum;
		botF1 /= partitionNum;
		tavgAcc /= partitionNum;
		tavgOVAAcc /= partitionNum;
		tavgAMBAcc /= partitionNum;
		tBOTPrec /= partitionNum;
		tBOTReca /= partitionNum;
		tBOTF1 /= partitionNum;
		
		// Each line shows the test-set value followed by the training-set value in parentheses.
		outMgr.println("Average stat\n" + 
				"accuracy: " + avgAcc + "("+tavgAcc+")"+"\n" +
				"overall accuracy: " + avgOVAAcc + "("+tavgOVAAcc+")"+"\n" +
				"ambiguous accuracy: " + avgAMBAcc + "("+tavgAMBAcc+")"+ "\n"+
				"no correct: " + noCorrect + "("+tnoCorrect+")"+"\n" +
				"num correct: " + numCorrect + "("+tnumCorrect+")"+"\n" +
				"num incorrect: " + numIncorrect + "("+tnumIncorrect+")"+"\n" +
				"BOT Precision: " + botPrec + "("+tBOTPrec+")"+"\n" +
				"BOT Recall: " + botReca + "("+tBOTReca+")"+"\n" +
				"BOT F1: " + botF1 + "("+tBOTF1+")"
				);
		
		return avgAcc;
	}
	
	/**
	 * Trains and evaluates one fold; its results reach the caller only through the stat and tStat
	 * objects it was given.
	 */
	private static class MLWorker implements Runnable {

		ArrayList<Mention> trainingSet;
		ArrayList<Mention> testSet;
		EvaluationStat stat, tStat;
		OutputFileManager outMgr;
		int iF;
		
		public MLWorker(ArrayList<Mention> trainingSet,
				ArrayList<Mention> testSet, int iF, 
				EvaluationStat stat, EvaluationStat tStat, OutputFileManager outMgr) {
			this.trainingSet = trainingSet;
			this.testSet = testSet;
			this.iF = iF;
			this.stat = stat;
			this.outMgr = outMgr;
			this.tStat = tStat;
		}
		
		@Override
		public void run() {
		
			
			outMgr.println("creating inference engine...");
		    // If no engine is available, the whole JVM exits with status 1, which ends every other
		    // fold too.
		    InferenceEngine engine = InferenceEngine.getInstance();
		    if (engine == null) {
		    	
		    	outMgr.println("wrong engine configuration");
		    	System.exit(1);
		    }
		    System.out.println("Success!");
		    
		    System.out.println("Training start... mentions for training: " + trainingSet.size());
		    
		    try {
			    engine.train(trainingSet);
			    
			    
			    // The freshly trained engine is evaluated on its own training data first, then on
			    // the held-out test set.
			    EvaluationStat t = engine.evalTestSet(trainingSet, false, outMgr);
			    
			    outMgr.println("Training Set Performance:");
			    outMgr.println(t.toString());
			    
			    outMgr.println("Evaluating Test Set");
			    // Fields are copied into tStat instead of replacing the reference, because the
			    // caller holds this object in its list and would not see a new one.
			    tStat.mentionsCorrect = t.mentionsCorrect; tStat.mentionsIncorrect = t.mentionsIncorrect;
			    tStat.noCandidate = t.noCandidate; tStat.noCorrect = t.noCorrect;
			    tStat.singleCandidate = t.singleCandidate; tStat.totalMentions = t.totalMentions;
			    tStat.goldTitleNum = t.goldTitleNum; tStat.outputTitleNum = t.outputTitleNum;
			    tStat.intersectTitleNum = t.intersectTitleNum;
			    
			    
			    EvaluationStat s = engine.evalTestSet(testSet, true, outMgr);
			  
				stat.mentionsCorrect = s.mentionsCorrect; stat.mentionsIncorrect = s.mentionsIncorrect;
				stat.noCandidate = s.noCandidate; stat.noCorrect = s.noCorrect;
				stat.singleCandidate = s.singleCandidate; stat.totalMentions = s.totalMentions;
				stat.goldTitleNum = s.goldTitleNum; stat.outputTitleNum = s.outputTitleNum;
				stat.intersectTitleNum = s.intersectTitleNum;
		    }
		    catch (Exception e) {
		    	// A failure in any step is logged with the fold number, and the fold keeps
		    	// whatever values were copied before it, e.g. filled training stats but untouched
		    	// test stats.
		    	outMgr.println("Unexpected Error from " + iF);
		    	e.printStackTrace();
		    }
		    
		    // Test stats are printed even after a failure.
		    outMgr.println("Test Stat:");
		    outMgr.println(stat.toString());
		    outMgr.out.println("--------------------------------------------------------");
		}
		
	}
	
	/**
	 * Reads one integer mention id per line; Integer.valueOf does not trim, so a blank or padded
	 * line throws NumberFormatException.
	 */
	public static ArrayList<Integer> loadMentionList(String mentionListFile) {
		ArrayList<Integer> mentionList = new ArrayList<Integer>();
		InputFileManager inMgr = new InputFileManager(mentionListFile);
		String line = null;
		
		while ((line = inMgr.readLine()) != null) {
			int mentionId = Integer.valueOf(line);
			mentionList.add(mentionId);
		}
		
		inMgr.close();
		return mentionList;
	}
	
	/**
	 * print instruction for input parameters
	 */
	public static void printInstruction() {
		System.out.println("Need " + numArgs() + " arguments: ");
		System.out.println("- feature config directory");
		System.out.println("- num partitions");
		System.out.println("- partition size limit (-1: unlimit)");
		System.out.println("- output directory");
	}
	
	/**
	 * @return number of command argument required for using this class
	 */
	public static int numArgs() {
		// Must match the four indices initializeParameters reads and the four items
		// printInstruction lists.
		return 4;
	}
}
