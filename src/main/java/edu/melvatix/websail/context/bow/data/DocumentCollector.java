/*
 * A Lucene Collector that turns each matching document into a map from term to total frequency,
 * read from the document's "article" term vector, and passes the map to addDoc, which subclasses
 * can override to filter. setNextReader records the segment's docBase so that collect can turn a
 * segment-relative id into an id for the top-level reader. totalDocs counts every hit, including
 * hits without a term vector, which are never added, so it can exceed the number of maps in
 * getTfs.
 */
package edu.melvatix.websail.context.bow.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.BytesRef;

public class DocumentCollector extends Collector {

	private DirectoryReader reader;
	private int totalDocs = 0;
	private int base = 0;
	// One word-to-tf map per collected document
	protected ArrayList<HashMap<String, Long>> tfs;

	public DocumentCollector(DirectoryReader reader) {
		tfs = new ArrayList<HashMap<String, Long>>();
		this.reader = reader;
	}

	@Override
	public boolean acceptsDocsOutOfOrder() {
		return true;
	}
	
	protected void addDoc(HashMap<String, Long> tf) {
		tfs.add(tf);
	}

	@Override
	public void collect(int docId) throws IOException {
		HashMap<String, Long> tf = new HashMap<String, Long>();
		totalDocs++;
		// A hit with local id 5 in a segment whose docBase is 1000 is read as document 1005.
		Terms vector = reader.getTermVector(docId + base, "article");
		if (vector == null) {
			return;
		}	
	    TermsEnum termsEnum = null;
		termsEnum = vector.iterator(termsEnum);
		BytesRef text = null;
		while ((text = termsEnum.next()) != null) {
	          String term = text.utf8ToString();
	          long freq = termsEnum.totalTermFreq();
	          if (tf.containsKey(term)) {
	        	  freq += tf.get(term);
	          }
	          tf.put(term, freq);
	    }
		addDoc(tf);
		
	}

	@Override
	public void setNextReader(AtomicReaderContext context) throws IOException {
		base = context.docBase;
	}

	@Override
	public void setScorer(Scorer score) throws IOException {

	}

	public int getTotalDocs() {
		return this.totalDocs;
	}

	public ArrayList<HashMap<String, Long>> getTfs() {
		return tfs;
	}
}
