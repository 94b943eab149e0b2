package edu.melvatix.cs.websail.dbpOntology.graph.utils;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;

import java.util.ArrayList;
import java.util.HashSet;

public class SubgraphUtils {

	/**
	 * Every path from the root down to the title through one of its most specific types, e.g.
	 * [owl#Thing, Place, PopulatedPlace, Country, Denmark]. A class with several parents gives
	 * one path per route. A title that is not an instance gives an empty list.
	 */
	public static ArrayList<ArrayList<String>> getPathsFromRoot(
			WebSailDbpStore<? extends OntologyClass> dbp, String title) {
		ArrayList<ArrayList<String>> paths = new ArrayList<ArrayList<String>>();
		HashSet<String> leafClasses = dbp.getLeafClassesOfInstance(title);
		if (leafClasses == null) {
			return paths;
		}
		for (String leaf : leafClasses) {
			ArrayList<String> upward = new ArrayList<String>();
			upward.add(title);
			collectUpward(dbp, leaf, upward, paths);
		}
		return paths;
	}

	/**
	 * upward holds the nodes from the title up to (not yet including) className; a path is
	 * finished at a class without parents. A class already on the path is not entered again.
	 */
	private static void collectUpward(WebSailDbpStore<? extends OntologyClass> dbp,
			String className, ArrayList<String> upward, ArrayList<ArrayList<String>> paths) {
		if (upward.contains(className)) {
			return;
		}
		upward.add(className);
		OntologyClass c = dbp.getOntology().getOntologyClasses().get(className);
		if (c == null || c.getParentClasses().isEmpty()) {
			ArrayList<String> path = new ArrayList<String>(upward.size());
			for (int i = upward.size() - 1; i >= 0; i--) {
				path.add(upward.get(i));
			}
			paths.add(path);
		} else {
			for (String parent : c.getParentClasses()) {
				collectUpward(dbp, parent, upward, paths);
			}
		}
		upward.remove(upward.size() - 1);
	}
}
