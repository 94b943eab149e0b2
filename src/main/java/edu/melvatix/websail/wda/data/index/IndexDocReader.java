package edu.melvatix.websail.wda.data.index;

import edu.melvatix.websail.context.bow.data.DocumentCollector;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.Measurement;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

/**
 * Reads an index written by IndexAggregator: finds the documents of a concept id and hands them
 * to a collector, which reads their "article" term vectors.
 */
public class IndexDocReader implements Closeable {

	private DirectoryReader reader;
	private IndexSearcher searcher;

	public IndexDocReader(String indexDirectory) throws IOException {
		reader = DirectoryReader.open(FSDirectory.open(new File(indexDirectory)));
		searcher = new IndexSearcher(reader);
	}

	public DirectoryReader getCurrentReader() {
		return reader;
	}

	/**
	 * Passes every document of concept id to collector.
	 */
	public void getDocuments(int id, Collector collector) throws IOException {
		searcher.search(new TermQuery(new Term(IndexAggregator.ID_FIELD, String.valueOf(id))), collector);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Adds up the term frequencies of all collected documents into one map.
	 */
	public static class WordTitleCollector extends DocumentCollector {

		private HashMap<String, Long> tf = new HashMap<String, Long>();

		public WordTitleCollector(DirectoryReader reader) {
			super(reader);
		}

		@Override
		protected void addDoc(HashMap<String, Long> docTf) {
			for (Map.Entry<String, Long> entry : docTf.entrySet()) {
				Long old = tf.get(entry.getKey());
				tf.put(entry.getKey(), old == null ? entry.getValue() : old + entry.getValue());
			}
		}

		public HashMap<String, Long> getTf() {
			return tf;
		}
	}

	/**
	 * Counts each term over the collected documents: its total frequency, and in how many
	 * documents it occurs at least once, twice and three times. getStat computes the measures
	 * against the number of documents collected.
	 */
	public static class WordTitleStatCollector extends DocumentCollector {

		private HashMap<String, TermMeasureStat> stat = new HashMap<String, TermMeasureStat>();

		public WordTitleStatCollector(DirectoryReader reader) {
			super(reader);
		}

		@Override
		protected void addDoc(HashMap<String, Long> docTf) {
			for (Map.Entry<String, Long> entry : docTf.entrySet()) {
				TermMeasureStat t = stat.get(entry.getKey());
				if (t == null) {
					t = new TermMeasureStat(entry.getKey());
					stat.put(entry.getKey(), t);
				}
				t.updateDF(entry.getValue());
			}
		}

		public HashMap<String, TermMeasureStat> getStat() {
			for (TermMeasureStat t : stat.values()) {
				Measurement.computeAllMeasures(t, getTotalDocs());
			}
			return stat;
		}
	}
}
