/*
 * Runs TryLA4J.main with output captured as UTF-8 and expects the whole output to be one number
 * equal to -1 within 1e-9.
 */
package edu.melvatix.cs.websail.lontology.main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The TryLA4J job: the cosine similarity of a vector and its opposite.
 */
public class TryLA4JTest {

	@Test
	public void oppositeVectorsHaveCosineMinusOne() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TryLA4J.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim removes the line break, and any other printed text makes parseDouble throw.
		assertEquals(-1.0, Double.parseDouble(buf.toString("UTF-8").trim()), 1e-9);
	}
}
