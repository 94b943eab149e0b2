package edu.melvatix.websail.el.main.experiment.tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.data.tac.TACDataReader;
import edu.melvatix.websail.el.data.tac.TACEntityUtil;
import edu.melvatix.websail.el.tac.main.TACRunEDL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import mongostandin.MongoStandIn;

import org.junit.Test;

/**
 * The TAC preprocessing jobs, run from their mains on the shipped data/tac files, and read back
 * the way BuildTACCandidates and RunExperiment read their output.
 */
public class TACJobsTest {

	@Test
	public void preprocessedDocumentsLoadBackByTheirIds() throws Exception {
		File out = Files.createTempDirectory("tacdocs").toFile();
		new File(out, "forum").mkdir();
		new File(out, "newswire").mkdir();
		PreprocessDocs.main(new String[] { "data/tac/source", "forum", "newswire", "web", out.getPath() });

		TACDocument nw = TACDataReader.loadTACDocument("WPB_ENG_20100101.0002", out.getPath());
		// the shipped object holds the raw lines (AddFullTextToTACObjects), which differ only by the
		// final line break, so the query offsets fit both
		assertEquals(TACDataReader.loadTACDocument("WPB_ENG_20100101.0002", "data/tac/docs").getFullText(),
				nw.getFullText() + "\n");
		assertEquals("bolt-eng-DF-170-181103-8882762",
				TACDataReader.loadTACDocument("bolt-eng-DF-170-181103-8882762", out.getPath()).getId());
	}

	@Test
	public void referenceEntitiesMapToPagesThroughRedirects() throws Exception {
		File out = Files.createTempDirectory("tacref").toFile();
		String map = new File(out, "entities.map").getPath();
		ExtractKBPRefEntities.main(new String[] { "data/tac/kb", "data/tac/en/redirect.map", map,
				new File(out, "entities.object").getPath() });

		HashMap<String, Integer> entity2page = TACEntityUtil.loadEntityIdMap2PageId(map);
		assertEquals(6, entity2page.size());
		assertEquals(Integer.valueOf(200), entity2page.get("E0000006")); // title AT&amp;T unescaped
		assertEquals(null, entity2page.get("E0000007")); // Ron_Kirk has no page
		assertEquals("E0000001", TACEntityUtil.loadPageId2EntityIdMap(map).get(80));
	}

	@Test
	public void featuresAreSavedForTheBuiltCandidates() throws Exception {
		// both mains name the hosts of a two-node replica set on port 27017
		MongoStandIn.serve(27017);
		BuildTACCandidates.main(new String[] { "false", "en", "1000" });
		// ends by closing the SR adapter it loads from /var/sr (bin/sample-data --links)
		ExtractTACFeatures.main(new String[0]);
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		try {
			DB db = client.getDB("enwiki");
			FeatureSetDocAdapter features = new FeatureSetDocAdapter(db, "tac_feature");
			int chicago = 0;
			for (MentionDoc md : new MentionDocAdapter(db, "tac_mention").getMentionDocs(0)) {
				if (!md.getSurface().equals("Chicago")) {
					continue;
				}
				chicago++;
				FeatureSetDoc fsd = features.getFeatureSetWithMentionKey(md.getKey());
				// one feature set per candidate but Chicago_(band) (22), listed in disamb_ids
				assertEquals(2, md.getCandidates().size());
				assertEquals("[20]", fsd.getFeatureMap().keySet().toString());
				for (FeatureDoc fd : fsd.getFeatureMap().values()) {
					assertTrue(fd.getFeatureGroups().size() > 0);
				}
			}
			assertTrue(chicago > 0);
		} finally {
			client.close();
		}
	}

	@Test
	public void edlPipelinePrintsTheMentionsOfEachListedDocument() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TACRunEDL.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed, printed.contains("\nBarack Obama\nChicago\nIllinois\n"));
		assertTrue(printed, printed.contains("\nNorthwestern University\nEvanston\n"));
		assertTrue(printed, printed.contains("\nParis Hilton\nEiffel Tower\n"));
	}
}
