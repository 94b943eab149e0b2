package edu.melvatix.websail.el.models;

import java.io.Serializable;

/**
 * A Wikipedia article: its page id, its title and the language of the Wikipedia it belongs to.
 */
public class WikiTitle implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_LANGUAGE = "en";

	private String language = DEFAULT_LANGUAGE;
	private int titleId;
	private String title;

	public WikiTitle() {
	}

	public WikiTitle(int titleId, String title) {
		this(DEFAULT_LANGUAGE, titleId, title);
	}

	public WikiTitle(String language, int titleId, String title) {
		this.language = language;
		this.titleId = titleId;
		this.title = title;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getTitleId() {
		return titleId;
	}

	public void setTitleId(int titleId) {
		this.titleId = titleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Two titles are the same article when language and page id match; the title text is not
	 * compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof WikiTitle)) return false;
		WikiTitle other = (WikiTitle) o;
		return titleId == other.titleId
				&& (language == null ? other.language == null : language.equals(other.language));
	}

	@Override
	public int hashCode() {
		return 31 * (language == null ? 0 : language.hashCode()) + titleId;
	}

	@Override
	public String toString() {
		return title + "(" + titleId + ")";
	}
}
