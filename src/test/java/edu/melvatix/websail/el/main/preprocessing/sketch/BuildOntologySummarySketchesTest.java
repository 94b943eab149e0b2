package edu.melvatix.websail.el.main.preprocessing.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ontology class sketches of the tiny ontology of config/ontology.config, built from the
 * context index of the sample data (bin/sample-data --links), written into a temporary folder.
 */
public class BuildOntologySummarySketchesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String stat = GlobalSystemConfig.wdaStatDirectory;
	private final String context = SketchSummaryManager.contextSketchDirectory;

	@After
	public void restoreDirectories() {
		GlobalSystemConfig.wdaStatDirectory = stat;
		SketchSummaryManager.contextSketchDirectory = context;
	}

	@Test
	public void classSketchesHoldTheContextTermsOfTheirInstancesAndSubclassInstances() throws Exception {
		GlobalSystemConfig.wdaStatDirectory = tmp.getRoot().getPath();
		SketchSummaryManager.contextSketchDirectory = new File(tmp.getRoot(), "context").getPath();

		BuildOntologySummarySketches.main(new String[] { "context", "en" });

		SketchSummaryManager sketches = new SketchSummaryManager();
		MaxTFSketch city = sketches.loadOntologyClassContextSketch("en", "City");
		assertTrue(city.getSketch().query("snow") > 0);
		assertTrue(city.getSketch().query("roman") > 0);
		// a parent class merges the instance stats its subclasses return
		MaxTFSketch settlement = sketches.loadOntologyClassContextSketch("en", "Settlement");
		assertEquals(city.getSketch().query("snow"), settlement.getSketch().query("snow"));
		assertTrue(new File(tmp.getRoot(), "en/ontology/City.stat").isFile());
	}
}
