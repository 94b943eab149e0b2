/*
 * Tests the tokenizers through their shared cycle: set options, call initialize on a text, then
 * read getAllTokens. Each tokenizer object is reused between runs by clearing it or changing its
 * settings. The Lucene tokenizers are checked for lowercasing and for dropping stopwords only
 * after a stop set is given. The Stanford tokenizer is checked for splitting contractions and
 * punctuation while its offsets still point into the raw input. The static helpers are covered
 * too: kmpSearch over token lists, and normalize, getTokenPOSString and genPattern on stemmed,
 * tagged tokens.
 */
package edu.melvatix.websail.el.wikifier.text.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.junit.Test;

public class TokenizerTest {

	/**
	 * Cuts each token's start and end offsets out of the input and requires the piece to equal the
	 * token text, lowercased first when lower is true. A tokenizer that drops stopwords or skips
	 * leading spaces must still report offsets into the original string.
	 */
	private static void assertOffsetsMatchText(String text, List<Token> tokens, boolean lower) {
		for (Token t : tokens) {
			String piece = text.substring(t.getStartOffset(), t.getEndOffset());
			assertEquals(lower ? piece.toLowerCase() : piece, t.getText());
		}
	}

	@Test
	public void luceneTokenizerLowercasesAndDropsStopwordsOnlyWhenSet() throws Exception {
		String text = "The Army of Iowa, in 2012";
		LuceneStandardTokenizer t = new LuceneStandardTokenizer();
		t.initialize(text);
		assertEquals(Arrays.asList("the", "army", "of", "iowa", "in", "2012"),
				Arrays.asList(Tokenizer.convertTokensToStringArray(t.getAllTokens())));
		assertOffsetsMatchText(text, t.getAllTokens(), true);

		// The same object is cleared and initialized again with the English stop set, so "the",
		// "of" and "in" go while "2012" stays, and the kept tokens keep their first offsets.
		t.clear();
		t.setStopwords(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
		t.initialize(text);
		assertEquals("army iowa 2012", Tokenizer.convertTokensToString(t.getAllTokens()));
		assertOffsetsMatchText(text, t.getAllTokens(), true);
	}

	@Test
	public void baseTokenizerKeepsCaseButMatchesStopwordsIgnoringCase() throws Exception {
		String text = "The Cat and THE Hat";
		BaseLuceneStandardTokenizer t = new BaseLuceneStandardTokenizer();
		t.setStopwords(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
		t.initialize(text);
		assertEquals("Cat Hat", Tokenizer.convertTokensToString(t.getAllTokens()));
		assertOffsetsMatchText(text, t.getAllTokens(), false);
		// "Hat" is the fifth word of the text but has index 1, so indexes count only the tokens
		// kept after stopword removal.
		assertEquals(1, t.getAllTokens().get(1).getIndex());
	}

	@Test
	public void stanfordTokenizerKeepsOriginalTextAndOffsets() throws Exception {
		// The two leading spaces make every offset differ from its position in the trimmed text,
		// and "U.S." must stay one token although it holds periods.
		String text = "  Don't stop (now), U.S. Army!";
		StanfordNLPTokenizer t = new StanfordNLPTokenizer();
		t.initialize(text);
		List<Token> tokens = t.getAllTokens();
		assertEquals(Arrays.asList("Do", "n't", "stop", "(", "now", ")", ",", "U.S.", "Army", "!"),
				Arrays.asList(Tokenizer.convertTokensToStringArray(tokens)));
		assertOffsetsMatchText(text, tokens, false);

		// "not" and "the" are both in the English stop set, so only the lowercased "army" is left.
		t.setToLower(true);
		t.setStopwords(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
		t.initialize("Not the Army");
		assertEquals("army", Tokenizer.convertTokensToString(t.getAllTokens()));
	}

	@Test
	public void kmpSearchFindsOverlappingMatchesFromPosition() {
		// Hay is a a b a a a. From 1 the pair at 1 to 2 is "a b", so the next match is 3. From 4
		// the answer is 4, a match that overlaps the one at 3. From 5 only one token is left, so
		// the result is -1.
		List<Token> hay = tokens("a", "a", "b", "a", "a", "a");
		List<Token> needle = tokens("a", "a");
		assertEquals(0, Tokenizer.kmpSearch(hay, needle, 0));
		assertEquals(3, Tokenizer.kmpSearch(hay, needle, 1));
		assertEquals(4, Tokenizer.kmpSearch(hay, needle, 4));
		assertEquals(-1, Tokenizer.kmpSearch(hay, needle, 5));
		assertEquals(-1, Tokenizer.kmpSearch(hay, tokens("a", "b", "b"), 0));
	}

	@Test
	public void normalizeCopiesTagsAndPatternUsesSurfaceText() throws Exception {
		StanfordNLPTokenizer t = new StanfordNLPTokenizer();
		t.initialize("      modules, and");
		// A copy, so replacing its first element leaves the tokenizer's own list unchanged.
		List<Token> original = new ArrayList<Token>(t.getAllTokens());
		// A POS tag of "NNS" on the first token shows whether normalize carries tags onto the
		// stemmed token.
		original.set(0, new TaggedToken("modules", original.get(0).getStartOffset(),
				original.get(0).getEndOffset(), 0, "NNS", "O"));
		// With both flags true, "modules" is stemmed to "modul" while punctuation and "and" pass
		// through, and the input token keeps its text.
		List<Token> norm = Tokenizer.normalize(original, true, true);
		assertEquals("modul , and", Tokenizer.convertTokensToString(norm));
		assertEquals("modules", original.get(0).getText());
		assertEquals("NNS", ((TaggedToken) norm.get(0)).getPOS());
		assertEquals("NNS , and", Tokenizer.getTokenPOSString(norm));

		// The pattern is cut from the surface, not from the stemmed token texts.
		Pattern p = Pattern.compile("(?i)" + Tokenizer.genPattern(norm, "modules, and", true));
		// The pattern matches the surface words with any spacing around the comma and, through
		// (?i), any case, but not the stemmed string.
		assertTrue(p.matcher("best Modules ,and more").find());
		assertTrue(!p.matcher("modul , and").find());
	}

	/**
	 * Builds plain tokens with text i, offsets 2i to 2i+1 and index i, as if one-character words
	 * were separated by single spaces.
	 */
	private static List<Token> tokens(String... words) {
		List<Token> list = new ArrayList<Token>();
		for (int i = 0; i < words.length; i++) {
			list.add(new Token(words[i], 2 * i, 2 * i + 1, i));
		}
		return list;
	}
}
