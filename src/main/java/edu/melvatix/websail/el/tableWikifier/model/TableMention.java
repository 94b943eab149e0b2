package edu.melvatix.websail.el.tableWikifier.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;

import org.bson.types.ObjectId;

/**
 * A mention in a data cell of a table: the page and table it comes from, the cell's row and column,
 * and offsets inside the cell text. Stored in MongoDB by TableMentionDocAdapter; candidates and
 * the table context are not stored with it (candidates keep a reference back to their mention).
 */
public class TableMention extends Mention implements Cloneable {

	/**
	 * Source of the mentions of web tables (tables that are not on a Wikipedia page).
	 */
	public static final String WEB_SOURCE = "WEB";

	private ObjectId _id;
	private Integer pgId;
	private Integer tableId;
	private int cellRow;
	private int cellCol;
	private boolean isTest;
	/**
	 * WEB_SOURCE for web tables; null for Wikipedia tables, whose source is their page id.
	 */
	private String source;

	@JsonIgnore
	private transient TableMentionContext tableMentionContext;

	/**
	 * Needed by the object mapper.
	 */
	public TableMention() {
		super();
	}

	public TableMention(String surfaceForm, int startOffset, int endOffset, Integer pgId, Integer tableId,
			int cellRow, int cellCol) {
		super(surfaceForm, startOffset, endOffset);
		this.pgId = pgId;
		this.tableId = tableId;
		this.cellRow = cellRow;
		this.cellCol = cellCol;
	}

	public TableMention(String surfaceForm, int startOffset, int endOffset, Integer pgId, Integer tableId,
			int cellRow, int cellCol, WikiTitle goldAnnotation) {
		this(surfaceForm, startOffset, endOffset, pgId, tableId, cellRow, cellCol);
		setGoldAnnotation(goldAnnotation);
	}

	/**
	 * page~table~row~col~surface, unique for a mention of a table.
	 */
	@Override
	public String getSignature() {
		return pgId + "~" + tableId + "~" + cellRow + "~" + cellCol + "~" + getSurfaceForm();
	}

	/**
	 * "WEB" for a mention of a web table, else the page id of the table.
	 */
	@Override
	public String getSource() {
		return source != null ? source : String.valueOf(pgId);
	}

	public void setSource(String source) {
		this.source = source;
	}

	@JsonIgnore
	@Override
	public ArrayList<Candidate> getCandidates() {
		return super.getCandidates();
	}

	/**
	 * A shallow copy: it shares the candidate list and the context with this mention.
	 */
	@Override
	public TableMention clone() throws CloneNotSupportedException {
		return (TableMention) super.clone();
	}

	public ObjectId get_id() {
		return _id;
	}

	public void set_id(ObjectId _id) {
		this._id = _id;
	}

	public Integer getPgId() {
		return pgId;
	}

	public Integer getTableId() {
		return tableId;
	}

	public int getCellRow() {
		return cellRow;
	}

	public int getCellCol() {
		return cellCol;
	}

	public boolean getIsTest() {
		return isTest;
	}

	public void setIsTest(boolean isTest) {
		this.isTest = isTest;
	}

	public TableMentionContext getTableMentionContext() {
		return tableMentionContext;
	}

	public void setTableMentionContext(TableMentionContext tableMentionContext) {
		this.tableMentionContext = tableMentionContext;
	}
}
