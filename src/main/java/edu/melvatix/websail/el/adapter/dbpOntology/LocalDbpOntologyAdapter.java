/*
 * Wraps one process-wide WebSailDbpStore, loaded from OWL and instance files, as a lazily created
 * singleton. The two getInstance methods share one static field, so whichever runs first decides
 * how the store is configured. The query methods all read the store's ontology-class map: leaf
 * classes, class lookup, subclasses and leaf instances. getPaths uses the instance map and
 * SubgraphUtils.
 */
package edu.melvatix.websail.el.adapter.dbpOntology;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.cs.websail.dbpOntology.graph.utils.SubgraphUtils;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LocalDbpOntologyAdapter extends DbpOntologyAdapter {
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed adapter
	 * to other threads.
	 */
	static volatile LocalDbpOntologyAdapter adapter;
	Properties ontologyConfig;
	WebSailDbpStore dbp;
	
	
	private LocalDbpOntologyAdapter(){
		// A failure is rethrown, so no instance is cached and the next getInstance tries again.
		try
		{
			ontologyConfig = new Properties();
			// This constructor reads the keys "owlFile" and "instanceFile" from a fixed relative
			// path, while the Properties constructor expects the "ontology."-prefixed keys.
			try (FileInputStream in = new FileInputStream("./config/ontology.config")) {
				ontologyConfig.load(in);
			}
			String owlFileName = ontologyConfig.getProperty("owlFile");
			String instanceFileName = ontologyConfig.getProperty("instanceFile");
			dbp = new WebSailDbpStore<OntGenOntologyClass>();
			dbp.loadDbpStore(owlFileName, instanceFileName, OntGenOntologyClass.class);
		} catch (IOException e) {
			// Every checked load failure is wrapped in the same unchecked exception, so callers of
			// getInstance need no throws clause.
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	private LocalDbpOntologyAdapter(Properties ontologyConfig){
		try {
			this.ontologyConfig = ontologyConfig;
			String owlFileName = ontologyConfig.getProperty("ontology.owlFile");
			String instanceFileName = ontologyConfig.getProperty("ontology.instanceFile");
			dbp = new WebSailDbpStore<OntGenOntologyClass>();
			dbp.loadDbpStore(owlFileName, instanceFileName, OntGenOntologyClass.class);	
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	
	
	/**
	 * Returns the cached adapter if one exists, even if it was built by getInstance(Properties).
	 */
	public static LocalDbpOntologyAdapter getInstance(){
		if(adapter==null){
			synchronized (LocalDbpOntologyAdapter.class) {
				if(adapter==null){
					adapter = new LocalDbpOntologyAdapter();
				}
			}	
		}
		return adapter;
	}	
	
	
	
	/**
	 * The config argument is used only when no adapter exists yet; later calls ignore it and
	 * return the existing instance.
	 */
	public static LocalDbpOntologyAdapter getInstance(Properties config){
		if(adapter==null){
			synchronized (LocalDbpOntologyAdapter.class) {
				if(adapter==null){
					adapter = new LocalDbpOntologyAdapter(config);
				}
			}	
		}
		return adapter;
	}	

	@Override
	public ArrayList<ArrayList<String>> getPaths(String title) {
		// "New York" becomes "New_York" before matching instance keys. An unknown title then gets
		// the single path owl#Thing, Unknown, New_York.
		title = title.replaceAll(" ", "_");
		if (!dbp.getInstances().containsKey(title)) {
			return getDefaultPath(title);
		}
		return SubgraphUtils.getPathsFromRoot(dbp, title);
	}


	@Override
	public ArrayList<String> getLeafClasses() {
		// The order follows HashMap iteration, so it is unspecified.
		ArrayList<String> leafClasses = new ArrayList<String>();
		HashMap<String, OntologyClass> map = dbp.getOntology().getOntologyClasses();
		for(Map.Entry<String, OntologyClass> e : map.entrySet()){
			if(e.getValue().isLeaf()){
				leafClasses.add(e.getKey());
			}
		}
		return leafClasses;
	}


	@Override
	public ArrayList<String> getInstancesInClass(String className) {
		OntologyClass c = (OntologyClass) dbp.getOntology().getOntologyClasses().get(className);
		// An unknown class yields an empty list rather than null. Otherwise the result is a new
		// list copied from the class's leaf instances.
		if(c==null){
			return new ArrayList<String>();
		}else {
			return new ArrayList<String>(c.getLeafInstances());
		}
	}


	@Override
	public WebSailDbpStore<? extends OntGenOntologyClass> getDbp() {
		return this.dbp;
	}


	@Override
	public HashMap<String, ? extends OntologyClass> getOntologyClasses() {
		return this.dbp.getOntology().getOntologyClasses();
	}


	@Override
	public Set<String> getOntologClassNames() {
		// keySet is a view of the map returned by the store.
		return this.dbp.getOntology().getOntologyClasses().keySet();
	}


	@Override
	public OntologyClass getOntologyClass(String className) {
		return (OntologyClass) this.dbp.getOntology().getOntologyClasses().get(className);
	}


	@Override
	public Set<String> getSubclasses(String className) {
		// Expects a known className. Unlike getInstancesInClass, there is no null check before
		// getSubClasses is called.
		OntologyClass ontoClass = (OntologyClass) this.dbp.getOntology().getOntologyClasses().get(className);
		return ontoClass.getSubClasses();
	}
}
