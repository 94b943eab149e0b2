/*
 * Builds one buck per web table, reading the XML tables and their annotation files in the same
 * order. The redirect map is read once in init and reused by each call to execute, so init must
 * run first. Execute parses each table, converts its annotation into table mentions, and keeps
 * only those with a gold annotation. It wraps each table and its mentions in a one-unit
 * WikiTableBuck and hands the whole list to the incoming buck.
 */
package edu.melvatix.websail.el.tableWikifier.pipelineImpls;

import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.main.experiments.model.LimayeTable;
import edu.melvatix.websail.el.tableWikifier.main.experiments.model.annotation.LimayeAnnotation;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.pipelineImpls.buck.WikiTableBuck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Turns the web tables (Limaye XML) of the folder webTables.dir into a list of bucks
 * (BuckListBUT of the buck it runs on), one a table: the table (WikiTableBUT) and the mentions of
 * its cells whose gold entity, from the file of the same name in webTables.annotationsDir, the
 * redirect map webTables.redirectMap knows (MentionsBUT).
 */
public class WebTableToBuckListPLWorker implements PipelineExecutable {
	Logger logger = Logger.getLogger(WebTableToBuckListPLWorker.class.getName());
	Properties config;
	HashMap<String, Integer> redirectMap;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		try {
			// Any exception while reading the map makes init return false.
			redirectMap = FileReadUtils.getMapStringToInt(config.getProperty("webTables.redirectMap"));
		} catch (Exception e) {
			logger.severe("Cannot read webTables.redirectMap: " + e);
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// The filter is case-sensitive, so a file named "T1.XML" is not read.
		File[] tableFiles = new File(config.getProperty("webTables.dir")).listFiles((dir, name) -> name.endsWith(".xml"));
		// Sorting by path fixes the order of the bucks across runs.
		Arrays.sort(tableFiles);
		List<Buck> bucks = new ArrayList<Buck>();
		try {
			for (File f : tableFiles) {
				WtTable table = LimayeTable.getInstance(f.getPath()).toWikiTable();
				// The annotation is looked up by the table's own file name, so t1.xml in
				// webTables.dir pairs with t1.xml in webTables.annotationsDir.
				LimayeAnnotation annotation = LimayeAnnotation.getInstance(
						new File(config.getProperty("webTables.annotationsDir"), f.getName()).getPath());
				ArrayList<Mention> mentions = new ArrayList<Mention>();
				for (Mention m : annotation.toTableMentions(table, redirectMap, f.getName())) {
					if (m.getGoldAnnotation() != null) {
						mentions.add(m);
					}
				}
				// For t1.xml the buck's source is "webTable-t1.xml".
				WikiTableBuck buck = new WikiTableBuck("webTable-" + f.getName());
				buck.unit().set(BuckUnitTypes.WikiTableBUT.class, table);
				buck.unit().set(BuckUnitTypes.MentionsBUT.class, mentions);
				bucks.add(buck);
			}
		} catch (Exception e) {
			// A failure on any file returns false and sets no list on prev, discarding the tables
			// already read.
			e.printStackTrace();
			return false;
		}
		System.out.println("Number of web tables = " + bucks.size());
		prev.unit().set(BuckUnitTypes.BuckListBUT.class, bucks);
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

	@Override
	public int getThreadId() {
		return 0;
	}

	@Override
	public void setThreadId(int id) {
	}
}
