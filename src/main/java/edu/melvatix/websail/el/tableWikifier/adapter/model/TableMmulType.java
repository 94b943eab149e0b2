package edu.melvatix.websail.el.tableWikifier.adapter.model;

/**
 * Where the link that a table mention may reuse comes from: an earlier cell of the same row or of
 * the same column. The _LABELED types are matches whose own cell links the same surface, so their
 * correctness is known. ALL stands for both kinds together, UNK for not yet decided.
 */
public enum TableMmulType {
	ROW_MMUL, COLUMN_MMUL, ROW_MMUL_LABELED, COLUMN_MMUL_LABELED, ALL, UNK
}
