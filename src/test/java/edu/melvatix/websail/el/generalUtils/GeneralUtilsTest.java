/*
 * Loads a page schema and sample pages into the configured database once for the class, then
 * checks redirect following and the tester job's output file. Every test uses the connection
 * opened in loadPages, and close shuts it after all of them.
 */
package edu.melvatix.websail.el.generalUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.main.sandbox.GeneralUtilsTester;
import edu.melvatix.websail.utils.ds.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the MariaDB of config/mysql.config; loads the page schema and the sample pages into it.
 */
public class GeneralUtilsTest {

	private static Connection conn;

	@BeforeClass
	public static void loadPages() throws Exception {
		Properties config = new Properties();
		config.load(new FileInputStream("config/mysql.config"));
		conn = MysqlUtils.getNewConnection(config);
		Statement st = conn.createStatement();
		for (String file : new String[] { "src/main/resources/sql/wikipedia_pages.sql",
				"data/sql/wikipedia_pages_sample.sql" }) {
			String sql = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
			// Whole-line "--" comments are removed before splitting on ";", so a comment never
			// travels inside a statement. The SQL files must have no ";" inside literals.
			for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
				// The piece after the last ";" is blank and is skipped.
				if (statement.trim().length() > 0) {
					st.execute(statement);
				}
			}
		}
		st.close();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	@Test
	public void redirectsAreFollowedToTheArticle() throws Exception {
		// Page 12 resolves to article 10, and page 20 resolves to itself. Pages 30, 40 and 50 each
		// give -1.
		assertEquals(Integer.valueOf(10), GeneralUtils.getFinalRedirectId(conn, 12));
		assertEquals(Integer.valueOf(20), GeneralUtils.getFinalRedirectId(conn, 20));
		assertEquals(Integer.valueOf(-1), GeneralUtils.getFinalRedirectId(conn, 30));
		assertEquals(Integer.valueOf(-1), GeneralUtils.getFinalRedirectId(conn, 40));
		assertEquals(Integer.valueOf(-1), GeneralUtils.getFinalRedirectId(conn, 50));

		// The pair holds the article's id and title: for page 11, id 10 and New_York_City.
		Pair<Integer, String> article = GeneralUtils.translateInternalIdToWikipediaId(conn, 11);
		assertEquals(Integer.valueOf(10), article.getFirst());
		assertEquals("New_York_City", article.getSecond());
	}

	@Test
	public void testerJobWritesTheTitleToArticleMap() throws Exception {
		File out = File.createTempFile("redirects", ".tsv");
		out.deleteOnExit();
		// The tester gets the output path and the argument "1", and writes title-tab-id lines.
		GeneralUtilsTester.main(new String[] { out.getPath(), "1" });
		List<String> lines = FileReadUtils.getFileLinesAsList(out.getPath());
		assertTrue(lines.contains("The_Big_Apple\t10"));
		assertTrue(lines.contains("Chicago\t20"));
		// Neither Loop_A nor Broken may appear anywhere in the written lines.
		assertFalse(lines.toString().contains("Loop_A"));
		assertFalse(lines.toString().contains("Broken"));
	}
}
