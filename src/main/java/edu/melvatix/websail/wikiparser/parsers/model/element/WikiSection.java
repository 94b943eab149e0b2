package edu.melvatix.websail.wikiparser.parsers.model.element;

/**
 * A section of a parsed page. All offsets index the page's plain text: offset is where the heading
 * starts, endHeadingOffset where the heading ends and the section's text begins, and endOffset
 * where the section ends (the start of the next heading, or the end of the text). The level is the
 * heading depth, 2 for "== H ==", 3 for "=== H ===" and so on, so a subsection has a greater level
 * than the section that holds it.
 */
public class WikiSection {
	private String title;

	private int level;

	private int offset;

	private int endHeadingOffset;

	private int endOffset;

	/**
	 * Needed by the object mappers.
	 */
	public WikiSection() {}

	public String getTitle() {
		return title;
	}

	public int getLevel() {
		return level;
	}

	public int getOffset() {
		return offset;
	}

	public int getEndHeadingOffset() {
		return endHeadingOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setEndHeadingOffset(int endHeadingOffset) {
		this.endHeadingOffset = endHeadingOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}
}
