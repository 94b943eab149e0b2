/*
 * Tests Thai word splitting through SWATHAdapter.swath, which runs the external swath program,
 * both via TestSWATH's main and directly. The second test feeds a large input to check that the
 * whole text comes back split.
 */
package edu.melvatix.websail.wda.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.wda.util.SWATHAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * TestSWATH through Debian's swath (package "swath").
 */
public class TestSWATHTest {

	@Test
	public void thaiTextIsSplitIntoWords() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured as UTF-8 so the Thai characters survive the conversion back with
		// toString("UTF-8").
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TestSWATH.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// "Thailand has" becomes country | Thai | has
		assertTrue(out.toString("UTF-8").startsWith("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28 \u0e44\u0e17\u0e22 \u0e21\u0e35 "));
		// the TIS-620 path and another break string
		assertEquals("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28|\u0e44\u0e17\u0e22",
				SWATHAdapter.swath("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e44\u0e17\u0e22", false, "max", "|"));
	}

	/**
	 * 20000 lines far exceed a pipe buffer. The timeout fails the test if writing the input and
	 * reading the output block each other, instead of letting it hang.
	 */
	@Test(timeout = 60000)
	public void aTextLargerThanThePipeBufferIsSplitWhole() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 20000; i++) {
			text.append("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e44\u0e17\u0e22\n");
		}
		String words = SWATHAdapter.swath(text.toString(), true, "max", " ");
		// Each input line comes back as one output line, whether or not the result keeps its final
		// newline.
		assertEquals(20000, words.split("\n").length);
		assertTrue(words.endsWith("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28 \u0e44\u0e17\u0e22\n")
				|| words.endsWith("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28 \u0e44\u0e17\u0e22"));
	}
}
