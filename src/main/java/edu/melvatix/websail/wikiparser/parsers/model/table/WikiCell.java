package edu.melvatix.websail.wikiparser.parsers.model.table;

import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

import java.util.ArrayList;

/**
 * One cell of a Wikipedia table: its plain text and the links found in it. The links' offsets
 * index the cell's text, and the links follow the text's order.
 */
public class WikiCell {
	private String text;

	private ArrayList<WikiLink> surfaceLinks = new ArrayList<WikiLink>();

	/**
	 * Needed by the object mappers.
	 */
	public WikiCell() {}

	/**
	 * A cell with this text and no links.
	 */
	public WikiCell(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public ArrayList<WikiLink> getSurfaceLinks() {
		return surfaceLinks;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSurfaceLinks(ArrayList<WikiLink> surfaceLinks) {
		this.surfaceLinks = surfaceLinks;
	}

	@Override
	public String toString() {
		return text;
	}
}
