package edu.melvatix.websail.el.tableWikifier.adapter.model;

import edu.melvatix.websail.el.models.Token;

import java.util.ArrayList;

/**
 * The tokens of one data column of a table (stopwords removed): the tokens of all its cell
 * texts and the tokens of the titles its cells link to.
 */
public class TableColContextDoc {

	private Integer pgId;
	private Integer tableId;
	private Integer colId;
	private ArrayList<Token> textTokensContext = new ArrayList<Token>();
	private ArrayList<Token> linkTokensContext = new ArrayList<Token>();

	public TableColContextDoc() {
	}

	public Integer getPgId() {
		return pgId;
	}

	public void setPgId(Integer pgId) {
		this.pgId = pgId;
	}

	public Integer getTableId() {
		return tableId;
	}

	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	public Integer getColId() {
		return colId;
	}

	public void setColId(Integer colId) {
		this.colId = colId;
	}

	public ArrayList<Token> getTextTokensContext() {
		return textTokensContext;
	}

	public void setTextTokensContext(ArrayList<Token> textTokensContext) {
		this.textTokensContext = textTokensContext;
	}

	public ArrayList<Token> getLinkTokensContext() {
		return linkTokensContext;
	}

	public void setLinkTokensContext(ArrayList<Token> linkTokensContext) {
		this.linkTokensContext = linkTokensContext;
	}
}
