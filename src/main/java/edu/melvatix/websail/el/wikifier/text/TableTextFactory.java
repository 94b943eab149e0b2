package edu.melvatix.websail.el.wikifier.text;

import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Text representation of a table cell: the article is the page text around the table, and the
 * context of the cell at (rowIdx, colIdx) is the text of the cells in its row and its column, the
 * cell itself included. Without a row or column set, the context is taken around the offsets as
 * in TextFactory.
 */
public class TableTextFactory extends TextFactory {

	protected WtTable table;

	protected Integer rowIdx;
	protected Integer colIdx;

	public TableTextFactory(final WtTable table, final String articleText, final Tokenizer tokenizer) {
		super(articleText, tokenizer);
		this.table = table;
	}

	public void setRowIdx(final Integer rowIdx) {
		this.rowIdx = rowIdx;
	}

	public void setColIdx(final Integer colIdx) {
		this.colIdx = colIdx;
	}

	/**
	 * Tokens of the cells sharing the row or the column of the current cell, row first, each cell
	 * once.
	 */
	@Override
	public void prepareContextTokens() throws IOException {
		if (rowIdx == null || colIdx == null) {
			super.prepareContextTokens();
			return;
		}
		if (tokenizer == null) {
			prepareText(false);
		}
		final WikiCell[][] data = table.getTableData();
		final ArrayList<Token> tokens = new ArrayList<Token>();
		if (rowIdx < data.length && data[rowIdx] != null) {
			for (int c = 0; c < data[rowIdx].length; c++) {
				addCellTokens(data[rowIdx][c], tokens);
			}
		}
		for (int r = 0; r < data.length; r++) {
			if (r != rowIdx && data[r] != null && colIdx < data[r].length) {
				addCellTokens(data[r][colIdx], tokens);
			}
		}
		contextTokens = tokens;
	}

	private void addCellTokens(final WikiCell cell, final ArrayList<Token> tokens) throws IOException {
		if (cell == null || cell.getText() == null) {
			return;
		}
		tokenizer.initialize(cell.getText());
		tokens.addAll(tokenizer.getAllTokens());
		tokenizer.clear();
	}
}
