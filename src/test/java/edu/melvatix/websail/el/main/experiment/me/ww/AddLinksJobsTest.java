package edu.melvatix.websail.el.main.experiment.me.ww;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.main.experiment.wikipedia.WikipediaJobsTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The link-adding jobs, run from their mains on the target pages of data/me/ww (9480758 of
 * src/test/resources/mongo; 307 has no text) in the MongoDB stand-in, with the trie of
 * bin/mysql-setup and the fixed paths of bin/sample-data --links (run with
 * -Djdk.net.hosts.file=stubs/hosts).
 */
public class AddLinksJobsTest {

	private static final File out = new File("/home/wikiuser/wikifier/jars/me/ex_hpme/output/out.batch.0");

	@BeforeClass
	public static void standIn() throws Exception {
		MongoStandIn.serve(27017, "src/test/resources/mongo", "data/me/mongo");
	}

	@Test
	public void baselineLinksTheTriePriorWinnerOfEachNewMention() throws Exception {
		out.delete();
		AddBaselineLinks.main(new String[0]);
		// "Illinois" at 454-462 (not one of the page's links) goes to its top-prior page 90
		assertEquals(Arrays.asList("9480758\t454\t462\t90\t0.97"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void socketSketchPipelinesLinkTheFullBatchThroughTheSketchServer() throws Exception {
		WikipediaJobsTest.startSketchServer(5101);
		out.delete();
		SocketSKAddLinks.main(new String[] { "2" });
		assertEquals(Arrays.asList("9480758\t454\t462\t90\t0.97"), Files.readAllLines(out.toPath()));
	}
}
