package edu.melvatix.websail.el.tableWikifier.model;

import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * A table cell read from the relational table store: its cell id, its plain text and its HTML
 * (td) text. Setting the HTML sets the cell's links from the article links ("/wiki/Title") in it;
 * their page ids are unknown (-1) and their offsets are those of their anchor text in the plain
 * text, searched in order.
 */
public class WtCell extends WikiCell {

	private int cellId;

	private String tdHtmlString;

	/**
	 * Needed by the object mappers.
	 */
	public WtCell() {
		super();
	}

	public WtCell(int cellId, String text) {
		super(text);
		this.cellId = cellId;
	}

	public void setTdHtmlString(String tdHtmlString) {
		this.tdHtmlString = tdHtmlString;
		setSurfaceLinks(extractLinks(tdHtmlString, getText()));
	}

	static ArrayList<WikiLink> extractLinks(String html, String text) {
		ArrayList<WikiLink> links = new ArrayList<WikiLink>();
		if (html == null) {
			return links;
		}
		int from = 0;
		for (Element a : Jsoup.parseBodyFragment(html).select("a[href]")) {
			// Only article links of the form /wiki/Title are kept; anchors, external links and
			// links with a namespace prefix are not.
			String[] parts = a.attr("href").split("/");
			String surface = a.text();
			if (parts.length != 3 || !parts[1].equals("wiki") || surface.isEmpty() || parts[2].contains(":")) {
				continue;
			}
			String title;
			try {
				title = URLDecoder.decode(parts[2], "UTF-8").replace('_', ' ');
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				continue;
			}
			WtLink link = new WtLink(title, surface, -1);
			int start = text == null ? -1 : text.indexOf(surface, from);
			if (start != -1) {
				link.setOffset(start);
				link.setEndOffset(start + surface.length());
				from = start + surface.length();
			}
			links.add(link);
		}
		return links;
	}
}
