/*
 * Tests path and parent lookups over a DBpedia ontology store built from the tiny OWL and
 * instance-type files under data/ontology. A path from the root runs from "owl#Thing" down to the
 * instance itself. An instance that reaches no class gets an empty list of paths.
 */
package edu.melvatix.cs.websail.dbpOntology.graph.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.main.preprocessing.dbpediaOntology.OntologyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class SubgraphUtilsTest {
	private static WebSailDbpStore<OntologyClass> dbp;

	/**
	 * Loaded once for the class; all three tests read the same static store, so a change made by
	 * one would be seen by the others.
	 */
	@BeforeClass
	public static void load() throws Exception {
		dbp = new WebSailDbpStore<OntologyClass>();
		dbp.loadDbpStore("data/ontology/dbpedia_tiny.owl", "data/ontology/instance_types_tiny.nt",
				OntologyClass.class);
	}

	@Test
	public void instanceIsLeafOnlyOfItsMostSpecificType() {
		OntologyClass country = dbp.getOntology().getOntologyClasses().get("Country");
		assertTrue(country.getLeafInstances().contains("Denmark"));
		// Place holds Denmark only through Country, so Place's leaf set stays empty: an instance
		// is a leaf only of its most specific class.
		assertTrue(dbp.getOntology().getOntologyClasses().get("Place").getLeafInstances().isEmpty());
		assertEquals(Arrays.asList(Arrays.asList("owl#Thing", "Place", "PopulatedPlace", "Country", "Denmark")),
				SubgraphUtils.getPathsFromRoot(dbp, "Denmark"));
	}

	@Test
	public void classWithTwoParentsGivesOnePathPerRoute() {
		ArrayList<ArrayList<String>> paths = SubgraphUtils.getPathsFromRoot(dbp, "Royal_Danish_Library");
		// Compared as sets because the order in which the two routes through Library come back is
		// not fixed by the test.
		assertEquals(new HashSet<>(Arrays.asList(
				Arrays.asList("owl#Thing", "Agent", "Organisation", "EducationalInstitution", "Library", "Royal_Danish_Library"),
				Arrays.asList("owl#Thing", "Place", "ArchitecturalStructure", "Building", "Library", "Royal_Danish_Library"))),
				new HashSet<>(paths));
		// Aarhus yields an empty list, not null.
		assertTrue(SubgraphUtils.getPathsFromRoot(dbp, "Aarhus").isEmpty());
	}

	@Test
	public void parentClassFallsBackToUnknownOrRoot() {
		assertEquals("City", OntologyUtil.getParent("Copenhagen", dbp, null, false));
		// For the same instance Aarhus, the last flag alone chooses the fallback: true gives
		// "Unknown", false gives the root "owl#Thing".
		assertEquals("Unknown", OntologyUtil.getParent("Aarhus", dbp, null, true));
		assertEquals("owl#Thing", OntologyUtil.getParent("Aarhus", dbp, null, false));
	}
}
