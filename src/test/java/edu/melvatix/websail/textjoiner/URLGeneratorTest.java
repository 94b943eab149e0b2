/*
 * Runs URLGenerator.main with standard output captured and checks the HTML it prints. Rows are
 * numbered and alternate a grey and a white background, and each query links to the local search
 * page with its words joined by "+" and fixed ranker parameters. The table must end the output.
 */
package edu.melvatix.websail.textjoiner;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * URLGenerator on the query list data/textjoiner/urls, which bin/sample-data --links puts at the
 * fixed path the main reads.
 */
public class URLGeneratorTest {

	@Test
	public void everyQueryGetsARowWithAlternatingColourAndTheRankerParameters() throws Exception {
		// Output is restored in finally, so an exception from main cannot leave later tests
		// printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			URLGenerator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String html = printed.toString();
		assertTrue(html, html.contains("<tr bgcolor=\"#BDBDBD\">\n<td>1</td><td>barack obama</td>"));
		assertTrue(html.contains("<tr bgcolor=\"#FFFFFF\">\n<td>2</td><td>eiffel tower</td>"));
		assertTrue(html.contains("<a href=\"http://localhost:8080/textjoiner/search?q=eiffel+tower"
				+ "&ranker=CLASSIC_SCORE&maxGap=true&udisc=true\">Link</a>"));
		assertTrue(html.trim().endsWith("</table>"));
	}
}
