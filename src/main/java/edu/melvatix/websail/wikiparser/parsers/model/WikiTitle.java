package edu.melvatix.websail.wikiparser.parsers.model;

/**
 * The title of a parsed Wikipedia page, or the target of a link: the language of its Wikipedia,
 * its page id and its title as the dump writes it (words joined by "_"). A link whose target page
 * is not known keeps the id the parser gave it (0, or -1 for a red link).
 */
public class WikiTitle {
	private String language;
	private int id;
	private String title;

	/**
	 * Needed by the object mappers.
	 */
	public WikiTitle() {}

	public WikiTitle(String language, int id, String title) {
		this.language = language;
		this.id = id;
		this.title = title;
	}

	public String getLanguage() {
		return language;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
