/*
 * Loads an ontology file and an instance file, named by the first and second command-line
 * arguments, into a store. It then prints the paths from the root for two fixed resource names.
 */
package edu.melvatix.cs.websail.dbpOntology.main;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.cs.websail.dbpOntology.graph.utils.SubgraphUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Driver {
    public static void main(String[] args)
            throws ParserConfigurationException, SAXException, IOException,
            IllegalAccessException, ClassNotFoundException, InstantiationException {
        String owlFileName = args[0];
        String instanceFileName = args[1];
        final WebSailDbpStore<OntologyClass> dbp = new WebSailDbpStore<>();
        // The store must be loaded before the path lookups below, which read from it.
        dbp.loadDbpStore(owlFileName, instanceFileName, OntologyClass.class);
        System.out.println(SubgraphUtils.getPathsFromRoot(dbp, "2011%E2%80%9312_Kansas_Magic_season"));
        System.out.println(SubgraphUtils.getPathsFromRoot(dbp, "Denmark"));
    }
}
