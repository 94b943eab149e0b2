/*
 * Holds one directed link between two nodes with an optional payload. DAGraph assigns its id after
 * construction, and the weight is fixed at 1.0 with no accessor.
 */
package edu.melvatix.websail.utils.ds;

public class Edge<T, T2> {
	String id;

	Node<T> sourceNode;
	Node<T> destinationNode;

	double edgeWeight;

	T2 edgeData;

	public Edge(Node<T> sourceNode, Node<T> destinationNode, T2 edgeData) {
		super();
		this.sourceNode = sourceNode;
		this.destinationNode = destinationNode;
		this.edgeData = edgeData;
		this.edgeWeight = 1.0;
	}

	/**
	 * Leaves edgeData null, which is how DAGraph creates the edges it rewires during a merge.
	 */
	public Edge(Node<T> sourceNode, Node<T> destinationNode) {
		super();
		this.sourceNode = sourceNode;
		this.destinationNode = destinationNode;
		this.edgeWeight = 1.0;
	}

	public Node<T> getSourceNode() {
		return sourceNode;
	}

	public void setSourceNode(Node<T> sourceNode) {
		this.sourceNode = sourceNode;
	}

	public Node<T> getDestinationNode() {
		return destinationNode;
	}

	public void setDestinationNode(Node<T> destinationNode) {
		this.destinationNode = destinationNode;
	}

	public T2 getEdgeData() {
		return edgeData;
	}

	public void setEdgeData(T2 edgeData) {
		this.edgeData = edgeData;
	}

	/**
	 * The id is null until DAGraph.addEdge sets it to "sourceId~destinationId".
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
