package edu.melvatix.websail.utils.ds;

import java.util.HashMap;

/**
 * A trie node that maps edge labels to child nodes. Its counter starts at 0 and compareTo orders
 * nodes by it, so sorting puts lower counts first.
 */
public class SuffixTreeNode<T> implements Comparable<SuffixTreeNode<T>> {

    T nodeData;

    HashMap<String, String> keyValPairs = new HashMap<String, String>();
    Integer totalCount;

    public HashMap<String, SuffixTreeNode<T>> getChildren() {
        return children;
    }

    public void setChildren(HashMap<String, SuffixTreeNode<T>> children) {
        this.children = children;
    }

    HashMap<String, SuffixTreeNode<T>> children = new HashMap<String, SuffixTreeNode<T>>();

    public SuffixTreeNode() {
        totalCount = 0;
    }

    public void increment()
    {
        totalCount++;
    }

    /**
     * Returns null for an unknown label, which is what tells addSuffix to stop descending.
     */
    public SuffixTreeNode<T> getChildNode(String edgeLabel) {
        return children.get(edgeLabel);
    }

    public boolean hasEdge(String edgeLabel)
    {
        if(children.get(edgeLabel) != null)
            return true;

        return false;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public T getNodeData() {
        return nodeData;
    }

    public void setNodeData(T nodeData) {
        this.nodeData = nodeData;
    }

    /**
     * Never replaces an existing child: a label that is already taken returns false and the given
     * node is discarded. The cast is unchecked, so the node is stored whatever its type argument.
     */
    public boolean addChildNode(String edgeLabel, SuffixTreeNode<?> newNode) {
        if (getChildNode(edgeLabel) != null) {
            return false;
        }

        children.put(edgeLabel, (SuffixTreeNode<T>) newNode);
        return true;
    }

    @Override
    public int compareTo(SuffixTreeNode<T> o) {
        if (this.totalCount < o.totalCount)
            return -1;

        if (this.totalCount > o.totalCount)
            return 1;

        return 0;
    }

    public void deleteEdge(String key) {
        children.remove(key);
    }
}
