/*
 * Builds a word-level suffix trie. listOfSuffixes turns a delimited string into its suffixes, each
 * ending in a "$" token, and addSuffix inserts a suffix token by token, one child node per token.
 */
package edu.melvatix.websail.utils.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SuffixTree<T> {

	SuffixTreeNode<T> root;

	public SuffixTree(SuffixTreeNode<T> root) {
		this.root = root;
	}

	/**
	 * The delimiter acts as a regular expression for split but is joined back literally. For
	 * example, "a b" with delimiter " " becomes "a b $", splits into [a, b, $], and yields ["$",
	 * "b $", "a b $"].
	 */
	public ArrayList<String> listOfSuffixes(String data, String delimiter) {
		data += delimiter + "$";

		String[] parts = data.split(delimiter);
		ArrayList<String> suffixes = new ArrayList<String>();

		int lastIdx = parts.length - 1;
		String currentSuffix = "";

		for (int i = lastIdx; i >= 0; --i) {
			if (currentSuffix.equalsIgnoreCase("")) {
				currentSuffix = parts[i];
			} else {
				currentSuffix = parts[i] + delimiter + currentSuffix;
			}

			suffixes.add(currentSuffix);
		}

		return suffixes;
	}

	public void addSuffixList(ArrayList<String> suffixes) {
		for (int i = 0; i < suffixes.size(); ++i) {
			addSuffix(suffixes.get(i));
		}
	}

	/**
	 * Descends while the tokens match existing children, then creates nodes for the remaining
	 * tokens. Adding "a b $" twice leaves the tree unchanged, because addChildNode keeps the
	 * existing $ child, and no counts are incremented.
	 */
	public void addSuffix(String suffix) {
		String[] edges = suffix.split(" ");

		int i = 0;
		String edgeLabel = edges[i];
		SuffixTreeNode<?> currNode = root;

		while ((currNode.getChildNode(edgeLabel) != null) && i < edges.length - 1) {
			currNode = currNode.getChildNode(edgeLabel);
			++i;
			edgeLabel = edges[i];
		}

		for (int k = i; k < edges.length; ++k) {
			edgeLabel = edges[k];
			SuffixTreeNode<T> newNode = new SuffixTreeNode<T>();
			currNode.addChildNode(edgeLabel, newNode);
			currNode = currNode.getChildNode(edgeLabel);
		}
	}

	public SuffixTreeNode<T> getRoot() {
		return root;
	}

	public void traverseSuffixTree() {
		traverseHelper(root, 0);
	}

	private void traverseHelper(SuffixTreeNode<T> node, int depth) {
		if (node == null)
			return;

		++depth;
		for (Map.Entry<String, SuffixTreeNode<T>> e : node.getChildren().entrySet()) {
			String edge = e.getKey();
			System.out.println(depth + "\t" + edge);

			traverseHelper(e.getValue(), depth);
		}
	}

	/**
	 * Returns one label list per leaf, ordered from leaf to node because each label is appended
	 * after its subtree. For node→a→b the result is [[b, a]].
	 */
	public ArrayList<ArrayList<String>> getAllPathsFrom(SuffixTreeNode<T> node) {
		ArrayList<ArrayList<String>> results = new ArrayList<ArrayList<String>>();

		HashMap<String, SuffixTreeNode<T>> children = node.getChildren();
		for (Map.Entry<String, SuffixTreeNode<T>> e : children.entrySet()) {
			ArrayList<ArrayList<String>> temp = getAllPathsFrom(e.getValue());

			if (temp.size() == 0) {
				ArrayList<String> t = new ArrayList<String>();
				t.add(e.getKey());
				results.add(t);
				continue;
			}

			for (int i = 0; i < temp.size(); ++i) {
				temp.get(i).add(e.getKey());
				results.add(temp.get(i));
			}
		}

		return results;
	}
}
