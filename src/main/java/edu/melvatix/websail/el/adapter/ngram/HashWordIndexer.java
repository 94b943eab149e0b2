/*
 * Adapts a HashIndexer to the Berkeley LM WordIndexer interface by mapping words to int ids. Both
 * getOrAdd methods go through gadIndexOf, while lookups that miss fall back to unkIndex. Java
 * serialization is customised: the three symbols and unkIndex go through Kryo into the object
 * stream, then the indexer goes through standard writeObject. readObject must consume them in the
 * same order.
 */
package edu.melvatix.websail.el.adapter.ngram;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import edu.berkeley.nlp.lm.WordIndexer;
import edu.melvatix.websail.context.collection.HashIndexer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HashWordIndexer implements WordIndexer<String>, Serializable {

	private HashIndexer<String> indexer;
	private String unknownSymbol = "<unk>";
	private String startSymbol = "<s>";
	private String endSymbol = "</s>";
	/**
	 * Stays -1 until setUnkSymbol runs, so unseen words map to -1 before that.
	 */
	private int unkIndex = -1;
	private static final long serialVersionUID = -3543399285446676011L;

	public HashWordIndexer(int initSize) {
		indexer = new HashIndexer<String>(String.class, null, initSize);
	}

	public HashWordIndexer() {
		indexer = new HashIndexer<String>(String.class);
	}

	public HashWordIndexer(HashIndexer<String> indexer) {
		this.indexer = indexer;
	}

	@Override
	public int getOrAddIndex(String word) {
		return indexer.gadIndexOf(word);
	}

	@Override
	public int getOrAddIndexFromString(String word) {
		return indexer.gadIndexOf(word);
	}

	@Override
	public int getIndexPossiblyUnk(String word) {
		int index = indexer.indexOf(word);
		// A -1 from indexOf is treated as absent and replaced by unkIndex.
		if (index == -1) {
			return unkIndex;
		}
		return index;
	}

	@Override
	public String getWord(int index) {
		return indexer.get(index);
	}

	@Override
	public int numWords() {
		return indexer.size();
	}

	@Override
	public String getStartSymbol() {
		return startSymbol;
	}

	@Override
	public void setStartSymbol(String sym) {
		startSymbol = sym;
		// Unlike setUnkSymbol, this only calls add and keeps no index for the symbol.
		indexer.add(sym);
	}

	@Override
	public String getEndSymbol() {
		return endSymbol;
	}

	@Override
	public void setEndSymbol(String sym) {
		endSymbol = sym;
		indexer.add(sym);
	}

	@Override
	public String getUnkSymbol() {
		return unknownSymbol;
	}

	@Override
	public void setUnkSymbol(String sym) {
		unknownSymbol = sym;
		// The unknown symbol is given an id here, and that id becomes the fallback for every
		// unseen word.
		unkIndex = indexer.gadIndexOf(sym);
	}

	public HashIndexer<String> getIndexer() {
		return indexer;
	}

	@Override
	public void trimAndLock() {
	}

	private void writeObject(ObjectOutputStream oss) throws IOException {
		// A new Kryo is created per call. Each write is flushed before the next, so its bytes
		// precede the indexer that oss.writeObject appends.
		Output output = new Output(oss);
		Kryo kryo = new Kryo();
		kryo.writeObject(output, startSymbol);
		output.flush();
		kryo.writeObject(output, endSymbol);
		output.flush();
		kryo.writeObject(output, unknownSymbol);
		output.flush();
		// unkIndex is boxed to Integer, matching the Integer.class read in readObject.
		kryo.writeObject(output, unkIndex);
		output.flush();
		oss.writeObject(indexer);
		oss.flush();
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
			IOException {
		Kryo kryo = new Kryo();
		Input input = new Input(ois);
		// The reads mirror writeObject's order: start, end, unknown symbol, unkIndex, then the
		// indexer.
		startSymbol = kryo.readObject(input, String.class);
		endSymbol = kryo.readObject(input, String.class);
		unknownSymbol = kryo.readObject(input, String.class);
		unkIndex = kryo.readObject(input, Integer.class);
		indexer = (HashIndexer<String>) ois.readObject();
	}
}
