package edu.melvatix.websail.wikiparser.parsers.model;

import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiSection;

import java.util.ArrayList;

/**
 * A Wikipedia page as the parser extracts it and as it is stored, one document a page, in MongoDB:
 * its title, its plain text, the links and sections found in it (with offsets into the plain text)
 * and the category links. The field names are the document's keys; the same document is read both
 * through Jongo and, from its JSON form, through Gson.
 */
public class WikiExtractedPage {
	private WikiTitle title;

	// a redirect page holds only the link to the page it redirects to
	private boolean redirect;

	private String plainText;

	private ArrayList<WikiLink> internalLinks = new ArrayList<WikiLink>();

	// category links, in the order they appear in the text (they stand at its end)
	private ArrayList<WikiLink> categoryLinks = new ArrayList<WikiLink>();

	// sections in page order
	private ArrayList<WikiSection> sections = new ArrayList<WikiSection>();

	/**
	 * Needed by the object mappers.
	 */
	public WikiExtractedPage() {}

	/**
	 * The page id, the id of its title.
	 */
	public int getId() {
		return title.getId();
	}

	public WikiTitle getTitle() {
		return title;
	}

	public boolean isRedirect() {
		return redirect;
	}

	public String getPlainText() {
		return plainText;
	}

	public ArrayList<WikiLink> getInternalLinks() {
		return internalLinks;
	}

	public ArrayList<WikiLink> getCategoryLinks() {
		return categoryLinks;
	}

	public ArrayList<WikiSection> getSections() {
		return sections;
	}

	public void setTitle(WikiTitle title) {
		this.title = title;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public void setInternalLinks(ArrayList<WikiLink> internalLinks) {
		this.internalLinks = internalLinks;
	}

	public void setCategoryLinks(ArrayList<WikiLink> categoryLinks) {
		this.categoryLinks = categoryLinks;
	}

	public void setSections(ArrayList<WikiSection> sections) {
		this.sections = sections;
	}
}
