package edu.melvatix.websail.wikiparser.parsers.model.table;

import java.util.ArrayList;

import org.jongo.marshall.jackson.oid.ObjectId;

/**
 * A table of a Wikipedia page, as stored one document a table: the page it belongs to (pgId,
 * pgTitle), its number on that page (tableId), its header rows and its data rows. Both grids are
 * indexed [row][column] and have numCols columns. numericColumns holds the indexes of the columns
 * whose cells are numbers.
 */
public class WikiTable {
	@ObjectId
	protected String _id; // unique id of the mongodb

	private Integer pgId;

	private String pgTitle;

	private Integer tableId;

	private Integer numHeaderRows;

	private Integer numDataRows;

	private Integer numCols;

	private WikiCell[][] tableHeaders;

	private WikiCell[][] tableData;

	private ArrayList<Integer> numericColumns = new ArrayList<Integer>();

	/**
	 * Needed by the object mappers.
	 */
	public WikiTable() {}

	/**
	 * An empty table of the given size; its cells are set one by one.
	 */
	public WikiTable(Integer pgId, Integer tableId, Integer numHeaderRows, Integer numDataRows, Integer numCols) {
		this.pgId = pgId;
		this.tableId = tableId;
		this.numHeaderRows = numHeaderRows;
		this.numDataRows = numDataRows;
		this.numCols = numCols;
		this.tableHeaders = new WikiCell[numHeaderRows][numCols];
		this.tableData = new WikiCell[numDataRows][numCols];
	}

	public String get_id() {
		return _id;
	}

	public Integer getPgId() {
		return pgId;
	}

	public String getPgTitle() {
		return pgTitle;
	}

	public Integer getTableId() {
		return tableId;
	}

	public Integer getNumHeaderRows() {
		return numHeaderRows;
	}

	public Integer getNumDataRows() {
		return numDataRows;
	}

	public Integer getNumCols() {
		return numCols;
	}

	public WikiCell[][] getTableHeaders() {
		return tableHeaders;
	}

	public WikiCell[][] getTableData() {
		return tableData;
	}

	public ArrayList<Integer> getNumericColumns() {
		return numericColumns;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void setPgId(Integer pgId) {
		this.pgId = pgId;
	}

	public void setPgTitle(String pgTitle) {
		this.pgTitle = pgTitle;
	}

	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	public void setNumHeaderRows(Integer numHeaderRows) {
		this.numHeaderRows = numHeaderRows;
	}

	public void setNumDataRows(Integer numDataRows) {
		this.numDataRows = numDataRows;
	}

	public void setNumCols(Integer numCols) {
		this.numCols = numCols;
	}

	public void setTableHeaders(WikiCell[][] tableHeaders) {
		this.tableHeaders = tableHeaders;
	}

	public void setTableData(WikiCell[][] tableData) {
		this.tableData = tableData;
	}

	public void setNumericColumns(ArrayList<Integer> numericColumns) {
		this.numericColumns = numericColumns;
	}

	public void setHeaderCell(int row, int col, WikiCell cell) {
		tableHeaders[row][col] = cell;
	}

	public void setDataCell(int row, int col, WikiCell cell) {
		tableData[row][col] = cell;
	}
}
