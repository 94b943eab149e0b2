/*
 * Ranks every term of a CorpusStat by its rIDF multiplied by its term frequency and keeps the
 * highest-scoring ones. getTopWordStat builds the ranking, getTopWords reduces it to term strings,
 * and getTopWordIndexer gives those strings ids in a new WordIndexer. main runs this chain on one
 * stat file and writes an indexer of the top million terms.
 */
package edu.melvatix.websail.context.bow.data;

import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

/**
 * Util functions that pick the top terms of a corpus by tf * rIDF.
 */
public class CorpusStatUtil {
	public static void main(String[] args) throws IOException {
		String wdaStatFile = "/websail/common/wikification/data/system/features/wda_data/stat/en/contexts.stat";
		CorpusStat stat = CorpusStatSerializer.deserialize(wdaStatFile);
		WordIndexer wIdx = getTopWordIndexer(stat, 1000000);
		WordIndexer.serialize(wIdx, "top_1m_tf_ridf_context.widx");
	}

	public static ArrayList<TermMeasureStat> getTopWordStat(CorpusStat stat,
			int numWords) {
		EntryValueComparator comparator = new EntryValueComparator();
		TreeSet<Map.Entry<TermMeasureStat, Double>> sortedTerm = new TreeSet<Map.Entry<TermMeasureStat, Double>>(
				comparator);
		for (Map.Entry<String, TermMeasureStat> term : stat.getTerms().entrySet()) {
			// The tf is cut to a long before the multiply, so rIDF 2.5 and tf 4 give a score of
			// 10.0.
			Double value = term.getValue().getrIDF()
					* term.getValue().getTf().longValue();
			sortedTerm
					.add(new MyEntry<TermMeasureStat, Double>(term.getValue(),
							value));
		}

		ArrayList<TermMeasureStat> topList = new ArrayList<TermMeasureStat>();
		int i = 0;
		// The set iterates from the highest score down, so with scores 10, 7 and 3 and numWords 2
		// the loop keeps the terms scored 10 and 7. When there are fewer terms than numWords, all
		// of them are returned.
		for (Map.Entry<TermMeasureStat, Double> p : sortedTerm) {
			topList.add(p.getKey());
			i += 1;
			if (i >= numWords) {
				break;
			}
		}
		return topList;
	}

	public static HashSet<String> getTopWords(CorpusStat stat, int numWords) {
		HashSet<String> words = new HashSet<String>();
		for (TermMeasureStat tm : getTopWordStat(stat, numWords)) {
			words.add(tm.getTerm());
		}
		return words;
	}

	/**
	 * Ids follow the HashSet's iteration order rather than the ranking, and they start at 1
	 * because WordIndexer reserves 0 for the unknown word.
	 */
	public static WordIndexer getTopWordIndexer(CorpusStat stat, int numWords) {
		HashSet<String> words = getTopWords(stat, numWords);
		WordIndexer widx = new WordIndexer();
		for (String word : words) {
			widx.getIndex(word, true);
		}
		return widx;
	}

	// Descending by value; ties never compare equal so the TreeSet keeps them all
	private static class EntryValueComparator implements
			Comparator<Map.Entry<?, Double>> {
		@Override
		public int compare(Map.Entry<?, Double> o1, Map.Entry<?, Double> o2) {
			int i = o2.getValue().compareTo(o1.getValue());
			if (i == 0) {
				return 1;
			} else {
				return i;
			}
		}

	};

	/**
	 * A minimal entry used only as a TreeSet element, so the set orders and places it through the
	 * comparator alone.
	 */
	private static class MyEntry<K, V> implements Map.Entry<K, V> {
		private final K key;
		private V value;

		public MyEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}
	}
}
