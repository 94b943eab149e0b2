package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

/**
 * A Wikipedia article. Its units are set by the data adapter according to the partition type:
 * the whole plain text as one unit, or one unit per top section.
 */
public class WikiArticleBuck extends Buck {

	public enum WikiArticlePartitionType {
		PLAINTEXT, TOP_SECTION
	}

	protected WikiExtractedPage page;
	protected WikiArticlePartitionType partitionType = WikiArticlePartitionType.PLAINTEXT;

	public WikiArticleBuck(WikiExtractedPage page) {
		super(String.valueOf(page.getTitle().getId()));
		this.page = page;
	}

	/**
	 * A buck of the same page and partition whose units are new units holding the same values,
	 * so setting a value on the clone leaves this buck as it is.
	 */
	public WikiArticleBuck shallowClone() {
		WikiArticleBuck clone = new WikiArticleBuck(page);
		clone.partitionType = partitionType;
		for (BuckUnit unit : units) {
			BuckUnit copy = new BuckUnit(unit);
			clone.units.add(copy);
			if (unit == singleUnit) {
				clone.singleUnit = copy;
			}
		}
		if (singleUnit != null && clone.singleUnit == null) {
			clone.singleUnit = new BuckUnit(singleUnit);
		}
		return clone;
	}

	public WikiExtractedPage getPage() {
		return page;
	}

	public WikiArticlePartitionType getPartitionType() {
		return partitionType;
	}

	public void setPartitionType(WikiArticlePartitionType partitionType) {
		this.partitionType = partitionType;
	}
}
