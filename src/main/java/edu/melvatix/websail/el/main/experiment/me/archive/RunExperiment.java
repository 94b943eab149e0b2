/*
 * Runs a repeated-split ranking and linking experiment over mentions loaded through ExperimentUtil
 * and then shuffled. The first 100 shuffled mentions form a fixed test slice. Each of ten folds
 * takes the next 100-mention validation slice, trains four rankers on training slices of 100 to
 * 700 mentions that follow it, and scores them and one pre-trained ranker on the validation and
 * test mentions together. Each fold also trains a final ranker and linker and records a (score,
 * top candidate correct) pair per validation mention. Those pairs give a cutoff for a last run on
 * the test slice, and static lists carry per-fold stats to the averages printed at the end.
 */
package edu.melvatix.websail.el.main.experiment.me.archive;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.EvaluationStat;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Entry point with static helpers; all state lives in static fields, so main must run only once
 * per JVM.
 */
@Deprecated
public class RunExperiment {

	/**
	 * Also bounds the test slice taken in main, which works because both sizes are 100.
	 */
	static int validationSize = 100;
	static int testSize = 100;

	/**
	 * Overwritten in main with 100 to 700 per inner step, then 600 and 700 for the final runs.
	 */
	static int rankerSize = 500;


	/**
	 * Loaded from a saved model at this path plus ".model", not trained.
	 */
	static String initialRankerConfig = "wikilink_ml_model/logis";
	static String secondRankerConfigBaseline = "config/batch/baseline";
	static String secondRankerConfigLogis = "config/batch/logis";
	static String secondRankerConfigRerank = "config/batch/logis.rerank";
	static String secondRankerConfigRerankAll = "config/batch/logis_rerank";

	static ArrayList<Mention> mentions;

	/**
	 * Gets one row per training size: the size, then a tab and the accuracy for each of the five
	 * rankers.
	 */
	static OutputFileManager rankerOutMgr = new OutputFileManager("ranker.out");
	static OutputFileManager linkerOutMgr = new OutputFileManager("linker.out");


	/**
	 * Each list gets one entry per fold, taken only at training size 600, so ten entries feed
	 * outputAverageEval.
	 */
	static ArrayList<EvaluationStat> initRankerStat = new ArrayList<EvaluationStat>();
	static ArrayList<EvaluationStat> priorRankerStat = new ArrayList<EvaluationStat>();
	static ArrayList<EvaluationStat> allRankerStat = new ArrayList<EvaluationStat>();
	static ArrayList<EvaluationStat> reRankerStat = new ArrayList<EvaluationStat>();
	static ArrayList<EvaluationStat> reAllRankerStat = new ArrayList<EvaluationStat>();


	/**
	 * Collects validation pairs from every fold; main derives the cutoff minProb from them after
	 * the folds finish.
	 */
	static ArrayList<Pair> linkerData = new ArrayList<Pair>();

	public static void main(String[] args) throws Exception {
		System.out.println("load mentions");
		mentions = ExperimentUtil.loadMentionsMongo(-1, "me_mention_test", "re_me_test_feature", 
				null, null, true);
		int totalMentions = mentions.size();
		System.out.println("Success! Total mentions: "+totalMentions);

		// The shuffle is unseeded, so the splits and results differ from run to run.
		Collections.shuffle(mentions);

		// separate test set
		ArrayList<Mention> testSet = new ArrayList<Mention>();
		// The index i is shared across the slicing loops; its value after a break marks where the
		// next slice begins.
		int i=0;

		int count = 0;
		for(i=0; i<mentions.size(); i++) {
			testSet.add(mentions.get(i));
			count++;
			if(count>=validationSize) {
				break;
			}
		}


		// Fold iFold validates on indices 100+100*iFold to 199+100*iFold, so fold 0 uses 100..199
		// and fold 9 uses 1000..1099.
		for(int iFold=0; iFold<10; iFold++) {

			System.out.println("+++++++++++++++++++++++++++++++++++++");
			System.out.println(iFold);
			System.out.println("+++++++++++++++++++++++++++++++++++++");



			// partition the data into validation and test set
			System.out.println("partition data");


			ArrayList<Mention> validationSet = new ArrayList<Mention>();
			ArrayList<Mention> rankerTestSet = new ArrayList<Mention>();

			count = 0;
			// The validation slice comes after the test slice, and each fold moves it on by
			// validationSize.
			for(i=testSize+iFold*validationSize; i<mentions.size(); i++) {
				validationSet.add(mentions.get(i));
				count++;
				if(count>=validationSize) {
					break;
				}
			}

			// The fixed test mentions are scored in every fold alongside that fold's validation
			// slice.
			rankerTestSet.addAll(validationSet);
			rankerTestSet.addAll(testSet);

			// step size 100
			// train up to 700


			int k = i+1;
			// k is one past the last validation index, e.g. 200 in fold 0, so at iData=3 the
			// rankers train on indices 200..499.
			for(int iData=1; iData<=7; iData++) {

				rankerSize = iData*100;
				rankerOutMgr.print(rankerSize+"");

				System.out.println("RankerSet Size: "+rankerSize);

				ArrayList<Mention> rankerSet = new ArrayList<Mention>();
				ArrayList<Mention> linkerSet = new ArrayList<Mention>();


				count = 0;
				for(i=k; i<mentions.size(); i++) {
					rankerSet.add(mentions.get(i));
					count++;
					if(count>=rankerSize) {
						break;
					}
				}
				for(; i<mentions.size(); i++) {
					linkerSet.add(mentions.get(i));
					count++;
				}

				// load engines and train
				System.out.println("load rankers");
				// The pre-trained ranker is reloaded at each step even though it does not depend
				// on rankerSet.
				InferenceEngine initRanker = loadEngine(initialRankerConfig, true);

				InferenceEngine baselineRanker = loadEngine(secondRankerConfigBaseline, rankerSet);
				InferenceEngine logisRanker = loadEngine(secondRankerConfigLogis, rankerSet);
				InferenceEngine reRanker = loadEngine(secondRankerConfigRerank, rankerSet);
				InferenceEngine reAllRanker = loadEngine(secondRankerConfigRerankAll, rankerSet);

				// evaluation
				System.out.println("ranker evaluation");

				EvaluationStat init = evaluateRanker(initRanker, "all", rankerTestSet);
				EvaluationStat prior = evaluateRanker(baselineRanker, "baseline", rankerTestSet);
				EvaluationStat all = evaluateRanker(logisRanker, "all'", rankerTestSet);
				EvaluationStat rerank = evaluateRanker(reRanker, "rerank", rankerTestSet);
				EvaluationStat reall = evaluateRanker(reAllRanker, "rerank+all", rankerTestSet);

				rankerOutMgr.print("\n");

				// Size 600 is kept because the final ranker below also trains on 600 mentions.
				if(iData==6) {
					initRankerStat.add(init);
					priorRankerStat.add(prior);
					allRankerStat.add(all);
					reAllRankerStat.add(reall);
					reRankerStat.add(rerank);
				}

			}


			// linker
			ArrayList<Mention> rankerSet = new ArrayList<Mention>();
			ArrayList<Mention> linkerSet = new ArrayList<Mention>();

			rankerSize = 600;
			count = 0;
			for(i=k; i<mentions.size(); i++) {
				rankerSet.add(mentions.get(i));
				count++;
				if(count>=rankerSize) {
					break;
				}
			}
			// Pre-incrementing i moves past the last ranker index, so with k=200 the ranker takes
			// 200..799 and the linker starts at 800.
			for(i++; i<mentions.size(); i++) {
				linkerSet.add(mentions.get(i));
				count++;
			}

			// ranker
			InferenceEngine finalRanker = loadEngine(secondRankerConfigRerankAll, rankerSet);

			// linker
			InferenceEngine finalLinker = loadEngine("config/linker.config", linkerSet);
			finalLinker.train(linkerSet);



			// ranking
			System.out.println("ranking...");
			// Overwrites each validation mention's candidates with the ranked list; the linking
			// loop below reads only this result.
			for(Mention m: validationSet) {
				ArrayList<Candidate> result = finalRanker.inference(m).getRankCandidates();
				m.setCandidates(result);

			}
			// linking
			System.out.println("linking...");
			for(Mention m: validationSet) {
				double prob = 0.0;
				// Mentions left with no candidates print a false line but add no pair, so they
				// never affect minProb.
				if(m.getCandidates()==null || m.getCandidates().size()==0) {
					System.out.println("0.0\tfalse");
					continue;
				}
				prob = 0.0;
				System.out.println(prob+"\t"+m.getCandidates().get(0).isCorrect());
				linkerOutMgr.println(prob+"\t"+m.getCandidates().get(0).isCorrect());
				Pair p = new Pair(prob, m.getCandidates().get(0).isCorrect());
				linkerData.add(p);
			}

		}

		// get prob: smallest value among the leading correct results after sorting
		double minProb = Double.MAX_VALUE;
		// Pair.compareTo sorts in descending order of acc, so the highest scores come first.
		Collections.sort(linkerData);
		for(Pair p: linkerData) {
			// Stops at the first incorrect pair. From pairs (0.9,true), (0.7,true), (0.5,false),
			// (0.3,true) this yields 0.7. If the list is empty or starts with an incorrect pair,
			// minProb stays Double.MAX_VALUE.
			if(p.result==false) break;
			if(minProb>p.acc) {
				minProb = p.acc;
			}
		}


		// run test
		System.out.println("test final result");

		// linker
		ArrayList<Mention> rankerSet = new ArrayList<Mention>();
		ArrayList<Mention> linkerSet = new ArrayList<Mention>();

		rankerSize = 700;
		count = 0;
		// The final ranker trains on indices 100..799, starting right after the test slice, and
		// the linker takes everything from 800 on.
		for(i=testSize; i<mentions.size(); i++) {
			rankerSet.add(mentions.get(i));
			count++;
			if(count>=rankerSize) {
				break;
			}
		}
		for(i++; i<mentions.size(); i++) {
			linkerSet.add(mentions.get(i));
			count++;
		}

		// ranker
		InferenceEngine finalRanker = loadEngine(secondRankerConfigRerankAll, rankerSet);
		// linker
		InferenceEngine finalLinker = loadEngine("config/linker.config", linkerSet);
		finalLinker.train(linkerSet);


		// ranking
		System.out.println("ranking testset");
		// The test mentions get their candidates replaced here, so the lists the fold rankers
		// scored are no longer on them.
		for(Mention m: testSet) {
			ArrayList<Candidate> result = finalRanker.inference(m).getRankCandidates();
			m.setCandidates(result);
		}
		// linking
		System.out.println("linking testset");
		int correct = 0;
		int umcorrect = 0;
		ArrayList<Pair> finalResult = new ArrayList<Pair>();
		ArrayList<Pair> unambiguous = new ArrayList<Pair>();
		for(Mention m: testSet) {
			double prob = 0.0;
			if(m.getCandidates()==null || m.getCandidates().size()==0) {
				System.out.println("0.0\tfalse");
				continue;
			}
			prob = 0.0;
			Pair p = new Pair(prob, m.getCandidates().get(0).isCorrect());
			// A single-candidate mention counts as unambiguous whether or not it passes the cutoff
			// below.
			if(m.getCandidates().size()==1) {
				unambiguous.add(p);
				if(p.result==true) {
					umcorrect++;
				}
			}
			// Only pairs whose score reaches the cutoff from the validation folds are counted in
			// Left and Correct.
			if(prob>=minProb) {
				finalResult.add(p);
				if(p.result==true) {
					correct++;
				}
			}
		}

		// save model
		finalRanker.saveModel("ranker.model");
		finalLinker.saveModel("linker.model");


		System.out.println("Final Result");

		System.out.println("Ranker");

		System.out.println("initRankerStat");
		outputAverageEval(initRankerStat); 
		System.out.println("priorRankerStat");
		outputAverageEval(priorRankerStat); 
		System.out.println("allRankerStat");
		outputAverageEval(allRankerStat); 
		System.out.println("reRankerStat");
		outputAverageEval(reRankerStat); 
		System.out.println("reAllRankerStat");
		outputAverageEval(reAllRankerStat); 



		System.out.println("Linker");

		System.out.println("min prob: "+minProb);
		System.out.println("Total: "+testSet.size());
		System.out.println("Correct: "+correct);

		System.out.println("Left: "+finalResult.size());

		System.out.println("Unam Correct: "+umcorrect);
		System.out.println("Unam Left: "+unambiguous.size());



		// The output managers are closed only here, so an exception earlier in main leaves them
		// unclosed.
		linkerOutMgr.close();
		rankerOutMgr.close();

	}





	/**
	 * Reads the config as Properties and builds an engine through InferenceEngine.getInstance.
	 * When model is true it loads weights from the config's absolute path plus ".model", e.g.
	 * wikilink_ml_model/logis becomes .../wikilink_ml_model/logis.model. The stream is closed in
	 * finally even if load throws.
	 */
	private static InferenceEngine loadEngine(String configFile, boolean model) throws IOException, ClassNotFoundException {

		File file = new File(configFile);
		Properties config = new Properties();
		FileInputStream in = new FileInputStream(file);
		try {
			config.load(in);
		} finally {
			in.close();
		}

		FeatureConfig featureConfig = new FeatureConfig(config);
		InferenceEngine engine = InferenceEngine.getInstance(featureConfig);

		if(model) {
			engine.loadModel(file.getAbsolutePath()+".model");
		}

		return engine;
	}


	/**
	 * Builds the engine the same way as the overload above, but trains it on the given mentions
	 * before returning it.
	 */
	private static InferenceEngine loadEngine(String configFile, ArrayList<Mention> mentions) throws Exception {

		File file = new File(configFile);
		Properties config = new Properties();
		FileInputStream in = new FileInputStream(file);
		try {
			config.load(in);
		} finally {
			in.close();
		}

		FeatureConfig featureConfig = new FeatureConfig(config);
		InferenceEngine engine = InferenceEngine.getInstance(featureConfig);

		engine.train(mentions);

		return engine;
	}

	/**
	 * Prints the full stat block under the given label and appends only the accuracy to the
	 * current row of ranker.out, so the rankers must be evaluated in a fixed order to keep the
	 * columns aligned.
	 */
	private static EvaluationStat evaluateRanker(InferenceEngine engine, String name, ArrayList<Mention> mentions) throws Exception {

		EvaluationStat stat = engine.evalTestSet(mentions, false);

		System.out.println(name+"\n--------------------------");
		System.out.println(
				"Average stat\naccuracy: "+stat.getAccuracy()+
				"\noverall accuracy: "+stat.getOverallAccuracy()+
				"\nambiguous accuracy: "+stat.getAmbiguousAccuracy()+
				"\nno correct: "+stat.noCorrect+
				"\nnum correct: "+stat.mentionsCorrect+
				"\nnum incorrect: "+stat.mentionsIncorrect+
				"\nBOT Precision: "+stat.getBOTPrecision()+
				"\nBOT Recall: "+stat.getBOTRecall()+
				"\nBOT F1: "+stat.getBOTF1()
				);
		System.out.println("--------------------------");

		rankerOutMgr.print("\t"+stat.getAccuracy());


		return stat;
	}

	private static void outputAverageEval(ArrayList<EvaluationStat> stats) {
		// The divisor is fixed at 10 to match the ten folds. For example, accuracies summing to
		// 8.5 average to 0.85; the three counts are printed as totals, not averages.
		int partitionNum = 10;

		double avgAcc = 0.0;
		double avgOVAAcc = 0.0;

		double avgAMBAcc = 0.0;
		double botPrec = 0;
		double botReca = 0;
		double botF1 = 0;

		int noCorrect = 0;
		int numCorrect = 0;
		int numIncorrect = 0;

		for(EvaluationStat stat: stats) {
			avgAcc = avgAcc+stat.getAccuracy();
			avgOVAAcc = avgOVAAcc + stat.getOverallAccuracy();
			avgAMBAcc = avgAMBAcc + stat.getAmbiguousAccuracy();
			botPrec = botPrec + stat.getBOTPrecision(); 
			botReca = botReca + stat.getBOTRecall(); 
			botF1 = botF1 + stat.getBOTF1();

			noCorrect = noCorrect + stat.noCorrect;
			numCorrect = numCorrect + stat.mentionsCorrect;
			numIncorrect = numIncorrect + stat.mentionsIncorrect;
		}

		avgAcc = avgAcc/partitionNum;
		avgOVAAcc = avgOVAAcc/partitionNum;
		avgAMBAcc = avgAMBAcc/partitionNum;
		botPrec = botPrec/partitionNum;
		botReca = botReca/partitionNum;
		botF1 = botF1/partitionNum;



		System.out.println(
				"Average stat\naccuracy: "+avgAcc+
				"\noverall accuracy: "+avgOVAAcc+
				"\nambiguous accuracy: "+avgAMBAcc+
				"\nno correct: "+noCorrect+
				"\nnum correct: "+numCorrect+
				"\nnum incorrect: "+numIncorrect+
				"\nBOT Precision: "+botPrec+
				"\nBOT Recall: "+botReca+
				"\nBOT F1: "+botF1
				);
	}


	/**
	 * Pairs a score with whether the top-ranked candidate was correct; main sorts lists of them to
	 * find the linking cutoff.
	 */
	public static class Pair implements Comparable<Pair> {
		private boolean result = false;
		private Double acc = 0.0;
		
		public Pair(double acc, boolean result) {
			this.acc = acc;
			this.result = result;
		}
		

		@Override
		public int compareTo(Pair arg0) {
			// Compares the argument's acc to this one's, which reverses natural order so sorting
			// puts the highest acc first.
			return arg0.acc.compareTo(acc);
		}
	}
}
