package edu.melvatix.websail.el.main.experiment.wikipedia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import edu.melvatix.websail.el.models.result.EvaluationStat;

import java.io.File;
import java.nio.file.Files;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cross-validation jobs, run from their mains on the me mentions of data/me/mongo in the
 * MongoDB stand-in (run with -Djdk.net.hosts.file=stubs/hosts).
 */
public class ArchiveExperimentsTest {

	/**
	 * Serves data/me/mongo on port 27017 once, before either test, so both mains read the same
	 * mentions.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		MongoStandIn.serve(27017, "data/me/mongo");
	}

	@Test
	public void batchExperimentTrainsEveryConfigurationOnAllMentions() throws Exception {
		RunBatchExperiment.main(new String[] { "me_mention_test", "re_me_test_feature" });

		// Every file in config/batch must have produced ml_model/<name> and ml_out/<name>.out.
		for (File config : new File("config/batch").listFiles()) {
			assertTrue(new File("ml_model", config.getName()).exists());
			String log = new String(Files.readAllBytes(new File("ml_out", config.getName() + ".out").toPath()));
			assertTrue(log.startsWith("Start 10-fold cross validation"));
		}
		// the learning-to-rank model is written in RankLib's format
		assertTrue(new String(Files.readAllBytes(new File("ml_model/ranklib.model").toPath()))
				.contains("Coordinate Ascent"));
	}

	@Test
	public void parallelFoldsCoverEveryMentionOnce() throws Exception {
		ParRunExperiment.main(new String[0]);

		EvaluationStat[] folds = new Gson().fromJson(
				new String(Files.readAllBytes(new File("runExperiment.stat").toPath())), EvaluationStat[].class);
		assertEquals(10, folds.length);
		int total = 0;
		for (EvaluationStat fold : folds) {
			total += fold.totalMentions;
		}
		// A sum of 12 over the ten folds matches each mention being evaluated once.
		assertEquals(12, total);
	}
}
