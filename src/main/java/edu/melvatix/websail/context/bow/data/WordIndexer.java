package edu.melvatix.websail.context.bow.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A wrapper class that encapsulates a pair of ConcurrentHashMaps, used to store
 * the mapping between words and their ids. Id 0 is reserved for the unknown
 * word, so ids of added words start from 1.
 */

public class WordIndexer implements Serializable  {
	private static final long serialVersionUID = 674985544432761874L;


	// A map that map word to its assigned id
	protected ConcurrentHashMap<String, Integer> wordIndex;
	protected ConcurrentHashMap<Integer, String> idToWord;

	// Unknown word symbol
	protected String unknownSymbol = "<unk>";
	protected Integer unknownId = 0;

	// Id to assign to the next added word
	protected Integer numWords = 1;

	/**
	 * Constructor, construct maps.
	 */
	public WordIndexer() {
		wordIndex = new ConcurrentHashMap<String, Integer>();
		idToWord = new ConcurrentHashMap<Integer, String>();
	}

	/**
	 * Get word's id, if word not exits, then add it into word index
	 */
	public Integer getIndex(String word) {
		return this.getIndex(word, true);
	}

	/**
	 * Get word's id in index
	 * 
	 * @param word
	 *            Input word
	 * @param allowAdd
	 *            Whether allowed adding
	 * @return If allowAdd parameter is true, then inserts a word into index
	 *         (if not exists) and returns word's id; else returns unknown id
	 *         (word not exists).
	 */
	public Integer getIndex(String word, Boolean allowAdd) {
		// With allowAdd false an unseen word gets the unknown id 0 and nothing is added.
		if (wordIndex.containsKey(word)) {
			return wordIndex.get(word);
		}
		if (!allowAdd) {
			return unknownId;
		}
		return addWordToIndexes(word);
	}
	
	
	/**
	 * Ids with no word, including the unknown id 0, map to the unknown symbol.
	 */
	public String getWord(Integer id) {
		if (idToWord.containsKey(id)) {
			return idToWord.get(id);
		}
		return unknownSymbol;
	}

	/**
	 * Adding word to index, by increasing current number of words in index and
	 * putting word in it
	 * 
	 * @param word
	 *            Word to be added
	 * @return Word's id that has added in map
	 */
	private int addWordToIndexes(String word) {
		// Ids are handed out consecutively from 1, so after n adds the next id is n + 1.
		int wordId = this.numWords;
		this.wordIndex.put(word, wordId);
		this.idToWord.put(wordId, word);
		numWords += 1;
		return wordId;
	}
	
	/**
	 * Counts the word but does not set the next id from wordId, so after reading a file the next
	 * new id is lines read plus one; that matches only when the file's ids run 1..n without gaps.
	 */
	private void addWordToIndexes(String word, Integer wordId) {
		this.wordIndex.put(word, wordId);
		this.idToWord.put(wordId, word);
		numWords += 1;
	}

	/**
	 * Get unknown word's id
	 * 
	 * @return unknown id
	 */
	public Integer getUnknownId() {
		return this.unknownId;
	}

	/**
	 * Get unknown word's symbol
	 * 
	 * @return unknown word's symbol
	 */
	public String getUnknownSymbol() {
		return this.unknownSymbol;
	}
	
	public static void serialize(WordIndexer wordIndexer, String fileName) throws IOException {
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
		// One "word<TAB>id" line per entry in map order; the unknown symbol is never in wordIndex,
		// so it is not written.
		for (Map.Entry<String, Integer> wi : wordIndexer.wordIndex.entrySet()) { 
			out.write(wi.getKey() + "\t" + wi.getValue() + '\n');
		}
		out.close();
	}
	
	public static WordIndexer deserialize(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		String line = null;
		WordIndexer wi = new WordIndexer();
		while ((line = in.readLine()) != null) {
			// Words must contain no tab or newline for this split to recover them.
			String[] parts = line.split("\t");
			wi.addWordToIndexes(parts[0], Integer.valueOf(parts[1]));
		}
		in.close();
		return wi;
	}
}
