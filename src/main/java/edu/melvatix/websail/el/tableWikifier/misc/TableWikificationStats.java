package edu.melvatix.websail.el.tableWikifier.misc;

import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

/**
 * Counts over the table cells an annotator went through: the cells, their links (the mentions to
 * wikify) and the links whose target page is known (page id not -1), which are the ones a
 * wikification can be checked against.
 */
public class TableWikificationStats {

	private int numCells = 0;
	private int numMentions = 0;
	private int numMentionsWithGold = 0;

	public TableWikificationStats() {
	}

	/**
	 * Counts every data cell of the table.
	 */
	public void evaluate(WtTable wt) {
		for (int i = 0; i < wt.getNumDataRows(); i++) {
			for (int j = 0; j < wt.getNumCols(); j++) {
				evaluateCell(wt, i, j);
			}
		}
	}

	public void evaluateCell(WtTable wt, Integer rowIdx, Integer colIdx) {
		WikiCell cell = wt.getTableData()[rowIdx][colIdx];
		numCells++;
		if (cell == null) {
			return;
		}
		for (WikiLink link : cell.getSurfaceLinks()) {
			numMentions++;
			if (link.getTarget() != null && link.getTarget().getId() != -1) {
				numMentionsWithGold++;
			}
		}
	}

	@Override
	public String toString() {
		return "cells=" + numCells + "\tmentions=" + numMentions + "\tmentionsWithGold=" + numMentionsWithGold;
	}
}
