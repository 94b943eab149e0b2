package edu.melvatix.websail.context.collection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Gives each distinct object a consecutive index from 0, in the order they are added, and finds
 * the index of an object by hashing. Indices never change once given.
 */
public class HashIndexer<E extends Comparable<E>> extends Indexer<E> {

	private static final long serialVersionUID = 2384512238826741597L;

	private HashMap<E, Integer> indices;
	private E[] objects;
	private int size;

	public HashIndexer(Class<E> type) {
		this(type, null, 16);
	}

	/**
	 * @param initObjects
	 *            objects indexed first, in iteration order; may be null
	 * @param initSize
	 *            expected number of objects
	 */
	@SuppressWarnings("unchecked")
	public HashIndexer(Class<E> type, Collection<E> initObjects, int initSize) {
		int capacity = Math.max(initSize, 1);
		this.indices = new HashMap<E, Integer>(capacity * 4 / 3 + 1);
		this.objects = (E[]) Array.newInstance(type, capacity);
		this.size = 0;
		if (initObjects != null) {
			for (E obj : initObjects) {
				add(obj);
			}
		}
	}

	@Override
	public synchronized E get(int index) {
		if (index < 0 || index >= size) {
			return null;
		}
		return objects[index];
	}

	/**
	 * Returns true if obj was new and got the next index, false if it was already indexed.
	 */
	@Override
	public synchronized boolean add(E obj) {
		if (indices.containsKey(obj)) {
			return false;
		}
		if (size == objects.length) {
			objects = Arrays.copyOf(objects, size * 2);
		}
		objects[size] = obj;
		indices.put(obj, size);
		size++;
		return true;
	}

	@Override
	public synchronized int indexOf(E obj) {
		Integer index = indices.get(obj);
		if (index == null) {
			return -1;
		}
		return index;
	}

	@Override
	public synchronized int gadIndexOf(E obj) {
		add(obj);
		return indices.get(obj);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Iterable<E> getObjects() {
		return asList();
	}

	@Override
	public Iterable<Integer> getKeys() {
		return new AbstractList<Integer>() {
			@Override
			public Integer get(int index) {
				return index;
			}

			@Override
			public int size() {
				return size;
			}
		};
	}

	/**
	 * Writes one "index TAB object" line per object, in index order, and flushes the writer.
	 */
	@Override
	public void writeReadable(BufferedWriter out) throws IOException {
		for (int i = 0; i < size; i++) {
			out.write(i + "\t" + objects[i] + "\n");
		}
		out.flush();
	}

	private List<E> asList() {
		return new AbstractList<E>() {
			@Override
			public E get(int index) {
				return objects[index];
			}

			@Override
			public int size() {
				return size;
			}
		};
	}
}
