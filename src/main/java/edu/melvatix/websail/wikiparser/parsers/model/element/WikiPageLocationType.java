package edu.melvatix.websail.wikiparser.parsers.model.element;

/**
 * Where on a page a link was found: the overview (the lead before the first heading), the running
 * text of the sections, a list in that text, the page's tables (MAIN_TABLE for a table of the
 * article body, OTHER_TABLE for any other, such as an infobox or a navigation box) or a template.
 */
public enum WikiPageLocationType {
	OVERVIEW,
	MAIN,
	MAIN_LIST,
	MAIN_TABLE,
	OTHER_TABLE,
	TEMPLATE
}
