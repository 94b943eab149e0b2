package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

import com.mongodb.DB;

import edu.melvatix.websail.el.tableWikifier.model.TableMention;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.Oid;

/**
 * The table mentions in MongoDB: mentions of Wikipedia tables in "tableMention", mentions of web
 * tables in "webTableMention". One adapter for the whole program; the pool size of the first call
 * is kept until close.
 */
public class TableMentionDocAdapter {

	private static TableMentionDocAdapter adapter = null;

	private DB db;
	private MongoCollection mentions;
	private MongoCollection webTableMentions;

	public static synchronized TableMentionDocAdapter getInstance(int poolSize) {
		if (adapter == null) {
			adapter = new TableMentionDocAdapter(poolSize);
		}
		return adapter;
	}

	private TableMentionDocAdapter(int poolSize) {
		try {
			db = AdapterHelper.getAuthenticatedDb(poolSize);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Jongo jongo = new Jongo(db);
		mentions = jongo.getCollection("tableMention");
		webTableMentions = jongo.getCollection("webTableMention");
	}

	public void save(TableMention mention) {
		mentions.save(mention);
	}

	/**
	 * Saves a mention of a test cell, marked as test.
	 */
	public void saveTestCellMention(TableMention mention) {
		mention.setIsTest(true);
		mentions.save(mention);
	}

	/**
	 * Saves a mention of a web table, with source "WEB".
	 */
	public void saveWebTableMention(TableMention mention) {
		mention.setSource(TableMention.WEB_SOURCE);
		webTableMentions.save(mention);
	}

	/**
	 * The mention with this ObjectId (hex), looked for among the Wikipedia table mentions first,
	 * then among the web table mentions; null if there is none.
	 */
	public TableMention getMentionById(String id) {
		TableMention mention = mentions.findOne(Oid.withOid(id)).as(TableMention.class);
		if (mention == null) {
			mention = webTableMentions.findOne(Oid.withOid(id)).as(TableMention.class);
		}
		return mention;
	}

	/**
	 * The (first) mention of a cell, or null.
	 */
	public TableMention getMention(Integer pgId, Integer tableId, Integer rowIdx, Integer colIdx) {
		return mentions.findOne("{pgId: #, tableId: #, cellRow: #, cellCol: #}", pgId, tableId, rowIdx, colIdx)
				.as(TableMention.class);
	}

	/**
	 * The mentions of a table; with includeTest false the test mentions are left out.
	 */
	public Iterator<TableMention> getMentions(Integer pgId, Integer tableId, boolean includeTest) {
		if (includeTest) {
			return mentions.find("{pgId: #, tableId: #}", pgId, tableId).as(TableMention.class).iterator();
		}
		return mentions.find("{pgId: #, tableId: #, isTest: false}", pgId, tableId).as(TableMention.class)
				.iterator();
	}

	public Iterator<TableMention> getMentionsInColumn(Integer pgId, Integer tableId, Integer colIdx) {
		return mentions.find("{pgId: #, tableId: #, cellCol: #}", pgId, tableId, colIdx).as(TableMention.class)
				.iterator();
	}

	public Iterator<TableMention> iterator() {
		return mentions.find().as(TableMention.class).iterator();
	}

	/**
	 * Sets one field of a stored mention. "true"/"false" are stored as booleans and integers as
	 * numbers, other values as strings.
	 */
	public void set(String id, String field, String value) {
		mentions.update(Oid.withOid(id)).with("{$set: {" + field + ": #}}", toFieldValue(value));
	}

	static Object toFieldValue(String value) {
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.valueOf(value);
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * Closes the Mongo client; the next getInstance opens a new one.
	 */
	public void close() {
		synchronized (TableMentionDocAdapter.class) {
			db.getMongo().close();
			if (adapter == this) {
				adapter = null;
			}
		}
	}
}
