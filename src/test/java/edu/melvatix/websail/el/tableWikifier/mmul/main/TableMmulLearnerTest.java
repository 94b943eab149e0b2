package edu.melvatix.websail.el.tableWikifier.mmul.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import edu.melvatix.websail.el.wikifier.inference.mmul.TableMmulClassifier;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TableMmulLearner job (./config/mmul.config) on the auto-labelled and extracted MMULs of
 * data/table/mongo.
 */
public class TableMmulLearnerTest {

	@BeforeClass
	public static void mmuls() throws Exception {
		// the classifier's page store names two seeds: the stand-in answers as their replica set
		if (System.getProperty("mongo.replicaSetHost") == null) {
			System.setProperty("mongo.replicaSetHost", "localhost:27017");
		}
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	@Test
	public void learnsTheModelAndPredictsTheExtractedSet() throws Exception {
		File predictions = new File("target/ALL-test-predictions.txt");
		predictions.delete();
		TableMmulLearner.main(new String[0]);
		assertTrue(new File("target/ALL--svm.model").length() > 0);
		// one line a test MMUL: the two France cells are MMULs, "Turin, Italy" is not
		List<String> lines = Files.readAllLines(predictions.toPath());
		assertEquals(3, lines.size());
		int correct = 0;
		for (String line : lines) {
			if (line.endsWith(";true")) {
				correct++;
			}
		}
		assertEquals(2, correct);
	}

	@Test
	public void theClassifierWithAllThreeTypesSavesItsAllModel() throws Exception {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream("config/mmul.config")) {
			config.load(in);
		}
		File dir = Files.createTempDirectory("mmul").toFile();
		new TableMmulClassifier(false, config).saveModel(dir.getPath());
		assertTrue(new File(dir, "ALL--svm.model").exists());
	}
}
