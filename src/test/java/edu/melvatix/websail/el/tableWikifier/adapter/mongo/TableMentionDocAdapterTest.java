/*
 * Saves two mentions under one random page id and table 2, then reads them back by id and by cell.
 * It then marks Paris as a test mention through the generic set call and checks that the false
 * iterator leaves Paris out while the true iterator returns both mentions. A mention saved with
 * page -1 and table -1 as a web table mention reads back with the WEB_SOURCE source.
 */
package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;

import java.util.Iterator;
import java.util.Random;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Table mentions stored in the MongoDB stand-in of ./config/mongo.config and read back (run with
 * -Djdk.net.hosts.file=stubs/hosts; the stand-in is started here unless it already runs).
 */
public class TableMentionDocAdapterTest {

	@BeforeClass
	public static void standIn() throws Exception {
		MongoStandIn.serve(27017);
	}

	@Test
	public void mentionsRoundTripAndTestFlagFiltersThem() {
		// A page id in 1000000 to 1999999, so the per-page lookups and counts below see only these
		// two mentions unless a drawn id repeats.
		int pgId = 1000000 + new Random().nextInt(1000000);
		TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
		TableMention paris = new TableMention("Paris", 0, 5, pgId, 2, 0, 0, new WikiTitle(1, "Paris"));
		// Lyon differs from Paris in its surface, its end offset 4 and its row, 1, which the
		// getMention lookup below uses.
		TableMention lyon = new TableMention("Lyon", 0, 4, pgId, 2, 1, 0, new WikiTitle(3, "Lyon"));
		adapter.save(paris);
		adapter.save(lyon);

		TableMention read = adapter.getMentionById(paris.get_id().toString());
		assertEquals("Paris", read.getGoldAnnotation().getTitle());
		// The source reads back as the page id in text form.
		assertEquals(String.valueOf(pgId), read.getSource());
		assertEquals(lyon.get_id(), adapter.getMention(pgId, 2, 1, 0).get_id());
		// A cell with no saved mention gives null rather than throwing.
		assertNull(adapter.getMention(pgId, 2, 5, 5));

		// "true" is stored as a boolean, so the mention reads back as a test mention
		adapter.set(paris.get_id().toString(), "isTest", "true");
		assertTrue(adapter.getMentionById(paris.get_id().toString()).getIsTest());
		// false leaves test mentions out, so only Lyon remains.
		Iterator<TableMention> train = adapter.getMentions(pgId, 2, false);
		assertEquals("Lyon", train.next().getSurfaceForm());
		assertFalse(train.hasNext());
		int all = 0;
		for (Iterator<TableMention> it = adapter.getMentions(pgId, 2, true); it.hasNext(); it.next()) {
			all++;
		}
		assertEquals(2, all);

		TableMention web = new TableMention("Nice", 0, 4, -1, -1, 0, 0);
		adapter.saveWebTableMention(web);
		assertEquals(TableMention.WEB_SOURCE, adapter.getMentionById(web.get_id().toString()).getSource());
	}
}
