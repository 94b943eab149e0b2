/*
 * Runs k-fold cross-validation of the configured inference engine over mentions loaded from
 * MongoDB. main loads the feature configuration into FeatureConfig.global, loads up to limit
 * mentions and splits them into partitionNum parts. Each fold tests on one part and trains on all
 * the others, and the folds run in parallel as MLWorker tasks on a fixed pool. Each worker writes
 * its test counts into an EvaluationStat that main created and listed in fold order. After all
 * folds finish, main averages the accuracies, sums the counts and writes every fold's stat to a
 * JSON file.
 */
package edu.melvatix.websail.el.main.experiment.wikipedia.archive;

import ciir.umass.edu.learning.RANKER_TYPE;
import ciir.umass.edu.utilities.MyThreadPool;

import com.google.gson.Gson;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.EvaluationStat;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.inference.RankLibInferenceEngine;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Deprecated
public class ParRunExperiment {
	
	private static final int NTHREDS = 10;

	public static void main(String [] args) throws Exception {
		
		long start_time = System.currentTimeMillis();
		
		String featureConfigFile = "config/features.config";
		int partitionNum = 10;
		// A value of -1 means no limit; the same value is passed to partitionData.
		int limit = -1; // limit on the number of mentions to be used
		Boolean reduced = false;
		String outputStatFile = "runExperiment.stat"; 
		
		/*
		 * parse command-line arguments
		 */
		if (args.length < ParRunExperiment.numArgs()) {
			ParRunExperiment.printInstruction();
			System.out.println("Assume default setting...");
		}
		else {
			// Only arguments 1, 2, 3, 4 and 6 are read here; every value is replaced only when all
			// seven arguments are given.
			featureConfigFile = args[1];
			partitionNum = Integer.valueOf(args[2]);
			limit = Integer.valueOf(args[3]);
			reduced = Boolean.valueOf(args[4]);
			outputStatFile = args[6];
		}

		System.out.print("loading feature configuration...");
		Properties config = new Properties();
        try (FileInputStream configIn = new FileInputStream(featureConfigFile)) {
            config.load(configIn);
        }
        // The loaded configuration selects the inference engine and RankLib ranker that are
        // checked below and used by every worker.
        FeatureConfig.loadConfiguration(config);
        System.out.println("Success!");

		/*
		 * load training/testing mentions
		 */

		System.out.print("loading condidate objects...");
		ArrayList<Mention> mentions = ExperimentUtil.loadMentionsMongo(limit);
		int totalMentions = mentions.size();
		System.out.println("Success! Total mentions: " + totalMentions);

		ArrayList<ArrayList<Mention>> parts = ExperimentUtil.partitionData(mentions, partitionNum, limit);
		
		ArrayList<EvaluationStat> stats = new ArrayList<EvaluationStat>();
		int iF,iP;

		/*
		 * start run evaluation in parallel
		 */
		System.out.println("Start " + partitionNum + "-fold cross validation");

		// For RankLib MART or LambdaMART rankers, the shared RankLib thread pool is created before
		// any fold trains and is shut down after all folds end.
		if (FeatureConfig.global.inferenceEngine.equals(RankLibInferenceEngine.class.getName())) {
			RANKER_TYPE type = FeatureConfig.global.rankLibType;
			if (type == RANKER_TYPE.MART || type == RANKER_TYPE.LAMBDAMART) {
				MyThreadPool.init(10);
			}
		}

		ExecutorService executor = Executors.newFixedThreadPool(NTHREDS);
		
		for (iF=0; iF<partitionNum; iF++) {
			
			System.out.println("Fold: " + (iF+1));

			/*
			 * prepare the training set and the testing set
			 */
			ArrayList<Mention> trainingSet = new ArrayList<Mention>();
			ArrayList<Mention> testSet = parts.get(iF);
			// With partitionNum 3, fold 0 tests on parts[0] and trains on parts[1] plus parts[2].
			for (iP=0; iP<partitionNum; iP++) {
				if (iP != iF)
					trainingSet.addAll(parts.get(iP));
			}

			// When reduced is true, training mentions with a duplicate mention and concept pair
			// are removed; the test set is left as it is.
			if (reduced)
				trainingSet = ExperimentUtil.removeDuplicateMentionConcept(trainingSet);

			EvaluationStat stat = new EvaluationStat();
			// The stat is listed before its worker runs, so stats stays in fold order and main
			// reads the worker's results in place after termination.
			stats.add(stat);
			MLWorker worker = new MLWorker(trainingSet, testSet, iF, stat);
            executor.execute(worker);
		}
		
		executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

		if (FeatureConfig.global.inferenceEngine.equals(RankLibInferenceEngine.class.getName())) {
			RANKER_TYPE type = FeatureConfig.global.rankLibType;
			if (type == RANKER_TYPE.MART || type == RANKER_TYPE.LAMBDAMART) {
				MyThreadPool.getInstance().shutdown();
			}
		}

		double avgAcc = 0;
		double avgOVAAcc = 0;
		double avgAMBAcc = 0;
		
		int noCorrect = 0;
		int numCorrect = 0;
		int numIncorrect = 0;
		
		// Each accuracy is averaged over folds; for example, fold accuracies summing to 8.5 over
		// 10 folds give 0.85. The counts are totals over all folds. A fold whose worker failed
		// still counts in the divisor with its default stat.
		for (EvaluationStat stat : stats) {
			avgAcc += stat.getAccuracy();
			avgOVAAcc += stat.getOverallAccuracy();
			avgAMBAcc += stat.getAmbiguousAccuracy();
			
			noCorrect += stat.noCorrect;
			numCorrect += stat.mentionsCorrect;
			numIncorrect += stat.mentionsIncorrect;
		}
		avgAcc /= partitionNum;
		avgOVAAcc /= partitionNum;
		avgAMBAcc /= partitionNum;
		
		System.out.println("Average stat\n" + 
				"accuracy: " + avgAcc + "\n" +
				"overall accuracy: " + avgOVAAcc + "\n" +
				"ambiguous accuracy: " + avgAMBAcc + "\n" +
				"no correct: " + noCorrect + "\n" +
				"num correct: " + numCorrect + "\n" +
				"num incorrect: " + numIncorrect);
		
		Gson gson = new Gson();
		// The per-fold stats, not the averages, are serialized as a JSON array.
		OutputFileManager.printFileText(outputStatFile, gson.toJson(stats));
		
		long end_time = System.currentTimeMillis();
		long difference = end_time-start_time;
		System.out.println("time:" +
				String.format("%d min, %d sec", 
				    TimeUnit.MILLISECONDS.toMinutes(difference),
				    TimeUnit.MILLISECONDS.toSeconds(difference) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(difference))
				)
			);
	}
	
	/**
	 * Reads one integer mention id per line; a non-numeric line throws NumberFormatException.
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
	
	public static void printInstruction() {
        System.out.println("Need " + numArgs() + " arguments: ");
        System.out.println("- mention object language");
        System.out.println("- feature config file");
        System.out.println("- num partitions");
        System.out.println("- partition size limit (-1: unlimit)");
        System.out.println("- reduce training set?: true, false");
        System.out.println("- mention list file");
        System.out.println("- output stat file");
    }
    public static int numArgs() {  
        return 7;  
    }
    
    /**
     * Trains and evaluates one fold, writing the test results into the stat object that main
     * shares with it.
     */
    private static class MLWorker implements Runnable {
    	ArrayList<Mention> trainingSet;
    	ArrayList<Mention> testSet;
    	EvaluationStat stat;
    	int iF;

		public MLWorker(ArrayList<Mention> trainingSet,
						ArrayList<Mention> testSet, int iF,
						EvaluationStat stat) {
			this.trainingSet = trainingSet;
			this.testSet = testSet;
			this.iF = iF;
			this.stat = stat;
		}

		@Override
		public void run() {
			System.out.println("creating inference engine...");
			InferenceEngine engine = InferenceEngine.getInstance();
			// A missing engine ends the whole JVM, including the folds running in other threads.
			if (engine == null) {
				System.out.println("wrong engine configuration");
				System.exit(1);
			}
			System.out.println("Success!");
			
			System.out.println("Training start... mentions for training: " + trainingSet.size());
			try
			{
				engine.train(trainingSet);
				// Evaluation on the training set is only printed; it does not change the shared
				// stat.
				EvaluationStat t = engine.evalTestSet(trainingSet, false);
		
				System.out.println("Training Set Performance:");
				System.out.println(t);
		
				System.out.println("Evaluating Test Set");
				EvaluationStat s = engine.evalTestSet(testSet, true);
				// Fields are copied into the shared object rather than replacing the reference,
				// because main keeps its own reference in stats.
				stat.mentionsCorrect = s.mentionsCorrect;
				stat.mentionsIncorrect = s.mentionsIncorrect;
				stat.noCandidate = s.noCandidate;
				stat.noCorrect = s.noCorrect;
				stat.singleCandidate = s.singleCandidate;
				stat.totalMentions = s.totalMentions;
			}
			catch (Exception e)
			{
				System.out.println("Unexpected Error from " + iF);
				e.printStackTrace();
			}

			System.out.println("Test Stat:");
			System.out.println(stat);
			System.out.println("--------------------------------------------------------"); 
		}
    }
}
