package edu.melvatix.websail.el.tableWikifier.adapter.model;

/**
 * Which MMUL classifier TableMmulClassifier builds: one for all MMULs, or one for row or column
 * MMULs only.
 */
public enum TableMmulModelType {
	ALL, ROW_MMUL, COL_MMUL
}
