package edu.melvatix.websail.datastructure.sketch;

import java.io.Serializable;
import java.util.Random;

/**
 * Count-min sketch: depth rows of width counters. A word adds its count to one counter per row,
 * chosen by that row's hash, and a query returns the smallest of those counters. Estimates are
 * never below the true count; collisions can only raise them. Two sketches built with the same
 * depth, width and seed hash every word to the same counters.
 */
public class CountMinSketch implements Sketch, Serializable {

	private static final long serialVersionUID = 3851093284469208721L;

	private int depth;
	private int width;
	private long seed;
	// One hash seed per row, drawn from seed.
	private long[] rowSeeds;
	private int[][] counts;
	private long total;

	/**
	 * For serializers only.
	 */
	private CountMinSketch() {
	}

	public CountMinSketch(int depth, int width, long seed) {
		if (depth <= 0 || width <= 0) {
			throw new IllegalArgumentException("depth and width must be positive: " + depth + "x" + width);
		}
		this.depth = depth;
		this.width = width;
		this.seed = seed;
		this.counts = new int[depth][width];
		this.rowSeeds = new long[depth];
		Random random = new Random(seed);
		for (int i = 0; i < depth; i++) {
			rowSeeds[i] = random.nextLong();
		}
		this.total = 0;
	}

	@Override
	public void update(String word, int count) {
		long h = hash(word);
		for (int i = 0; i < depth; i++) {
			counts[i][bucket(h, i)] += count;
		}
		total += count;
	}

	@Override
	public int query(String word) {
		long h = hash(word);
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < depth; i++) {
			int c = counts[i][bucket(h, i)];
			if (c < min) {
				min = c;
			}
		}
		return min;
	}

	@Override
	public long total() {
		return total;
	}

	public int getDepth() {
		return depth;
	}

	public int getWidth() {
		return width;
	}

	public long getSeed() {
		return seed;
	}

	private int bucket(long hash, int row) {
		return (int) Long.remainderUnsigned(mix(hash ^ rowSeeds[row]), width);
	}

	/**
	 * 64-bit FNV-1a over the characters of the word.
	 */
	private static long hash(String word) {
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < word.length(); i++) {
			h ^= word.charAt(i);
			h *= 0x100000001b3L;
		}
		return h;
	}

	/**
	 * Bit mixer (splitmix64 finalizer), so that each row seed gives an independent spread.
	 */
	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}
}
