package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

import com.mongodb.DB;

import edu.melvatix.websail.el.tableWikifier.adapter.model.TableColContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableRowContextDoc;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jongo.Jongo;
import org.jongo.MongoCollection;

/**
 * The saved row and column contexts of the tables (collections "tableRowContext" and
 * "tableColContext"), looked up by page, table and row or column index. One adapter for the whole
 * program; the pool size of the first call is kept.
 */
public class TableContextAdapter {

	private static volatile TableContextAdapter adapter = null;

	private MongoCollection rowContexts;
	private MongoCollection colContexts;

	private String rowContextCollectionName = "tableRowContext";
	private String colContextCollectionName = "tableColContext";

	public static TableContextAdapter getInstance(int poolSize) {
		if (adapter == null) {
			synchronized (TableContextAdapter.class) {
				if (adapter == null) {
					adapter = new TableContextAdapter(poolSize);
				}
			}
		}
		return adapter;
	}

	private TableContextAdapter(int poolSize) {
		DB db;
		try {
			db = AdapterHelper.getAuthenticatedDb(poolSize);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Jongo jongo = new Jongo(db);
		rowContexts = jongo.getCollection(rowContextCollectionName);
		colContexts = jongo.getCollection(colContextCollectionName);
	}

	public void save(TableRowContextDoc contextDoc) {
		rowContexts.save(contextDoc);
	}

	public void save(TableColContextDoc contextDoc) {
		colContexts.save(contextDoc);
	}

	/**
	 * The context of a data row, or null when none was saved (rows without links have none).
	 */
	public TableRowContextDoc getRowContext(Integer pgId, Integer tableId, Integer rowId) {
		return rowContexts.findOne("{pgId: #, tableId: #, rowId: #}", pgId, tableId, rowId)
				.as(TableRowContextDoc.class);
	}

	/**
	 * The context of a column, or null when none was saved (numeric columns and columns without
	 * links have none).
	 */
	public TableColContextDoc getColContext(Integer pgId, Integer tableId, Integer colId) {
		return colContexts.findOne("{pgId: #, tableId: #, colId: #}", pgId, tableId, colId)
				.as(TableColContextDoc.class);
	}
}
