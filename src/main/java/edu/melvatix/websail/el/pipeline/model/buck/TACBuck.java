package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;

/**
 * A TAC document: one unit holding the document's full text.
 */
public class TACBuck extends TextBuck {
	protected TACDocument document;

	public TACBuck(String source, TACDocument document) {
		super(source, document.getFullText());
		this.document = document;
	}

	public TACDocument getDocument() {
		return document;
	}
}
