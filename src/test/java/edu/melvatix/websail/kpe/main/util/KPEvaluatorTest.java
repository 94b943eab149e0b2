/*
 * Tests how KPEvaluator pairs the gold key phrases of each paper with the output phrases, as
 * exact, sub- or super-phrase matches. Both sides are built by kps from stemmed token lists, so
 * matching works on normalized tokens rather than raw text. Results are read from both directions:
 * one list per gold phrase and one per output phrase, each kept in input order.
 */
package edu.melvatix.websail.kpe.main.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.KeyMatchResult;
import edu.melvatix.websail.kpe.model.KeyPhrase;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class KPEvaluatorTest {
	private static final StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();

	/**
	 * Tokenizes each phrase with the single shared tokenizer and normalizes the tokens before the
	 * next phrase re-initializes it.
	 */
	private static ArrayList<KeyPhrase> kps(String source, String... phrases) throws Exception {
		ArrayList<KeyPhrase> list = new ArrayList<>();
		for (String p : phrases) {
			tokenizer.initialize(p);
			list.add(new KeyPhrase(source, p, Tokenizer.normalize(tokenizer.getAllTokens(), true, true)));
		}
		return list;
	}

	@Test
	public void goldAndOutputPhrasesAreMatchedExactlyAsSubAndAsSuperPhrases() throws Exception {
		HashMap<String, ArrayList<KeyPhrase>> gold = new HashMap<>();
		gold.put("P1", kps("P1", "Conditional Random Fields", "parsing"));
		gold.put("P2", kps("P2", "tagging"));
		HashMap<String, ArrayList<KeyPhrase>> out = new HashMap<>();
		out.put("P1", kps("P1", "conditional random field", "random field", "dependency parsing", "random fie"));

		KPEvaluator eval = new KPEvaluator(gold);
		eval.match(out);

		// Index 0 is "Conditional Random Fields" and index 1 is "parsing". The second gold phrase
		// has no exact match but is inside "dependency parsing", which is listed as a super-phrase
		// match.
		ArrayList<KeyMatchResult> keyResults = eval.getKeyResults().get("P1");
		// Stemming makes "Fields" and "field" equal; "random fie" is no sub-phrase.
		assertEquals(1, keyResults.get(0).getExactMatch().size());
		assertEquals(1, keyResults.get(0).getSubMatch().size());
		assertEquals("random field", keyResults.get(0).getSubMatch().get(0).getPhrase());
		assertEquals(0, keyResults.get(1).getExactMatch().size());
		assertEquals("dependency parsing", keyResults.get(1).getSupMatch().get(0).getPhrase());

		// One result per output phrase, in output order. "random field" lies inside a gold phrase,
		// so its match is a super-phrase. "dependency parsing" contains "parsing", so its match is
		// a sub-phrase. "random fie" matches nothing, and its line ends in three zero counts.
		ArrayList<KeyMatchResult> outResults = eval.getOutResults().get("P1");
		assertEquals(4, outResults.size());
		assertEquals(1, outResults.get(0).getExactMatch().size());
		assertEquals(1, outResults.get(1).getSupMatch().size());
		assertEquals(1, outResults.get(2).getSubMatch().size());
		assertTrue(outResults.get(3).toString().endsWith("\t0\t0\t0"));

		// A gold paper without output: its gold phrases match nothing, its output list is empty.
		assertEquals(0, eval.getKeyResults().get("P2").get(0).getExactMatch().size());
		assertTrue(eval.getOutResults().get("P2").isEmpty());
	}
}
