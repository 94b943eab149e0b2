/*
 * Tests TextFactory context building and LevenshteinDistance. A TextFactory is prepared on the
 * whole text, then given mention offsets, then asked for context. The context is the mention plus
 * up to two tokens on each side when the window is 4, and there are term sets and count sketches
 * for both the context and the article.
 */
package edu.melvatix.websail.el.wikifier.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import org.junit.Test;

public class TextFactoryTest {

	@Test
	public void contextIsMentionPlusWindowOnEachSide() throws Exception {
		String text = "w0 w1 w2 Iowa State w5 w6 w7";
		int start = text.indexOf("Iowa");
		int end = start + "Iowa State".length();
		// contextWindow is a static global, so it is saved and restored in finally to keep other
		// tests unaffected.
		int saved = GlobalSystemConfig.contextWindow;
		GlobalSystemConfig.contextWindow = 4;
		try {
			StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();
			tokenizer.setToLower(true);
			TextFactory tf = new TextFactory(text, tokenizer);
			tf.prepareText();
			tf.setOffsets(start, end);
			tf.prepareContext();
			// With a window of 4, two tokens on each side survive: w1 w2 before and w5 w6 after;
			// everything is lowercased by setToLower.
			assertEquals("w1 w2 iowa state w5 w6", Tokenizer.convertTokensToString(tf.getContextTokens()));
			assertEquals(6, tf.getContextTermSet().size());
			assertEquals(1, tf.getContextSketch().getSketch().query("iowa"));
			// The article's distinct terms are w0, w1, w2, iowa, state, w5, w6, w7: eight.
			assertEquals(8, tf.getArticleTermSet().size());
			assertTrue(tf.getArticleSketch().getSketch().query("w0") >= 1);

			// A mention at the very start has no left context.
			tf.setOffsets(0, 2);
			// Only the context tokens are rebuilt. The span 0 to 2 is "w0", which has nothing on
			// its left, so the result is w0 plus w1 w2.
			tf.prepareContextTokens();
			assertEquals("w0 w1 w2", Tokenizer.convertTokensToString(tf.getContextTokens()));
		} finally {
			GlobalSystemConfig.contextWindow = saved;
		}
	}

	@Test
	public void levenshteinDistance() {
		// "paris" to "parish" is one insertion, and from an empty string the distance is the other
		// word's length.
		assertEquals(1, LevenshteinDistance.computeLevenshteinDistance("paris", "parish"));
		assertEquals(3, LevenshteinDistance.computeLevenshteinDistance("kitten", "sitting"));
		assertEquals(4, LevenshteinDistance.computeLevenshteinDistance("", "iowa"));
		assertEquals(0, LevenshteinDistance.computeLevenshteinDistance("iowa", "iowa"));
	}
}
