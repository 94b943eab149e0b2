package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

import com.mongodb.DB;

import edu.melvatix.websail.el.tableWikifier.adapter.model.MmulLabel;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMMULDoc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.Oid;

/**
 * The table MMULs and their labels. "tableMmul" holds the MMULs found by TableMmulIdentifier and
 * "tableMmulLabel" the labels it could set itself (auto labels, from cells that link the surface
 * too). "tableMmulExtr" and "tableMmulExtrLabel" hold MMULs with labels given from outside (the
 * extracted, hand-labeled set used for testing). One adapter for the whole program; the pool size
 * of the first call is kept.
 */
public class TableMMUlDocAdapter {

	private static volatile TableMMUlDocAdapter adapter = null;

	private MongoCollection mmuls;
	private MongoCollection labels;
	private MongoCollection extrMmuls;
	private MongoCollection extrLabels;

	public static TableMMUlDocAdapter getInstance(int poolSize) {
		if (adapter == null) {
			synchronized (TableMMUlDocAdapter.class) {
				if (adapter == null) {
					adapter = new TableMMUlDocAdapter(poolSize);
				}
			}
		}
		return adapter;
	}

	private TableMMUlDocAdapter(int poolSize) {
		DB db;
		try {
			db = AdapterHelper.getAuthenticatedDb(poolSize);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Jongo jongo = new Jongo(db);
		mmuls = jongo.getCollection("tableMmul");
		labels = jongo.getCollection("tableMmulLabel");
		extrMmuls = jongo.getCollection("tableMmulExtr");
		extrLabels = jongo.getCollection("tableMmulExtrLabel");
	}

	public void save(TableMMULDoc mmul) {
		mmuls.save(mmul);
	}

	public void save(MmulLabel label) {
		labels.save(label);
	}

	public TableMMULDoc getById(ObjectId id) {
		return mmuls.findOne(Oid.withOid(id.toString())).as(TableMMULDoc.class);
	}

	public TableMMULDoc getExtrMmulById(ObjectId id) {
		return extrMmuls.findOne(Oid.withOid(id.toString())).as(TableMMULDoc.class);
	}

	/**
	 * The auto labels with the given isCorrect value.
	 */
	public Iterator<MmulLabel> autoMmulLabelIterator(Boolean isCorrect) {
		return labels.find("{isCorrect: #}", isCorrect).as(MmulLabel.class).iterator();
	}

	public long countAutoLabeled(boolean isCorrect) {
		return labels.count("{isCorrect: #}", isCorrect);
	}

	/**
	 * All labels of the extracted set.
	 */
	public Iterator<MmulLabel> extrMmulLabelIterator() {
		return extrLabels.find().as(MmulLabel.class).iterator();
	}
}
