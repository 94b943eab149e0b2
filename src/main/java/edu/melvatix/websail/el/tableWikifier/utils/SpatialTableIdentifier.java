package edu.melvatix.websail.el.tableWikifier.utils;

import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.LocalDbpOntologyAdapter;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes one "pageId<TAB>tableId<TAB>column" line for each column where at least half of the data
 * rows hold a link to a populated place.
 */
public class SpatialTableIdentifier {
	/**
	 * Assigned in main before any table is read. isSpatialCell reads it.
	 */
	static DbpOntologyAdapter dbpOntologyAdapter;
	public static void main(String[] args) throws IOException {
		// get the output file
		String outputFile = args[0];
		BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
		
		// get table adapter singleton
		TableAdapter adapter = TableAdapterSingleton.getInstance();
		Iterator<WikiTable> it = adapter.tableIterator();
		
		// get dbp ont adapter
		dbpOntologyAdapter = LocalDbpOntologyAdapter.getInstance();
		int done = 0;
		int numSpatialTables = 0;
		
		while (it.hasNext()) {
			// get each table
			WikiTable table = it.next();
			// get spatial column indexes
			ArrayList<Integer> spatialColumns = tableSpatialColumns(table);
			
			// spit them out
			if (spatialColumns.size()>0) {
				for (int colIdx : spatialColumns ) {
					out.write(table.getPgId()+"\t"+table.getTableId()+"\t"+colIdx+"\n");
				}
				// Counts tables, not columns, so a table with three spatial columns adds one.
				numSpatialTables++;
			}
			done++;
			ProgressMonitor.loopInfo(done, 10000);
			
		}
		
		System.out.println("Total number of spatial tables = "+numSpatialTables);
		out.close();
	}

	/** 
	 * check if each column is spatial and return them
	 * @param tableData
	 * @return
	 */
	private static ArrayList<Integer> tableSpatialColumns(WikiTable tableData) {
		int numCols = tableData.getNumCols();
		ArrayList<Integer> spatialColumns = new ArrayList<Integer>();
		
		for (int j=0;j<numCols;++j) {
			if (isColumnSpatial(tableData, j)) {
				spatialColumns.add(j);
			}
		}
		
		return spatialColumns;
	}

	/**
	 * tells if a column is spatial
	 * @param table
	 * @param colIdx
	 * @return
	 */
	private static boolean isColumnSpatial(WikiTable table, int colIdx) {
		WikiCell[][] tableData = table.getTableData();
		
		int numCellsSpatial=0;
		for (int i=0;i<table.getNumDataRows();++i) {
			boolean isSpatialCell = isSpatialCell(tableData[i][colIdx].getSurfaceLinks());
			if (isSpatialCell) {
				numCellsSpatial++;
			}
		}
		// The cast comes before the division, so the fraction is kept: 3 of 6 rows gives 0.5 and
		// passes, while 2 of 5 gives 0.4 and fails. With no data rows, 0/0 is NaN, which fails the
		// test.
		double perc = (double) numCellsSpatial/table.getNumDataRows();
		return perc >= 0.5;
	}
	/**
	 * tells if a cell is spatial
	 * @param surfaceLinks
	 * @return
	 */
	private static boolean isSpatialCell(ArrayList<WikiLink> surfaceLinks) {
		// A cell is spatial as soon as any one of its links is. Links whose titles are not
		// ontology instances are skipped.
		for (int i=0;i<surfaceLinks.size();++i) {
			// chk if link is in ontology
			if (dbpOntologyAdapter.getDbp().getInstances().containsKey(surfaceLinks.get(i).getTarget().getTitle())) {
				// get the candidate paths to root
				ArrayList<ArrayList<String>> paths = dbpOntologyAdapter.getPaths(surfaceLinks.get(i).getTarget().getTitle());
				
				// go through paths
				if (isEntitySpatial(paths)) return true;
			}
		}
		
		return false;
	}
	/**
	 * tell if an entity is spatial
	 * @param paths
	 * @return
	 */
	private static boolean isEntitySpatial(ArrayList<ArrayList<String>> paths) {
		// only the first path decides
		for (int i=0;i<paths.size();++i) {
			// if depth>=2
			if (paths.get(i).size()>=3) {
				// and if child of PopulatedPlace
				if (paths.get(i).get(2).equalsIgnoreCase("PopulatedPlace")) {
					// Index 2 is the third entry of the first path. The name is compared ignoring
					// case.
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		// Reached only when there are no paths.
		return false;
	}
}
