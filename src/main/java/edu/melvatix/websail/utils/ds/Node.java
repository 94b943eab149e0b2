package edu.melvatix.websail.utils.ds;

/**
 * Node of a DAGraph: a unique id, its data and the level that DAGraph.topologicalSorting gives it.
 */
public class Node<T> {

	String id;
	T data;
	int topologicalLevel = -1;

	public Node(String id, T data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public int getTopologicalLevel() {
		return topologicalLevel;
	}

	public void setTopologicalLevel(int topologicalLevel) {
		this.topologicalLevel = topologicalLevel;
	}
}
