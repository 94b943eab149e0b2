package edu.melvatix.websail.datastructure.trie.ds;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Trie node. V is the value stored at the node, K the key of the edge to each child (for the
 * surface trie, the id of the next token) and E the endpoint, which is set only on nodes where a
 * complete entry ends.
 */
public class Node<V, K, E> implements Serializable {

	private static final long serialVersionUID = 1L;

	private V value;
	private HashMap<K, Node<V, K, E>> children = new HashMap<K, Node<V, K, E>>();
	private E endpoint;

	public Node() {
	}

	public Node(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public boolean hasChild(K key) {
		return children.containsKey(key);
	}

	/**
	 * Returns null when there is no edge with this key.
	 */
	public Node<V, K, E> getChild(K key) {
		return children.get(key);
	}

	/**
	 * Returns the child under key, creating an empty one first if there is none.
	 */
	public Node<V, K, E> addChild(K key) {
		Node<V, K, E> child = children.get(key);
		if (child == null) {
			child = new Node<V, K, E>();
			children.put(key, child);
		}
		return child;
	}

	public HashMap<K, Node<V, K, E>> getChildren() {
		return children;
	}

	/**
	 * Null unless an entry ends at this node.
	 */
	public E getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(E endpoint) {
		this.endpoint = endpoint;
	}
}
