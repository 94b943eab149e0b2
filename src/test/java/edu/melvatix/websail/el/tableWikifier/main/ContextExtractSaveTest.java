/*
 * Runs ContextExtractSave on the tables served from data/table/mongo and reads back the context
 * stored under (200, 1, 1). Its text tokens are lowercased surfaces without stop words, and its
 * link tokens come from the same cells. The numeric key (100, 1, 2) gets no context at all.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableColContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;

import java.util.ArrayList;
import java.util.List;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ContextExtractSave job on the sample tables of data/table/mongo.
 */
public class ContextExtractSaveTest {

	@BeforeClass
	public static void tables() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	/**
	 * Gives each token's text in order, so whole lists compare through toString.
	 */
	private static List<String> texts(ArrayList<Token> tokens) {
		List<String> texts = new ArrayList<String>();
		for (Token t : tokens) {
			texts.add(t.getText());
		}
		return texts;
	}

	@Test
	public void linkedColumnsGetLowercasedTokensAndTheirLinks() throws Exception {
		ContextExtractSave.main(new String[] { "1" });
		TableContextAdapter contexts = TableContextAdapter.getInstance(1);
		TableColContextDoc rivers = contexts.getColContext(200, 1, 1);
		// "and" is a stop word
		assertEquals("[paris, rouen, lyon, geneva]", texts(rivers.getTextTokensContext()).toString());
		// Link tokens hold target page ids as text, here in the same order as the four surfaces
		// above.
		assertEquals("[1, 11, 3, 13]", texts(rivers.getLinkTokensContext()).toString());
		// the population column is numeric
		assertNull(contexts.getColContext(100, 1, 2));
	}
}
