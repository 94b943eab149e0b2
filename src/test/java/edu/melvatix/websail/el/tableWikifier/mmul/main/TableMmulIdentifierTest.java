/*
 * Builds a three-row, two-column table under a random page id and stores it through TableAdapter.
 * It reads the table back and runs one TableMMULIdentifierWorker on the stored copy. Correct auto
 * labels are counted before and after the run, so labels already stored for other pages don't
 * affect the expected increase of one. The auto-labeled iterator is then walked, each label's
 * document is looked up, and only the document of this page is checked. That document is a labeled
 * column MMUL from source row 0 to target row 2, whose link targets title 2.
 */
package edu.melvatix.websail.el.tableWikifier.mmul.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.tableWikifier.adapter.model.MmulLabel;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMMULDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulType;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMMUlDocAdapter;
import edu.melvatix.websail.wikiparser.parsers.model.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.util.Iterator;
import java.util.Random;

import mongostandin.MongoStandIn;

import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MMUL job on one table stored in the MongoDB stand-in of ./config/mongo.config (run with
 * -Djdk.net.hosts.file=stubs/hosts; the stand-in is started here unless it already runs).
 */
public class TableMmulIdentifierTest {

	@BeforeClass
	public static void standIn() throws Exception {
		MongoStandIn.serve(27017);
	}

	/**
	 * Arguments after the text come in threes: surface, title id, title. Each link spans the first
	 * occurrence of its surface in the text. For example, ("Paris", "Paris", "1", "Paris") gives a
	 * link over 0 to 5 to title 1, and a cell with no extra arguments has no links.
	 */
	private static WikiCell cell(String text, String... linkSurfaceIdTitle) {
		WikiCell c = new WikiCell(text);
		for (int k = 0; k < linkSurfaceIdTitle.length; k += 3) {
			String s = linkSurfaceIdTitle[k];
			int start = text.indexOf(s);
			c.getSurfaceLinks().add(new WikiLink(start, start + s.length(), WikiPageLocationType.MAIN_TABLE, s,
					new WikiTitle("en", Integer.parseInt(linkSurfaceIdTitle[k + 1]), linkSurfaceIdTitle[k + 2])));
		}
		return c;
	}

	@Test
	public void columnMatchOfALinkedCellIsSavedWithItsLabel() {
		int pgId = 1000000 + new Random().nextInt(1000000);
		// pgId and 1 are the keys getTable reads the table back by; 3 and 2 match the rows 0 to 2
		// and columns 0 to 1 filled below.
		WikiTable wt = new WikiTable(pgId, 1, 0, 3, 2);
		wt.setPgTitle("Cities");
		wt.setDataCell(0, 0, cell("Paris", "Paris", "1", "Paris"));
		wt.setDataCell(0, 1, cell("France", "France", "2", "France"));
		wt.setDataCell(1, 0, cell("Nice", "Nice", "4", "Nice"));
		// Row 1's country cell has text but no link.
		wt.setDataCell(1, 1, cell("France (south)"));
		wt.setDataCell(2, 0, cell("Lyon", "Lyon", "3", "Lyon"));
		// linked with the same surface and target: a labeled MMUL that is right
		wt.setDataCell(2, 1, cell("France", "France", "2", "France"));
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance(1);
		tableAdapter.updateTable(wt);
		WikiTable stored = tableAdapter.getTable(pgId, 1);
		// Checks that the links survive the store round trip before the worker sees them.
		assertEquals("France", stored.getTableData()[0][1].getSurfaceLinks().get(0).getSurface());

		TableMMUlDocAdapter mmulAdapter = TableMMUlDocAdapter.getInstance(1);
		long rightBefore = mmulAdapter.countAutoLabeled(true);
		// run() is called directly, so the labels are saved when it returns.
		new TableMmulIdentifier.TableMMULIdentifierWorker(stored, mmulAdapter).run();

		assertEquals(rightBefore + 1, mmulAdapter.countAutoLabeled(true));
		MmulLabel label = null;
		for (Iterator<MmulLabel> it = mmulAdapter.autoMmulLabelIterator(true); it.hasNext();) {
			MmulLabel l = it.next();
			TableMMULDoc doc = mmulAdapter.getById(new ObjectId(l.getId()));
			// Labels of other pages, and labels whose document is not found, are skipped.
			if (doc != null && doc.getPgId() == pgId) {
				label = l;
				assertEquals(TableMmulType.COLUMN_MMUL_LABELED, doc.getType());
				assertEquals(2, doc.getTargetCellRowIdx());
				assertEquals(2, doc.getSource().getPotentialLink().getTitleId());
				assertEquals(0, doc.getSourceCellRowIdx());
			}
		}
		// Fails if no label belonged to this page.
		assertNotNull(label);
		assertTrue(label.getIsCorrect());
	}
}
