package edu.melvatix.websail.el.tableWikifier.model;

/**
 * How much of a table an annotation thread processes: the whole table (ALL) or only the one test
 * cell it was given (TEST).
 */
public enum TableProcessMode {
	ALL, TEST
}
