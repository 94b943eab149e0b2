/*
 * Reads parsed Wikipedia pages, loaded from src/test/resources/mongo into an in-memory MongoDB
 * server, through one WikiExtractedPageAdapter built for the whole class. The tests look up a page
 * by id and check its link offsets, targets and section headings against its plain text. They list
 * the non-redirect pages both as objects and through a raw cursor parsed with Gson. Finally, they
 * pass one page's text through ExperimentUtil and NGramUtils to get the words around a link.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import edu.melvatix.websail.el.adapter.ngram.NGramUtils;
import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.LinkType;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import mongostandin.MongoStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parsed pages of src/test/resources/mongo, read back through WikiExtractedPageAdapter from
 * the MongoDB stand-in.
 */
public class WikiExtractedPageAdapterTest {
	private static MongoServer server;
	private static MongoClient client;
	private static WikiExtractedPageAdapter adapter;

	@BeforeClass
	public static void start() throws Exception {
		server = MongoStandIn.start(0);
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
		mongostandin.MongoData.load(client, new File("src/test/resources/mongo"));
		adapter = new WikiExtractedPageAdapter(client.getDB("enwiki"));
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.shutdownNow();
	}

	@Test
	public void pageIsFoundByIdWithLinksAndSections() {
		WikiExtractedPage p = adapter.getPage(9480758);
		assertEquals("Springfield,_Illinois", p.getTitle().getTitle());
		WikiLink us = p.getInternalLinks().get(9);
		// Link offsets index into the plain text with the end exclusive, so substring returns the
		// anchor text.
		assertEquals("United States", p.getPlainText().substring(us.getOffset(), us.getEndOffset()));
		assertEquals(3434750, us.getTarget().getId());
		assertEquals(WikiPageLocationType.MAIN, us.getLocType());
		assertEquals(LinkType.INTERNAL, us.getLinkType());
		// A section's offset and end-heading offset bracket its heading, including the trailing
		// newline.
		assertEquals("Geography\n", p.getPlainText().substring(p.getSections().get(1).getOffset(),
				p.getSections().get(1).getEndHeadingOffset()));
		// An id with no stored page gives null.
		assertNull(adapter.getPage(1));
	}

	@Test
	public void redirectsAreLeftOutAndRawDocumentsReadWithGson() {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (WikiExtractedPage p : adapter.getAllNonRedirectPages()) {
			ids.add(p.getId());
		}
		// Exactly these two ids come back, so no redirect page is listed.
		assertEquals(new HashSet<Integer>(Arrays.asList(9480758, 307)), ids);

		// BuildContextSummarySketches reads the raw cursor's JSON with Gson.
		DBCursor cursor = adapter.getAllNonRedirectedPageCursor();
		assertEquals(2, cursor.count());
		Gson gson = new Gson();
		while (cursor.hasNext()) {
			WikiExtractedPage p = gson.fromJson(cursor.next().toString(), WikiExtractedPage.class);
			assertFalse(p.isRedirect());
			// Each page parsed with Gson must carry as many internal links as the adapter's own
			// read of that page.
			assertEquals(adapter.getPage(p.getId()).getInternalLinks().size(), p.getInternalLinks().size());
		}
		cursor.close();
	}

	/**
	 * The NGramUtils job: the page's text without category links, and the words around a link.
	 */
	@Test
	public void ngramNeighborsOfALinkInAStoredPage() throws Exception {
		WikiExtractedPage p = adapter.getPage(9480758);
		String text = ExperimentUtil.removeCategoryLinksInText(p);
		// Category links are removed without changing the text length, so the offsets 780–793
		// still point at "United States".
		assertEquals(p.getPlainText().length(), text.length());
		assertFalse(text.contains("Category:"));
		assertEquals("United States", text.substring(780, 793));
		// The sentence splits are passed in along with the link span 780–793 and window sizes 4
		// and 4, giving the four words before the link and the four after it.
		assertEquals("[[larger, cities, of, the], [that, are, not, on]]",
				NGramUtils.getNGramNeighbors(text, new StanfordNLPSSplit().sentenceSplit(text), 780, 793, 4, 4,
						new StanfordNLPTokenizer()).toString());
	}
}
