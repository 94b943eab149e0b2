/*
 * Abstract two-way mapping between comparable objects and integer indices, with lookup both ways,
 * insertion, key and object iteration and a readable text dump; get(E) finds the object's index
 * and returns the object stored there, or null if it is absent.
 */
package edu.melvatix.websail.context.collection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;

public abstract class Indexer<E extends Comparable<E>> implements Serializable {

	private static final long serialVersionUID = -6817852226827112575L;

	public abstract E get(int index);

	public E get(E obj) {
		int index = indexOf(obj);
		if (index == -1) {
			return null;
		}
		return get(index);
	}

	public abstract boolean add(E obj);

	public abstract int indexOf(E obj);

	/**
	 * Like indexOf(), but automatically generate new index if none is found
	 */
	public abstract int gadIndexOf(E obj);

	public abstract int size();

	public abstract Iterable<E> getObjects();

	public abstract Iterable<Integer> getKeys();

	public abstract void writeReadable(BufferedWriter out) throws IOException;

}
