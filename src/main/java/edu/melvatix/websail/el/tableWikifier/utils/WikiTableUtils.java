/*
 * Loads a stored table from relational tables into a WtTable and offers helpers for cell context,
 * page titles and link extraction. getTable reads the row counts through getTableAttrs, builds the
 * table, fills the data cells and then the header cells, tokenizes them and attaches the page id
 * and title; its overload also adds the article's plain text. The data and header readers turn the
 * stored 1-based indices into 0-based positions. Both also update the table's shared set of
 * numeric columns and its per-column counts of linked cells.
 */
package edu.melvatix.websail.el.tableWikifier.utils;

import edu.melvatix.websail.el.adapter.wikapidia.UniversalArticleAdapter;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.tableWikifier.model.WtCell;
import edu.melvatix.websail.el.tableWikifier.model.WtLink;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.utils.ds.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WikiTableUtils {

	static Logger log = Logger.getLogger(WikiTableUtils.class.getName());

	@Deprecated
	public static WtTable getTable(Connection conn, Integer pgId, Integer tableId, HashMap<String, Integer> pgTitleIdMap)
			throws UnsupportedEncodingException, SQLException {

		// metadata
		HashMap<String, String> fieldValues = getTableAttrs(conn, pgId, tableId);
		// An empty map means no table_attrs row matched this page and table, so there is no table
		// to build.
		if (fieldValues.size() == 0) {
			return null;
		}

		// Any failure below, such as a missing or non-numeric count that makes Integer.valueOf
		// throw, is printed and turns into a null return instead of reaching the caller.
		try {
			// instantiate table
			WtTable wt = new WtTable(pgId, tableId,
					Integer.valueOf(fieldValues.get("numHeaderRows")),
					Integer.valueOf(fieldValues.get("numDataRows")),
					Integer.valueOf(fieldValues.get("numColumns")));

			// filter out 0 rows tables
			if (wt.getNumDataRows() == 0) {
				// Tables with header rows but no data rows are dropped here, before any cell query
				// runs.
				return null;
			}

			// read data into objs
			readTableDataIntoObj(conn, wt, pgTitleIdMap);
			// Data cells are read before header cells, and both passes add to the same
			// numeric-column set and linked-entity counts. Tokenizing comes only after both grids
			// are filled.
			readTableHeaderIntoObj(conn, wt);

			// tokenize

			wt.setPerColumnPerRowTokens(new StanfordNLPTokenizer());

			// get wikipedia page id and title
			Pair<Integer, String> idTitlePair = GeneralUtils.translateInternalIdToWikipediaId(conn, pgId);
			wt.setWikiPgId(idTitlePair.getFirst());
			wt.setPgTitle(idTitlePair.getSecond());

			return wt;

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	@Deprecated
	public static WtTable getTable(Connection conn, Integer pgId, Integer tableId, HashMap<String, Integer> pgTitleIdMap, UniversalArticleAdapter uaa) throws IOException,
			SQLException {
		// A null table is returned as is, so article text is fetched only for a table that was
		// built.
		WtTable wt = getTable(conn, pgId, tableId, pgTitleIdMap);
		if (wt == null) {
			return wt;
		}
		wt.setArticleText(uaa.getPlainTextArticle(wt.getWikiPgId()));
		return wt;
	}

	@Deprecated
	public static HashMap<String, String> getTableAttrs(Connection conn, Integer pgId, Integer tableId)
			throws SQLException, UnsupportedEncodingException {

		// If several rows match, each overwrites the same keys and the last row wins. If none
		// match, the map stays empty, which getTable treats as an absent table.
		HashMap<String, String> fieldValues = new HashMap<>();

		// metadata
		PreparedStatement tableAttrPS = conn.prepareStatement("SELECT * "
				+ "FROM table_attrs " + "WHERE pg_id = ? " + "AND id = ? ");
		try {
		tableAttrPS.setInt(1, pgId);
		tableAttrPS.setInt(2, tableId);

		ResultSet tableAttrRS = tableAttrPS.executeQuery();
		while (tableAttrRS.next()) {

			fieldValues.put("caption", new String(tableAttrRS.getBytes("caption"), "UTF-8"));
			fieldValues.put("numHeaderRows", tableAttrRS.getString("numHeaderRows"));
			fieldValues.put("numDataRows", tableAttrRS.getString("numDataRows"));
			fieldValues.put("numColumns", tableAttrRS.getString("numColumns"));

		}
		// The result set is closed only on the normal path, while the statement is closed in
		// finally.
		tableAttrRS.close();
		} finally {
			tableAttrPS.close();
		}

		return fieldValues;
	}

	@Deprecated
	public static void readTableHeaderIntoObj(Connection conn, WtTable wt) throws UnsupportedEncodingException, SQLException {

		tableDataHeaderIntoObj(conn, wt, true);

	}

	/**
	 * Reads the data cells for the table by joining cell text, the cell's display HTML and the
	 * column's numeric flag. Unlike the shared header reader, it also stores the display HTML on
	 * each cell.
	 */
	@Deprecated
	public static void readTableDataIntoObj(Connection conn, WtTable wt, HashMap<String, Integer> pgTitleIdMap) throws SQLException,
			UnsupportedEncodingException {

		// data and link info
		PreparedStatement tableDataPS =
				conn.prepareStatement("SELECT td.row_idx , td.col_idx , td.cellID , cd.display_text , cd.text , cd.entityIDs, ca.isNumeric "
						+ "FROM table_data td , cell_details cd , column_attrs ca " + "WHERE td.pg_id = ca.pg_id "
						+ "AND td.table_id = ca.table_id " + "AND td.col_idx = ca.col_idx "
						+ "AND td.cellID = cd.cellID " + "AND td.pg_id = ? " + "AND td.table_id = ?");

		try {
		tableDataPS.setInt(1, wt.getPgId());
		tableDataPS.setInt(2, wt.getTableId());
		ResultSet tableDataRS = tableDataPS.executeQuery();

		while (tableDataRS.next()) {

			// Stored indices start at 1, so row_idx 1 and col_idx 3 land at grid position [0][2].
			int ridx = tableDataRS.getInt("row_idx") - 1;
			int cidx = tableDataRS.getInt("col_idx") - 1;

			// read data
			WtCell c =
					new WtCell(tableDataRS.getInt("cellID"), new String(tableDataRS.getBytes("text"), "UTF-8"));

			c.setTdHtmlString(new String(tableDataRS.getBytes("display_text"), "UTF-8"));

			wt.setDataCell(ridx, cidx, c);

			// The flag comes from column_attrs, so every cell of a numeric column reports it and
			// the column is added once per such cell.
			if (tableDataRS.getInt("isNumeric") == 1) {
				wt.addNumericColumn(cidx);
			}

			// Counts the cells per column that have at least one surface link. For example, three
			// linked cells in column 2 leave the entry 2 -> 3.
			if (c.getSurfaceLinks().size() > 0) {
				if (!wt.getColumnsWithLinkedEntities().containsKey(cidx)) {
					wt.getColumnsWithLinkedEntities().put(cidx, 0);
				}
				wt.getColumnsWithLinkedEntities().put(cidx, wt.getColumnsWithLinkedEntities().get(cidx) + 1);
			}

		}

		tableDataRS.close();
		} finally {
			tableDataPS.close();
		}

	}

	@Deprecated
	private static void tableDataHeaderIntoObj(Connection conn, WtTable wt, boolean isHeader) throws SQLException,
			UnsupportedEncodingException {

		// The table name is joined into the SQL text, but it can only be one of these two
		// literals.
		String tableName = "table_data";
		if (isHeader) {
			tableName = "table_headers";
		}

		// data and link info
		PreparedStatement tableDataPS =
				conn.prepareStatement("SELECT td.row_idx , td.col_idx , td.cellID , cd.text , cd.entityIDs, ca.isNumeric "
						+ "FROM " + tableName + " td , cell_details cd , column_attrs ca " + "WHERE td.pg_id = ca.pg_id "
						+ "AND td.table_id = ca.table_id " + "AND td.col_idx = ca.col_idx " + "AND td.cellID = cd.cellID "
						+ "AND td.pg_id = ? " + "AND td.table_id = ?");

		try {
		tableDataPS.setInt(1, wt.getPgId());
		tableDataPS.setInt(2, wt.getTableId());
		ResultSet tableDataRS = tableDataPS.executeQuery();

		while (tableDataRS.next()) {

			int ridx = tableDataRS.getInt("row_idx") - 1;
			int cidx = tableDataRS.getInt("col_idx") - 1;

			// read data
			WtCell c =
					new WtCell(tableDataRS.getInt("cellID"), new String(tableDataRS.getBytes("text"), "UTF-8"));

			// Header cells go into the header grid and data cells into the data grid, both with
			// the same 0-based conversion.
			if (isHeader) {
				wt.setHeaderCell(ridx, cidx, c);
			}
			else {
				wt.setDataCell(ridx, cidx, c);
			}

			if (tableDataRS.getInt("isNumeric") == 1) {
				wt.addNumericColumn(cidx);
			}

			if (c.getSurfaceLinks().size() > 0) {
				if (!wt.getColumnsWithLinkedEntities().containsKey(cidx)) {
					wt.getColumnsWithLinkedEntities().put(cidx, 0);
				}
				wt.getColumnsWithLinkedEntities().put(cidx, wt.getColumnsWithLinkedEntities().get(cidx) + 1);
			}

		}

		tableDataRS.close();
		} finally {
			tableDataPS.close();
		}

	}

	@Deprecated
	private static HashSet<Integer> convertEntityIDsToPageIDs(Connection conn, String entityIDs,
			HashMap<Integer, Integer> entityIDPageIDMap) throws SQLException {

		HashSet<Integer> entitiesReferred = new HashSet<>();
		// The exact string "[]" means no entities, so an empty set is returned without any lookup.
		if (entityIDs.equalsIgnoreCase("[]")) {
			return entitiesReferred;
		}

		// clean entity string and process
		entityIDs = entityIDs.replaceAll("\\[|\\]", "");
		String[] entityArr = entityIDs.split(",");
		for (int i = 0; i < entityArr.length; i++) {
			Integer eid = Integer.valueOf(entityArr[i]);

			// in the case where entity ids are unmapped
			if (entityIDPageIDMap.containsKey(eid)) {
				entitiesReferred.add(entityIDPageIDMap.get(eid));
			}
			else {
				entitiesReferred.add(TableWikifierUtils.getPageIDForEntityID(conn, eid));
			}

		}

		// remove spurious entity of 0
		entitiesReferred.remove(0);
		return entitiesReferred;

	}

	@Deprecated
	public static HashSet<String> getContextAroundCell(WtCell[][] td, int rowIdx, int colIdx, int maxRows, int maxCols, int cellContextWindow) {

		HashSet<String> context = new HashSet<>();

		int rowWindowStart, rowWindowEnd, colWindowStart, colWindowEnd;
		// A window of -1 means the whole column and the whole row of the cell.
		if (cellContextWindow == -1) {
			rowWindowStart = 0;
			rowWindowEnd = maxRows;

			colWindowStart = 0;
			colWindowEnd = maxCols;
		}
		else {
			// The windows are clamped to the grid, with exclusive ends. For example, rowIdx 1,
			// window 2 and maxRows 10 give start max(0,-1)=0 and end min(10,4)=4, so rows 0 to 3.
			rowWindowStart = rowIdx - cellContextWindow < 0 ? 0 : rowIdx - cellContextWindow;
			rowWindowEnd = rowIdx + cellContextWindow + 1 > maxRows ? maxRows : rowIdx + cellContextWindow + 1;

			colWindowStart = colIdx - cellContextWindow < 0 ? 0 : colIdx - cellContextWindow;
			colWindowEnd = colIdx + cellContextWindow + 1 > maxCols ? maxCols : colIdx + cellContextWindow + 1;
		}

		// The column cells are read first and then the row cells. The target cell appears in both
		// passes, but the set keeps it once, and cells with equal text also collapse. maxRows and
		// maxCols must not exceed the array bounds.
		for (int i = rowWindowStart; i < rowWindowEnd; i++) {
			context.add(td[i][colIdx].getText());
		}

		for (int i = colWindowStart; i < colWindowEnd; i++) {
			context.add(td[rowIdx][i].getText());
		}

		return context;

	}

	@Deprecated
	public static String getPgTitle(Connection conn, Integer pgId) throws SQLException, UnsupportedEncodingException {

		// Only article-namespace pages match. If no row matches, the result is an empty string,
		// and if several match, the last one wins.
		PreparedStatement ps =
				conn.prepareCall("SELECT page_title FROM page where page_id = ? AND page_namespace = 0");
		ps.setInt(1, pgId);
		ResultSet rs = ps.executeQuery();

		String title = "";
		while (rs.next()) {
			title = new String(rs.getBytes("page_title"), "UTF-8");
		}

		rs.close();
		ps.close();

		return title;

	}

	/**
	 * @param htmlTableElement html string of element
	 * @param pgTitleId map from page title to page id
	 * @return map from link text to the link it points to
	 * @throws UnsupportedEncodingException
	 */
	public static HashMap<String, WtLink> extractSurfaceLinkMap(String htmlTableElement,
			HashMap<String, Integer> pgTitleId) throws UnsupportedEncodingException {
		// A body fragment is parsed, so a bare table or cell snippet works without a surrounding
		// page.
		Document tableElementTree = Jsoup.parseBodyFragment(htmlTableElement);

		Elements links = tableElementTree.select("a");

		HashMap<String, WtLink> titleUrlMap = new HashMap<>();

		for (int i = 0; i < links.size(); i++) {

			Element link = links.get(i);

			// check whether link is a Wikipedia article link
			String linkHref = link.attr("href");
			// Only hrefs with exactly three slash-separated parts are kept. For example,
			// "/wiki/Paris" splits into "", "wiki" and "Paris", while full URLs or deeper paths
			// are skipped. The middle part is not checked.
			String[] parts = linkHref.split("/");
			if (parts.length == 3) {
				// handle special characters such as %c3
				String pageTitle = parts[2];
				// Percent escapes are decoded, and '+' becomes a space, so the title matches the
				// keys of pgTitleId.
				String pageTitleOrig = URLDecoder.decode(pageTitle, "UTF-8");
				String linkText = link.text();
				// Empty link texts and titles missing from the map are skipped. Repeated link text
				// keeps the last link seen.
				if (linkText.length() > 0 && pgTitleId.containsKey(pageTitleOrig)) {
					titleUrlMap.put(linkText, new WtLink(pageTitleOrig, linkText, pgTitleId.get(pageTitleOrig)));
				}
			}

		}

		return titleUrlMap;

	}

}
