package edu.melvatix.websail.el.tableWikifier.tableAnnotators;

import edu.melvatix.websail.el.tableWikifier.model.WtTable;

/**
 * Common interface for all TableAnnotators
 */
public interface TableAnnotator {

	/**
	 * Wikifies the given table
	 * @param t - Table in WikiParser Format
	 */
	public void processTable(WtTable t);
	
	/**
	 * Wikifies one cell which is at (rowId, colId) in table
	 * @param t - Table in WikiParser Format
	 * @param rowId 
	 * @param colId
	 */
	public void processTableCell(WtTable t, Integer rowId,  Integer colId);
	
}
