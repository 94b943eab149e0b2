package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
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

	private static void choose(String choice, String... args) throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream((choice + "\n").getBytes(StandardCharsets.UTF_8)));
		try {
			TableWikifier.main(args);
		} finally {
			System.setIn(in);
		}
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
