package edu.melvatix.websail.wikiparser.parsers.model.element;

import edu.melvatix.websail.wikiparser.parsers.model.WikiTitle;

/**
 * A link of a parsed page: its anchor text (surface), the offsets of that text in the page's
 * plain text (or in its table cell), the page it points to and where on the page it stands.
 */
public class WikiLink {
	// start offset of the surface, inclusive
	private int offset;

	// end offset of the surface, exclusive
	private int endOffset;

	private WikiPageLocationType locType;

	private LinkType linkType;

	private String surface;

	private WikiTitle target;

	/**
	 * Needed by the object mappers.
	 */
	public WikiLink() {}

	/**
	 * A link to an existing article.
	 */
	public WikiLink(int offset, int endOffset, WikiPageLocationType locType, String surface, WikiTitle target) {
		this(offset, endOffset, locType, false, surface, target);
	}

	/**
	 * isRed marks a red link, whose target article does not exist.
	 */
	public WikiLink(int offset, int endOffset, WikiPageLocationType locType, boolean isRed, String surface,
			WikiTitle target) {
		this.offset = offset;
		this.endOffset = endOffset;
		this.locType = locType;
		this.linkType = isRed ? LinkType.INTERNAL_RED : LinkType.INTERNAL;
		this.surface = surface;
		this.target = target;
	}

	public int getOffset() {
		return offset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public WikiPageLocationType getLocType() {
		return locType;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public String getSurface() {
		return surface;
	}

	public WikiTitle getTarget() {
		return target;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public void setLocType(WikiPageLocationType locType) {
		this.locType = locType;
	}

	public void setLinkType(LinkType linkType) {
		this.linkType = linkType;
	}

	public void setSurface(String surface) {
		this.surface = surface;
	}

	public void setTarget(WikiTitle target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return surface + "[" + offset + "," + endOffset + "]->" + target;
	}
}
