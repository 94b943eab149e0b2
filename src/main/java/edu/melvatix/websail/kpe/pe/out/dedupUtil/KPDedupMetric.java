package edu.melvatix.websail.kpe.pe.out.dedupUtil;

import edu.melvatix.websail.el.wikifier.text.LevenshteinDistance;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.KeyPhrase;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.Version;

/**
 * The similarity measures KPDedupProcessor combines to decide whether two key phrases name the
 * same thing: string and edit-distance tests on the normalized phrases, token-bag cosine and
 * Jaccard, containment, and the overlap of the documents of an index that hold each phrase.
 */
public class KPDedupMetric {
	/** Most documents a phrase search collects. */
	public static final int MAX_HITS = 30000;

	private IndexSearcher searcher;
	private QueryParser qp;
	/** Escaped phrase to the ids of the documents holding it. */
	private HashMap<String, HashSet<Integer>> searchCache = new HashMap<>();

	/**
	 * @param reader
	 *            the index searched by hitsRatio, with the phrase text in the field "article"
	 */
	public KPDedupMetric(DirectoryReader reader) {
		searcher = new IndexSearcher(reader);
		// A quoted phrase then matches only its tokens, adjacent and in order.
		qp = new QueryParser(Version.LUCENE_40, "article", new WhitespaceAnalyzer(Version.LUCENE_40));
		qp.setDefaultOperator(QueryParser.Operator.AND);
		qp.setPhraseSlop(0);
	}

	/**
	 * The normalized phrase without spaces and hyphens, so "part-of-speech" and "part of speech"
	 * both give "partofspeech".
	 */
	private static String compact(KeyPhrase kp) {
		return kp.getNormalizedPhrase().replaceAll("[\\s\\-]+", "");
	}

	/**
	 * True when the phrases are equal once spaces and hyphens are dropped.
	 */
	public boolean match(KeyPhrase kp1, KeyPhrase kp2) {
		return compact(kp1).equals(compact(kp2));
	}

	/**
	 * True when the phrases, without spaces and hyphens, start with the same prefixLength
	 * characters; both must be at least that long.
	 */
	public boolean match(KeyPhrase kp1, KeyPhrase kp2, int prefixLength) {
		String c1 = compact(kp1);
		String c2 = compact(kp2);
		if (c1.length() < prefixLength || c2.length() < prefixLength)
			return false;
		return c1.regionMatches(0, c2, 0, prefixLength);
	}

	/**
	 * [0] the Levenshtein distance of the normalized phrases, [1] that distance over the length of
	 * the longer one (0 for two empty phrases).
	 */
	public double[] editDistance(KeyPhrase kp1, KeyPhrase kp2) {
		String p1 = kp1.getNormalizedPhrase();
		String p2 = kp2.getNormalizedPhrase();
		int d = LevenshteinDistance.computeLevenshteinDistance(p1, p2);
		int maxLen = Math.max(p1.length(), p2.length());
		return new double[] { d, maxLen == 0 ? 0 : (double) d / maxLen };
	}

	/**
	 * Compares the documents holding each phrase: [0] the number of common documents, [1] the
	 * size of their union, [2] [0] / [1]. Two phrases found nowhere give a NaN ratio, which fails
	 * every threshold.
	 */
	public double[] hitsRatio(KeyPhrase kp1, KeyPhrase kp2) throws ParseException, IOException {
		HashSet<Integer> docs1 = searchDoc(kp1);
		HashSet<Integer> docs2 = searchDoc(kp2);
		HashSet<Integer> union = new HashSet<>(docs1);
		union.addAll(docs2);
		docs1.retainAll(docs2);
		int intersect = docs1.size();
		return new double[] { intersect, union.size(), intersect / (double) union.size() };
	}

	/**
	 * A copy of the cached document ids of the phrase's tokens, searched once per phrase.
	 */
	private HashSet<Integer> searchDoc(KeyPhrase kp) throws ParseException, IOException {
		String phrase = QueryParser.escape(Tokenizer.convertTokensToString(kp.getTokens()));
		HashSet<Integer> docs;
		synchronized (searchCache) {
			docs = searchCache.get(phrase);
		}
		if (docs == null) {
			Query q = qp.parse("\"" + phrase + "\"");
			docs = new HashSet<>();
			for (ScoreDoc d : searcher.search(q, null, MAX_HITS).scoreDocs)
				docs.add(d.doc);
			synchronized (searchCache) {
				searchCache.put(phrase, docs);
			}
		}
		return new HashSet<>(docs);
	}

	/**
	 * True when the tokens of one phrase appear, contiguous and in order, within the other's:
	 * "random field" is in "conditional random field", but "random fie" is not.
	 */
	public boolean isContaining(KeyPhrase kp1, KeyPhrase kp2) {
		String s1 = kp1.getSigPhrase();
		String s2 = kp2.getSigPhrase();
		return s1.contains(s2) || s2.contains(s1);
	}

	/**
	 * Cosine of the two word sets as 0/1 vectors: common words over the geometric mean of the set
	 * sizes. An empty set gives 0.
	 */
	public double bowCosine(HashSet<String> bow1, HashSet<String> bow2) {
		if (bow1.isEmpty() || bow2.isEmpty())
			return 0;
		int common = 0;
		for (String w : bow1)
			if (bow2.contains(w))
				common++;
		return common / Math.sqrt((double) bow1.size() * bow2.size());
	}

	/**
	 * On the two phrases' word sets (hyphenated words split): [0] common words, [1] words of the
	 * union, [2] common words over the smaller set, [3] the Jaccard similarity [0] / [1]. Empty
	 * sets give 0 ratios.
	 */
	public double[] jaccardSimilarity(KeyPhrase kp1, KeyPhrase kp2) {
		HashSet<String> bow1 = kp1.bow();
		HashSet<String> bow2 = kp2.bow();
		HashSet<String> union = new HashSet<>(bow1);
		union.addAll(bow2);
		int common = bow1.size() + bow2.size() - union.size();
		int minSize = Math.min(bow1.size(), bow2.size());
		return new double[] { common, union.size(), minSize == 0 ? 0 : (double) common / minSize,
				union.isEmpty() ? 0 : (double) common / union.size() };
	}
}
