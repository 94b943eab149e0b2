/*
 * Runs Driver.main on the tiny ontology and instance files and compares everything it printed with
 * one line of root paths for each of two instances.
 */
package edu.melvatix.cs.websail.dbpOntology.main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The ontology Driver job on the tiny DBpedia ontology and instance file of data/ontology.
 */
public class DriverTest {

	@Test
	public void printsThePathsFromTheRootOfTwoInstances() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captured as UTF-8 with autoflush, so no printed line is left in the PrintStream when the
		// buffer is read.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Driver.main(new String[] { "data/ontology/dbpedia_tiny.owl", "data/ontology/instance_types_tiny.nt" });
		} finally {
			System.setOut(out);
		}
		// Carriage returns are dropped so the test also passes where println ends lines with
		// "\r\n"; the season title keeps its percent escapes as they stand.
		assertEquals("[[owl#Thing, SportsSeason, SportsTeamSeason, SoccerClubSeason, 2011%E2%80%9312_Kansas_Magic_season]]\n"
				+ "[[owl#Thing, Place, PopulatedPlace, Country, Denmark]]\n", buf.toString("UTF-8").replace("\r", ""));
	}
}
