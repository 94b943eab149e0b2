/*
 * Runs the DBPOntologyInstanceFileAugment job through main with three paths: an instance file, a
 * titles file and an output file. The output starts as a line-for-line copy of the instance file,
 * then gets lines appended for titles without instance lines, then a "# Completed" line. A log is
 * written beside the output with the ".log" suffix, marking each title FOUND or NOT FOUND.
 */
package edu.melvatix.websail.el.tableWikifier.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The DBPOntologyInstanceFileAugment job on the tiny instance file and titles of data/ontology.
 */
public class DBPOntologyInstanceFileAugmentTest {

	@Test
	public void titlesWithoutInstanceLinesGetUnknownAndThingTypes() throws Exception {
		File out = File.createTempFile("instances", ".nt");
		DBPOntologyInstanceFileAugment.main(new String[] { "data/ontology/instance_types_tiny.nt",
				"data/ontology/wiki_titles_tiny.txt", out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		List<String> copied = Files.readAllLines(new File("data/ontology/instance_types_tiny.nt").toPath());
		assertEquals(copied, lines.subList(0, copied.size()));
		assertEquals("<http://dbpedia.org/resource/Aarhus> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://dbpedia.org/ontology/Unknown> .",
				lines.get(copied.size()));
		// Three lines follow the copy: the Unknown line for Aarhus, one more line, and the closing
		// "# Completed" line.
		assertEquals(copied.size() + 3, lines.size());
		assertTrue(lines.get(copied.size() + 2).startsWith("# Completed "));
		assertEquals("FOUND:\tDenmark\nFOUND:\tKansas_Magic\nNOT FOUND:\tAarhus\n",
				new String(Files.readAllBytes(new File(out.getPath() + ".log").toPath()), "UTF-8"));
	}

	@Test
	public void aTitleWithASlashIsFoundWhole() throws Exception {
		File instances = File.createTempFile("instances", ".nt");
		File titles = File.createTempFile("titles", ".txt");
		File out = File.createTempFile("instances", ".nt");
		// The resource name contains a slash, so the title must be matched whole against it to be
		// logged as FOUND.
		Files.write(instances.toPath(), Arrays.asList("<http://dbpedia.org/resource/AC/DC> "
				+ "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://dbpedia.org/ontology/Band> ."));
		Files.write(titles.toPath(), Arrays.asList("AC/DC"));
		DBPOntologyInstanceFileAugment.main(new String[] { instances.getPath(), titles.getPath(), out.getPath() });
		assertEquals("FOUND:\tAC/DC\n", new String(Files.readAllBytes(new File(out.getPath() + ".log").toPath()), "UTF-8"));
	}
}
