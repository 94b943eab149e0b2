package edu.melvatix.websail.el.tableWikifier.mmul.main;

/**
 * Row and column of a data cell.
 */
public class CellAddress {

	private final int rowIdx;
	private final int colIdx;

	public CellAddress(int rowIdx, int colIdx) {
		this.rowIdx = rowIdx;
		this.colIdx = colIdx;
	}

	public int getRowIdx() {
		return rowIdx;
	}

	public int getColIdx() {
		return colIdx;
	}
}
