package edu.melvatix.websail.el.main.experiment.tac;

import static org.junit.Assert.assertEquals;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.websail.el.data.tac.TACDataReader;
import edu.melvatix.websail.el.data.tac.TACEntityUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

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
}
