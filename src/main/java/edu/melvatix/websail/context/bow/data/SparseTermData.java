/*
 * Holds a sparse document-by-word matrix with one label per document. addDocument appends a row
 * whose index equals the position of its label in rowLabels, and it maps each word to a column
 * through the WordIndexer. getDocument and getLabel read rows back by that index. serialize writes
 * the labels, the cells and optionally the indexer to tab-separated text files, and deserialize
 * rebuilds the same structure, creating each label through its class's static create(String)
 * method.
 */
package edu.melvatix.websail.context.bow.data;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import edu.melvatix.websail.context.model.DocumentLabel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SparseTermData<LabelType extends DocumentLabel> implements
		Serializable {
	private static final long serialVersionUID = -9201317593780931703L;
	// Word indexer
	private WordIndexer columnWordIndexer;

	// Row label, the indices are consistent with those in termDocuments. We
	// also do not entry instance_id in termDocuments or rowIndexer. This is
	// because there is a natural 1-to-1 mapping from instance_id to row index
	private ArrayList<LabelType> rowLabels;

	// Document-term table, note that we do NOT keep the instance id!
	// Row index: document index, Column index: word idx, Value: word's term
	// frequency in that document
	private HashBasedTable<Integer, Integer, Double> termDocuments;

	public SparseTermData(WordIndexer indexer) {
		this.columnWordIndexer = indexer;
		this.rowLabels = new ArrayList<LabelType>();
		this.termDocuments = HashBasedTable.create();
	}

	public SparseTermData() {
		this.columnWordIndexer = new WordIndexer();
		this.rowLabels = new ArrayList<LabelType>();
		this.termDocuments = HashBasedTable.create();
	}

	/**
	 * Returns how many words were mapped to the unknown id. With lockWordIndex true, unseen words
	 * all share the unknown column and their values add up there. For example, {a:2, b:3, c:-1}
	 * with only a indexed as 5 gives the cells 5→2.0 and 0→3.0 and returns 2. With the index
	 * unlocked, unseen words get new ids instead.
	 */
	public int addDocument(HashMap<String, Double> words, LabelType label,
			boolean lockWordIndex) {
		int unk = 0;
		Integer rowKey = rowLabels.size();
		for (Map.Entry<String, Double> word : words.entrySet()) {
			Integer columnKey = columnWordIndexer.getIndex(word.getKey(),
					!lockWordIndex);
			if (columnKey == columnWordIndexer.getUnknownId()) {
				unk++;
			}
			Double value = word.getValue();
			// Negative values are clamped so that they add nothing to an accumulated cell.
			if (value < 0) {
				value = 0.0;
			}
			if (termDocuments.row(rowKey) != null
					&& (termDocuments.row(rowKey).containsKey(columnKey))) {
				value += termDocuments.get(rowKey, columnKey);
			}
			termDocuments.put(rowKey, columnKey, value);
		}
		// The label is added only after the cells, so rowKey, taken as the old size, names this
		// new row.
		rowLabels.add(label);
		return unk;
	}

	public WordIndexer getColumnWordIndexer() {
		return columnWordIndexer;
	}

	public void setColumnWordIndexer(WordIndexer columnWordIndexer) {
		this.columnWordIndexer = columnWordIndexer;
	}

	/**
	 * An index past the last label gives null, and a row with no cells gives an empty map. Column
	 * ids missing from the indexer come back as its unknown symbol.
	 */
	public HashMap<String, Double> getDocument(Integer index) {
		HashMap<String, Double> words = new HashMap<String, Double>();
		if (index >= this.rowLabels.size()) {
			return null;
		}
		for (Map.Entry<Integer, Double> entry : this.termDocuments.row(index)
				.entrySet()) {
			String word = columnWordIndexer.getWord(entry.getKey());
			Double tf = entry.getValue();
			words.put(word, tf);
		}
		return words;
	}

	public LabelType getLabel(Integer index) {
		if (index >= this.rowLabels.size()) {
			return null;
		}
		return this.rowLabels.get(index);
	}

	public static void serialize(SparseTermData<? extends DocumentLabel> data,
			String tableFileName, String labelFileName) throws IOException {
		serialize(data, tableFileName, labelFileName, null, false);
	}

	public static void serialize(SparseTermData<? extends DocumentLabel> data,
			String tableFileName, String labelFileName, boolean transpose)
			throws IOException {
		serialize(data, tableFileName, labelFileName, null, transpose);
	}

	public static void serialize(SparseTermData<? extends DocumentLabel> data,
			String tableFileName, String labelFileName,
			String wordIndexerFileName, boolean transpose) throws IOException {
		String delimiter = "\t";

		if (wordIndexerFileName != null) {
			WordIndexer.serialize(data.columnWordIndexer, wordIndexerFileName);
		}

		// Line n of the label file holds the toString of row n's label, and deserialize relies on
		// that order to restore row indices.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(labelFileName), "UTF-8"));
		for (Object label : data.rowLabels) {
			out.write(label.toString() + "\n");
		}
		out.close();

		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
				tableFileName), "UTF-8"));
		Set<Table.Cell<Integer, Integer, Double>> cells = data.termDocuments
				.cellSet();
		for (Table.Cell<Integer, Integer, Double> cell : cells) {
			if (transpose) {
				out.write(cell.getColumnKey() + delimiter + cell.getRowKey()
						+ delimiter + cell.getValue());
			} else {
				out.write(cell.getRowKey() + delimiter + cell.getColumnKey()
						+ delimiter + cell.getValue());
			}
			out.write('\n');
		}
		out.close();
	}

	public static <T extends DocumentLabel> SparseTermData<T> deserialize(
			String tableFileName, String labelFileName,
			String wordIndexerFileName, Class<T> labelClass, boolean transpose)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		WordIndexer wordIndexer = WordIndexer.deserialize(wordIndexerFileName);
		return deserialize(tableFileName, labelFileName, wordIndexer,
				labelClass, transpose);
	}

	/**
	 * The label class needs a public static create(String) method, because it is invoked
	 * reflectively with a null target for each line, and the reflective exceptions come from that
	 * call. transpose must match the flag used when serializing, so that each pair is swapped back
	 * into row, column order.
	 */
	public static <T extends DocumentLabel> SparseTermData<T> deserialize(
			String tableFileName, String labelFileName,
			WordIndexer wordIndexer, Class<T> labelClass, boolean transpose)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		SparseTermData<T> data = new SparseTermData<T>(wordIndexer);

		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(labelFileName), "UTF-8"));
		String line = null;
		while ((line = in.readLine()) != null) {
			Object obj = labelClass.getMethod("create", String.class).invoke(
					null, line);
			T label = labelClass.cast(obj);
			data.rowLabels.add(label);
		}
		in.close();
		in = new BufferedReader(new InputStreamReader(new FileInputStream(
				tableFileName), "UTF-8"));
		line = null;
		while ((line = in.readLine()) != null) {
			// Each line is trimmed and split on tabs. A line with fewer than three fields or with
			// non-numeric parts makes the load fail with an exception.
			String[] parts = line.trim().split("\t");
			Integer firstIndex = Integer.parseInt(parts[0]);
			Integer secondIndex = Integer.parseInt(parts[1]);
			Double value = Double.parseDouble(parts[2]);
			if (transpose) {
				data.termDocuments.put(secondIndex, firstIndex, value);
			} else {
				data.termDocuments.put(firstIndex, secondIndex, value);
			}
		}
		in.close();

		return data;
	}

}
