package edu.melvatix.websail.el.models;

import edu.melvatix.websail.datastructure.sketch.Sketch;

/**
 * A sketch of the term frequencies of a text (or of the texts around a title), with the word of
 * highest frequency and that frequency, as far as the sketch estimates them.
 */
public class MaxTFSketch {

	private String word;
	private int max;
	private Sketch sketch;

	public MaxTFSketch() {
	}

	public MaxTFSketch(Sketch sketch) {
		this.sketch = sketch;
	}

	/**
	 * Adds count to word in the sketch; word becomes the max word when its estimated frequency
	 * passes the current max.
	 */
	public void update(String word, int count) {
		sketch.update(word, count);
		int tf = sketch.query(word);
		if (tf > max || this.word == null) {
			this.max = tf;
			this.word = word;
		}
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public Sketch getSketch() {
		return sketch;
	}

	public void setSketch(Sketch sketch) {
		this.sketch = sketch;
	}
}
