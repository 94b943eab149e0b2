package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Choice 12 of the UtilityFilesGenerator job: the sample tables of data/table/mongo as triplets.
 */
public class UtilityFilesGeneratorTest {

	@BeforeClass
	public static void tables() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	@Test
	public void linkedCellsRightOfTheSubjectBecomeTripletsNamedByTheirHeader() throws Exception {
		File out = File.createTempFile("triplets", ".txt");
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("12\n".getBytes(StandardCharsets.UTF_8)));
		try {
			UtilityFilesGenerator.main(new String[] { out.getPath() });
		} finally {
			System.setIn(in);
		}
		// Lyon's country cell has no link, Turin's cell "Turin, Italy" gives its Italy link; the
		// tables come in the store's order
		assertEquals(new TreeSet<String>(Arrays.asList("page_id_1 country page_id_2", "page_id_6 country page_id_2",
				"page_id_7 country page_id_8", "page_id_10 flows through page_id_1", "page_id_12 flows through page_id_3")),
				new TreeSet<String>(Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)));
	}
}
