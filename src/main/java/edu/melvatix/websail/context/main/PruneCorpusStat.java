/*
 * Prunes a full corpus stat into a smaller IndexerCorpusStat and its vocabulary indexer. A
 * stop-word set is built once at class load. Main keeps only terms that are frequent enough,
 * appear in enough documents, have at least three characters and are not stop words, and registers
 * each one with the indexer through addTerm. It then writes the grown indexer in binary and
 * readable form, along with the pruned stat. The stat is serialized without its indexer, so both
 * files are needed to use it.
 */
package edu.melvatix.websail.context.main;

import edu.melvatix.websail.context.collection.HashIndexer;
import edu.melvatix.websail.context.collection.stat.IndexerCorpusStat;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

public class PruneCorpusStat {

	/**
	 * Checked against lowercased terms, so an entry only matches terms whose lowercase form equals
	 * it.
	 */
	static HashSet<String> customStopWords = new HashSet<String>();

	static {
		customStopWords.add("-lrb-");
		customStopWords.add("-rrb-");
		customStopWords.add(".");
		customStopWords.add("-lcb-");
		customStopWords.add("-rcb-");
		customStopWords.add("-lsb-");
		customStopWords.add("-rsb-");
		customStopWords.add("-1");
		customStopWords.add("");
		customStopWords.add(" ");

		// If the file cannot be opened or read, the trace is printed and the set keeps only the
		// entries added so far.
		File file = new File("/home/sampleuser/wikifier/wikifier_data/system/others/stopwords_big");
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file));
			BufferedReader in = new BufferedReader(reader);
			String line = null;
			while ((line = in.readLine()) != null) {
				customStopWords.add(line);
			}
			in.close();
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		String wdaStatFile = args[0];
		String fileNameIndexer = args[1];
		String fileNameReadable = args[2];
		String fileNameStat = args[3];

		int minTF = 5;
		int minDF = 2;

		HashIndexer<String> indexer = null;
		File indexerFile = new File(fileNameIndexer);
		// Reusing an existing indexer keeps earlier term indices; the IndexerCorpusStat
		// constructor then reserves null slots for them, so terms seen again replace their slots
		// and new ones are appended.
		if (indexerFile.exists()) {
			System.out.println("Indexer exists, loading...");
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileNameIndexer)));
			indexer = (HashIndexer<String>) ois.readObject();
			ois.close();
			System.out.println("Indexer size: " + indexer.size());
		} else {
			System.out.println("Init empty indexer");
			indexer = new HashIndexer<String>(String.class);
		}
		System.out.println("Deserializing corpus stat...");
		CorpusStat stat = CorpusStatSerializer.deserialize(wdaStatFile);
		
		IndexerCorpusStat pStat = new IndexerCorpusStat(stat.getName(), stat.getTotalDocs(), indexer);

		System.out.println("Total of " + stat.getTotalTerms() + " terms");
		for (TermMeasureStat termStat : stat.getTerms().values()) {
			// Thresholds are inclusive: a term with tf 5 and df1 2 is kept if it also passes the
			// length and stop-word checks.
			if (termStat.getTf() >= minTF && termStat.getDf1() >= minDF) {
				if (termStat.getTerm().length() < 3)
					continue;
				if (customStopWords.contains(termStat.getTerm().toLowerCase()))
					continue;
				pStat.addTerm(termStat);
			}
		}
		System.out.println("Terms left the indexer: " + indexer.size());

		System.out.println("Serializing binary indexer file");
		// Written after the loop so the file includes every term added during pruning.
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileNameIndexer)));
		oos.writeObject(indexer);
		oos.flush();
		oos.close();

		System.out.println("Serializing readable indexer file");
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileNameReadable), "UTF-8"));
		indexer.writeReadable(out);

		System.out.println("Serializing binary corpus stat file");
		ObjectOutputStream oos2 = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileNameStat)));
		oos2.writeObject(pStat);
		oos2.flush();
		oos2.close();
	}

	/**
	 * Orders all terms by df1, highest first, prints the first top of them and returns the tf of
	 * the last one printed. For example, with top 3 it returns the tf of the term with the
	 * third-highest df1. With fewer terms than top, it returns the tf of the lowest term, and it
	 * returns 0 on an empty stat.
	 */
	public static long getMaxTFFromMostFrequent(CorpusStat stat, int top, int minTF, int minDF) {
		EntryValueComparator comparator = new EntryValueComparator();
		TreeSet<Map.Entry<TermMeasureStat, Double>> sortedTerm = new TreeSet<Map.Entry<TermMeasureStat, Double>>(comparator);
		for (Map.Entry<String, TermMeasureStat> term : stat.getTerms().entrySet()) {
			Double value = 1.0 * term.getValue().getDf1();
			sortedTerm.add(new MyEntry<TermMeasureStat, Double>(term.getValue(), value));
		}
		int i = 0;
		long tf = 0;

		for (Map.Entry<TermMeasureStat, Double> entry : sortedTerm) {
			System.out.println(entry.getKey().getTerm() + ":" + entry.getKey().getDf1());
			i++;
			tf = entry.getKey().getTf();
			if (i >= top) {
				break;
			}
		}
		
		return tf;
	}

	// Descending by value; never returns 0 so equal values are kept in the set
	private static class EntryValueComparator implements Comparator<Map.Entry<?, Double>> {
		public int compare(Map.Entry<?, Double> o1, Map.Entry<?, Double> o2) {
			int i = o2.getValue().compareTo(o1.getValue());
			if (i == 0) {
				return 1;
			} else {
				return i;
			}
		}
	}

	/**
	 * Minimal entry holding a stat and its sort value; TreeSet ordering relies only on the
	 * comparator.
	 */
	private static class MyEntry<K, V> implements Map.Entry<K, V> {
		private final K key;
		private V value;

		public MyEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}
	}
}
