package edu.melvatix.cs.websail.dbpOntology.graph.dao;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One class of the ontology graph: its name, the names of its direct sub- and parent classes, and
 * its leaf instances, the titles whose most specific type is this class.
 */
public class OntologyClass {
	protected String name;
	protected HashSet<String> subClassNames = new HashSet<String>();
	protected HashSet<String> parentClassNames = new HashSet<String>();
	protected LinkedHashSet<String> leafInstances = new LinkedHashSet<String>();

	public OntologyClass() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getSubClasses() {
		return subClassNames;
	}

	public void setSubClasses(HashSet<String> subClasses) {
		this.subClassNames = subClasses;
	}

	public Set<String> getParentClasses() {
		return parentClassNames;
	}

	/**
	 * Titles in the order the instance file lists them.
	 */
	public Set<String> getLeafInstances() {
		return leafInstances;
	}

	/**
	 * A class without subclasses; it may still have no instances.
	 */
	public boolean isLeaf() {
		return subClassNames.isEmpty();
	}
}
