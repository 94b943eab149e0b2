/*
 * Writes a small parse file and its position index to a temporary folder, then reads them through
 * DependencyReader and DiskSyntacticAnalyzer. Each line is one sentence's bracketed tree, whose
 * leaves are start_end character offsets into the article text. The index maps an article id to
 * the byte offset and length of its lines. The test checks loading articles by id and the noun
 * phrases reported for a window that covers only the second sentence.
 */
package edu.melvatix.websail.el.data;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.wikifier.text.syntax.DiskSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.syntax.NounPhraseFoundDelegate;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void diskAnalyzerReportsNounPhrasesInsideTheWindow() throws Exception {
		// Article 7: "Iowa is a state. The capital city is Des Moines."
		String text = "Iowa is a state. The capital city is Des Moines.";
		String s1 = "(ROOT (S (NP (NNP 0_4)) (VP (VBZ 5_7) (NP (DT 8_9) (NN 10_15))) (. 15_16)))";
		String s2 = "(ROOT (S (NP (NP (DT 17_20) (NN 21_28)) (NN 29_33)) (VP (VBZ 34_36) (NP (NNP 37_40) (NNP 41_47))) (. 47_48)))";
		byte[] other = "(ROOT (NP (NN 0_3)))\n".getBytes(StandardCharsets.UTF_8);
		byte[] article = (s1 + "\n" + s2 + "\n").getBytes(StandardCharsets.UTF_8);
		File raf = tmp.newFile("deps.raf");
		// Article 3's single line comes first, so article 7 starts at byte other.length, and the
		// index records that offset.
		byte[] all = new byte[other.length + article.length];
		System.arraycopy(other, 0, all, 0, other.length);
		System.arraycopy(article, 0, all, other.length, article.length);
		Files.write(raf.toPath(), all);
		File pos = tmp.newFile("deps.pos");
		Files.write(pos.toPath(), ("3\t0\t" + other.length + "\n7\t" + other.length + "\t" + article.length + "\n")
				.getBytes(StandardCharsets.UTF_8));

		DependencyReader reader = new DependencyReader(2, raf.getPath(), pos.getPath());
		assertEquals(2, reader.loadArticle(7).size());
		// An id that is missing from the index gives an empty list rather than an error.
		assertEquals(0, reader.loadArticle(99).size());

		// Window: the second sentence only, given as a paragraph starting at offset 17.
		DiskSyntacticAnalyzer sa = new DiskSyntacticAnalyzer(reader);
		// The window starts at offset 17, where "The" begins, so only the leaves of the second
		// sentence fall inside it.
		sa.initialize(17, text.substring(17), "7");
		final List<String> found = new ArrayList<String>();
		sa.extractNounPhrase(new NounPhraseFoundDelegate() {
			public void found(TokenSpan np) {
				found.add("F:" + Tokenizer.convertTokensToString(np.getTokens()));
			}

			public void foundSub(TokenSpan cover, TokenSpan np) {
				found.add("S:" + Tokenizer.convertTokensToString(np.getTokens()) + "<" + Tokenizer.convertTokensToString(cover.getTokens()));
			}

			public void endSentence() {
				found.add("END");
			}
		});
		// A noun phrase that contains a smaller one is reported through found, and the inner one
		// follows through foundSub with its cover; "Iowa" and "a state" lie outside the window and
		// do not appear.
		assertEquals("[F:The capital city, S:The capital<The capital city, F:Des Moines, END]", found.toString());
	}
}
