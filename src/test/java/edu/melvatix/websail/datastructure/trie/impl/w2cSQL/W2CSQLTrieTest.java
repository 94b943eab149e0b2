/*
 * Tests W2CSQLTrie on a serialized trie read from disk together with a MySQL database whose
 * connection settings come from config/mysql.config. load() opens the connection once and
 * deserializes the trie with it, so every test shares both, and close() releases the connection
 * after all tests have run. The tests cover maximal matching over word sequences, candidate
 * ordering and limits, and a write-read-write round trip through W2CSQLTrieSerializer.
 */
package edu.melvatix.websail.datastructure.trie.impl.w2cSQL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLCandidateExternalProbComparator;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLDataAccess;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLTrieSerializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on the trie of data/trie/serializedTrie over the sample tables of data/sql/w2ctrie_sample.sql
 * (loaded by bin/mysql-setup).
 */
public class W2CSQLTrieTest {
	/**
	 * Opened before the trie is read because readFromFile takes it, and kept open until close()
	 * runs after the last test.
	 */
	private static Connection conn;
	private static W2CSQLTrie trie;

	@BeforeClass
	public static void load() throws Exception {
		Properties db = new Properties();
		db.load(new FileInputStream("config/mysql.config"));
		// The URL is built from dbhost and dbname with port 3306 fixed, and the user and password
		// come from the same file.
		conn = DriverManager.getConnection("jdbc:mysql://" + db.getProperty("dbhost") + ":3306/" + db.getProperty("dbname"),
				db.getProperty("user"), db.getProperty("password"));
		BufferedReader in = new BufferedReader(new FileReader("data/trie/serializedTrie"));
		trie = W2CSQLTrieSerializer.readFromFile(in, conn);
		in.close();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	@Test
	public void maximalMatchTakesLongestSurfaceThenGoesOn() throws Exception {
		// "new york city" beats "new york"; "new" alone is no surface; "chicago bulls" beats "chicago".
		String[] words = "from New York City to new Paris via chicago bulls".split(" ");
		ArrayList<W2CSQLTrieMaximalMatch> matches = trie.getMaximalMatchingCandidates(words, null, 10, 10);
		assertEquals(3, matches.size());
		// End indices are exclusive: {1,4} covers "New York City", {6,7} covers "Paris" and {8,10}
		// covers "chicago bulls", so "new" at index 5 produces no match of its own.
		int[][] spans = { { 1, 4 }, { 6, 7 }, { 8, 10 } };
		for (int i = 0; i < spans.length; i++) {
			assertEquals(spans[i][0], matches.get(i).getStartIdx());
			assertEquals(spans[i][1], matches.get(i).getEndIdx());
		}
		// Candidates are keyed by the stored surface, capitalised here although the input words
		// were lowercase.
		assertEquals("[Chicago Bulls]", matches.get(2).getAllCandidates().keySet().toString());
		// a path that leaves the trie after "new york" backs off to it
		matches = trie.getMaximalMatchingCandidates("new york state".split(" "), null, 10, 10);
		assertEquals(1, matches.size());
		// End index 2 means the match stops after "york" and "state" is left out.
		assertEquals(2, matches.get(0).getEndIdx());
		// getAllCandidates looks up the whole sequence, and an empty map shows that "new jersey"
		// has no entry in the sample trie.
		assertTrue(trie.getAllCandidates("new jersey".split(" "), 10).isEmpty());
	}

	@Test
	public void candidatesFollowComparatorAndLimits() throws Exception {
		String[] paris = { "paris" };
		int first = trie.getMaximalMatchingCandidates(paris, null, 10, 10).get(0).getAllCandidates().get("Paris").first().getConceptId();
		assertEquals(60, first);
		// With the third argument lowered to 2, only two candidates remain under "Paris", and the
		// external-probability comparator puts concept 61 first instead of the 60 seen with a null
		// comparator.
		TreeSet<W2CSQLCandidate> byExternal = trie.getMaximalMatchingCandidates(paris, new W2CSQLCandidateExternalProbComparator(), 2, 10)
				.get(0).getAllCandidates().get("Paris");
		assertEquals(61, byExternal.first().getConceptId());
		assertEquals(2, byExternal.size());
		// two case variants with two concepts each: the global limit keeps the best 3 of the 4
		// (internal probabilities 0.70 and 0.28 under "New York", 0.50 and 0.45 under "new york")
		HashMap<String, TreeSet<W2CSQLCandidate>> all = trie.getAllCandidates("New York".split(" "), 3);
		assertEquals(1, all.get("New York").size());
		assertEquals(10, all.get("New York").first().getConceptId());
		assertEquals(2, all.get("new york").size());
	}

	@Test
	public void serializerRoundTripKeepsNodesAndReloadsCounts() throws Exception {
		// Builds a trie directly from word-id arrays; when a byte array is given its values are
		// stored on the path's nodes, as the check for 7 at word 17 shows below.
		W2CSQLTrie built = new W2CSQLTrie(new W2CSQLDataAccess(conn));
		built.addMentionFromDB(new Integer[] { 1 }, null, 1);
		built.addMentionFromDB(new Integer[] { 1 }, null, 2);
		built.addMentionFromDB(new Integer[] { 1, 17 }, new Byte[] { 4, 7 }, 15);
		built.addMentionFromDB(new Integer[] { 2, 3, 4 }, null, 5);
		StringWriter text = new StringWriter();
		W2CSQLTrieSerializer.writeToFile(built, new BufferedWriter(text));

		W2CSQLTrie read = W2CSQLTrieSerializer.readFromFile(new BufferedReader(new StringReader(text.toString())), conn);
		StringWriter again = new StringWriter();
		W2CSQLTrieSerializer.writeToFile(read, new BufferedWriter(again));
		// Serializing the trie that was read back must reproduce the same text, so the format
		// keeps everything that is written.
		assertEquals(text.toString(), again.toString());
		assertEquals(Byte.valueOf((byte) 7), read.getTrie().getRoot().getChild(1).getChild(17).getValue());
		// Word 2 is only a prefix of [2,3,4], so its node has no endpoint.
		assertEquals(null, read.getTrie().getRoot().getChild(2).getEndpoint());
		// "Chicago" and "chicago": 2 concepts and 1000 + 100 links
		W2CSQLMentionNode chicago = read.getTrie().getRoot().getChild(1).getEndpoint();
		assertEquals(4, chicago.getNumberOfConcepts());
		assertEquals(1100, chicago.getNumberOfLinks());
	}
}
