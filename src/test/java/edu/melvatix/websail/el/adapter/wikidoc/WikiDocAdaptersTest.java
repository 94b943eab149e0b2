/*
 * Loads the documents of src/test/resources/mongo once into an in-memory MongoDB server and runs
 * three jobs over them. These are mention tags kept per mention key, the rank results and run info
 * of one run, and the candidate statistics that WikiDocPerformanceUtil prints for gold mentions.
 * All tests share the loaded data, and the tag test drops its tags before it finishes.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import edu.melvatix.websail.el.adapter.wikidoc.model.RankResultDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.RunInfoDoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mongostandin.MongoData;
import mongostandin.MongoStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mention tag, run result and candidate statistics jobs on the documents of
 * src/test/resources/mongo in the MongoDB stand-in.
 */
public class WikiDocAdaptersTest {
	private static MongoServer server;
	private static MongoClient client;

	@BeforeClass
	public static void start() throws Exception {
		server = MongoStandIn.start(0);
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
		MongoData.load(client, new File("src/test/resources/mongo"));
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.shutdownNow();
	}

	@Test
	public void tagsAreKeptOncePerMentionAndListedAcrossMentions() {
		MentionTagDocAdapter mta = new MentionTagDocAdapter(client.getDB("enwiki"));
		mta.addTag("k1", "test");
		// Adding the same tag twice keeps one copy, and removeTag then leaves only "test" under
		// k1.
		mta.addTag("k1", "test");
		mta.addTag("k1", "test2");
		mta.addTag("k2", "test3");
		mta.removeTag("k1", "test2");
		assertEquals(Arrays.asList("test"), mta.get("k1").getTags());
		// The result is compared as a set, so neither order nor repeats are checked.
		assertEquals(new HashSet<String>(Arrays.asList("test", "test3")), new HashSet<String>(mta.listTags()));
		mta.drop();
		assertTrue(mta.listTags().isEmpty());
	}

	@Test
	public void rankResultsPageAfterTheLastIdAndOverwrittenRunsDropTheirResults() {
		RunResultDocAdapter rrda = new RunResultDocAdapter(client.getDB("enwiki"), "run_info", "rank_result");
		ArrayList<String> keys = new ArrayList<String>();
		// Results come back after the given last id, so passing the key ending in b9 yields the
		// two keys that follow it.
		for (RankResultDoc r : rrda.getRankResult("1k.logis.all", 20, "53699f76a3101e23d809beb9", null, null, -1)) {
			keys.add(r.getKey());
		}
		assertEquals(Arrays.asList("53699f76a3101e23d809beba", "5325b3e96ef0cac8477fdefb"), keys);
		int correctWithChoice = 0;
		// The true flag and the final argument 1 narrow the run's results down to one.
		for (RankResultDoc r : rrda.getRankResult("1k.logis.all", 20, true, null, 1)) {
			correctWithChoice++;
		}
		assertEquals(1, correctWithChoice);

		RunInfoDoc run = new RunInfoDoc();
		run.setRunId("1k.logis.all");
		// Saving run info again for the same run id with both flags true removes the run's earlier
		// rank results, as the empty iterator below shows.
		rrda.saveRunInfo(run, true, true);
		rrda.updateRunInfoStatus("1k.logis.all", "Ok");
		assertEquals("Ok", rrda.getRunInfo("1k.logis.all").getStatus());
		assertTrue(!rrda.getRankResult("1k.logis.all", 20, null, null, null).iterator().hasNext());
		assertNull(rrda.getRunInfo("other"));
	}

	@Test
	public void candidateStatisticsOfTheGoldMentions() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			// evalMentionDoc prints to standard output, so the output is captured here and the
			// original stream is restored in finally.
			WikiDocPerformanceUtil.evalMentionDoc(new MentionDocAdapter(client.getDB("enwiki"), "me_mention_test"));
		} finally {
			System.setOut(out);
		}
		String text = buf.toString();
		assertTrue(text.contains("Vandalia(Vandalia,_Illinois): 2 without correct candidate"));
		assertTrue(text.contains("Total mentions: 4\n"));
		assertTrue(text.contains("Max Accuracy: 0.6666666666666666"));
		assertTrue(text.contains("Max Overall Accuracy: 0.5"));
	}
}
