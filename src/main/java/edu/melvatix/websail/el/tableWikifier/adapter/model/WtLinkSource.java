package edu.melvatix.websail.el.tableWikifier.adapter.model;

import edu.melvatix.websail.el.adapter.wikidoc.model.LinkSource;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

/**
 * The table link a table MMUL reuses: the linked title, the link itself and the row and column of
 * the cell that holds it.
 */
public class WtLinkSource extends LinkSource {

	private WikiLink sourceLink;
	private int rowIdx;
	private int colIdx;

	/**
	 * No-arg constructor for deserialization through the "_class" type hint.
	 */
	public WtLinkSource() {
		super();
	}

	public WtLinkSource(WikiTitle potentialLink) {
		super(potentialLink);
	}

	public WikiLink getSourceLink() {
		return sourceLink;
	}

	public void setSourceLink(WikiLink sourceLink) {
		this.sourceLink = sourceLink;
	}

	public int getRowIdx() {
		return rowIdx;
	}

	public void setRowIdx(int rowIdx) {
		this.rowIdx = rowIdx;
	}

	public int getColIdx() {
		return colIdx;
	}

	public void setColIdx(int colIdx) {
		this.colIdx = colIdx;
	}
}
