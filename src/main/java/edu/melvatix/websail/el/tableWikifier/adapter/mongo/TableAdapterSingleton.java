package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

/**
 * One TableAdapter for the whole program. The pool size of the first call is kept; later calls
 * get the same adapter whatever size they ask for.
 */
public class TableAdapterSingleton {

	private static volatile TableAdapter adapter = null;

	public static TableAdapter getInstance() {
		return getInstance(TableAdapter.DEFAULT_POOL_SIZE);
	}

	public static TableAdapter getInstance(int poolSize) {
		if (adapter == null) {
			synchronized (TableAdapterSingleton.class) {
				if (adapter == null) {
					adapter = new TableAdapter(poolSize);
				}
			}
		}
		return adapter;
	}
}
