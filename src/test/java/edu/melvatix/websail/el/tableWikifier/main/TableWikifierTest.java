package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menu choices of the TableWikifier job on the sample tables, mentions and feature sets of
 * data/table/mongo, in the MongoDB stand-in of ./config/mongo.config.
 */
public class TableWikifierTest {

	@BeforeClass
	public static void tables() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	/**
	 * Runs the choice and gives what it printed.
	 */
	private static String choose(String choice, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream((choice + "\n").getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TableWikifier.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void trainingPipelineSavesTheRankerModel() throws Exception {
		File model = new File("target/table-wikifier.model");
		model.delete();
		choose("4");
		String text = new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("## Coordinate Ascent"));
	}

	@Test
	public void linksHistogramBinsMentionsByTheLogOfTheirGoldTitlesInlinks() throws Exception {
		File ids = File.createTempFile("mentions", ".txt");
		// gold Paris (8 links in data/sql/pagelinks_sample.sql), Lyon (3), Marseille (none)
		Files.write(ids.toPath(), "5f7a00000000000000000001\n5f7a00000000000000000003\n5f7a00000000000000000004\n"
				.getBytes(StandardCharsets.UTF_8));
		String prefix = ids.getPath() + "-bin";
		choose("42", ids.getPath(), "14", prefix);
		assertEquals("[5f7a00000000000000000004]", Files.readAllLines(new File(prefix + "-0").toPath()).toString());
		assertEquals("[5f7a00000000000000000003]", Files.readAllLines(new File(prefix + "-1").toPath()).toString());
		assertEquals("[5f7a00000000000000000001]", Files.readAllLines(new File(prefix + "-2").toPath()).toString());
	}

	@Test
	public void webTablesGiveATextAndGoldFilePerCellOfAMappedEntity() throws Exception {
		File out = Files.createTempDirectory("webtables").toFile();
		choose("36", "data/table/webtables/tables", "data/table/webtables/annotations", out.getPath(), "false", "true");
		// the redirect map of the fixed path maps Illinois, United_States and Paris only
		assertEquals(10, out.list().length);
		assertEquals("1606756", Files.readAllLines(new File(out, "people.xml-2-1.table.gold").toPath()).get(0));
		assertTrue(Files.readAllLines(new File(out, "people.xml-2-1.table").toPath()).contains("Eiffel Tower\tParis"));
	}

	@Test
	public void webTablesNifHasAPhrasePerCellOfAMappedEntity() throws Exception {
		File nif = new File("/Users/user/Projects/Data/tableWikifier/nif/web_manual_fixed.nif");
		nif.delete();
		choose("46", "", "", "", "", "");
		String text = new String(Files.readAllBytes(nif.toPath()), StandardCharsets.UTF_8);
		assertEquals(11, text.split("nif:Phrase").length - 1);
		assertTrue(text.contains("nif:anchorOf \"\"\"Evanston\"\"\""));
	}

	@Test
	public void testCellMentionExtractionSavesTheLinkedCellsOfTheListedTablesAsTestMentions() throws Exception {
		File tables = File.createTempFile("tables", ".tsv");
		Files.write(tables.toPath(), "200\t1\n".getBytes(StandardCharsets.UTF_8));
		// choice 28 prints each mention of the listed tables with its isTest
		int before = choose("28", tables.getPath()).split("\ttrue").length;
		choose("6", tables.getPath());
		// Seine, Paris, Rouen, Rhone, Lyon, Geneva
		assertEquals(before + 6, choose("28", tables.getPath()).split("\ttrue").length);
	}

	@Test
	public void testMentionsGetTheTableContextFeaturesSavedAsTest() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
		choose("7");
		edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc seine = new edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter(
				edu.melvatix.websail.el.tableWikifier.adapter.mongo.AdapterHelper.getAuthenticatedDb(1), "mentionFeature")
				.getFeatureSetWithMentionKey("5f7a00000000000000000008");
		assertTrue(seine.getFeatureMap().get(10).getFeatureGroups().containsKey("tableContext"));
		assertTrue(seine.getIsTest());
	}

	@Test
	public void webTableWikifierRanksTheWebTableMentionsWithTheTrainedModel() throws Exception {
		choose("4");
		// 11 cells of entities in the redirect map, all with the gold page among their trie
		// candidates; the priors pick New York City for the state New York
		String text = choose("29");
		assertTrue(text, text.contains("11 mentions are solvable \n10 correct among solvable mentions"));
	}

	@Test
	public void webTableStatsCountEachSurfaceAndGoldPage() throws Exception {
		File stats = File.createTempFile("stats", ".tsv");
		String text = choose("39", stats.getPath());
		assertTrue(Files.readAllLines(stats.toPath()).contains("Illinois~90\t2"));
		// 7 surface and page pairs are seen once, 2 twice
		assertTrue(text, text.contains("1\t7\n2\t2\n"));
	}

	@Test
	public void testCellsWithoutAMentionGoToTheErrorFile() throws Exception {
		File cells = File.createTempFile("cells", ".tsv");
		Files.write(cells.toPath(), "100\t1\t1\t0\n200\t1\t1\t2\n".getBytes(StandardCharsets.UTF_8));
		File keys = File.createTempFile("keys", ".txt");
		choose("22", "1", cells.getPath(), keys.getPath());
		assertEquals("5f7a00000000000000000003", Files.readAllLines(keys.toPath()).get(0));
		List<String> missing = Files.readAllLines(new File(keys.getPath() + "-err").toPath());
		assertEquals("200\t1\t1\t2", missing.get(0));
	}
}
