package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;


import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;


import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FixLinksOffset job on the sample tables of data/table/mongo, whose "Turin, Italy" cell has
 * its Italy link stored at offset 0.
 */
public class FixLinksOffsetTest {

	@BeforeClass
	public static void tables() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	@Test
	public void linkOffsetsAreFoundInTheCellText() throws Exception {
		FixLinksOffset.main(new String[] { "2", "false" });
		WikiLink italy = TableAdapterSingleton.getInstance(1).getTable(100, 1).getTableData()[3][1].getSurfaceLinks().get(0);
		assertEquals(7, italy.getOffset());
		assertEquals(12, italy.getEndOffset());
		// the second link of a cell is searched after the first: "Rouen" in "Paris and Rouen"
		WikiLink rouen = TableAdapterSingleton.getInstance(1).getTable(200, 1).getTableData()[0][1].getSurfaceLinks().get(1);
		assertEquals(10, rouen.getOffset());
	}
}
