package edu.melvatix.websail.el.main.experiment.erd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.main.experiment.erd.expand.AbbrSurfaceExpansion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The ERD jobs run from their mains on the shipped data/erd files and config/erd/shortText
 * pipelines (MariaDB trie, bin/sample-data --links for the fixed entity.tsv path).
 */
public class ERDJobsTest {

	/** Runs a main with the given standard input and returns what it printed. */
	static String run(String stdin, Runnable main) {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return buf.toString();
	}

	/** ERDShortTextRunPl's main on the shipped queries and annotations. */
	static Runnable runPlOnSampleQueries() {
		return () -> {
			try {
				ERDShortTextRunPl.main(new String[] { "data/erd/queries.tsv", "data/erd/annotations.tsv" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	@Test
	public void trainedMentionLinkerFindsTheGoldMentionsOfTheQueries() {
		Runnable main = runPlOnSampleQueries();
		assertTrue(run("1\n", main).startsWith("1 - Pipeline for training mention linker"));
		String test = run("2\n", main);
		// the two mentions of the query are kept, and the query matches its gold interpretation
		assertTrue(test.contains("Query=united states president obama\nGold Interpretations = 1\n"
				+ "{1=I12N#1{united states->United_States, obama->Barack_Obama} score=0.0}\n"
				+ "Predicted Interpretations = 1\n{1=I12N#1{united states, obama} score=0.0}\n"
				+ "Precision = 1.0\nRecall = 1.0\nF1 = 1.0\n"));
		// queries without gold interpretations are left out of the total
		assertTrue(test.contains("Query=best pizza recipe\nGold Interpretations = 0\n{}\n"
				+ "Predicted Interpretations = 0\n{}\nQuery="));
		assertTrue(test.endsWith("Total = 21\n"));
		// the average is the sum of the printed F1 values over the 21 queries with gold ones
		double sumF1 = 0;
		for (Matcher m = Pattern.compile("\nF1 = ([0-9.]+)\n").matcher(test); m.find();)
			sumF1 += Double.parseDouble(m.group(1));
		double average = Double.parseDouble(test.replaceAll("(?s).*Average F1 = ([0-9.]+)\n.*", "$1"));
		assertEquals(sumF1 / 21, average, 1e-9);
	}

	@Test
	public void i12nLinkerTestScoresTheInterpretationsByTheirEntities() {
		Runnable main = runPlOnSampleQueries();
		run("1\n", main);
		String test = run("6\n", main);
		// both gold interpretations are predicted with the same entities
		assertTrue(test.contains("Query=new york flights\nGold Interpretations = 2\n"));
		assertTrue(test.contains("{1=I12N#1{new york->New_York_City} score=0.0, 2=I12N#2{new york->New_York_(state)} score=0.0}\n"
				+ "Precision = 1.0\nRecall = 1.0\nF1 = 1.0\n"));
		// one of three predicted interpretations has the gold entities
		assertTrue(test.contains("Query=united states president obama\n"));
		assertTrue(test.contains("score=0.0}\nPrecision = 0.3333333333333333\nRecall = 1.0\nF1 = 0.5\n"));
		// a query with nothing predicted scores zero, so the average stays a number
		assertTrue(test.contains("Query=cheap hotels in paris\nGold Interpretations = 1\n{1=I12N#1{paris->Paris} score=0.0}\n"
				+ "Predicted Interpretations = 0\n{}\nPrecision = 0.0\nRecall = 0.0\nF1 = 0.0\n"));
		double average = Double.parseDouble(test.replaceAll("(?s).*Average F1 = ([0-9.]+)\n.*", "$1"));
		assertTrue(average > 0 && average < 1);
		assertTrue(test.endsWith("Total = 21\n"));
	}

	@Test
	public void abbreviationIsTheInitialsOfTheCapitalisedTokens() {
		String out = run("", () -> {
			try {
				AbbrSurfaceExpansion.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// "Minnesota State University-Mankato" splits at the hyphen into four capitalised tokens
		assertEquals("MSUM\ntrue\nMSU\n", out);
	}
}
