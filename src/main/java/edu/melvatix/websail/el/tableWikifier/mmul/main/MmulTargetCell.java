package edu.melvatix.websail.el.tableWikifier.mmul.main;

import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulType;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

/**
 * A cell whose text holds the surface of a link seen earlier in its row or column: the cell, the
 * surface, where the surface starts and ends in the cell text, the earlier link and the kind of
 * match.
 */
public class MmulTargetCell {

	private final int rowIdx;
	private final int colIdx;
	private final String linkSurface;
	private final int startIdx;
	private final int endIdx;
	private final WikiLink mention;
	private final TableMmulType type;

	public MmulTargetCell(int rowIdx, int colIdx, String linkSurface, int startIdx, int endIdx, WikiLink mention,
			TableMmulType type) {
		this.rowIdx = rowIdx;
		this.colIdx = colIdx;
		this.linkSurface = linkSurface;
		this.startIdx = startIdx;
		this.endIdx = endIdx;
		this.mention = mention;
		this.type = type;
	}

	public int getRowIdx() {
		return rowIdx;
	}

	public int getColIdx() {
		return colIdx;
	}

	public String getLinkSurface() {
		return linkSurface;
	}

	public int getStartIdx() {
		return startIdx;
	}

	public int getEndIdx() {
		return endIdx;
	}

	/**
	 * The earlier link whose surface was found in this cell.
	 */
	public WikiLink getMention() {
		return mention;
	}

	public TableMmulType getType() {
		return type;
	}
}
