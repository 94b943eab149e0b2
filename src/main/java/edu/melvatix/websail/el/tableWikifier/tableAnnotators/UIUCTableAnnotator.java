/*
 * Implements TableAnnotator with empty bodies, so processing a table or a cell does nothing.
 */
package edu.melvatix.websail.el.tableWikifier.tableAnnotators;

import edu.melvatix.websail.el.tableWikifier.model.WtTable;

public class UIUCTableAnnotator implements TableAnnotator {

	@Override	
	public void processTable(WtTable w) {
	}

	@Override
	public void processTableCell(WtTable wt, Integer rowId, Integer colId) {
	}

}
