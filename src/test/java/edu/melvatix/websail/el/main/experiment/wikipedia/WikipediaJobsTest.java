package edu.melvatix.websail.el.main.experiment.wikipedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import edu.melvatix.websail.el.adapter.socket.StringLineSocketClient;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.data.wiki.WikiMentionDataAdapter;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Wikipedia article jobs, run from their mains on pages of src/test/resources/mongo and
 * data/me/extract/mongo in the MongoDB stand-in, with the trie of bin/mysql-setup (run with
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

	/**
	 * BuildCandidates, ExtractFeatures and RunRankingExperiment one after another, each reading
	 * what the one before stored: the target links of data/wiki_article/target_links on page 96
	 * (data/me/extract/mongo), with no mentions or feature sets stored before.
	 */
	@Test
	public void theJobsStoreMentionsAndFeatureSetsThatTheRankingExperimentReads() throws Exception {
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		try {
			DB db = client.getDB("enwiki");
			db.getCollection("wiki_me_mention").drop();
			db.getCollection("feature").drop();
			for (Object page : (List<?>) JSON.parse(new String(Files.readAllBytes(
					new File("data/me/extract/mongo/enwiki.page.json").toPath()), "UTF-8"))) {
				db.getCollection("page").insert((DBObject) page);
			}

			BuildCandidates.main(new String[0]);
			MentionDocAdapter mda = new MentionDocAdapter(db, "wiki_me_mention");
			assertEquals(4, mda.count());
			Mention paris = null;
			for (MentionDoc doc : mda.getMentionDocs("96")) {
				if (doc.getSurface().equals("Paris")) {
					paris = WikiDocUtil.toMention(doc);
				}
			}
			assertEquals(60, paris.getGoldAnnotation().getTitleId());
			assertEquals("[Paris(60), Paris,_Texas(62), Paris_Hilton(61)]",
					paris.getCandidates().toString());
			assertEquals(0.9, paris.getCandidates().get(0).getProbabilityFeature()[0], 1e-9);

			ExtractFeatures.main(new String[0]);
			WikiMentionDataAdapter wmda = new WikiMentionDataAdapter(mda,
					new FeatureSetDocAdapter(db, "feature"));
			for (Mention m : wmda.loadMentions("96")) {
				assertTrue(m.toString(), m.getCandidates().size() > 0);
				for (Candidate c : m.getCandidates()) {
					assertTrue(c.getFeatureGroups().keySet().containsAll(
							Arrays.asList("prior", "link_count", "sr")));
					if (c.getTitleId() == 61) {
						// second in the prior ranking of Paris
						assertEquals(1.0, c.getFeatureValue("prior.probability_rank").getValue(), 0);
					}
				}
			}

			File model = new File("data/wiki_article/ranker.model");
			model.delete();
			RunRankingExperiment.main(new String[] { "config/wiki_article/ranker" });

			assertTrue(new String(Files.readAllBytes(model.toPath())).contains("Coordinate Ascent"));
			DBObject run = db.getCollection("run_info")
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
