package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBObject;

import edu.melvatix.websail.el.tableWikifier.adapter.model.LinkRevIdxDoc;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.jongo.Jongo;
import org.jongo.MongoCollection;

/**
 * The Wikipedia tables in MongoDB (collection "tables", one WikiTable document per table, keyed by
 * pgId and tableId) and the reverse index of their links (collection "linksRevIdx").
 */
public class TableAdapter {

	public static final int DEFAULT_POOL_SIZE = 10;

	private DB db;
	private MongoCollection tables;
	private MongoCollection linksRevIdx;

	private String tablesCollectionName = "tables";
	private String linksRevIdxCollectionName = "linksRevIdx";

	public TableAdapter() {
		this(DEFAULT_POOL_SIZE);
	}

	public TableAdapter(int poolSize) {
		try {
			db = AdapterHelper.getAuthenticatedDb(poolSize);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Jongo jongo = new Jongo(db);
		tables = jongo.getCollection(tablesCollectionName);
		linksRevIdx = jongo.getCollection(linksRevIdxCollectionName);
	}

	/**
	 * The table, or null when no table has this page and table id.
	 */
	public WikiTable getTable(Integer pgId, Integer tableId) {
		return tables.findOne("{pgId: #, tableId: #}", pgId, tableId).as(WikiTable.class);
	}

	/**
	 * All tables of a page, in table id order.
	 */
	public ArrayList<WikiTable> getTables(Integer pgId) {
		ArrayList<WikiTable> pageTables = new ArrayList<WikiTable>();
		for (WikiTable wt : tables.find("{pgId: #}", pgId).sort("{tableId: 1}").as(WikiTable.class)) {
			pageTables.add(wt);
		}
		return pageTables;
	}

	public Iterator<WikiTable> tableIterator() {
		return tables.find().as(WikiTable.class).iterator();
	}

	/**
	 * The raw table documents, without their _id, read with a cursor that the server does not
	 * time out. Their JSON text has the fields of WikiTable.
	 */
	public Iterator<DBObject> tableIteratorNoTimeout() {
		return db.getCollection(tablesCollectionName)
				.find(new BasicDBObject(), new BasicDBObject("_id", 0))
				.addOption(Bytes.QUERYOPTION_NOTIMEOUT);
	}

	public long getCount() {
		return tables.count();
	}

	/**
	 * Writes the table over the stored one with the same pgId and tableId, or adds it if there is
	 * none.
	 */
	public void updateTable(WikiTable wt) {
		if (wt.get_id() == null) {
			WikiTable stored = tables.findOne("{pgId: #, tableId: #}", wt.getPgId(), wt.getTableId())
					.projection("{_id: 1}").as(WikiTable.class);
			if (stored != null) {
				wt.set_id(stored.get_id());
			}
		}
		tables.save(wt);
	}

	public void save(LinkRevIdxDoc linkRevIdxDoc) {
		linksRevIdx.save(linkRevIdxDoc);
	}

	/**
	 * The reverse index entries of links to any of the given pages.
	 */
	public Iterator<LinkRevIdxDoc> linksRevIdxIterator(HashSet<Integer> linkPgIds) {
		return linksRevIdx.find("{linkPgId: {$in: #}}", new ArrayList<Integer>(linkPgIds)).as(LinkRevIdxDoc.class)
				.iterator();
	}
}
