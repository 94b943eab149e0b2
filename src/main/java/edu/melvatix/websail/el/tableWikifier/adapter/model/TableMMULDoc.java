package edu.melvatix.websail.el.tableWikifier.adapter.model;

import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.MMULDoc;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

/**
 * An MMUL found in a Wikipedia table: a cell (the target cell) whose text holds the surface of a
 * link of an earlier cell (the source cell) of its row or column. The article source id is the
 * page id of the table's page; offsets refer to the target cell's text with parentheses padded by
 * spaces, originalCellText is the unpadded text.
 */
public class TableMMULDoc extends MMULDoc {

	private TableMmulType type;
	private Integer tableId;
	private int sourceCellRowIdx;
	private int sourceCellColIdx;
	private int targetCellRowIdx;
	private int targetCellColIdx;
	private String originalCellText;
	/**
	 * The link of the target cell itself, set for labeled MMULs only.
	 */
	private WikiLink labeledLink;

	/**
	 * Needed by the object mapper.
	 */
	public TableMMULDoc() {
		super();
	}

	public TableMMULDoc(ArticleSource article, WtLinkSource source, String surface, int startOffset, int endOffset) {
		super(article, source, surface, startOffset, endOffset);
	}

	/**
	 * The page id of the table, read from the article source id.
	 */
	public Integer getPgId() {
		return Integer.valueOf(getArticle().getSourceId());
	}

	public TableMmulType getType() {
		return type;
	}

	public void setType(TableMmulType type) {
		this.type = type;
	}

	public Integer getTableId() {
		return tableId;
	}

	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	public int getSourceCellRowIdx() {
		return sourceCellRowIdx;
	}

	public void setSourceCellRowIdx(int sourceCellRowIdx) {
		this.sourceCellRowIdx = sourceCellRowIdx;
	}

	public int getSourceCellColIdx() {
		return sourceCellColIdx;
	}

	public void setSourceCellColIdx(int sourceCellColIdx) {
		this.sourceCellColIdx = sourceCellColIdx;
	}

	public int getTargetCellRowIdx() {
		return targetCellRowIdx;
	}

	public void setTargetCellRowIdx(int targetCellRowIdx) {
		this.targetCellRowIdx = targetCellRowIdx;
	}

	public int getTargetCellColIdx() {
		return targetCellColIdx;
	}

	public void setTargetCellColIdx(int targetCellColIdx) {
		this.targetCellColIdx = targetCellColIdx;
	}

	public String getOriginalCellText() {
		return originalCellText;
	}

	public void setOriginalCellText(String originalCellText) {
		this.originalCellText = originalCellText;
	}

	public WikiLink getLabeledLink() {
		return labeledLink;
	}

	public void setLabeledLink(WikiLink labeledLink) {
		this.labeledLink = labeledLink;
	}
}
