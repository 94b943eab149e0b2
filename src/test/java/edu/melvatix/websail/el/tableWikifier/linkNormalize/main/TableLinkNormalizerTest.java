package edu.melvatix.websail.el.tableWikifier.linkNormalize.main;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

import websailservices.OntologyService;

/**
 * The TableLinkNormalizer job for the class City of the tiny ontology, whose instances Paris and
 * Copenhagen link the columns of data/sql/table_columns_sample.sql (bin/mysql-setup); the ontology
 * service stand-in answers at the port of ./config/ontology.config.
 */
public class TableLinkNormalizerTest {

	@Test
	public void instancesSharingColumnsFallIntoOneCluster() throws Exception {
		Properties ontology = new Properties();
		ontology.load(new FileInputStream("config/ontology.config"));
		try {
			OntologyService.start(Integer.parseInt(ontology.getProperty("ontology.service.port")));
		} catch (java.net.BindException alreadyRunning) {
			// the service started for the runs is used
		}
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TableLinkNormalizer.main(new String[] { "target", "1", "0", "City", "none" });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed, printed.contains("STATUS:2 Instances to find features. Number of features =3"));
		// Copenhagen's one column is one of Paris's three: both join cluster 1
		assertTrue(printed, printed.contains("{1=2}"));
		assertTrue(printed, printed.contains("STATUS:City - Done"));
	}
}
