package edu.melvatix.websail.el.adapter.ngram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Scores of the stupid-backoff model data/lm/tiny.bsbo.lm (built from data/lm/tiny.arpa), which the
 * StupidBackOffLmWrapper job prints for each ngram it reads.
 */
public class StupidBackOffLmWrapperTest {

	@Test
	public void seenNgramsScoreTheirRelativeCountsAndUnknownWordsTheFloor() {
		StupidBackOffLmWrapper lm = new StupidBackOffLmWrapper("data/lm/tiny.bsbo.lm");
		// log10 P(the) + log10 P(capital | the) + log10 P(of | the capital), the last two being 1
		assertEquals(-2.3671236, lm.getScore(new String[] { "the", "capital", "of" }), 1e-5);
		assertEquals(-2.3671236 - 50, lm.getScore(new String[] { "the", "cat" }), 1e-5);
	}

	@Test
	public void theJobScoresEveryPipedLineAndStopsAtTheEndOfInput() throws Exception {
		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setIn(new ByteArrayInputStream("the capital of\nthe cat\n".getBytes()));
		try {
			StupidBackOffLmWrapper.main(new String[] { "data/lm/tiny.bsbo.lm" });
		} finally {
			System.setOut(stdout);
			System.setIn(stdin);
		}
		assertTrue(out.toString().contains("\n-2.367123"));
		assertTrue(out.toString().contains("\n-52.367123"));
	}
}
