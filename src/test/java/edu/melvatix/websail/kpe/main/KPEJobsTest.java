package edu.melvatix.websail.kpe.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.kpe.pe.feature.OrthographicMFE;
import edu.melvatix.websail.kpe.pe.out.TopDeduppedKeyPhrases;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The key-phrase jobs run from their mains on data/kpe, read through the fixed
 * /websail/common/keyphrase_extraction path (bin/sample-data --links); WikifyACL also needs the
 * MariaDB trie. Their outputs (acl.keys.top5, kpe/) are gitignored.
 */
public class KPEJobsTest {

	interface Main {
		void run() throws Exception;
	}

	static String run(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void wikifiedPapersAreMatchedWithTheirGoldKeyPhrases() throws Exception {
		new File("kpe/kpe.in").mkdirs();
		new File("kpe/wikify/out").mkdirs();
		String out = run(() -> WikifyACL.main(new String[0]));
		// paper, gold count, predicted count, gold matched, predicted matched
		assertTrue(out.contains("W07-2101\t3\t4\t1\t2\n"));
		assertTrue(out.contains("P05-1045\t3\t1\t0\t0\n"));
		assertEquals("Linking Entities in Chicago",
				Files.readAllLines(new File("kpe/kpe.in/W07-2101").toPath()).get(0));
		// the title's one linked page, its mention count, mean relatedness and surface: Chicago
		// ranks over Chicago_(band) by its relatedness to the confidently linked Evanston,_Illinois
		// (0.7) and Northwestern_University (0.5)
		List<String> titles = Files.readAllLines(new File("kpe/wikify/out/W07-2101").toPath());
		assertEquals(List.of("W07-2101\tChicago\t1\t0.6\t0.0\tChicago"), titles);
	}

	@Test
	public void trieChunkerWritesTheCorpusAndCitationFeaturesOfEachPhrase() throws Exception {
		TrieChunkerKPE.main(new String[0]);
		List<String> rows = Files.readAllLines(new File("kpe.phrases").toPath());
		// phrase, corpus count and its log, in a citance, in a citation context (kpe.phrases columns 1, 8, 9, 13, 14)
		String cols = "";
		for (String row : rows) {
			String[] f = row.split("\t");
			cols += f[0] + " " + f[7] + " " + f[8] + " " + f[12] + " " + f[13] + "\n";
		}
		// "Entity linking" is in a marked sentence; "Wikipedia page" only in the unmarked one before it
		assertTrue(cols.contains("\"Entity linking\" 2.0 0.3010299956639812 1.0 1.0\n"));
		assertTrue(cols.contains("\"Wikipedia page\" 2.0 0.3010299956639812 0.0 1.0\n"));
		assertTrue(cols.contains("\"Evanston\" 1.0 0.0 0.0 0.0\n"));
		assertEquals(10, rows.size());
	}

	@Test
	public void orthographicPatternFindsTheOtherCaseForms() throws Exception {
		String out = run(() -> OrthographicMFE.main(new String[0]));
		// the lower-case occurrence at the mention's own offset is skipped
		assertEquals("(?i)\\Qmodule\\E\\s*\\Q,\\E\\s*\\Qand\\E\nModule, and\nDIFF CASE FOUND\n"
				+ "module, And\nDIFF CASE FOUND\n", out);
	}

	@Test
	public void topPhrasesAreRankedAndSkipTwoWordOverlaps() throws Exception {
		run(() -> TopDeduppedKeyPhrases.main(new String[0]));
		List<String> top = Files.readAllLines(new File("acl.keys.top5").toPath());
		// ranked by avg log tf squared times avg idf; "conditional random field models" shares two
		// words with the first phrase and "the paper" comes after five are picked
		assertTrue(top.contains("P05-1045\t[conditional random fields, Gibbs sampling, information extraction, "
				+ "named entity recognition, non-local constraints]"));
		// the longest phrase of each group stands for it
		assertTrue(top.contains("W07-2101\t[word sense disambiguation, semantic role labeling]"));
		assertEquals(2, top.size());
	}
}
