/*
 * Reads, for one leaf class of entities, the table columns that each entity's page occurs in from
 * a MySQL table, and groups entities whose column sets overlap. The constructor opens a connection
 * from ./config/mysql.config. run then calls normalizeColumnsForEntities, which decodes each
 * title, maps it to a page id, fetches its column ids and keeps entities with more than threshold
 * columns, then hands them to iterCluster for a single-pass greedy grouping that prints its
 * result. The connection is closed when run ends, so a worker runs once, and setThreshold must be
 * called before it. cluster and writeSparseMatrix group the same entity-to-column sets with Weka
 * k-means or an R script, writing files under the directory field.
 */
package edu.melvatix.websail.el.tableWikifier.linkNormalize.main;

import edu.melvatix.websail.el.generalUtils.MysqlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instances;
import weka.core.SparseInstance;
import weka.core.converters.ArffSaver;

public class TableLinkNormalizerWorker implements Runnable {

	/**
	 * Opened in the constructor and closed in the finally block of run, so no query can follow a
	 * finished run.
	 */
	Connection conn;
	String leafClass;
	ArrayList<String> instancesInClass;
	/**
	 * Maps a URL-decoded page title to its page id; normalizeColumnsForEntities uses it to turn
	 * class instances into ids.
	 */
	HashMap<String, Integer> wikiPageIdMap;

	/**
	 * Built by updateAttributes, filled by updateDatasetWithInstances and read by cluster, so
	 * those must run in that order.
	 */
	Instances data;

	String directory;
	Integer threshold;
	String rScript;

	public TableLinkNormalizerWorker(String leafClass,
			ArrayList<String> instancesInClass,
			HashMap<String, Integer> wikiPageIdMap) {
		try {
			Properties mysqlConfig = new Properties();
			try (FileInputStream configIn = new FileInputStream(new File(
					"./config/mysql.config"))) {
				mysqlConfig.load(configIn);
			}
			// The three fields below are assigned only after the connection is obtained; if
			// loading or connecting throws, the trace is printed and they stay null.
			conn = MysqlUtils.getNewConnection(mysqlConfig);
			this.leafClass = leafClass;
			this.instancesInClass = instancesInClass;
			this.wikiPageIdMap = wikiPageIdMap;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			System.out.println("STATUS:" + leafClass + " - Started");
			normalizeColumnsForEntities(leafClass, instancesInClass,
					wikiPageIdMap);
			System.out.println("STATUS:" + leafClass + " - Done");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects column features for the entities of a class and clusters them
	 */
	@SuppressWarnings("resource")
	private void normalizeColumnsForEntities(String leafClass,
			ArrayList<String> leafInstances,
			HashMap<String, Integer> wikiPageIdMap) throws Exception {
		// Keys are page ids and values are the column ids each page occurs in; only entities above
		// the column threshold are stored.
		HashMap<Integer, HashSet<Integer>> entityColumnOccurrence = new HashMap<Integer, HashSet<Integer>>();
		HashSet<Integer> uniqColIds = new HashSet<>();

		// Find features for all the entities in a class
		for (int i = 0; i < leafInstances.size(); i++) {
			String title = URLDecoder.decode(leafInstances.get(i), "UTF-8");
			if (wikiPageIdMap.containsKey(title)) {
				int pgId = wikiPageIdMap.get(title);

				// Page ids already stored are not queried again when two titles map to the same
				// id; an id rejected by the threshold is not stored, so a repeat of it is queried
				// again.
				if (!entityColumnOccurrence.containsKey(pgId)) {
					HashSet<Integer> pgCols = getColumnsForEntity(pgId);
					// threshold is an Integer that is unboxed here, so it must be set before run.
					// With a threshold of 0 or more, every stored set has at least one column,
					// which keeps compareSets from dividing by zero.
					if (pgCols.size() > threshold) { // Ignore if #columns <=
														// threshold
						entityColumnOccurrence.put(pgId, pgCols);
						uniqColIds.addAll(pgCols);
					}
				}
			}
		}

		System.out.println("STATUS:" + entityColumnOccurrence.size()
				+ " Instances to find features. " + "Number of "
				+ "features =" + uniqColIds.size());

		iterCluster(leafClass, entityColumnOccurrence);

	}

	private void iterCluster(String leafClass,
			HashMap<Integer, HashSet<Integer>> entityColumnOccurrence) {
		HashMap<Integer, Integer> clusterCenter = new HashMap<>();
		HashMap<Integer, Integer> pgClusterAssignment = new HashMap<>();
		HashMap<Integer, Integer> clusterSize = new HashMap<>();

		int maxCenter = (int) Math.floor(Math.sqrt(entityColumnOccurrence
				.size() / 2.0));

		int numCluster = 0;
		// Each entity is visited once in HashMap order, so the clusters found depend on that
		// order.
		for (Entry<Integer, HashSet<Integer>> match : entityColumnOccurrence
				.entrySet()) {
			if (clusterCenter.isEmpty()) {
				numCluster = numCluster + 1;
				clusterCenter.put(numCluster, match.getKey());
				clusterSize.put(numCluster, 1);
				pgClusterAssignment.put(match.getKey(), numCluster);
			} else {
				double bestMatch = 0;
				Integer bestCluster = -1;
				boolean changeCenter = false;
				for (Entry<Integer, Integer> center : clusterCenter
						.entrySet()) {

					HashSet<Integer> curr = entityColumnOccurrence.get(match
							.getKey());
					HashSet<Integer> cntr = entityColumnOccurrence.get(center
							.getValue());

					// compareSets empties its first argument through retainAll, so both directions
					// work on clones and the stored sets stay intact.
					double currToCenter = compareSets(
							(HashSet<Integer>) curr.clone(),
							(HashSet<Integer>) cntr.clone());
					double centerToCurr = compareSets(
							(HashSet<Integer>) cntr.clone(),
							(HashSet<Integer>) curr.clone());

					// The two ratios share the same overlap but divide by different set sizes. For
					// curr {1,2,3,4} and center {2,3}: currToCenter is 2/4 = 0.5, centerToCurr is
					// 2/2 = 1.0, and maxMatch is 1.0.
					double maxMatch = (currToCenter > centerToCurr) ? currToCenter
							: centerToCurr;

					// A center that meets its size-dependent threshold is taken even if an earlier
					// center scored higher, so the last qualifying center wins. Otherwise the
					// highest score above zero is kept.
					if (maxMatch >= this.getThreshold(clusterSize.get(center
							.getKey()))) {
						bestMatch = maxMatch;
						bestCluster = center.getKey();
						// currToCenter is below centerToCurr exactly when the current set is
						// larger than the center's set, so the center moves to the entity with
						// more columns.
						if (currToCenter < centerToCurr) {
							changeCenter = true;
						} else
							changeCenter = false;
					} else if (maxMatch > bestMatch) {
						bestMatch = maxMatch;
						bestCluster = center.getKey();
						if (currToCenter < centerToCurr) {
							changeCenter = true;
						} else
							changeCenter = false;
					}
				}
				// The bestMatch > 0 test and a threshold always above 0.5 leave bestCluster at -1
				// only when the entity shares no column with any center. In that case it starts a
				// new cluster.
				if (bestCluster == -1) {
					numCluster = numCluster + 1;
					clusterCenter.put(numCluster, match.getKey());
					pgClusterAssignment.put(match.getKey(), numCluster);
					clusterSize.put(numCluster, 1);
				} else {
					if (changeCenter) {
						clusterCenter.put(bestCluster, match.getKey());
					}
					pgClusterAssignment.put(match.getKey(), bestCluster);
					clusterSize.put(bestCluster, clusterSize.get(bestCluster) + 1);
				}
			}
		}
		System.out.println(clusterSize);
		System.out.println(pgClusterAssignment);
		System.out.println(clusterCenter);
	}

	/**
	 * Gives the overlap needed to join a cluster of size x. It falls from about 0.99995 at x = 1
	 * to 1/(1+e^-1) ≈ 0.731 at x = 10 and about 0.525 at x = 100, approaching 0.5, so larger
	 * clusters accept looser matches.
	 */
	private double getThreshold(int x) {
		return 1.0 / (1.0 + Math.exp(-10.0 / (x)));
	}

	/**
	 * Returns the share of set1's elements that also lie in set2, e.g. {1,2,3,4} against {2,3}
	 * gives 0.5. set1 is changed in place.
	 */
	private double compareSets(HashSet<Integer> set1, HashSet<Integer> set2) {
		double initSize = set1.size();
		set1.retainAll(set2);
		double newSize = set1.size();
		return (newSize / initSize);
	}

	private void cluster(String leafClass, ArrayList<Integer> instanceIndex,
			HashMap<Integer, HashSet<Integer>> entityColumnOccurrence)
			throws Exception {
		if (data.numAttributes() == 0 || data.numInstances() == 0)
			return;

		ArffSaver saver = new ArffSaver();
		saver.setInstances(data);
		saver.setFile(new File(directory + "/leafClasses/" + leafClass
				+ "-train.arff"));
		saver.writeBatch();

		// The cluster count is the square root of half the instances, using integer division, with
		// a floor of 2. For example, 50 instances give sqrt(25) = 5, and 3 instances give sqrt(1)
		// = 1, which is raised to 2.
		int size = (int) Math.sqrt((instanceIndex.size() / 2));
		size = (size > 2) ? size : 2;

		SimpleKMeans kmeans = new SimpleKMeans();
		kmeans.setNumClusters(size);
		kmeans.setMaxIterations(100);
		// A fresh random seed is used each time, so assignments can differ between runs on the
		// same data.
		kmeans.setSeed(new Random().nextInt());
		// Keeping the instance order is needed for getAssignments below, whose entry i matches
		// data.instance(i).
		kmeans.setPreserveInstancesOrder(true);

		WekaCosineSimilarity distanceMetric = new WekaCosineSimilarity();
		kmeans.setDistanceFunction(distanceMetric);

		System.out.print("STATUS: Building classifier ... ");
		kmeans.buildClusterer(data);
		System.out.println("DONE");

		BufferedWriter out = new BufferedWriter(new FileWriter(new File(
				directory + "/clusters/" + leafClass)));

		out.write(Arrays.toString(kmeans.getClusterSizes()) + "\n");

		System.out.println(kmeans.getDistanceFunction().getClass().toString());
		int[] assignments = kmeans.getAssignments();
		for (int i = 0; i < assignments.length; i++) {
			// instanceIndex holds page ids in the same order in which the rows were added to data,
			// so entry i names the page of assignment i.
			out.write(instanceIndex.get(i) + "\t" + assignments[i] + "\t"
					+ entityColumnOccurrence.get(instanceIndex.get(i)) + "\n");
			for (int j = 1; j < assignments.length; j++) {
				System.out.println(i
						+ "\t"
						+ j
						+ "\t"
						+ distanceMetric.distance(data.instance(i),
								data.instance(j)));
			}
		}
		kmeans.getClusterSizes();
		out.close();
	}

	private void writeSparseMatrix(
			HashMap<Integer, HashSet<Integer>> entityColumnOccurrence,
			HashSet<Integer> columnIds) throws IOException,
			InterruptedException {
		if (entityColumnOccurrence.size() == 0 || columnIds.size() == 0)
			return;

		String matrixFile = directory + "/RFiles/" + leafClass
				+ "-sparseMatrix.txt";
		String rowNamesFile = directory + "/RFiles/" + leafClass
				+ "-rowNames.txt";
		String colNamesFile = directory + "/RFiles/" + leafClass
				+ "-colNames.txt";
		String outputFile = directory + "/RFiles/" + leafClass + "-clusters.txt";

		BufferedWriter matrixOut = new BufferedWriter(new FileWriter(new File(
				matrixFile)));
		BufferedWriter rowNamesOut = new BufferedWriter(new FileWriter(
				new File(rowNamesFile)));
		BufferedWriter colNamesOut = new BufferedWriter(new FileWriter(
				new File(colNamesFile)));

		HashMap<Integer, Integer> colIdIndex = new HashMap<>();

		// Column ids get 1-based indexes in set iteration order. The column-names file records
		// that mapping so the R side can map the indexes back.
		int idx = 1;
		for (Integer c : columnIds) {
			colIdIndex.put(c, idx);
			colNamesOut.write(idx + "\t" + c + "\n");
			idx = idx + 1;
		}
		colNamesOut.close();

		int rowIdx = 1;
		for (Entry<Integer, HashSet<Integer>> e : entityColumnOccurrence
				.entrySet()) {
			// Rows are also 1-based, and each entity's columns become "row, column index, 1"
			// triples of a binary sparse matrix.
			rowNamesOut.write(rowIdx + "\t" + e.getKey() + "\n");
			HashSet<Integer> columns = e.getValue();
			for (Integer c : columns) {
				matrixOut.write(rowIdx + "\t" + colIdIndex.get(c) + "\t" + "1"
						+ "\n");
			}
			rowIdx += 1;
		}
		rowNamesOut.close();
		matrixOut.close();

		Runtime rt = Runtime.getRuntime();

		// Runtime.exec splits this string on whitespace, so the script path, the file paths and
		// the class name must not contain spaces.
		Process pr = rt.exec("Rscript " + rScript + " " + matrixFile + " "
				+ rowNamesFile + " " + colNamesFile + " " + outputFile + " "
				+ leafClass);

		// Displays the console output of R. Also blocks until process is
		// complete.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				pr.getInputStream()));
		String line;
		// Reading stdout to its end keeps the process from stalling on a full pipe; waitFor then
		// collects the exit code.
		while ((line = reader.readLine()) != null) {
			System.out.println("tasklist: " + line);
		}
		reader.close();
		int status = pr.waitFor();
		HashMap<Integer, HashSet<Integer>> clusterPgIds = new HashMap<>();

		if (status == 0) {
			BufferedReader clustersFile = new BufferedReader(new FileReader(
					new File(outputFile)));
			while ((line = clustersFile.readLine()) != null) {
				// Each output line is expected to be "pageId<TAB>clusterId". Non-numeric fields
				// make Integer.valueOf throw.
				String[] parts = line.split("\t");
				Integer clusterId = Integer.valueOf(parts[1]);
				Integer pgId = Integer.valueOf(parts[0]);

				if (!clusterPgIds.containsKey(clusterId)) {
					clusterPgIds.put(clusterId, new HashSet<Integer>());
				}
				clusterPgIds.get(clusterId).add(pgId);
			}
			clustersFile.close();
		} else {
			System.out.println("Command : Rscript " + rScript + " "
					+ matrixFile + " " + rowNamesFile + " " + colNamesFile
					+ " " + outputFile + " - Status:" + status);
		}
	}

	private ArrayList<Integer> updateDatasetWithInstances(
			HashMap<Integer, HashSet<Integer>> entityColumnOccurrence,
			HashSet<Integer> columnIds) throws Exception {
		// Replaces data with a fresh empty dataset whose attributes are the given column ids.
		updateAttributes(columnIds, entityColumnOccurrence.size());

		double[] missingValues = new double[columnIds.size()];
		for (int i = 0; i < columnIds.size(); i++) {
			missingValues[i] = 0;
		}

		int count = 0;
		System.out.print("STATUS: Add Instances ... ");
		ArrayList<Integer> instanceIndex = new ArrayList<>();

		for (Entry<Integer, HashSet<Integer>> e : entityColumnOccurrence
				.entrySet()) {
			// Entities with no columns get no row, so instanceIndex can be shorter than the map.
			if (e.getValue().size() == 0)
				continue;

			SparseInstance instance = new SparseInstance(data.numAttributes());
			instance.setDataset(data);
			for (Integer colId : e.getValue()) {
				String featureName = String.valueOf(colId);
				// Only the columns that the entity occurs in are set to "1" here; the rest are
				// filled in the next step.
				instance.setValue(data.attribute(featureName), "1");
			}
			// Attributes that are still missing get value index 0, which is the label "0" because
			// updateAttributes adds "0" before "1".
			instance.replaceMissingValues(missingValues);
			instanceIndex.add(e.getKey()); // Save instance index
			data.add(instance);

			count++;
			System.out.print(count + "...");
		}
		System.out.println("DONE");
		return instanceIndex;
	}

	private void updateAttributes(HashSet<Integer> columns, int size) {
		int count = 0;
		FastVector features = new FastVector();
		FastVector classLabels = new FastVector();
		classLabels.addElement("0");
		classLabels.addElement("1");

		for (Integer c : columns) {
			count += 1;
			String featureName = String.valueOf(c);
			// Each column id becomes a nominal attribute named by its id with values "0" and "1";
			// data.attribute looks columns up by that name.
			Attribute attr = new Attribute(featureName, classLabels);
			features.addElement(attr);
		}
		// size is only the initial capacity of the new dataset.
		data = new Instances("kmeans", features, size);
	}

	private HashSet<Integer> getColumnsForEntity(Integer pgId)
			throws SQLException {
		PreparedStatement ps = conn
				.prepareStatement(
						"SELECT colId FROM pg_col_cooccurrence WHERE pgId = ? ",
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// A forward-only, read-only statement with fetch size Integer.MIN_VALUE makes the MySQL
		// driver stream rows one at a time instead of loading the whole result.
		ps.setFetchSize(Integer.MIN_VALUE);
		ps.setInt(1, pgId);
		HashSet<Integer> columnIds = new HashSet<>();
		ResultSet rs = ps.executeQuery();
		// Repeated colIds collapse in the set. A page with no rows yields an empty set, which the
		// caller drops when the threshold is 0 or more.
		while (rs.next()) {
			columnIds.add(rs.getInt("colId"));
		}
		rs.close();
		ps.close();
		return columnIds;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	/**
	 * Returns the column-count cutoff field. This is different from getThreshold(int), which
	 * computes the cluster-join threshold.
	 */
	public Integer getThreshold() {
		return threshold;
	}

	public void setThreshold(Integer threshold) {
		this.threshold = threshold;
	}

	public String getrScript() {
		return rScript;
	}

	/**
	 * The path passed as the script argument to Rscript in writeSparseMatrix.
	 */
	public void setrScript(String rScript) {
		this.rScript = rScript;
	}
}
