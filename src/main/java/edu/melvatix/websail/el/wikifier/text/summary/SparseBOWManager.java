/*
 * Serves precomputed per-title bag-of-words counts for four sketch kinds (title, context, ontology
 * title, ontology context) and per-title token totals. createSparseBOWManager loads every matrix,
 * indexer and the token-count map from one directory and passes them with a caller-supplied word
 * indexer to the constructor. weightedTF then maps a title to a row through the indexer of the
 * requested kind and a term to a column through the shared word indexer. totalTokens looks up the
 * count map by the title plus a per-kind suffix.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import edu.melvatix.websail.context.collection.HashIndexer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

import org.la4j.matrix.sparse.CRSMatrix;

public class SparseBOWManager {
	/**
	 * Rows follow the positions in the matching indexer below; columns follow the positions in
	 * wordIndexer, which all four matrices share.
	 */
	private CRSMatrix titleBOW;
	private CRSMatrix contextBOW;
	private CRSMatrix ontoTitleBOW;
	private CRSMatrix ontoContextBOW;

	private HashIndexer<String> titleIndexer;
	private HashIndexer<String> contextIndexer;
	private HashIndexer<String> ontoTitleIndexer;
	private HashIndexer<String> ontoContextIndexer;
	private HashIndexer<String> wordIndexer;

	private HashMap<String, Long> numTokenMap;

	/**
	 * These names are appended directly to the dir argument of createSparseBOWManager, with no
	 * separator added.
	 */
	static final String titleBOWName = "titles.la4j";
	static final String contextBOWName = "contexts.la4j";
	static final String ontoTitleBOWName = "onto_titles.la4j";
	static final String ontoContextBOWName = "onto_context.la4j";
	static final String titleIndexerName = "titles.indexer.bin";
	static final String contextIndexerName = "context.indexer.bin";
	static final String ontoTitleIndexerName = "onto_title.indexer.bin";
	static final String ontoContextIndexerName = "onto_context.indexer.bin";
	static final String numTokenMapFile = "numtokens.bin";

	public SparseBOWManager(CRSMatrix titleBOW, CRSMatrix contextBOW, CRSMatrix ontoTitleBOW,
							CRSMatrix ontoContextBOW, HashIndexer<String> titleIndexer,
							HashIndexer<String> contextIndexer,
							HashIndexer<String> ontoTitleIndexer,
							HashIndexer<String> ontoContextIndexer,
							HashIndexer<String> wordIndexer,
							HashMap<String, Long> numTokenMap) {
		this.titleBOW = titleBOW;
		this.contextBOW = contextBOW;
		this.ontoTitleBOW = ontoTitleBOW;
		this.ontoContextBOW = ontoContextBOW;
		this.titleIndexer = titleIndexer;
		this.contextIndexer = contextIndexer;
		this.ontoTitleIndexer = ontoTitleIndexer;
		this.ontoContextIndexer = ontoContextIndexer;
		this.wordIndexer = wordIndexer;
		this.numTokenMap = numTokenMap;
	}

	public double weightedTF(String title, String term, SketchSummaryManager.SketchType type) {
		// Get the word from the wordIndexer
		int col = wordIndexer.indexOf(term);
		// A term unknown to the shared word indexer yields 0 for every sketch kind.
		if (col == -1) return 0.0;
		int row = -1;
		int colSize = 0;
		double tf = 0;

		if (type == SketchSummaryManager.SketchType.TITLE) {
			row = titleIndexer.indexOf(title);
			colSize = titleBOW.columns();
			// A matrix can have fewer columns than wordIndexer has words, so a valid word index
			// past its width also counts as absent rather than reaching get.
			if (col >=colSize || row == -1) return 0.0;
			tf = titleBOW.get(row, col);
		}
		if (type == SketchSummaryManager.SketchType.CONTEXT) {
			row = contextIndexer.indexOf(title);
			colSize = contextBOW.columns();
			if (col >=colSize || row == -1) return 0.0;
			tf = contextBOW.get(row, col);
		}
		if (type == SketchSummaryManager.SketchType.ONTOLOGY_TITLE) {
			row = ontoTitleIndexer.indexOf(title);
			colSize = ontoTitleBOW.columns();
			if (col >=colSize || row == -1) return 0.0;
			tf = ontoTitleBOW.get(row, col);
		}
		if (type == SketchSummaryManager.SketchType.ONTOLOGY_CONTEXT) {
			row = ontoContextIndexer.indexOf(title);
			colSize = ontoContextBOW.columns();
			if (col >=colSize || row == -1) return 0.0;
			tf = ontoContextBOW.get(row, col);
		}
		// A type that matches none of the four branches leaves tf at its initial 0.
		return tf;
	}

	public long totalTokens(String title, SketchSummaryManager.SketchType type) {
		// An unmatched type keeps the bare title as the key, without any suffix.
		String t = title;
		if (type == SketchSummaryManager.SketchType.TITLE) {
			t = title + "@TITLE";
		}
		if (type == SketchSummaryManager.SketchType.CONTEXT) {
			t = title + "@CONTEXT";
		}
		if (type == SketchSummaryManager.SketchType.ONTOLOGY_TITLE) {
			t = title + "@ONTO_TITLE";
		}
		if (type == SketchSummaryManager.SketchType.ONTOLOGY_CONTEXT) {
			t = title + "@ONTO_CONTEXT";
		}

		// Returning 0 for a missing key means a title with no recorded tokens looks the same as
		// one whose total is 0.
		if (numTokenMap.containsKey(t)) {
			return numTokenMap.get(t);
		} else {
			return 0;
		}
	}

	/**
	 * dir must end with a path separator: "data/" gives "data/titles.la4j", while "data" would
	 * give "datatitles.la4j". Only the word indexer is not read from dir; it comes from the
	 * caller.
	 */
	@SuppressWarnings("unchecked")
	public static SparseBOWManager createSparseBOWManager(String dir, HashIndexer<String> wordIndexer)
			throws FileNotFoundException, IOException, ClassNotFoundException {
		// read in all matrices
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir + titleBOWName));
		CRSMatrix titleBOW = (CRSMatrix)in.readObject();
		in.close();

		in = new ObjectInputStream(new FileInputStream(dir + contextBOWName));
		CRSMatrix contextBOW = (CRSMatrix)in.readObject();
		in.close();

		in = new ObjectInputStream(new FileInputStream(dir + ontoTitleBOWName));
		CRSMatrix ontoTitleBOW = (CRSMatrix)in.readObject();
		in.close();

		in = new ObjectInputStream(new FileInputStream(dir + ontoContextBOWName));
		CRSMatrix ontoContextBOW = (CRSMatrix)in.readObject();
		in.close();

		in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(dir + titleIndexerName)));
		HashIndexer<String> titleIndexer = (HashIndexer<String>) in.readObject();
		in.close();

		in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(dir + contextIndexerName)));
		HashIndexer<String> contextIndexer = (HashIndexer<String>) in.readObject();
		in.close();

		in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(dir + ontoTitleIndexerName)));
		HashIndexer<String> ontoTitleIndexer = (HashIndexer<String>) in.readObject();
		in.close();

		in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(dir + ontoContextIndexerName)));
		HashIndexer<String> ontoContextIndexer = (HashIndexer<String>) in.readObject();
		in.close();

		// Kryo gives each registered class an id in registration order, so these registrations
		// have to match the ones used when the token-count file was written.
		Kryo kryo = new Kryo();
		kryo.register(HashMap.class);
		kryo.register(Long.class);
		kryo.register(String.class);
		BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(dir + numTokenMapFile));
		Input input = new Input(in2);
		HashMap<String, Long> numTokenMap = kryo.readObject(input, HashMap.class);
		input.close();

		return new SparseBOWManager(titleBOW, contextBOW, ontoTitleBOW, ontoContextBOW,
				titleIndexer, contextIndexer, ontoTitleIndexer, ontoContextIndexer,
				wordIndexer, numTokenMap);
	}
}
