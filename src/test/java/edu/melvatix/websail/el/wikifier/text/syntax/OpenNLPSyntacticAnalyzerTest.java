package edu.melvatix.websail.el.wikifier.text.syntax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import opennlp.tools.util.Span;

import org.junit.Test;

/**
 * POS tags and chunks of the OpenNLP models named by ./config/opennlp.config (unpacked into
 * target/models/opennlp by the build), as the OpenNLPSyntacticAnalyzer job prints them.
 */
public class OpenNLPSyntacticAnalyzerTest {

	@Test
	public void taggedSentenceIsChunkedIntoPhrases() throws Exception {
		OpenNLPSyntacticAnalyzer sa = new OpenNLPSyntacticAnalyzer("config/opennlp.config", "en");
		sa.init();
		String[] sentence = { "There", "is", "raw", "or", "structured", "data", "10", "%", "." };
		String[] tags = sa.tagPOS(sentence);
		assertArrayEquals(new String[] { "EX", "VBZ", "JJ", "CC", "VBN", "NNS", "CD", "NN", "." }, tags);
		Span[] chunks = sa.chunk(sentence, tags);
		// [There] [is] [raw or structured data] [10 %]
		assertEquals(2, chunks[2].getStart());
		assertEquals(6, chunks[2].getEnd());
		assertEquals("NP", chunks[2].getType());
	}
}
