/*
 * Checks that the ranker factory builds a MART for RANKER_TYPE.MART and that MART's main job, run
 * with no arguments, prints a test NDCG@10 of 1.0.
 */
package ciir.umass.edu.learning.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import ciir.umass.edu.learning.RANKER_TYPE;
import ciir.umass.edu.learning.Ranker;
import ciir.umass.edu.learning.RankerFactory;

public class MARTTest {

	@Test
	public void theFactoryMakesThisMartAndTheJobTrainsIt() {
		Ranker ranker = new RankerFactory().createRanker(RANKER_TYPE.MART);
		assertEquals(MART.class, ranker.getClass());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output goes to a buffer only for the run and is restored in the finally block,
		// so a failing run leaves System.out as it was for later tests.
		System.setOut(new PrintStream(printed));
		try {
			MART.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// data/Fold1: the relevance follows feature 1, which MART finds
		assertTrue(printed.toString().contains("NDCG@10 on test data: 1.0"));
	}
}
