package edu.melvatix.websail.el.tableWikifier.model;

import edu.melvatix.websail.wikiparser.parsers.model.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;

/**
 * A link of a table cell: its anchor text and the English Wikipedia page it points to. Its offsets
 * span the anchor text from 0 until they are set against the cell text.
 */
public class WtLink extends WikiLink {

	/**
	 * Needed by the object mappers.
	 */
	public WtLink() {
		super();
	}

	/**
	 * @param title title of the linked page
	 * @param surface anchor text
	 * @param titleId page id of the linked page, -1 when unknown
	 */
	public WtLink(String title, String surface, Integer titleId) {
		super(0, surface.length(), WikiPageLocationType.MAIN_TABLE, surface,
				new WikiTitle("en", titleId == null ? -1 : titleId, title));
	}
}
