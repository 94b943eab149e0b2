package edu.melvatix.websail.el.tableWikifier.main.experiments.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The table file that MapLimayeToWikiTables reads (its fixed path links to this copy in
 * data/table/limaye).
 */
public class LimayeTableTest {

	@Test
	public void readsTheRowsAndCellsOfALimayeTable() throws Exception {
		LimayeTable table = LimayeTable.getInstance("data/table/limaye/file20892_7_cols1_rows133.xml");
		assertEquals(1, (int) table.getNumCols());
		assertEquals(2, (int) table.getNumRows());
		assertEquals("<a href=\"Rhone\">Rhone</a>", table.getCellHtml(1, 0));
	}
}
