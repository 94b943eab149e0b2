package edu.melvatix.websail.el.main.experiment.me.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The me experiments, run from their mains on the me mentions of data/me/mongo in the MongoDB
 * stand-in with the shipped ranker wikilink_ml_model/logis (run with
 * -Djdk.net.hosts.file=stubs/hosts).
 */
public class MEArchiveExperimentsTest {

	@BeforeClass
	public static void standIn() throws Exception {
		MongoStandIn.serve(27017, "data/me/mongo");
	}

	private static String printed(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private interface Job {
		void run() throws Exception;
	}

	private static Runnable main(Job job) {
		return () -> {
			try {
				job.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	@Test
	public void modelsOfTheDirectoryAreEvaluated() {
		String out = printed(main(() -> EvaluateModel.main(
				new String[] { "me_mention_test", "re_me_test_feature", "-1", "wikilink_ml_model" })));
		// 12 labeled mentions, one of them without its gold among the candidates
		assertTrue(out, out.contains("Success! Total mentions: 12"));
		assertTrue(out, out.contains("logis--------------------------"));
		assertTrue(out, out.contains("no correct: 1"));
	}

	@Test
	public void linkerPrintsOneLineAMentionAndKeepsNoLinkUnderTheThreshold() throws Exception {
		String out = printed(main(() -> LinkMentions.main(new String[] { "me_mention_test", "re_me_test_feature",
				"config/linker.config", "wikilink_ml_model/logis.model", "wikilink_ml_model/logis",
				"wikilink_ml_model/logis.model" })));
		assertEquals(12, out.split("\n0.0\t", -1).length - 1);
		assertTrue(out, out.contains("Total Included0"));
		assertEquals("[]", new String(Files.readAllBytes(new File("559673.link.json").toPath())).trim());
	}

	@Test
	public void experimentEvaluatesRankersAndLinker() {
		String out = printed(main(() -> RunExperiment.main(new String[0])));
		assertTrue(out, out.contains("reAllRankerStat"));
		assertTrue(out, out.contains("Linker\nmin prob:"));
		assertTrue(out, out.contains("Total: 12"));
	}

	/** RunExperiment with slices of 4, run in its own JVM since the job closes its output files. */
	public static class SmallSlices {
		public static void main(String[] args) throws Exception {
			RunExperiment.testSize = 4;
			RunExperiment.validationSize = 4;
			RunExperiment.main(args);
		}
	}

	@Test
	public void eachFoldLinksItsOwnValidationSlice() throws Exception {
		Process p = new ProcessBuilder("java", "-Djdk.net.hosts.file=stubs/hosts", "-Dmongo.replicaSetHost=localhost:27017",
				"-cp", System.getProperty("java.class.path"),
				SmallSlices.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		String folds = out.substring(0, out.indexOf("test final result"));
		// 8 mentions after the test slice: two folds of 4, the other eight folds are empty
		assertEquals(out, 8, folds.split("\n0.0\t", -1).length - 1);
	}

}
