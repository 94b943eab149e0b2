package edu.melvatix.websail.el.models;

/**
 * A title found by a search, with a short summary of its article. The source holds one bit per
 * search that found the title, so a title found by several searches carries all their bits.
 */
public class WikiTitleSummary extends WikiTitle {

	private static final long serialVersionUID = 1L;

	private String summary;
	private byte source;

	public WikiTitleSummary() {
	}

	public WikiTitleSummary(int titleId, String title, String summary, byte source) {
		super(titleId, title);
		this.summary = summary;
		this.source = source;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public byte getSource() {
		return source;
	}

	public void setSource(byte source) {
		this.source = source;
	}

	/**
	 * Marks the title as found by one more search too.
	 */
	public void addSource(byte source) {
		this.source |= source;
	}
}
