/*
 * Normalizes link targets for one table column against columns whose values match it.
 * getMatchedColumnIds finds columns matched with more than 0.8 value overlap. Only if at least
 * columnMatchThreshold of them exist does normalizeLinks count, per surface text, which page each
 * surface links to. For each surface the column shares with the matched group, the group's most
 * frequent target is chosen, and every other target the column uses is written as colId, surface,
 * old target and chosen target. run opens its own connection from the config file. doNormalize
 * uses the caller's connection and returns the matched ids.
 */
package edu.melvatix.websail.el.tableWikifier.linkNormalize.main;

import edu.melvatix.websail.el.generalUtils.MysqlUtils;
import edu.melvatix.websail.el.tableWikifier.model.WtLink;
import edu.melvatix.websail.el.tableWikifier.utils.WikiTableUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TableLinkBasicNormalizerWorker implements Runnable {
  /**
   * The col_id_map id of the column being normalized.
   */
  Integer colId;
  /**
   * Maps page titles to page ids and is passed to the link extractor to resolve cell links.
   */
  HashMap<String, Integer> wikiPageIdMap;
  /**
   * Minimum number of matched columns required before any link is rewritten.
   */
  Integer columnMatchThreshold;

  /**
   * Owned by the caller, who must flush and close it; this class only writes to it.
   */
  BufferedWriter outputWriter;

  public TableLinkBasicNormalizerWorker(Integer colId, HashMap<String, Integer> wikiPageIdMap, Integer columnMatchThreshold, BufferedWriter outputWriter) {
    super();
    this.colId = colId;
    this.wikiPageIdMap = wikiPageIdMap;
    this.columnMatchThreshold = columnMatchThreshold;
    this.outputWriter = outputWriter;
  }

  @Override
  public void run() {
    Properties mysqlConfig;
    try {
      mysqlConfig = new Properties();
      // The path is relative to the working directory.
      try (FileInputStream configIn = new FileInputStream(new File("./config/mysql.config"))) {
        mysqlConfig.load(configIn);
      }
      // try-with-resources closes the connection once normalizing finishes or throws.
      try (Connection conn = MysqlUtils.getNewConnection(mysqlConfig)) {
        basicNormalizing(conn);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch(ClassNotFoundException e) {
      e.printStackTrace();
    } catch(InstantiationException e) {
      e.printStackTrace();
    } catch(IllegalAccessException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Leaves the connection open for the caller, and returns an empty list on any failure, which
   * looks the same as having no matches.
   */
  public List<Integer> doNormalize(Connection conn) {
    try {
      return basicNormalizing(conn);
    } catch(IllegalAccessException e) {
      e.printStackTrace();
    } catch(InstantiationException e) {
      e.printStackTrace();
    } catch(ClassNotFoundException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return new ArrayList<>();
  }

  private List<Integer> basicNormalizing(Connection conn) throws IllegalAccessException, InstantiationException, ClassNotFoundException, IOException, SQLException {
    List<Integer> matchingColumns = getMatchedColumnIds(conn, colId);
    // With a threshold of 3 and two matched columns, both ids come back but nothing is written.
    if(matchingColumns.size() < columnMatchThreshold){
      return matchingColumns;
    }
    // The matched ids are returned whether or not links were written, so the caller can group
    // those columns.
    normalizeLinks(conn, this.colId, matchingColumns, this.wikiPageIdMap);
    return matchingColumns;
  }

  private void normalizeLinks(Connection conn, Integer colId, List<Integer> matchingColumns, HashMap<String, Integer> wikiPageIdMap) throws SQLException, IOException {
    ArrayList<Integer> currCol = new ArrayList<>();
    currCol.add(colId);
    // The current column is counted alone, while all matched columns are pooled into one count
    // map.
    HashMap<String , HashMap<Integer,Integer>> currColumnSurfaceTargetCounts = getSurfaceTargetCounts(conn,currCol, wikiPageIdMap);
    HashMap<String , HashMap<Integer,Integer>> matchingColumnSurfaceTargetCounts = getSurfaceTargetCounts(conn, matchingColumns, wikiPageIdMap);
    for(Map.Entry<String, HashMap<Integer, Integer>> e :  currColumnSurfaceTargetCounts.entrySet()){
      // Surfaces that never occur in the matched columns have no reference target and are skipped.
      if (!matchingColumnSurfaceTargetCounts.containsKey(e.getKey()))
        continue;
      /*
       * find max
       */
      int maxCount=0, targetId = -1;
      for(Map.Entry<Integer,Integer> targetCounts : matchingColumnSurfaceTargetCounts.get(e.getKey()).entrySet()){
        if (targetCounts.getValue() > maxCount) {
          maxCount = targetCounts.getValue();
          targetId = targetCounts.getKey();
        }
      }
      for(Integer target :  e.getValue().keySet()){
        // Compares by unboxing to int; if the column links "Paris" to 10 and 20 and the group
        // chose 20, only "colId\tParis\t10\t20" is written.
        if (target != targetId) {
          this.outputWriter.write(colId + "\t" + e.getKey() + "\t" + target + "\t" + targetId + "\n");
        }
      }
    }
  }

  /**
   * Get surface to wiki page ID mapping counts over all the given columns
   *
   * @return HashMap<SurfaceText, HashMap<WtLinkTargetPgId, WtLinkTargetOccurrences>>
   */
  private HashMap<String , HashMap<Integer,Integer>> getSurfaceTargetCounts(Connection conn, List<Integer> columnsList,
                                                                            HashMap<String, Integer> wikiPageIdMap) throws UnsupportedEncodingException, SQLException  {
    HashMap<String , HashMap<Integer,Integer>> surfaceLinkCounts = new HashMap<>();
    // prepare the query
    String query = "( ";
    for(Integer col: columnsList){
      query += "cim.id = "+col + " OR ";
    }
    // The final -1 term closes the trailing OR and keeps the clause valid when the list is empty.
    query += " cim.id = -1 ) ";  // dummy

    // DISTINCT over column id and display text counts identical cell text within one column once.
    PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT cim.id , cd.display_text FROM cell_details cd , col_id_map cim , table_data td WHERE "+query+
      " AND cim.pg_id = td.pg_id "+
      "AND cim.table_id = td.table_id AND cim.col_idx = td.col_idx "+
      "AND td.cellID = cd.cellID");
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
      // display_text is read as raw bytes and decoded as UTF-8.
      String tdHtml = new String(rs.getBytes("display_text"), "UTF-8");
      // The result is keyed by surface text, so each surface adds at most one count per distinct
      // cell text.
      HashMap<String, WtLink> cellLinks = WikiTableUtils.extractSurfaceLinkMap(tdHtml, wikiPageIdMap);
      for(Map.Entry<String, WtLink> e: cellLinks.entrySet()){
        int pgId = e.getValue().getTarget().getId();
        // Creates the inner map and a zero count on first sight, then increments, so two cells
        // linking "Paris" to 10 give {Paris: {10: 2}}.
        if (!surfaceLinkCounts.containsKey(e.getKey())) {
          surfaceLinkCounts.put(e.getKey(), new HashMap<>());
        }
        if (!surfaceLinkCounts.get(e.getKey()).containsKey(e.getValue().getTarget().getId())) {
          surfaceLinkCounts.get(e.getKey()).put(pgId, 0);
        }
        int oldCount = surfaceLinkCounts.get(e.getKey()).get(pgId);
        surfaceLinkCounts.get(e.getKey()).put(pgId, oldCount + 1);
      }
    }
    rs.close();
    ps.close();
    return surfaceLinkCounts;
  }

  /**
   * Resolves the column's page, table and index, joins column_matches with the column as source,
   * and maps each target back to its id. Only matches above 0.8 are kept, ordered from the highest
   * match percentage down.
   */
  private List<Integer> getMatchedColumnIds(Connection conn,Integer colId) throws SQLException {
    ArrayList<Integer> colIds = new ArrayList<>();
    PreparedStatement ps = conn.prepareStatement("SELECT cim2.id "+
      "FROM col_id_map cim , column_matches cm , col_id_map cim2 "+
      "WHERE cim.pg_id = cm.src_pg_id AND cim.table_id = cm.src_table_id AND cim.col_idx = cm.src_col_idx "+
      "AND cim.id = ? "+
      "AND cm.tgt_pg_id = cim2.pg_id AND cm.tgt_table_id = cim2.table_id AND cm.tgt_col_idx = cim2.col_idx "+
      "AND valueMatchPercentage > 0.8 "+
      "ORDER BY valueMatchPercentage DESC ",
      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    ps.setInt(1, colId);
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
      colIds.add(rs.getInt("id"));
    }
    rs.close();
    ps.close();
    return colIds;
  }

  public Integer getColumnMatchThreshold() {
    return columnMatchThreshold;
  }

  public void setColumnMatchThreshold(Integer columnMatchThreshold) {
    this.columnMatchThreshold = columnMatchThreshold;
  }

}
