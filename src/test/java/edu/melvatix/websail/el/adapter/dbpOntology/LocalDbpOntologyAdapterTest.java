/*
 * Checks that LocalDbpOntologyAdapter.getInstance, given a config whose OWL file does not exist,
 * throws IllegalStateException and leaves the static adapter field null. The test saves that field
 * first and restores it in finally, so other tests keep whatever singleton was already there.
 */
package edu.melvatix.websail.el.adapter.dbpOntology;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

/**
 * The local ontology adapter that the table and mmul jobs share as a singleton.
 */
public class LocalDbpOntologyAdapterTest {

	@Test
	public void anOntologyThatFailsToLoadIsNotKeptAsTheSingleton() {
		LocalDbpOntologyAdapter kept = LocalDbpOntologyAdapter.adapter;
		LocalDbpOntologyAdapter.adapter = null;
		try {
			Properties config = new Properties();
			config.setProperty("ontology.owlFile", "data/ontology/missing.owl");
			config.setProperty("ontology.instanceFile", "data/ontology/instance_types_tiny.nt");
			try {
				LocalDbpOntologyAdapter.getInstance(config);
				fail("a missing ontology file gave an adapter");
			} catch (IllegalStateException e) {
				assertNull(LocalDbpOntologyAdapter.adapter);
			}
		} finally {
			LocalDbpOntologyAdapter.adapter = kept;
		}
	}
}
