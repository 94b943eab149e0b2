/*
 * Holds a candidate's ontology paths, both predicted and gold, and indexes each set of paths into
 * a map from every node to the nodes that directly follow it. The two path setters fill those
 * maps, so both must be called, and nodeName set, before isCorrect gives a meaningful answer.
 * isCorrect then asks whether nodeName has at least one successor that the predicted and gold
 * paths share. An empty path list is replaced by a default path that starts with "Unknown".
 */
package edu.melvatix.websail.el.models.candidate;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Ontology candidate which has a node name
 * 
 */
public class OntologyCandidate extends Candidate {
	
	/**
	 * The node whose successors isCorrect compares; if it is null or absent from either map,
	 * isCorrect returns false.
	 */
	String nodeName;
	ArrayList<ArrayList<String>> candidatePaths;
	ArrayList<ArrayList<String>> goldCandidatePaths;
	/**
	 * Maps every node on any candidate path to its direct successors, and a node that only ends
	 * paths maps to an empty set. setNextNodes never clears it, so a second setter call merges the
	 * new paths with the old ones.
	 */
	HashMap<String, HashSet<String>> candidatePathNextNode = new HashMap<String, HashSet<String>>();
	HashMap<String, HashSet<String>> goldCandidatePathNextNode = new HashMap<String, HashSet<String>>();

	private HashMap<String, HashMap<String, FeatureValue>> ontologyFeatureGroups = new HashMap<String, HashMap<String, FeatureValue>>();
	
	public OntologyCandidate(Candidate c) {
		super(c);
	}
	
	public OntologyCandidate(int titleId, String title) {
		super(titleId, title);
	}
	
	public OntologyCandidate(Mention mention, String title, int titleId) {
		super(mention, title, titleId);
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public ArrayList<ArrayList<String>> getCandidatePaths() {
		return candidatePaths;
	}

	public void setCandidatePaths(ArrayList<ArrayList<String>> candidatePaths, String title) {
		
		// Adds to the caller's own list: empty input becomes [Unknown, title], giving Unknown ->
		// {title} and title -> {}.
		if (candidatePaths.size() == 0) {
			ArrayList<String> defaultPath = new ArrayList<>();
			defaultPath.add("Unknown");
			defaultPath.add(title);
			candidatePaths.add(defaultPath);
		}
		this.candidatePaths = candidatePaths;
		
		setNextNodes(this.candidatePaths, candidatePathNextNode);
	}
	
	public boolean isNodeInCandidatePath(String nodeName) {
		return candidatePathNextNode.containsKey(nodeName);
	}
	
	@Override
	public boolean isCorrect() {
		
		// Example: candidate [A,B,C], gold [A,B,D]; for nodeName B the successors are {C} and {D},
		// so false; for A both are {B}, so true.
		HashSet<String> goldNodeNext = goldCandidatePathNextNode.get(nodeName);
		HashSet<String> candidateNodeNext = candidatePathNextNode.get(nodeName);
		
		if (candidateNodeNext == null || goldNodeNext == null) {
			return false;
		}
		for (String node : goldNodeNext) {
			if (candidateNodeNext.contains(node)) {
				return true;
			}
				
		}
		
		return false;
		
	}

	public ArrayList<ArrayList<String>> getGoldCandidatePaths() {
		return goldCandidatePaths;
	}

	public void setGoldCandidatePaths(ArrayList<ArrayList<String>> goldCandidatePaths) {
		
		// The gold default has no title, so Unknown maps to an empty set and can never make
		// isCorrect true.
		if (goldCandidatePaths.size() == 0) {
			ArrayList<String> defaultPath = new ArrayList<>();
			defaultPath.add("Unknown");
			goldCandidatePaths.add(defaultPath);
		}
		
		this.goldCandidatePaths = goldCandidatePaths;
		setNextNodes(this.goldCandidatePaths, goldCandidatePathNextNode);
	}
	
	private void setNextNodes(ArrayList<ArrayList<String>> paths, HashMap<String, HashSet<String>> nextNodesMap) {
		for (ArrayList<String> path : paths) {
			for (int i = 0; i < path.size(); i++) {
				if (!nextNodesMap.containsKey(path.get(i))) {
					nextNodesMap.put(path.get(i), new HashSet<String>());
				}
				if (i < path.size() - 1) {
					nextNodesMap.get(path.get(i)).add(path.get(i+1));
				}
			}
		}
	}
	
	public HashSet<String> getGoldCandidateNextNode(String currNode) {
		return this.goldCandidatePathNextNode.get(currNode);
	}
	
	public HashSet<String>  getCandidateNextNode(String currNode) {
		return this.candidatePathNextNode.get(currNode);
	}
	
	public boolean goldPathContainsClass(String className) {
		return goldCandidatePathNextNode.containsKey(className);
	}
	
	public HashMap<String, HashMap<String, FeatureValue>> getOntologyFeatureGroups() {
		return ontologyFeatureGroups;
	}


	public void setOntologyFeatureGroups(HashMap<String, HashMap<String, FeatureValue>> ontologyFeatureGroups) {
		this.ontologyFeatureGroups = ontologyFeatureGroups;
	}


}
