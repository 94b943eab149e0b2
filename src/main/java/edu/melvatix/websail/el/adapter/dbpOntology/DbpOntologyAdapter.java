package edu.melvatix.websail.el.adapter.dbpOntology;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Read access to an ontology's classes and instances. Subclasses supply the store, and
 * getDefaultPath is shared by all of them.
 */
public abstract class DbpOntologyAdapter {
	
	protected DbpOntologyAdapter(){
	
	}
	
	/**
	 * Given a title it returns the list of ontological paths that connect it to the ontology root node
	 * @param title
	 * @return
	 */
	public abstract ArrayList<ArrayList<String>> getPaths(String title);
	
	/**
	 * Get the list of leaf classes
	 * @return
	 */
	public abstract ArrayList<String> getLeafClasses();
	
	
	/**
	 * Get the list of instances in class "className"
	 * @return
	 */
	public abstract ArrayList<String> getInstancesInClass(String className);
	
	
	/**
	 * Get the underlying WebSailDbpStore object
	 * @return
	 */
	public abstract WebSailDbpStore<? extends OntGenOntologyClass> getDbp();
	
	/**
	 * Get all ontology classes
	 * @return
	 */
	public abstract HashMap<String, ? extends OntologyClass> getOntologyClasses();
	
	/**
	 * Get the set with the names of all ontology classes
	 * @return
	 */
	public abstract Set<String> getOntologClassNames();
	
	/**
	 * 
	 * Get the ontology class object by its "className"
	 * 
	 * @param className
	 * @return
	 */
	public abstract OntologyClass getOntologyClass(String className);
	
	/**
	 * Get the set of subclasses for the class "className"
	 * @param className
	 * @return
	 */
	public abstract Set<String> getSubclasses(String className); 

	/**
	 * Fallback path for titles that are not ontology instances: owl#Thing -> Unknown -> title
	 */
	public ArrayList<ArrayList<String>> getDefaultPath(String title) {
		// Each call builds a new single-path list, so callers may change it. For example, Foo
		// gives [[owl#Thing, Unknown, Foo]]. The title is used exactly as passed.
		ArrayList<ArrayList<String>> defaultPaths = new ArrayList<>();
		ArrayList<String> defaultPath = new ArrayList<>();
		defaultPath.add("owl#Thing");
		defaultPath.add("Unknown");
		defaultPath.add(title);
		defaultPaths.add(defaultPath);
		return defaultPaths;
	}	
}
