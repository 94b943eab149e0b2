/*
 * Tests inference engines made from Properties. mention() builds synthetic mentions where only the
 * gold candidate has f.good at 0.9. A RankLib coordinate-ascent engine is trained on these and
 * must rank the gold candidate first, both before and after a save and load. A baseline engine
 * driven by prior features is checked against the counters of evalTestSet. An unknown class name
 * gives null.
 */
package edu.melvatix.websail.el.wikifier.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.EvaluationStat;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/**
 * A RankLib engine made from a model configuration learns which feature marks the correct
 * candidate, keeps it through save and load, and is evaluated by the counting rules of
 * evalTestSet.
 */
public class RankLibInferenceEngineTest {

	/** Candidates with feature f.good high only for the gold one and f.noise unrelated. */
	private static Mention mention(int id, int numCandidates, int goldIndex) throws Exception {
		// The gold title id is id*10+goldIndex, the same id candidate goldIndex gets below. A
		// negative goldIndex gives 999999, which matches no candidate: for id 3 the candidates are
		// 30 and 31.
		ArticleMention m = new ArticleMention("m" + id, 0, 1,
				new WikiTitle(goldIndex < 0 ? 999999 : id * 10 + goldIndex, "gold"));
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		for (int j = 0; j < numCandidates; j++) {
			Candidate c = new Candidate(m, "c" + j, id * 10 + j);
			// Non-gold f.good values rise as 0.1, 0.15, 0.2, so they stay below the gold's 0.9.
			c.setFeatureValue("f.good", new FeatureValue(j == goldIndex ? 0.9 : 0.1 + 0.05 * j));
			// Integer remainder first, then division, giving 0, 0.2, … 0.8. For id 50 and j 2:
			// (350+6)%5 = 1, so 0.2.
			c.setFeatureValue("f.noise", new FeatureValue((id * 7 + j * 3) % 5 / 5.0));
			candidates.add(c);
		}
		m.setCandidates(candidates);
		return m;
	}

	/**
	 * Each call builds a fresh engine from the same settings. engine.features names the features
	 * the ranker reads.
	 */
	private static InferenceEngine engine() throws Exception {
		Properties config = new Properties();
		config.setProperty("engine.className", RankLibInferenceEngine.class.getName());
		config.setProperty("engine.features", "f.noise,f.good");
		config.setProperty("engine.rankLibType", "COOR_ASCENT");
		return InferenceEngine.getIntstance(config);
	}

	@Test
	public void learnsTheRankingAndKeepsItThroughSaveAndLoad() throws Exception {
		ArrayList<Mention> training = new ArrayList<Mention>();
		// Gold index (i*2)%3 cycles through 0, 2, 1, so the gold sits at every position across
		// training.
		for (int i = 0; i < 12; i++) {
			training.add(mention(i, 3, (i * 2) % 3));
		}
		InferenceEngine engine = engine();
		engine.train(training);
		Mention test = mention(50, 3, 2);
		// The test mention has id 50 and gold index 2, so the correct top candidate is title 502.
		assertEquals(502, engine.inference(test).getRankCandidates().get(0).getTitleId());

		File model = File.createTempFile("ranklib", ".model");
		engine.saveModel(model.getPath());
		// The reloaded engine starts untrained and gets its ranking only from the saved file.
		InferenceEngine loaded = engine();
		loaded.loadModel(model.getPath());
		model.delete();
		assertEquals(502, loaded.inference(test).getRankCandidates().get(0).getTitleId());
	}

	@Test
	public void evaluationCountsOnlyMentionsWithACorrectCandidateAsRanked() throws Exception {
		ArrayList<Mention> test = new ArrayList<Mention>();
		test.add(mention(1, 2, 0)); // the baseline picks candidate 1 (higher prior), which is wrong
		test.add(mention(2, 1, 0)); // single candidate, correct
		test.add(mention(3, 2, -1)); // no correct candidate
		test.add(mention(4, 0, 0)); // no candidate
		for (Mention m : test) {
			for (Candidate c : m.getCandidates()) {
				// Candidate ids are id*10+j, so a remainder of 1 picks candidate index 1.
				double prior = c.getTitleId() % 10 == 1 ? 0.8 : 0.2; // candidate 1 has the higher prior
				c.setFeatureValue("prior.internal_none_case", new FeatureValue(prior));
				c.setFeatureValue("prior.external_none_case", new FeatureValue(prior));
			}
		}
		Properties config = new Properties();
		config.setProperty("engine.className", BaselineInferenceEngine.class.getName());
		// Mention 4 counts as noCandidate, mention 3 as noCorrect, mention 2 as correct and
		// singleCandidate, and mention 1 as incorrect. Accuracy 0.5 is 1 correct out of the 2
		// mentions that have a correct candidate.
		EvaluationStat stat = InferenceEngine.getInstance(new FeatureConfig(config)).evalTestSet(test, false);
		assertEquals(4, stat.totalMentions);
		assertEquals(1, stat.noCandidate);
		assertEquals(1, stat.noCorrect);
		assertEquals(1, stat.mentionsCorrect);
		assertEquals(1, stat.singleCandidate);
		assertEquals(1, stat.mentionsIncorrect);
		assertEquals(0.5, stat.getAccuracy(), 1e-9);
	}

	@Test
	public void anUnknownEngineClassGivesNoEngine() {
		Properties config = new Properties();
		config.setProperty("engine.className", "edu.melvatix.websail.el.wikifier.inference.NoSuchEngine");
		// A class name that cannot be loaded yields null rather than an exception.
		assertNull(InferenceEngine.getInstance(new FeatureConfig(config)));
	}
}
