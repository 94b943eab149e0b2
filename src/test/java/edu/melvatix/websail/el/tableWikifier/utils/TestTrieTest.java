package edu.melvatix.websail.el.tableWikifier.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The TestTrie job on data/trie/anchors.tsv against the sample surface table (bin/mysql-setup).
 */
public class TestTrieTest {
	@Test
	public void printsTheLinesWhoseSurfaceIsMissing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TestTrie.main(new String[] { "data/trie/anchors.tsv" });
		} finally {
			System.setOut(out);
		}
		// surfaces match with their case: "NEW YORK" is not "New York"
		assertEquals("3\tGotham\n5\tNEW YORK\n", buf.toString("UTF-8").replace("\r", ""));
	}
}
