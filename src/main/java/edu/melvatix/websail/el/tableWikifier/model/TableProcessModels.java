package edu.melvatix.websail.el.tableWikifier.model;

/**
 * The table annotators that can be chosen (see TableWikifierUtils.getAnnotator).
 */
public enum TableProcessModels {
	BASELINE, UIUC, WEBSAIL
}
