/*
 * Checks CountMinSketch in two regimes: in a narrow table each query is at least the true count
 * and total() sums all weights, while in a very wide table counts come back exact and equal seeds
 * hash alike.
 */
package edu.melvatix.websail.datastructure.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountMinSketchTest {

	@Test
	public void estimatesNeverFallBelowTheTrueCount() {
		// 200 words in 16 columns must collide; the minimum over rows can only overestimate.
		CountMinSketch sk = new CountMinSketch(4, 16, 7L);
		for (int i = 0; i < 200; i++) {
			sk.update("w" + i, i % 5 + 1);
		}
		for (int i = 0; i < 200; i++) {
			assertTrue(sk.query("w" + i) >= i % 5 + 1);
		}
		// Weights cycle 1 to 5 across 200 words, 40 times each, so the total is 40 × 15 = 600.
		assertEquals(600, sk.total());
	}

	@Test
	public void wideSketchCountsExactlyAndSameSeedHashesAlike() {
		CountMinSketch a = new CountMinSketch(8, 512 * 1024, 110886L);
		CountMinSketch b = new CountMinSketch(8, 512 * 1024, 110886L);
		a.update("snow", 3);
		a.update("snow", 2);
		a.update("wind", 1);
		b.update("snow", 5);
		assertEquals(5, a.query("snow"));
		assertEquals(1, a.query("wind"));
		assertEquals(0, a.query("kytughm"));
		assertEquals(a.query("snow"), b.query("snow"));
	}
}
