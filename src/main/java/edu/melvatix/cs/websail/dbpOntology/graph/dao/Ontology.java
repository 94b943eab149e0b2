package edu.melvatix.cs.websail.dbpOntology.graph.dao;

import java.util.HashMap;

/**
 * The class graph of a WebSailDbpStore, keyed by class name (the last segment of the class URI,
 * e.g. "Person" or "owl#Thing").
 */
public class Ontology<T extends OntologyClass> {
	private final HashMap<String, T> ontologyClasses = new HashMap<String, T>();

	public HashMap<String, T> getOntologyClasses() {
		return ontologyClasses;
	}
}
