/*
 * Tests the measures KPDedupMetric offers for deciding whether two key phrases duplicate each
 * other: string rules, edit distance, containment, Jaccard and cosine over word bags, and hit
 * ratios from an index. It also tests KPDedupProcessor.sameGroup, which is built on that metric.
 * One in-memory Lucene index with four documents is built before all tests and shared by them.
 * Phrases come from kp without stemming.
 */
package edu.melvatix.websail.kpe.pe.out.dedupUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.kpe.model.KeyPhrase;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.Test;

public class KPDedupMetricTest {
	private static KPDedupMetric metric;
	private static final StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();

	/**
	 * The whitespace analyzer indexes the lowercase words exactly as split, in field "article".
	 * Documents get ids 0 to 3 in the order added, which the hit counts below refer to.
	 */
	@BeforeClass
	public static void index() throws Exception {
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_4_10_4,
				new WhitespaceAnalyzer(Version.LUCENE_4_10_4)));
		String[] docs = { "we train a crf tagger", "the crf tagger and the hmm tagger",
				"an hmm tagger", "crf" };
		for (String text : docs) {
			Document d = new Document();
			d.add(new TextField("article", text, Field.Store.NO));
			w.addDocument(d);
		}
		w.close();
		metric = new KPDedupMetric(DirectoryReader.open(dir));
	}

	/**
	 * The tokens are left unnormalized, so "parser" and "parsers" stay different words.
	 */
	private static KeyPhrase kp(String phrase) throws Exception {
		tokenizer.initialize(phrase);
		return new KeyPhrase("p", phrase, tokenizer.getAllTokens());
	}

	@Test
	public void stringRulesIgnoreCaseSpacesAndHyphensAndWorkOnWholeTokens() throws Exception {
		assertTrue(metric.match(kp("Part-of-speech"), kp("part of speech")));
		assertFalse(metric.match(kp("parser"), kp("parsers")));
		assertTrue(metric.match(kp("parsing"), kp("parser"), 4));
		assertFalse(metric.match(kp("parser"), kp("tagger"), 4));
		// parser to tagger needs three substitutions, p to t, r to g and s to g, while a, e and
		// the final r line up.
		assertEquals(3.0, metric.editDistance(kp("parser"), kp("tagger"))[0], 0);
		// Containment works on whole tokens: "random fie" is a character substring of the longer
		// phrase but not a token sequence in it.
		assertTrue(metric.isContaining(kp("random field"), kp("conditional random field")));
		assertFalse(metric.isContaining(kp("random fie"), kp("conditional random field")));
	}

	@Test
	public void bagOfWordsMeasures() throws Exception {
		// {state, of, the, art} and {state, art}: 2 common, 4 in the union, 2 in the smaller set.
		assertArrayEquals(new double[] { 2, 4, 1.0, 0.5 },
				metric.jaccardSimilarity(kp("state-of-the-art"), kp("state art")), 1e-9);
		// Two common words over the square root of 4 times 2 gives 2/sqrt(8), about 0.707. With an
		// empty bag the result is 0 rather than a division by zero.
		assertEquals(2 / Math.sqrt(8), metric.bowCosine(kp("state-of-the-art").bow(), kp("state art").bow()), 1e-9);
		assertEquals(0.0, metric.bowCosine(kp("a").bow(), new java.util.HashSet<String>()), 0);
	}

	@Test
	public void hitsRatioComparesTheDocumentsHoldingEachPhrase() throws Exception {
		// "crf tagger" is in docs 0 and 1, "hmm tagger" in 1 and 2: 1 common of 3.
		assertArrayEquals(new double[] { 1, 3, 1 / 3.0 },
				metric.hitsRatio(kp("crf tagger"), kp("hmm tagger")), 1e-9);
		// Neither word is in any document, so the ratio is 0 common over 0 in the union, and it
		// comes out as NaN.
		assertTrue(Double.isNaN(metric.hitsRatio(kp("svm"), kp("lda"))[2]));
	}

	@Test
	public void processorMergesOnlyWhenATestPasses() throws Exception {
		KPDedupProcessor p = new KPDedupProcessor(metric);
		assertTrue(p.sameGroup(kp("part of speech"), kp("part-of-speech")));
		// "crf" is in "crf tagger" and they share index hits.
		assertTrue(p.sameGroup(kp("crf"), kp("crf tagger")));
		// These share the word "tagger" and one document, a ratio of 1/3, yet they are not merged.
		assertFalse(p.sameGroup(kp("crf tagger"), kp("hmm tagger")));
	}
}
