package edu.melvatix.websail.el.main.experiment.erd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.main.experiment.erd.expand.AbbrSurfaceExpansion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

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

	@Test
	public void trainedMentionLinkerFindsTheGoldMentionsOfTheQueries() {
		final String[] args = { "data/erd/queries.tsv", "data/erd/annotations.tsv" };
		Runnable main = () -> {
			try {
				ERDShortTextRunPl.main(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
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
		double sumF1 = Double.parseDouble(test.replaceAll("(?s).*Average F1 = ([0-9.]+)\n.*", "$1"));
		assertTrue(sumF1 > 10 && sumF1 <= 21);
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
