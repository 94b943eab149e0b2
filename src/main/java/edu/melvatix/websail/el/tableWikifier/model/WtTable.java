package edu.melvatix.websail.el.tableWikifier.model;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A WikiTable as the table wikifier works on it. Besides the table it holds the page's Wikipedia
 * id and article text, the number of linked cells of each column, and, once
 * setPerColumnPerRowTokens has run, the tokens of every data row and column: the tokens of their
 * cell texts (text tokens) and one token per resolved link, whose text is the linked page id
 * (link tokens).
 *
 * As text (toTextNaive) a table is one line per row, header rows first, cells separated by tabs;
 * tabs and line breaks inside a cell become spaces.
 */
public class WtTable extends WikiTable {

	private Integer wikiPgId;

	private String articleText;

	/**
	 * Column index to the number of its data cells that hold a link.
	 */
	private HashMap<Integer, Integer> columnsWithLinkedEntities = new HashMap<Integer, Integer>();

	private HashMap<Integer, ArrayList<Token>> rowAllTokens = new HashMap<Integer, ArrayList<Token>>();
	private HashMap<Integer, ArrayList<Token>> rowLinkTokens = new HashMap<Integer, ArrayList<Token>>();
	private HashMap<Integer, ArrayList<Token>> colAllTokens = new HashMap<Integer, ArrayList<Token>>();
	private HashMap<Integer, ArrayList<Token>> colLinkTokens = new HashMap<Integer, ArrayList<Token>>();

	public WtTable(Integer pgId, Integer tableId, Integer numHeaderRows, Integer numDataRows, Integer numCols) {
		super(pgId, tableId, numHeaderRows, numDataRows, numCols);
	}

	/**
	 * A WtTable over the same cells as wt (the cell grids are shared, not copied).
	 */
	public WtTable(WikiTable wt) {
		super();
		set_id(wt.get_id());
		setPgId(wt.getPgId());
		setPgTitle(wt.getPgTitle());
		setTableId(wt.getTableId());
		setNumHeaderRows(wt.getNumHeaderRows());
		setNumDataRows(wt.getNumDataRows());
		setNumCols(wt.getNumCols());
		setTableHeaders(wt.getTableHeaders());
		setTableData(wt.getTableData());
		setNumericColumns(new ArrayList<Integer>(wt.getNumericColumns()));
		for (int j = 0; j < getNumCols(); j++) {
			for (int i = 0; i < getNumDataRows(); i++) {
				WikiCell cell = getTableData()[i][j];
				if (cell != null && cell.getSurfaceLinks().size() > 0) {
					Integer count = columnsWithLinkedEntities.get(j);
					columnsWithLinkedEntities.put(j, count == null ? 1 : count + 1);
				}
			}
		}
	}

	public void addNumericColumn(int colIdx) {
		if (!getNumericColumns().contains(colIdx)) {
			getNumericColumns().add(colIdx);
		}
	}

	public HashMap<Integer, Integer> getColumnsWithLinkedEntities() {
		return columnsWithLinkedEntities;
	}

	/**
	 * Tokenizes every data cell and fills the text and link tokens of each data row and column.
	 */
	public void setPerColumnPerRowTokens(Tokenizer tokenizer) throws IOException {
		rowAllTokens.clear();
		rowLinkTokens.clear();
		colAllTokens.clear();
		colLinkTokens.clear();
		for (int i = 0; i < getNumDataRows(); i++) {
			rowAllTokens.put(i, new ArrayList<Token>());
			rowLinkTokens.put(i, new ArrayList<Token>());
		}
		for (int j = 0; j < getNumCols(); j++) {
			colAllTokens.put(j, new ArrayList<Token>());
			colLinkTokens.put(j, new ArrayList<Token>());
		}
		WikiCell[][] td = getTableData();
		for (int i = 0; i < getNumDataRows(); i++) {
			for (int j = 0; j < getNumCols(); j++) {
				WikiCell cell = td[i][j];
				if (cell == null) {
					continue;
				}
				if (cell.getText() != null && !cell.getText().isEmpty()) {
					tokenizer.initialize(cell.getText());
					ArrayList<Token> cellTokens = new ArrayList<Token>(tokenizer.getAllTokens());
					tokenizer.clear();
					rowAllTokens.get(i).addAll(cellTokens);
					colAllTokens.get(j).addAll(cellTokens);
				}
				for (WikiLink link : cell.getSurfaceLinks()) {
					// Unresolved links (page id -1) name no entity.
					if (link.getTarget() == null || link.getTarget().getId() == -1) {
						continue;
					}
					Token linkToken = new Token(String.valueOf(link.getTarget().getId()), link.getOffset(),
							link.getEndOffset(), rowLinkTokens.get(i).size());
					rowLinkTokens.get(i).add(linkToken);
					colLinkTokens.get(j).add(linkToken);
				}
			}
		}
	}

	/**
	 * The text tokens of a data row (the table's own list; empty before setPerColumnPerRowTokens).
	 */
	public ArrayList<Token> getRowAllTokens(int rowIdx) {
		return tokensOf(rowAllTokens, rowIdx);
	}

	public ArrayList<Token> getRowLinkTokens(int rowIdx) {
		return tokensOf(rowLinkTokens, rowIdx);
	}

	public ArrayList<Token> getColAllTokens(int colIdx) {
		return tokensOf(colAllTokens, colIdx);
	}

	public ArrayList<Token> getColLinkTokens(int colIdx) {
		return tokensOf(colLinkTokens, colIdx);
	}

	private static ArrayList<Token> tokensOf(HashMap<Integer, ArrayList<Token>> tokens, int idx) {
		ArrayList<Token> list = tokens.get(idx);
		if (list == null) {
			list = new ArrayList<Token>();
			tokens.put(idx, list);
		}
		return list;
	}

	/**
	 * Indexes of the data rows with at least one linked cell.
	 */
	public HashSet<Integer> getRowsWithALink() {
		HashSet<Integer> rows = new HashSet<Integer>();
		WikiCell[][] td = getTableData();
		for (int i = 0; i < getNumDataRows(); i++) {
			for (int j = 0; j < getNumCols(); j++) {
				if (td[i][j] != null && td[i][j].getSurfaceLinks().size() > 0) {
					rows.add(i);
					break;
				}
			}
		}
		return rows;
	}

	/**
	 * Indexes of the columns with at least one linked data cell.
	 */
	public HashSet<Integer> getColsWithALink() {
		HashSet<Integer> cols = new HashSet<Integer>();
		WikiCell[][] td = getTableData();
		for (int j = 0; j < getNumCols(); j++) {
			for (int i = 0; i < getNumDataRows(); i++) {
				if (td[i][j] != null && td[i][j].getSurfaceLinks().size() > 0) {
					cols.add(j);
					break;
				}
			}
		}
		return cols;
	}

	/**
	 * Prints the size of the table and all its rows, header rows first.
	 */
	public void display() {
		System.out.println("Num columns = " + getNumCols());
		System.out.println("Num rows = " + getNumDataRows());
		System.out.println("\n");
		for (int i = 0; i < getNumHeaderRows(); i++) {
			System.out.println("H" + i + "-->\t" + rowText(getTableHeaders()[i]));
		}
		for (int i = 0; i < getNumDataRows(); i++) {
			System.out.println(i + "-->\t" + rowText(getTableData()[i]));
		}
	}

	/**
	 * The table as text. With mentionAnnotated a last line "#start\tend" gives the offsets of the
	 * mention in that text.
	 */
	public String toTextNaive(TableMention mention, Boolean mentionAnnotated) {
		StringBuilder sb = new StringBuilder();
		int start = appendTable(sb, mention);
		if (mentionAnnotated) {
			appendOffsets(sb, mention, start);
		}
		return sb.toString();
	}

	/**
	 * The page title on the first line, then the table as in toTextNaive (the offsets count the
	 * title line).
	 */
	public String toTextWithContext(TableMention mention, Boolean mentionAnnotated) {
		StringBuilder sb = new StringBuilder();
		if (getPgTitle() != null) {
			sb.append(clean(getPgTitle())).append("\n");
		}
		int start = appendTable(sb, mention);
		if (mentionAnnotated) {
			appendOffsets(sb, mention, start);
		}
		return sb.toString();
	}

	/**
	 * The mention as NIF (Turtle): for idx 0 first the context, the table text of toTextNaive at
	 * contentURL#char=0,n, then the phrase of the mention in it; with mentionAnnotated and a gold
	 * title the phrase names that title's DBpedia resource.
	 */
	public String toTextNaiveNIF(TableMention mention, Boolean mentionAnnotated, String contentURL, int idx) {
		StringBuilder table = new StringBuilder();
		int start = appendTable(table, mention);
		String text = table.toString();
		int end = start + mention.getSurfaceForm().length();
		String contextURI = "<" + contentURL + "#char=0," + text.length() + ">";
		StringBuilder sb = new StringBuilder();
		if (idx == 0) {
			sb.append(contextURI).append("\n");
			sb.append("\ta nif:String , nif:Context , nif:RFC5147String ;\n");
			sb.append("\tnif:isString \"\"\"").append(escapeTurtle(text)).append("\"\"\"^^xsd:string ;\n");
			sb.append("\tnif:beginIndex \"0\"^^xsd:nonNegativeInteger ;\n");
			sb.append("\tnif:endIndex \"").append(text.length()).append("\"^^xsd:nonNegativeInteger .\n\n");
		}
		sb.append("<").append(contentURL).append("#char=").append(start).append(",").append(end).append(">\n");
		sb.append("\ta nif:String , nif:RFC5147String , nif:Phrase ;\n");
		sb.append("\tnif:referenceContext ").append(contextURI).append(" ;\n");
		sb.append("\tnif:anchorOf \"\"\"").append(escapeTurtle(mention.getSurfaceForm())).append("\"\"\"^^xsd:string ;\n");
		sb.append("\tnif:beginIndex \"").append(start).append("\"^^xsd:nonNegativeInteger ;\n");
		WikiTitle gold = mention.getGoldAnnotation();
		if (mentionAnnotated && gold != null && gold.getTitle() != null) {
			sb.append("\tnif:endIndex \"").append(end).append("\"^^xsd:nonNegativeInteger ;\n");
			sb.append("\titsrdf:taIdentRef <http://dbpedia.org/resource/").append(gold.getTitle().replace(' ', '_'))
					.append("> .\n");
		} else {
			sb.append("\tnif:endIndex \"").append(end).append("\"^^xsd:nonNegativeInteger .\n");
		}
		return sb.toString();
	}

	/**
	 * Appends the rows of the table and returns the offset of the mention in sb (-1 when its cell
	 * is not in the table).
	 */
	private int appendTable(StringBuilder sb, TableMention mention) {
		int mentionStart = -1;
		for (int i = 0; i < getNumHeaderRows(); i++) {
			sb.append(rowText(getTableHeaders()[i])).append("\n");
		}
		WikiCell[][] td = getTableData();
		for (int i = 0; i < getNumDataRows(); i++) {
			for (int j = 0; j < getNumCols(); j++) {
				if (j > 0) {
					sb.append("\t");
				}
				if (i == mention.getCellRow() && j == mention.getCellCol()) {
					mentionStart = sb.length() + mention.getStartOffset();
				}
				sb.append(cellText(td[i][j]));
			}
			sb.append("\n");
		}
		return mentionStart;
	}

	private static void appendOffsets(StringBuilder sb, TableMention mention, int start) {
		sb.append("#").append(start).append("\t").append(start + mention.getSurfaceForm().length());
	}

	private static String rowText(WikiCell[] row) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < row.length; j++) {
			if (j > 0) {
				sb.append("\t");
			}
			sb.append(cellText(row[j]));
		}
		return sb.toString();
	}

	private static String cellText(WikiCell cell) {
		return (cell == null || cell.getText() == null) ? "" : clean(cell.getText());
	}

	private static String clean(String text) {
		return text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	private static String escapeTurtle(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public Integer getWikiPgId() {
		return wikiPgId;
	}

	public void setWikiPgId(Integer wikiPgId) {
		this.wikiPgId = wikiPgId;
	}

	public String getArticleText() {
		return articleText;
	}

	public void setArticleText(String articleText) {
		this.articleText = articleText;
	}
}
