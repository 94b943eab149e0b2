/*
 * Stores a directed acyclic graph. Nodes are kept by id, and edges are keyed
 * "sourceId~destinationId" with per-node lists of outgoing and incoming edge ids that are kept in
 * step with the edge map. addEdge refuses any edge whose destination already reaches its source,
 * using a unit-weight Dijkstra search whose results sit in the shared distances and parent maps.
 * Deletion and merging go through deleteEdge, so the edge map and both adjacency maps change
 * together. topologicalSorting assigns each node reachable from a start id its hop level.
 */
package edu.melvatix.websail.utils.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class DAGraph<T, T2> {
	HashMap<String, Node<T>> idNodeMap = new HashMap<String, Node<T>>();
	HashMap<String, Edge<T, T2>> idEdgeMap = new HashMap<String, Edge<T, T2>>();

	/**
	 * Maps a source node id to the ids of its outgoing edges; an entry is absent until the node
	 * gains its first child edge, so getChildren can return null.
	 */
	HashMap<String, ArrayList<String>> nodeChildren = new HashMap<String, ArrayList<String>>();
	/**
	 * Maps a destination node id to the ids of its incoming edges; like nodeChildren, an entry
	 * exists only once an edge has been added.
	 */
	HashMap<String, ArrayList<String>> nodeParents = new HashMap<String, ArrayList<String>>();

	/**
	 * Holds the results of the most recent shortest-path search and is cleared at the start of
	 * each getShortestPathBetween call.
	 */
	HashMap<String, Integer> distances = new HashMap<String, Integer>();
	/**
	 * Maps each node reached by the latest search to its predecessor on the shortest path.
	 */
	HashMap<String, String> parent = new HashMap<String, String>();
	HashMap<String, Integer> allPairsShortestPaths = new HashMap<String, Integer>();

	/**
	 * This field is static, so setStartNodeID on any graph changes the value seen through every
	 * graph.
	 */
	static String START_NODE_ID = "";

	/**
	 * Returns false and keeps the existing node when the id is already registered.
	 */
	public boolean addNode(Node<T> node) {
		String id = node.getId();
		if (idNodeMap.containsKey(id)) {
			return false;
		}

		idNodeMap.put(id, node);

		return true;
	}

	public Node<T> getNodeForID(String id) {
		return idNodeMap.get(id);
	}

	public boolean addEdge(Node<T> source, Node<T> destination, T2 edgePayload) {
		Edge<T, T2> e = new Edge<T, T2>(source, destination, edgePayload);

		return addEdge(e);
	}

	public boolean addEdge(Node<T> source, Node<T> destination) {
		Edge<T, T2> e = new Edge<T, T2>(source, destination);

		return addEdge(e);
	}

	/**
	 * The id is built from the endpoint ids, so at most one edge exists per ordered pair of nodes.
	 */
	private boolean addEdge(Edge<T, T2> edge) {
		String edgeID = edge.getSourceNode().getId() + "~" + edge.getDestinationNode().getId();
		edge.setId(edgeID);

		if (!isEdgeSafe(edge)) {
			return false;
		}

		// Re-adding an existing pair passes the cycle check, since its reverse path cannot exist,
		// and reports success while leaving the stored edge and its payload unchanged.
		if (idEdgeMap.containsKey(edgeID)) {
			return true;
		}

		idEdgeMap.put(edgeID, edge);

		String sourceNodeId = edge.getSourceNode().getId();
		if (nodeChildren.get(sourceNodeId) == null) {
			nodeChildren.put(sourceNodeId, new ArrayList<String>());
		}
		nodeChildren.get(sourceNodeId).add(edgeID);

		String parentNodeId = edge.getDestinationNode().getId();
		if (nodeParents.get(parentNodeId) == null) {
			nodeParents.put(parentNodeId, new ArrayList<String>());
		}
		nodeParents.get(parentNodeId).add(edgeID);

		return true;
	}

	// An edge is rejected if the destination already reaches the source, since it would close a cycle
	private boolean isEdgeSafe(Edge<T, T2> edge) {
		String sourceID = edge.getSourceNode().getId();
		String destinationID = edge.getDestinationNode().getId();

		// A self-loop is refused too: when source and destination are both x, the search returns
		// [x], which has size 1.
		ArrayList<String> path = getShortestPathBetween(destinationID, sourceID);

		if (path.size() > 0)
			return false;

		return true;
	}

	public Edge<T, T2> getEdge(String id) {
		return idEdgeMap.get(id);
	}

	/**
	 * Outgoing and then incoming edges are removed through deleteEdge before the node's own
	 * entries. The lists are cloned because deleteEdge removes ids from these same lists inside
	 * the loop.
	 */
	public void deleteNode(String id) {
		ArrayList<String> childNeighbors = nodeChildren.get(id);
		ArrayList<String> parentNeighbors = nodeParents.get(id);

		if (childNeighbors != null) {
			childNeighbors = (ArrayList<String>) childNeighbors.clone();

			for (int i = 0; i < childNeighbors.size(); ++i) {
				String eid = childNeighbors.get(i);
				deleteEdge(id, idEdgeMap.get(eid).getDestinationNode().getId());
			}
		}

		if (parentNeighbors != null) {
			parentNeighbors = (ArrayList<String>) parentNeighbors.clone();

			for (int j = 0; j < parentNeighbors.size(); ++j) {
				String eid = parentNeighbors.get(j);
				deleteEdge(idEdgeMap.get(eid).getSourceNode().getId(), id);
			}
		}

		nodeChildren.remove(id);
		nodeParents.remove(id);
		idNodeMap.remove(id);
	}

	/**
	 * Precondition: sourceID must have a child list and destinationID a parent list, because both
	 * lists are dereferenced. Removing an id that is not in them changes nothing.
	 */
	public void deleteEdge(String sourceID, String destinationID) {
		String edgeID = sourceID + "~" + destinationID;
		nodeChildren.get(sourceID).remove(sourceID + "~" + destinationID);
		idEdgeMap.remove(edgeID);
		nodeParents.get(destinationID).remove(sourceID + "~" + destinationID);
	}

	public boolean areAdjacent(String sourceID, String destinationID) {
		String edgeID = sourceID + "~" + destinationID;

		if (idEdgeMap.containsKey(edgeID)) {
			return true;
		}

		return false;
	}

	public ArrayList<String> getChildren(String id) {
		return nodeChildren.get(id);
	}

	public ArrayList<String> getParents(String id) {
		return nodeParents.get(id);
	}

	/**
	 * Returns the node ids from sourceID to destinationID inclusive, or an empty list when no path
	 * exists; length is counted in edges.
	 */
	public ArrayList<String> getShortestPathBetween(String sourceID, String destinationID) {
		distances.clear();
		parent.clear();

		djikstrasShortestPath(sourceID, destinationID);
		return getShortestPathDesc(sourceID, destinationID);
	}

	/**
	 * Follows parent links back from destinationID and reverses them. With edges a→b and b→c, a
	 * search from a to c collects [c, b, a] and returns [a, b, c]. If the chain never meets
	 * sourceID, the result is empty.
	 */
	private ArrayList<String> getShortestPathDesc(String sourceID, String destinationID) {
		ArrayList<String> path = new ArrayList<String>();
		boolean foundPath = false;
		String prevID = destinationID;

		while (prevID != null) {
			path.add(prevID);

			if (prevID.equalsIgnoreCase(sourceID)) {
				foundPath = true;
			}

			prevID = parent.get(prevID);
		}

		Collections.reverse(path);

		if (foundPath) {
			return path;
		}

		return new ArrayList<String>();
	}

	/**
	 * Runs a Dijkstra search in O(V²) with every edge counting 1. Each round settles the unsettled
	 * node with the smallest distance and relaxes its outgoing edges, recording predecessors in
	 * parent. Only ids registered through addNode are candidates.
	 */
	private void djikstrasShortestPath(String sourceID, String destinationID) {
		ArrayList<String> nodeIds = new ArrayList<String>(idNodeMap.keySet());

		for (int i = 0; i < nodeIds.size(); ++i) {
			distances.put(nodeIds.get(i), Integer.MAX_VALUE);
		}

		distances.put(sourceID, 0);

		while (nodeIds.size() > 0) {
			int getMinDistIdx = getMinimumDistanceNodeIdx(nodeIds);

			String minNodeID = nodeIds.get(getMinDistIdx);
			int minNodeDist = distances.get(minNodeID).intValue();

			// Once the smallest remaining distance is infinite, every node left is unreachable
			// from sourceID, so the search stops.
			if (minNodeDist == Integer.MAX_VALUE) {
				break;
			}

			nodeIds.remove(getMinDistIdx);

			ArrayList<String> children = getChildren(minNodeID);

			if (children == null)
				continue;

			for (int i = 0; i < children.size(); ++i) {
				int newDist = minNodeDist + 1;
				String neighborID = idEdgeMap.get(children.get(i)).getDestinationNode().getId();

				if (newDist < distances.get(neighborID).intValue()) {
					distances.put(neighborID, newDist);
					parent.put(neighborID, minNodeID);
				}
			}
		}
	}

	/**
	 * Returns the first index holding the smallest distance. When every remaining distance is
	 * Integer.MAX_VALUE the test never passes and it returns 0, which the caller then reads as
	 * unreachable.
	 */
	private int getMinimumDistanceNodeIdx(ArrayList<String> nodeIds) {
		int minDist = Integer.MAX_VALUE;
		int minIdx = 0;

		for (int i = 0; i < nodeIds.size(); ++i) {
			if (minDist > distances.get(nodeIds.get(i)).intValue()) {
				minIdx = i;
				minDist = distances.get(nodeIds.get(i)).intValue();
			}
		}

		return minIdx;
	}

	/**
	 * Works breadth-first from startID, so a node's level is its fewest-hops distance, and the
	 * level is also written into the node. With edges a→b, b→c and a→c, the levels are a 0, b 1
	 * and c 1. Nodes that cannot be reached get no entry.
	 */
	public HashMap<String, Integer> topologicalSorting(String startID) {
		HashMap<String, Integer> topologicalLevels = new HashMap<String, Integer>();

		Queue<String> toVisit = new LinkedList<String>();
		HashMap<String, Integer> isVisited = new HashMap<String, Integer>();

		toVisit.add(startID);
		// "%" marks the end of a level in the queue
		toVisit.add("%");

		int currLevel = 0;
		while (toVisit.size() > 0) {
			String curr = toVisit.poll();

			// The marker raises the level and is re-queued only while nodes remain, so the loop
			// ends after the last level.
			if (curr.equalsIgnoreCase("%")) {
				++currLevel;
				if (toVisit.size() > 0)
					toVisit.add("%");
			} else {
				topologicalLevels.put(curr, currLevel);
				idNodeMap.get(curr).setTopologicalLevel(currLevel);
			}

			ArrayList<String> nbrs = nodeChildren.get(curr);
			if (nbrs == null)
				continue;

			for (int i = 0; i < nbrs.size(); ++i) {
				String nbrID = idEdgeMap.get(nbrs.get(i)).getDestinationNode().getId();
				// Marking a node when it is queued stops a node reached by several edges from
				// being queued twice.
				if (isVisited.get(nbrID) == null) {
					isVisited.put(nbrID, 1);
					toVisit.add(nbrID);
				}
			}

		}

		return topologicalLevels;
	}

	/**
	 * Keeps node1 with newData, rewires node2's incoming edges to end at node1 and its outgoing
	 * edges to start at node1, then deletes node2, and always returns true. Edges between the two
	 * nodes are dropped instead of becoming self-loops. Rewired edges carry no payload, and any
	 * that addEdge refuses as closing a cycle is not added.
	 */
	public boolean mergeNodes(String node1Id, String node2Id, T newData) {
		getNodeForID(node1Id).setData(newData);

		ArrayList<String> nodeIds = getParents(node2Id);

		if (nodeIds != null && nodeIds.size() > 0) {
			// The list is cloned because deleteEdge shrinks node2's parent list while this loop
			// runs.
			ArrayList<String> node2Parents = (ArrayList<String>) nodeIds.clone();

			for (int i = 0; i < node2Parents.size(); ++i) {
				Edge<T, T2> e = idEdgeMap.get(node2Parents.get(i));

				if (e != null) {
					String parentID = e.getSourceNode().getId();
					deleteEdge(parentID, node2Id);

					if (!parentID.equalsIgnoreCase(node1Id)) {
						addEdge(getNodeForID(parentID), getNodeForID(node1Id));
					}
				}
			}
		}

		nodeIds = getChildren(node2Id);

		if (nodeIds != null && nodeIds.size() > 0) {
			ArrayList<String> node2Children = (ArrayList<String>) nodeIds.clone();

			for (int i = 0; i < node2Children.size(); ++i) {
				Edge<T, T2> e = idEdgeMap.get(node2Children.get(i));

				if (e != null) {
					String childID = e.getDestinationNode().getId();
					deleteEdge(node2Id, childID);

					if (!childID.equalsIgnoreCase(node1Id)) {
						addEdge(getNodeForID(node1Id), getNodeForID(childID));
					}
				}
			}
		}

		deleteNode(node2Id);

		return true;
	}

	/**
	 * Removes only the node's outgoing edges; its incoming edges and the node itself stay.
	 */
	public void deleteAllEdges(String nodeID) {
		ArrayList<String> edgeList = getChildren(nodeID);

		if (edgeList == null || edgeList.size() == 0) {
			return;
		}

		// deleteEdge removes entries from the child list, so iterate over a copy
		edgeList = (ArrayList<String>) edgeList.clone();

		for (int i = 0; i < edgeList.size(); ++i) {
			String sourceID = getEdge(edgeList.get(i)).getSourceNode().getId();
			String destinationID = getEdge(edgeList.get(i)).getDestinationNode().getId();

			deleteEdge(sourceID, destinationID);
		}
	}

	/**
	 * Returns the live map, so changes made through it bypass addNode's duplicate check.
	 */
	public HashMap<String, Node<T>> getIdNodeMap() {
		return idNodeMap;
	}

	/**
	 * Replaces only the node map; the edge map and adjacency lists are left as they were.
	 */
	public void setIdNodeMap(HashMap<String, Node<T>> idNodeMap) {
		this.idNodeMap = idNodeMap;
	}

	public static String getStartNodeID() {
		return START_NODE_ID;
	}

	public void setStartNodeID(String startNodeID) {
		START_NODE_ID = startNodeID;
	}
}
