package edu.melvatix.websail.el.main.experiment.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.socket.StringLineSocketClient;
import edu.melvatix.websail.el.pipeline.impl.generalWorker.CandidateExtrPLWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Wikipedia article jobs, run from their mains on page 9480758 of src/test/resources/mongo and
 * the mentions of data/me/mongo in the MongoDB stand-in, with the trie of bin/mysql-setup (run with
 * -Djdk.net.hosts.file=stubs/hosts, after bin/sample-data --links).
 */
public class WikipediaJobsTest {

	@BeforeClass
	public static void standIn() throws Exception {
		MongoStandIn.serve(27017, "src/test/resources/mongo", "data/me/mongo");
	}

	/**
	 * Starts SketchFEServer on the port in a daemon thread unless something listens there, and
	 * waits until it accepts connections. Its accept loop has no exit: it ends with the JVM.
	 * It reads the binary corpus stats that bin/sample-data makes.
	 */
	public static void startSketchServer(final int port) throws Exception {
		if (listening(port)) {
			return;
		}
		Thread server = new Thread(new Runnable() {
			public void run() {
				try {
					SketchFEServer.main(new String[] { String.valueOf(port) });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 300 && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void candidatesAreBuiltForEveryTargetLinkOfTheArticle() throws Exception {
		final ArrayList<String> log = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}
			public void flush() {}
			public void close() {}
		};
		Level level = CandidateExtrPLWorker.logger.getLevel();
		CandidateExtrPLWorker.logger.setLevel(Level.INFO);
		CandidateExtrPLWorker.logger.addHandler(handler);
		try {
			BuildCandidates.main(new String[0]);
		} finally {
			CandidateExtrPLWorker.logger.removeHandler(handler);
			CandidateExtrPLWorker.logger.setLevel(level);
		}
		// data/wiki_article/target_links: Illinois and United States of page 9480758
		assertTrue(log.toString(), log.contains("Done Candidate Extraction for 2 mentions"));
	}

	@Test
	public void featuresAreExtractedForTheArticlesOfTheStoredMentions() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ExtractFeatures.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// the 5 mentions of enwiki.wiki_me_mention are all of page 9480758
		assertTrue(printed.toString(), printed.toString().contains("Total articles with mentions 1 pages"));
		assertTrue(printed.toString().contains("Total 1 bucks"));
	}

	@Test
	public void rankingExperimentTrainsTheFinalModelAndReportsOk() throws Exception {
		File model = new File("data/wiki_article/ranker.model");
		model.delete();
		RunRankingExperiment.main(new String[] { "config/wiki_article/ranker" });

		assertTrue(new String(Files.readAllBytes(model.toPath())).contains("Coordinate Ascent"));
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		try {
			DBObject run = client.getDB("enwiki").getCollection("run_info")
					.findOne(new BasicDBObject("runId", "sample.rankers"));
			assertEquals("Ok", run.get("status"));
		} finally {
			client.close();
		}
	}

	@Test
	public void sketchServerAnswersTheClientInitMentionCandidatesProtocol() throws Exception {
		startSketchServer(5101);
		StringLineSocketClient client = new StringLineSocketClient("localhost", 5101);
		try {
			assertEquals("INIT", client.talk("INIT:9480758"));
			assertEquals("MENTION", client.talk("MENTION:48,56"));
			// Illinois (90) and United States (100) have no sample sketch: one [NULL] pair each
			assertEquals("[NULL]:[NULL]#[NULL]:[NULL]#", client.talk("CANDIDATES:90,100,"));
			// Copenhagen (1606755) and Paris (1606756) have sample sketches: ten computed features
			// each, and [NULL] back-off features, since no ontology sketch ships
			String[] sets = client.talk("CANDIDATES:1606755,1606756,").split("#");
			assertEquals(2, sets.length);
			assertTrue(sets[1], sets[1].endsWith("]:[NULL]"));
			String[] copenhagen = sets[0].substring(1, sets[0].indexOf("]:[NULL]")).split(", ");
			assertEquals(10, copenhagen.length);
			assertEquals(0.1623, Double.parseDouble(copenhagen[1]), 1e-4);
			assertEquals("bad command", client.talk("MENTION:1:2"));
		} finally {
			client.close();
		}
	}
}
