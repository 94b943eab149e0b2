package edu.melvatix.websail.wikiparser.parsers.model.element;

/**
 * The kind of a wiki link: a link to an existing article, or a red link whose target article does
 * not exist.
 */
public enum LinkType {
	INTERNAL,
	INTERNAL_RED
}
