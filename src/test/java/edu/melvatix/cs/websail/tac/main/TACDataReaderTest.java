/*
 * Writes small gzipped newswire and forum files into subfolders of one root, reads them back
 * through TACDataReader's iterators, and checks ids, headlines, text, posts, quotes and full text.
 * The reader is given the root and the subfolder names for forum, newswire and web files.
 */
package edu.melvatix.cs.websail.tac.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACNewswireDoc;
import edu.melvatix.cs.websail.tac.iterators.ForumDocIterator;
import edu.melvatix.cs.websail.tac.iterators.NewswireDocIterator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class TACDataReaderTest {

	private static final String NEWSWIRE = "<DOC id=\"NW_1\" type=\"story\">\n<HEADLINE>\n Rain </HEADLINE>\n"
			+ "<TEXT>\n<P>\nA &amp;\nB\n</P>\n<P>C</P>\n</TEXT>\n</DOC>\n";
	private static final String FORUM = "<doc id=\"DF_1\">\n<headline>T</headline>\n"
			+ "<post author=\"a\" datetime=\"d1\" id=\"p1\">\n<quote orig_author=\"b\">old</quote>\nnew\n</post>\n"
			+ "<quote orig_author=\"c\">top</quote>\n</doc>\n";

	/**
	 * close finishes the gzip trailer; a file left unclosed could not be read back whole.
	 */
	private static void gzip(File dir, String name, String content) throws Exception {
		dir.mkdirs();
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, name)));
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	@Test
	public void readsNewswireAndForumDocumentsWithTheirMarkupAsFullText() throws Exception {
		File root = Files.createTempDirectory("tacsrc").toFile();
		gzip(new File(root, "nw"), "nw.gz", NEWSWIRE);
		gzip(new File(root, "df"), "df.gz", FORUM);
		// Arguments follow the folders made above: "df" for forum and "nw" for newswire; no "web"
		// folder is created.
		TACDataReader reader = new TACDataReader(root.getPath(), "df", "nw", "web");

		NewswireDocIterator nws = reader.getNewswireDocumentIterator();
		assertTrue(nws.hasNext());
		TACNewswireDoc nw = nws.next();
		assertFalse(nws.hasNext());
		assertEquals("NW_1", nw.getId());
		assertEquals("Rain", nw.getHeadline());
		// Each P element becomes one line that ends in a newline. The entity is unescaped and the
		// line breaks inside a paragraph are removed without a space, so "A &amp;\nB" gives "A
		// &B".
		assertEquals("A &B\nC\n", nw.getText());
		// the stored full text is the DOC element as written, so query offsets index into it
		assertEquals(NEWSWIRE.trim(), nw.getFullText());

		ForumDocIterator dfs = reader.getForumDocumentIterator();
		TACForumDoc df = dfs.next();
		assertEquals("DF_1", df.getId());
		assertEquals(1, df.getPosts().size());
		assertEquals("a", df.getPosts().get(0).getAuthor());
		assertEquals("p1", df.getPosts().get(0).getId());
		// The post's text keeps the nested quote's text and the line breaks around it, so it reads
		// "\nold\nnew\n".
		assertEquals("\nold\nnew\n", df.getPosts().get(0).getText());
		// only the quote directly under doc is a quote of the document
		assertEquals(1, df.getQuotes().size());
		assertEquals("c", df.getQuotes().get(0).getOrigAuthor());
		assertEquals(FORUM.trim(), df.getFullText());
	}

	@Test
	public void aForumFileThatDoesNotParseIsSkipped() throws Exception {
		// a fixed folder, so the files are visited in the same order every run: the bad one first
		File root = new File("target/tacBadForum");
		gzip(new File(root, "df"), "b.gz", FORUM);
		// a.gz holds only an unclosed doc start tag.
		gzip(new File(root, "df"), "a.gz", "<doc id=\"DF_2\">");
		ForumDocIterator dfs = new TACDataReader(root.getPath(), "df", "nw", "web").getForumDocumentIterator();
		// The unclosed a.gz is skipped without an exception, and the first document returned is
		// DF_1 from b.gz.
		assertEquals("DF_1", dfs.next().getId());
	}
}
