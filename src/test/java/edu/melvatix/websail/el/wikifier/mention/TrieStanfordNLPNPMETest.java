/*
 * Tests TrieStanfordNLPNPME on a hand-tagged sentence instead of running a tagger. The trie and
 * connection are loaded once for the class and closed afterwards. surfaces() builds a new
 * extractor per call, sets its pruning flag and existing links, and feeds it one sentence. It then
 * returns the surfaces found, each of which must have candidates.
 */
package edu.melvatix.websail.el.wikifier.mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLTrieSerializer;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.mention.scorer.MentionScorer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Noun-phrase mentions over the sample trie (bin/mysql-setup), on a hand-tagged sentence: pruning
 * and the removal of mentions over existing links.
 */
public class TrieStanfordNLPNPMETest {
	/**
	 * Character spans: New 0–3, York 4–8, City 9–13, mayor 14–19, visited 20–27, Paris 28–33,
	 * Hilton 34–40; the text is 40 characters long.
	 */
	private static final String TEXT = "New York City mayor visited Paris Hilton";
	/**
	 * Shared by all tests of the class; opened in loadTrie and closed in close.
	 */
	private static Connection conn;
	private static W2CSQLTrie trie;

	@BeforeClass
	public static void loadTrie() throws Exception {
		conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/websail", "websail", "websail");
		BufferedReader in = new BufferedReader(new FileReader("data/trie/serializedTrie"));
		trie = W2CSQLTrieSerializer.readFromFile(in, conn);
		in.close();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	/**
	 * A new extractor each call keeps the pruning flag and existing mentions of one test out of
	 * the next.
	 */
	private static ArrayList<String> surfaces(int pruningFlag, ArrayList<Mention> links) throws Exception {
		TrieStanfordNLPNPME me = new TrieStanfordNLPNPME(trie, new MentionScorer(), conn);
		me.setPruningFlag(pruningFlag);
		me.setExistingMentions(links);
		String[][] words = { { "New", "NNP" }, { "York", "NNP" }, { "City", "NNP" }, { "mayor", "NN" },
				{ "visited", "VBD" }, { "Paris", "NNP" }, { "Hilton", "NNP" } };
		ArrayList<Token> tokens = new ArrayList<Token>();
		int offset = 0;
		// Searching from the previous token's start finds each word's position in order, e.g.
		// Paris at 28 and Hilton at 34. Every token gets the NER tag "O" and its list position as
		// both indexes.
		for (String[] w : words) {
			offset = TEXT.indexOf(w[0], offset);
			TaggedToken t = new TaggedToken(w[0], offset, offset + w[0].length(), tokens.size(), w[1], "O");
			t.setLocalIndex(tokens.size());
			tokens.add(t);
		}
		ArrayList<TokenSpan> sentences = new ArrayList<TokenSpan>();
		// One sentence spanning all of TEXT is placed directly into the extractor's field before
		// extraction.
		sentences.add(new TokenSpan(0, TEXT.length(), tokens, 0));
		me.currentBuckUnitSentences = sentences;
		ArrayList<String> result = new ArrayList<String>();
		for (Mention m : me.extractMention(TEXT)) {
			assertFalse(m.getCandidates().isEmpty());
			result.add(m.getSurfaceForm());
		}
		return result;
	}

	@Test
	public void maximalPruningKeepsLongestMatches() throws Exception {
		// Maximal pruning drops "New York" inside "New York City" and "Paris" inside "Paris
		// Hilton".
		assertEquals("[New York City, Paris Hilton]", surfaces(TrieStanfordNLPNPME.PRUNE_MAXIMAL, null).toString());
	}

	@Test
	public void noPruningKeepsOverlappingMatches() throws Exception {
		assertEquals("[New York, New York City, Paris, Paris Hilton]",
				surfaces(TrieStanfordNLPNPME.PRUNE_NONE, null).toString());
	}

	@Test
	public void mentionsOverExistingLinksAreDropped() throws Exception {
		ArrayList<Mention> links = new ArrayList<Mention>();
		// The link [34, 40) covers Hilton, so "Paris Hilton" goes. Under maximal pruning the
		// shorter "Paris" does not come back either, leaving only "New York City".
		links.add(new ArticleMention("Hilton", 34, 40));
		assertEquals("[New York City]", surfaces(TrieStanfordNLPNPME.PRUNE_MAXIMAL, links).toString());
	}
}
