/*
 * Evaluates a trained ranking model on TAC mentions and writes TAC answers. It takes three
 * arguments: a feature config file, a model path and an output file. Each mention loaded with its
 * features is ranked by the inference engine, its candidates are replaced by the ranked list, and
 * statistics are kept separately for NIL gold mentions (title id 0) and linked ones. Accuracy
 * figures are then printed. Every loaded mention, including those with no gold annotation, is
 * turned into a TACAnswer line in the output file.
 */
package edu.melvatix.websail.el.main.experiment.tac;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.data.tac.TACAnswer;
import edu.melvatix.websail.el.data.tac.TACEntityUtil;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.EvaluationStat;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class RunExperiment {
	public static void main(String[] args) throws Exception {
		String featureConfigFile = args[0];
		String model = args[1];
		String outputFile = args[2];
		String entityMapFile = "../wikifier_data/websail_tac_data/ref/2009/TAC_entities.map";

		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(featureConfigFile)) {
			config.load(in);
		}
		// The feature configuration is loaded into static settings before the engine instance is
		// obtained and the model is loaded.
		FeatureConfig.loadConfiguration(config);
		InferenceEngine engine = InferenceEngine.getInstance();

		System.out.println("load model");
		engine.loadModel(model);

		// Maps a page id to a TAC entity id; a page with no entry here counts as NIL below.
		HashMap<Integer, String> title2entityMap = TACEntityUtil.loadPageId2EntityIdMap(entityMapFile);
		// Evaluation Data
		ArrayList<Mention> eMentions = ExperimentUtil.loadMentionsMongo(-1, "tac_mention", "tac_feature");
		int nilMentions = 0;
		int nilMentionsCorrectNoCandidate = 0;
		int nilMentionsCorrectNoEntity = 0;
		EvaluationStat eStat = new EvaluationStat();
		for (Mention eM : eMentions) {
			ArrayList<Candidate> result = engine.inference(eM).getRankCandidates();
			eM.setCandidates(result);
			// Mentions without gold annotation are not counted, but they still get ranked
			// candidates and are written as answers at the end.
			if (eM.getGoldAnnotation() == null) {
				continue; // no gold annotation i.e. for eval dataset we do not
							// record.
			} else if (eM.getGoldAnnotation().getTitleId() == 0) {
				nilMentions++;
				if (result.size() == 0) {
					nilMentionsCorrectNoCandidate++;
					continue;
				}
				// eM.getCandidates() is the ranked result here, because setCandidates replaced the
				// candidates above.
				String entityId = title2entityMap.get(eM.getCandidates().get(0).getTitleId());
				if (entityId == null) {
					nilMentionsCorrectNoEntity++;
				}
			} else {

				eStat.totalMentions++;

				if (result.size() == 0) {
					eStat.noCandidate++;
					continue;
				}

				if (result.size() == 1) {
					eStat.singleCandidate++;
				}

				if (result.get(0).isCorrect()) {
					eStat.mentionsCorrect++;
				} else {
					eStat.mentionsIncorrect++;
				}

				// Looks for the gold candidate anywhere in the ranked list, so noCorrect counts
				// mentions whose gold entity was never ranked at all.
				boolean correct = false;
				for (Candidate c : result) {
					if (c.isCorrect()) {
						correct = true;
					}
				}

				if (!correct) {
					eStat.noCorrect++;
				}
			}

			// Reached only for annotated mentions that have at least one candidate; the continue
			// statements skip mentions with an empty result.
			System.out.println("EVAL:" + eM.getSurfaceForm() + ":" + result.get(0).getTitleId() + "->" + eM.getGoldAnnotation().getTitleId() + "(" + eM.getGoldAnnotation().getTitle() + ")" + ":" + result.size() + ":" + result.get(0).isCorrect());
		}
		System.out.println("Testing:" + eMentions.size());
		System.out.println("===Non-NIL Mention Stat===");
		System.out.println(eStat);
		System.out.println("===NIL Mention Stat===");
		System.out.println("nil mentions: " + nilMentions);
		System.out.println("correct (no candidate): " + nilMentionsCorrectNoCandidate);
		System.out.println("correct (no entity): " + nilMentionsCorrectNoEntity);
		// Example: 40 NIL mentions, 10 correct with no candidate and 20 correct with no entity,
		// give (20+10)/40 = 0.75.
		System.out.println("nil accuracy: " + ((double) (nilMentionsCorrectNoEntity + nilMentionsCorrectNoCandidate)) / (double) nilMentions);
		System.out.println("===Micro Average===");
		// Counts NIL and linked mentions together. Example: 30 correct NIL plus 60 correct linked,
		// out of 40 NIL and 100 linked, give 90/140 ≈ 0.643.
		System.out.println(((double) (nilMentionsCorrectNoEntity + nilMentionsCorrectNoCandidate + eStat.mentionsCorrect)) / ((double) (nilMentions + eStat.totalMentions)));

		// The same nilMap instance is passed to every getTACAnswer call below.
		HashMap<String, String> nilMap = new HashMap<String, String>();

		ArrayList<TACAnswer> tacAnswers = new ArrayList<TACAnswer>();

		OutputFileManager outMgr = new OutputFileManager(outputFile);
		for (Mention m : eMentions) {
			// The cast requires every loaded mention to be an ArticleMention; any other kind
			// throws ClassCastException.
			TACAnswer a = TACEntityUtil.getTACAnswer((ArticleMention) m, title2entityMap, nilMap);
			tacAnswers.add(a);
			outMgr.println(a.toString());
		}

		outMgr.close();
	}
}
