package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.pipeline.impl.generalWorker.WikifierResultEvaluator;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.AdapterHelper;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import mongostandin.MongoStandIn;
import websailservices.OntologyService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menu choices of the TableWikifier job on the sample tables, mentions and feature sets of
 * data/table/mongo, in the MongoDB stand-in of ./config/mongo.config. The candidates come from the
 * trie of data/sql/w2ctrie_sample.sql (bin/mysql-setup), which knows the surface Paris.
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

	private static File lines(String... lines) throws Exception {
		File f = File.createTempFile("lines", ".txt");
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void trieLinksOfTheTablesAreWrittenAndCounted() throws Exception {
		File out = File.createTempFile("links", ".tsv");
		String printed = choose("21", "1", lines("none").getPath(), out.getPath());
		int written = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8).size();
		assertTrue(written > 0);
		assertTrue(printed, printed.contains("Total = " + written + "\n"));
	}

	private static FeatureSetDoc featureSet(String mentionKey) throws Exception {
		return new FeatureSetDocAdapter(AdapterHelper.getAuthenticatedDb(1), "mentionFeature")
				.getFeatureSetWithMentionKey(mentionKey);
	}

	/**
	 * The feature set of a mention that the pipeline saved (not one of the sample's), in a cell.
	 */
	private static FeatureSetDoc savedFeatureSet(int pgId, int row, int col) throws Exception {
		Iterator<TableMention> it = TableMentionDocAdapter.getInstance(1).getMentions(pgId, 1, true);
		while (it.hasNext()) {
			TableMention m = it.next();
			FeatureSetDoc fsd = featureSet(m.get_id().toString());
			if (m.getCellRow() == row && m.getCellCol() == col && !m.get_id().toString().startsWith("5f7a")
					&& fsd != null) {
				return fsd;
			}
		}
		return null;
	}

	/**
	 * The saved Geneva mentions of the rivers table other than the sample's; each is checked.
	 */
	private static int extractedGenevaMentions() {
		int found = 0;
		Iterator<TableMention> it = TableMentionDocAdapter.getInstance(1).getMentionsInColumn(200, 1, 1);
		while (it.hasNext()) {
			TableMention m = it.next();
			if (m.getSurfaceForm().equals("Geneva") && !m.get_id().toString().startsWith("5f7a")) {
				// the second link of cell (1, 1), with its offsets and target
				assertEquals(9, m.getStartOffset());
				assertEquals(15, m.getEndOffset());
				assertEquals(1, m.getCellRow());
				assertEquals(13, m.getGoldAnnotation().getTitleId());
				found++;
			}
		}
		return found;
	}

	@Test
	public void mentionExtractionSavesTheMentionsOfTheLinkedCells() throws Exception {
		int before = extractedGenevaMentions();
		choose("1", "2", "2");
		assertEquals(before + 1, extractedGenevaMentions());
		// the population column has no links
		assertNull(TableMentionDocAdapter.getInstance(1).getMention(100, 1, 0, 2));
	}

	@Test
	public void featureExtractionSavesTheFeatureSetsOfTheMentions() throws Exception {
		choose("2", "2", "2");
		FeatureSetDoc paris = savedFeatureSet(100, 0, 0);
		assertEquals("[60, 61, 62]", new TreeSet<Integer>(paris.getFeatureMap().keySet()).toString());
		FeatureDoc city = paris.getFeatureMap().get(60);
		assertEquals(1.0, city.getFeatureValue("surface.title_match").getValue().doubleValue(), 0);
		assertEquals(0.9, city.getFeatureValue("prior.internal_case").getValue().doubleValue(), 1e-9);
	}

	@Test
	public void randomMentionsGetTheirFeatureSetsSaved() throws Exception {
		choose("3", "10", "2", "0", "10", lines("5f7a00000000000000000009").getPath());
		FeatureDoc city = featureSet("5f7a00000000000000000009").getFeatureMap().get(60);
		assertEquals(1.0, city.getFeatureValue("surface.title_match").getValue().doubleValue(), 0);
	}

	@Test
	public void testingPipelineEvaluatesTheTrainedModelOnTheTestMentions() throws Exception {
		final StringBuilder logged = new StringBuilder();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.append(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		choose("4");
		WikifierResultEvaluator.logger.addHandler(handler);
		try {
			choose("5");
		} finally {
			WikifierResultEvaluator.logger.removeHandler(handler);
		}
		assertTrue(logged.toString(), logged.toString().contains("Total Mentions: 3"));
		assertTrue(logged.toString(), logged.toString().contains("- Accuracy (Correct vs Incorrect): "));
	}

	@Test
	public void hierarchicalScoresAreAppendedToTheListedMentions() throws Exception {
		ContextExtractSave.main(new String[] { "2" });
		choose("8");
		// Marseille, a test mention of data/table/uiuc/test.ids: its candidate Paris, a City of the
		// sample ontology with a context sketch, gets the whole text share and no entity share
		FeatureDoc paris = featureSet("5f7a00000000000000000004").getFeatureMap().get(1606756);
		assertEquals(Math.log10(0.5), paris.getFeatureValue("onto.pathProb").getValue().doubleValue(), 1e-9);
	}

	@Test
	public void ontologyModelScoresAreSavedForTheListedMentionsFromAnEmptyBuck() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
		assertFalse(featureSet("5f7a00000000000000000004").getFeatureMap().get(6).getFeatureGroups()
				.containsKey("onto"));
		// the pipeline of choice 8, started from one empty buck that LoadMentionListUnits fills
		choose("25");
		assertTrue(featureSet("5f7a00000000000000000004").getFeatureMap().get(6).getFeatureGroups()
				.containsKey("onto"));
	}

	@Test
	public void tableContextFeaturesAreAppendedToTheListedMentions() throws Exception {
		ContextExtractSave.main(new String[] { "2" });
		choose("26");
		// Marseille's candidate Paris against its column (Paris, Lyon, Turin; Marseille left out)
		FeatureDoc paris = featureSet("5f7a00000000000000000004").getFeatureMap().get(1606756);
		assertEquals(0.5, paris.getFeatureValue("tableContext.colTxtSim").getValue().doubleValue(), 1e-9);
	}

	@Test
	public void countMentionsListsTheTrainingMentions() throws Exception {
		File out = File.createTempFile("mentions", ".txt");
		choose("31", out.getPath());
		List<String> ids = Files.readAllLines(out.toPath());
		assertTrue(ids.contains("5f7a00000000000000000001"));
		assertFalse(ids.contains("5f7a00000000000000000004"));
	}

	@Test
	public void mentionsWhoseCandidatesShareTheGoldTypeAreNotPolysemous() throws Exception {
		Properties ontology = new Properties();
		ontology.load(new FileInputStream("config/ontology.config"));
		try {
			OntologyService.start(Integer.parseInt(ontology.getProperty("ontology.service.port")));
		} catch (java.net.BindException alreadyRunning) {
			// the service started for the runs is used
		}
		// Paris: of its candidates only Paris is a City; Lyon has none
		String printed = choose("35", lines("5f7a00000000000000000001", "5f7a00000000000000000003").getPath());
		assertTrue(printed, printed.contains("5f7a00000000000000000001\tYES"));
		assertTrue(printed, printed.contains("Total = 2\nPoly = 1"));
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
		// the links of its test cell (0, 1) of data/table/limayeTestCells.tsv: Paris, Rouen
		assertEquals(before + 2, choose("28", tables.getPath()).split("\ttrue").length);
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
		// the shipped mentions only (choice 1 adds mentions of the same cells)
		MongoStandIn.serve(27017, "data/table/mongo");
		File cells = File.createTempFile("cells", ".tsv");
		Files.write(cells.toPath(), "100\t1\t1\t0\n200\t1\t1\t2\n".getBytes(StandardCharsets.UTF_8));
		File keys = File.createTempFile("keys", ".txt");
		choose("22", "1", cells.getPath(), keys.getPath());
		assertEquals("5f7a00000000000000000003", Files.readAllLines(keys.toPath()).get(0));
		List<String> missing = Files.readAllLines(new File(keys.getPath() + "-err").toPath());
		assertEquals("200\t1\t1\t2", missing.get(0));
	}
}
