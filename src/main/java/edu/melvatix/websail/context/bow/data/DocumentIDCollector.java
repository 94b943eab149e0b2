package edu.melvatix.websail.context.bow.data;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Collects the ids of the matching documents, as ids of the top-level reader, so that the term
 * vectors can be read later, for example on other threads.
 */
public class DocumentIDCollector extends Collector {

	private int base = 0;
	private ArrayList<Integer> docIds = new ArrayList<Integer>();

	@Override
	public boolean acceptsDocsOutOfOrder() {
		return true;
	}

	@Override
	public void collect(int docId) throws IOException {
		docIds.add(docId + base);
	}

	@Override
	public void setNextReader(AtomicReaderContext context) throws IOException {
		base = context.docBase;
	}

	@Override
	public void setScorer(Scorer scorer) throws IOException {
	}

	public int getTotalDocs() {
		return docIds.size();
	}

	public ArrayList<Integer> getDocIds() {
		return docIds;
	}
}
