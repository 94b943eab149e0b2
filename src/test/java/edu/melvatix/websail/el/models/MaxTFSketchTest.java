/*
 * Checks that MaxTFSketch tracks the word with the highest running count. City 2 and river 3 pick
 * river; city again reaches 4 and takes over, and the sketch total becomes 2 + 3 + 2 = 7.
 */
package edu.melvatix.websail.el.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import edu.melvatix.websail.datastructure.sketch.CountMinSketch;

public class MaxTFSketchTest {

	@Test
	public void updateKeepsWordOfHighestFrequency() {
		MaxTFSketch sk = new MaxTFSketch(new CountMinSketch(4, 1024, 7L));
		sk.update("city", 2);
		sk.update("river", 3);
		assertEquals("river", sk.getWord());
		sk.update("city", 2);
		assertEquals("city", sk.getWord());
		assertEquals(4, sk.getMax());
		assertEquals(7L, sk.getSketch().total());
	}
}
