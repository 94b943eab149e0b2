package edu.melvatix.websail.datastructure.sketch;

/**
 * A summary of word counts that answers approximate count queries in fixed memory.
 */
public interface Sketch {

	/**
	 * Adds count occurrences of word.
	 */
	public void update(String word, int count);

	/**
	 * Returns the estimated count of word; 0 for a word that was never added unless it collides.
	 */
	public int query(String word);

	/**
	 * Returns the sum of all counts added so far.
	 */
	public long total();
}
