/*
 * Command-line driver for table link normalization. main reads the output directory, thread count
 * and threshold, plus a class name and R script when exactly five arguments are given. It loads
 * the two config files into static fields and then runs ontologyBasedNormalizer. That method
 * submits a TableLinkNormalizerWorker for each ontology leaf class, or for one named class, to a
 * thread pool and waits for them all. directColClustering prints the best match percentage per
 * unordered column pair. basicIterative groups columns greedily with
 * TableLinkBasicNormalizerWorker and writes the normalized links and the column clusters.
 */
package edu.melvatix.websail.el.tableWikifier.linkNormalize.main;

import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.WebServiceDbpOntologyAdapter;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.generalUtils.MysqlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import weka.core.Instances;

public class TableLinkNormalizer {
  /**
   * Filled by initConfigs; basicIterative and ontologyBasedNormalizer read pgTitleidFile from it.
   */
  static Properties linkNormalizerConfig;
  static Properties mysqlConfig;
  static String directory;

  static Instances data;

  public static void main(String[] args) throws Exception {
    // The first three arguments are required: missing ones throw ArrayIndexOutOfBoundsException,
    // and non-numeric counts throw NumberFormatException.
    directory = args[0];
    Integer numThreads = Integer.valueOf(args[1]);
    Integer threshold = Integer.valueOf(args[2]);
    String className = "";
    String rScript = "";
    // With any other argument count, className and rScript stay empty, and the single-class branch
    // runs with that empty name.
    if (args.length == 5) {
      className = args[3];
      rScript = args[4];
    }

    initConfigs();
    ontologyBasedNormalizer(numThreads, threshold, className, rScript);
  }


  /**
   * Opens its own connection and reads at most 5000 column match rows above 0.5.
   */
  private static void directColClustering() throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, SQLException {
    Properties mysqlConfig;
    mysqlConfig = new Properties();
    try (FileInputStream configIn = new FileInputStream(new File("./config/mysql.config"))) {
      mysqlConfig.load(configIn);
    }
    Connection conn = MysqlUtils.getNewConnection(mysqlConfig);
    PreparedStatement ps = conn.prepareStatement("SELECT cim1.id id1, cim2.id id2, valueMatchPercentage  "+
      "FROM column_matches cm , col_id_map cim1 , col_id_map cim2 "+
      "WHERE valueMatchPercentage > 0.5 "+
      "AND cm.src_pg_id = cim1.pg_id AND cm.src_table_id = cim1.table_id AND cm.src_col_idx = cim1.col_idx "+
      "AND cm.tgt_pg_id = cim2.pg_id AND cm.tgt_table_id = cim2.table_id AND cm.tgt_col_idx = cim2.col_idx limit 5000",
      ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = ps.executeQuery();

    HashMap<Integer, HashMap<Integer, Double>> columnMatches = new HashMap<>();
    while (rs.next()) {
      Integer cid1 = rs.getInt("id1");
      Integer cid2 = rs.getInt("id2");
      Double perc = rs.getDouble("valueMatchPercentage");

      // Orders each pair so the smaller id is the outer key, so rows (7,3) and (3,7) both land
      // under 3 then 7.
      if(cid1 > cid2){
        int temp = cid2;
        cid2 = cid1;
        cid1 = temp;
      }
      if(!columnMatches.containsKey(cid1))
        columnMatches.put(cid1 , new HashMap<>());
      // Keeps the highest percentage per pair, so rows of 0.6 and then 0.9 leave 0.9.
      if(columnMatches.get(cid1).containsKey(cid2)){
        if(columnMatches.get(cid1).get(cid2) < perc)
          columnMatches.get(cid1).put(cid2, perc);
      }
      else{
        columnMatches.get(cid1).put(cid2, perc);
      }
    }
    rs.close();
    ps.close();
    conn.close();
    for(Map.Entry<Integer, HashMap<Integer, Double>> e : columnMatches.entrySet()){
      for(Map.Entry<Integer, Double> e2 : e.getValue().entrySet())
        System.out.println(e.getKey()+"\t"+e2.getKey()+"\t"+e2.getValue());
    }
  }


  /**
   * Reads one column id per line. Each column not yet grouped seeds a new cluster, and its matched
   * columns join that cluster. For example, if column 5 matches 8 and 9, the writer gets "5\t1",
   * "8\t1" and "9\t1", and a later line for 8 is skipped.
   */
  private static void basicIterative(Integer numThreads, Integer threshold) throws IOException, InterruptedException, IllegalAccessException, InstantiationException, ClassNotFoundException, SQLException {
    HashMap<String,Integer> wikiPageIdMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(linkNormalizerConfig.getProperty("pgTitleidFile"));
    BufferedWriter outputWriter = new BufferedWriter(new FileWriter(new File(directory + "/normalizedLinks.txt")));
    BufferedWriter clusterWriter = new BufferedWriter(new FileWriter(new File(directory + "/columnClusters.txt")));
    BufferedReader in = new BufferedReader(new FileReader(new File("/websail/common/wikification/data/tableWikification/columnWithLinks.txt")));
    String line;
    int lineNum = 1;
    Properties mysqlConfig = new Properties();
    try (FileInputStream configIn = new FileInputStream(new File("./config/mysql.config"))) {
      mysqlConfig.load(configIn);
    }
    Connection conn = MysqlUtils.getNewConnection(mysqlConfig);
    HashSet<Integer> groupedColumns = new HashSet<>();
    int clusterIndex=1;
    try {
    while ((line = in.readLine()) != null) {
      Integer colId = Integer.valueOf(line);
      lineNum++;
      // Prints progress every 100 lines and starts a new output line every 1000.
      if (lineNum % 100 == 0) {
        System.out.print(lineNum + "...");
        if (lineNum % 1000 == 0) {
          System.out.print("\n");
        }
      }
      if(groupedColumns.contains(colId)){
        continue;
      }
      groupedColumns.add(colId);
      TableLinkBasicNormalizerWorker basicWorker = new TableLinkBasicNormalizerWorker(colId,wikiPageIdMap,threshold,outputWriter);
      // All workers share this one connection, which is closed only in the finally block.
      List<Integer> doneCols = basicWorker.doNormalize(conn);
      clusterWriter.write(colId+"\t"+clusterIndex+"\n");
      for(Integer c : doneCols){
        clusterWriter.write(c+"\t"+clusterIndex+"\n");
      }

      // Matched columns are marked grouped even when they fell below the threshold and no links
      // were rewritten.
      groupedColumns.addAll(doneCols);
      System.out.println("Number of columns grouped = "+groupedColumns.size());
      clusterIndex++;
    }
    } finally {
      // Closes the input, the connection and both writers even if a line fails to parse.
      in.close();
      conn.close();
      clusterWriter.close();
      outputWriter.close();
    }
  }

  private static void ontologyBasedNormalizer(Integer numThreads, Integer threshold, String className, String rScript) throws IOException, InterruptedException {
    HashMap<String,Integer> wikiPageIdMap = GeneralUtils.getTitleRedirectsIDMapsFromFile(linkNormalizerConfig.getProperty("pgTitleidFile"));
    DbpOntologyAdapter adapter = WebServiceDbpOntologyAdapter.getInstance();

    // The queue holds numThreads tasks, and the pool grows to three times numThreads. With
    // CallerRunsPolicy, a full queue with all threads busy makes the submitting thread run the
    // worker itself, which throttles submission. Threads above the core count time out after five
    // idle minutes.
    ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(numThreads);
    ThreadPoolExecutor exec = new ThreadPoolExecutor(numThreads, numThreads * 3, 5, TimeUnit.MINUTES, queue, new ThreadPoolExecutor.CallerRunsPolicy());
    ArrayList<String> leafClasses = adapter.getLeafClasses();

    if (className.equalsIgnoreCase("all")) {
      for (int i = 0; i < leafClasses.size(); i++) { // through leaf classes one by one
        // Each worker gets its class name, that class's instances from the ontology adapter and
        // the shared title-to-id map.
        TableLinkNormalizerWorker normalizerClassWorker = new TableLinkNormalizerWorker(leafClasses.get(i), adapter.getInstancesInClass(leafClasses.get(i)), wikiPageIdMap);
        normalizerClassWorker.setDirectory(directory);
        normalizerClassWorker.setThreshold(threshold);
        normalizerClassWorker.setrScript(rScript);
        exec.submit(normalizerClassWorker);
      }
    } else {
      TableLinkNormalizerWorker worker = new TableLinkNormalizerWorker(className, adapter.getInstancesInClass(className), wikiPageIdMap);
      worker.setDirectory(directory);
      worker.setThreshold(threshold);
      worker.setrScript(rScript);
      exec.submit(worker);
    }
    // shutdown lets queued workers finish while refusing new ones, and the loop waits in
    // five-minute slices until all have ended.
    exec.shutdown();
    while (!exec.isTerminated()) {
      exec.awaitTermination(5, TimeUnit.MINUTES);
    }
  }



  /**
   * Both files are read relative to the working directory; directColClustering and basicIterative
   * load their own local MySQL properties instead of this static copy.
   */
  private static void initConfigs() throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, SQLException {
    linkNormalizerConfig = new Properties();
    try (FileInputStream configIn = new FileInputStream(new File("./config/normalizer.config"))) {
      linkNormalizerConfig.load(configIn);
    }
    mysqlConfig = new Properties();
    try (FileInputStream configIn = new FileInputStream(new File("./config/mysql.config"))) {
      mysqlConfig.load(configIn);
    }
  }
}
