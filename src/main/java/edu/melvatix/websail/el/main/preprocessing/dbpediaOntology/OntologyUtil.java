package edu.melvatix.websail.el.main.preprocessing.dbpediaOntology;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.cs.websail.dbpOntology.graph.utils.SubgraphUtils;
import edu.melvatix.websail.el.models.candidate.Candidate;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Ontology look-ups shared by the back-off feature extractors.
 */
public class OntologyUtil {
	public static final String UNKNOWN_CLASS = "Unknown";

	public static Logger logger = Logger.getLogger(OntologyUtil.class.getName());

	/**
	 * The ontology class just above the title, taken from its deepest path from the root (the
	 * first such path on a tie). Spaces in the title count as underscores. A title that is not an
	 * instance gets Unknown when unknownForMissing is set (the class that instance files give to
	 * titles without a type), else the root owl#Thing.
	 */
	public static String getParent(String title, WebSailDbpStore<? extends OntologyClass> dbp,
			Candidate candidate, boolean unknownForMissing) {
		title = title.replaceAll(" ", "_");
		ArrayList<ArrayList<String>> paths = SubgraphUtils.getPathsFromRoot(dbp, title);
		ArrayList<String> deepest = null;
		for (ArrayList<String> path : paths) {
			if (deepest == null || path.size() > deepest.size()) {
				deepest = path;
			}
		}
		if (deepest == null || deepest.size() < 2) {
			logger.fine("No ontology class for candidate " + title
					+ (candidate == null ? "" : " (" + candidate.getTitleId() + ")"));
			return unknownForMissing ? UNKNOWN_CLASS : WebSailDbpStore.ROOT;
		}
		return deepest.get(deepest.size() - 2);
	}
}
