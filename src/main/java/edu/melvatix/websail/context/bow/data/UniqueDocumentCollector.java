/*
 * Collects per-document term-frequency maps like its parent, but keeps a document only when it has
 * a term missing from each document kept so far. Dropped documents are counted in reject, and an
 * empty map is dropped once any document is kept.
 */
package edu.melvatix.websail.context.bow.data;

import java.util.HashMap;

import org.apache.lucene.index.DirectoryReader;

public class UniqueDocumentCollector extends DocumentCollector {

	public int reject = 0;

	public UniqueDocumentCollector(DirectoryReader reader) {
		super(reader);
	}

	// Rejects a document whose terms all appear in an already collected one
	@Override
	protected void addDoc(HashMap<String, Long> tf) {
		boolean okay = true;
		for (HashMap<String, Long> oldTF : this.tfs) {
			boolean allSame = true;
			for (String key : tf.keySet()) {
				if (!oldTF.containsKey(key)) {
					allSame = false;
				}
			}
			if (allSame) {
				okay = false;
				break;
			}
		}
		if (okay) {
			this.tfs.add(tf);
		} else {
			reject += 1;
		}
	}

}
