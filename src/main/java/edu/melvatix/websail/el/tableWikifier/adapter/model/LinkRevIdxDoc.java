/*
 * Plain holder of one reverse-index entry, which TableAdapter saves to linksRevIdx and reads back
 * by matching linkPgId against a set of page ids. Its fields are boxed, so a field never set stays
 * null.
 */
package edu.melvatix.websail.el.tableWikifier.adapter.model;

/**
 * Reverse index entry of a table link: the linked page id and the page, table, row and column of
 * the data cell that holds the link.
 */
public class LinkRevIdxDoc {

	/**
	 * The field that linksRevIdxIterator queries with $in.
	 */
	private Integer linkPgId;
	private Integer sourcePgId;
	private Integer sourceTableId;
	private Integer sourceRowId;
	private Integer sourceColId;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public LinkRevIdxDoc() {
	}

	/**
	 * Arguments run linked page first, then the source page, table, row and column.
	 */
	public LinkRevIdxDoc(Integer linkPgId, Integer sourcePgId, Integer sourceTableId, Integer sourceRowId,
			Integer sourceColId) {
		this.linkPgId = linkPgId;
		this.sourcePgId = sourcePgId;
		this.sourceTableId = sourceTableId;
		this.sourceRowId = sourceRowId;
		this.sourceColId = sourceColId;
	}

	public Integer getLinkPgId() {
		return linkPgId;
	}

	public void setLinkPgId(Integer linkPgId) {
		this.linkPgId = linkPgId;
	}

	public Integer getSourcePgId() {
		return sourcePgId;
	}

	public void setSourcePgId(Integer sourcePgId) {
		this.sourcePgId = sourcePgId;
	}

	public Integer getSourceTableId() {
		return sourceTableId;
	}

	public void setSourceTableId(Integer sourceTableId) {
		this.sourceTableId = sourceTableId;
	}

	public Integer getSourceRowId() {
		return sourceRowId;
	}

	public void setSourceRowId(Integer sourceRowId) {
		this.sourceRowId = sourceRowId;
	}

	public Integer getSourceColId() {
		return sourceColId;
	}

	public void setSourceColId(Integer sourceColId) {
		this.sourceColId = sourceColId;
	}
}
