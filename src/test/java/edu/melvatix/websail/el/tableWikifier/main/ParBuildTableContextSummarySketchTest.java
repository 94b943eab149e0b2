/*
 * Two tests build context sketches from the tables of src/test/resources/mongo after
 * ContextExtractSave has stored their column contexts. The first points the dictionary and sketch
 * directories into a temporary folder, runs ParBuildTableContextSummarySketch whole, and checks
 * Paris's sketch against the ids linked from its rows and column. The second runs a single
 * TableContextSketchWorker for entity 1 and reads the sketch from its cache. Both tests overwrite
 * static directory fields, which restoreDirectories puts back after each test.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.tableWikifier.sketch.TableContextSketchWorker;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.data.index.IndexAggregator;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import mongostandin.MongoStandIn;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table context sketches of ./config/tableWikifier.config, built from the tables of
 * src/test/resources/mongo in the MongoDB stand-in of ./config/mongo.config (run with
 * -Djdk.net.hosts.file=stubs/hosts; the stand-in is started here unless it already runs).
 */
public class ParBuildTableContextSummarySketchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when JUnit creates the test instance, a fresh one per test, so the values are saved
	 * before a test changes them.
	 */
	private final String dict = GlobalSystemConfig.wdaDictDirectory;
	private final String context = SketchSummaryManager.contextSketchDirectory;

	@After
	public void restoreDirectories() {
		GlobalSystemConfig.wdaDictDirectory = dict;
		SketchSummaryManager.contextSketchDirectory = context;
	}

	@Test
	public void linkedEntitiesGetTheLinksOfTheirRowsAndColumns() throws Exception {
		MongoStandIn.serve(27017, "src/test/resources/mongo");
		GlobalSystemConfig.wdaDictDirectory = tmp.getRoot().getPath();
		SketchSummaryManager.contextSketchDirectory = new File(tmp.getRoot(), "context").getPath();

		// Runs first, so the column contexts exist when the sketches are built.
		ContextExtractSave.main(new String[] { "1" });
		ParBuildTableContextSummarySketch.main(new String[0]);

		// Paris (1): row 0 of the cities (France, 2), their first column (Lyon 3, Marseille 6,
		// Turin 7) and row 0 of the rivers (Seine, 10)
		MaxTFSketch paris = new SketchSummaryManager().loadContextSketch("enTablesEntities", 1);
		for (String linked : new String[] { "2", "3", "6", "7", "10" }) {
			assertTrue(linked, paris.getSketch().query(linked) > 0);
		}
		// 8 is not among the ids listed above, so its count is 0.
		assertEquals(0, paris.getSketch().query("8"));
		// The build also leaves contexts/enTablesEntities under the dictionary directory, here the
		// temporary root.
		assertTrue(new File(tmp.getRoot(), "contexts/enTablesEntities").isDirectory());
	}

	@Test
	public void aWorkerGivenASliceSketchesTheLinkDocumentsInIt() throws Exception {
		MongoStandIn.serve(27017, "src/test/resources/mongo");
		SketchSummaryManager.contextSketchDirectory = new File(tmp.getRoot(), "context").getPath();
		ContextExtractSave.main(new String[] { "1" });

		SketchCache skCache = new SketchCache("enTablesEntities", SketchSummaryManager.SketchType.CONTEXT, new SketchSummaryManager(), 50);
		IndexAggregator agg = new IndexAggregator("enTablesEntities", GlobalSystemConfig.stopWordDirectory);
		agg.setOnlyWhiteSpace(true);
		// An empty aggregator in the same contexts folder that the full build uses.
		agg.initEmptyAggregator(tmp.getRoot().getPath() + "/contexts");
		HashSet<Integer> paris = new HashSet<Integer>(Arrays.asList(1));
		// run() is called directly, so the work happens on this thread and the sketch is in
		// skCache when it returns.
		new TableContextSketchWorker(0, null, new ImmutablePair<Integer, Integer>(0, 100), paris, skCache, agg,
				new HashSet<String>(), new StanfordNLPTokenizer()).run();
		assertTrue(skCache.get(1).getSketch().query("2") > 0);
	}
}
