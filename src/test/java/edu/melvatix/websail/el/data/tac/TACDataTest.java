/*
 * Checks the TAC helpers on the shipped files. These read evaluation queries and their documents,
 * blank markup while keeping character offsets, expand a last name to a full name found in the
 * text, and turn a ranked mention into an answer line or a gold title. The mention helper builds a
 * bare ArticleMention whose source document carries the query id, which getTACAnswer prints first.
 * The NIL checks share one map across calls, so their order matters.
 */
package edu.melvatix.websail.el.data.tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.junit.Test;

/**
 * The TAC data rules BuildTACCandidates and RunExperiment rest on, on the shipped data/tac files.
 */
public class TACDataTest {

	@Test
	public void queryOffsetsPointAtTheNameInTheCleanedStoredDocument() throws Exception {
		ArrayList<TACQuery> queries = TACDataReader.loadEvaluationQueries("data/tac/queries/queries.xml",
				"data/tac/queries/kb_links.tab");
		assertEquals(7, queries.size());
		for (TACQuery q : queries) {
			// Documents are looked up by id under the docs directory; an unknown id gives null, as
			// the last check shows.
			TACDocument doc = TACDataReader.loadTACDocument(q.getDocId(), "data/tac/docs");
			assertNotNull(q.getDocId(), doc);
			String text = TACTextProcessor.cleanText(doc.getFullText());
			// cleanText replaces markup with spaces of equal length instead of deleting it, so
			// offsets taken on the raw text still index the cleaned one.
			assertEquals(doc.getFullText().length(), text.length());
			assertEquals(q.getName(), text.substring(q.getBegin(), q.getEnd()));
		}
		assertEquals("E0000001", queries.get(0).getEntityId());
		// The document class depends on the file; this id loads as the TACWebDoc subclass.
		assertEquals(TACWebDoc.class, TACDataReader.loadTACDocument("eng-NG-31-142501-8706069", "data/tac/docs").getClass());
		assertNull(TACDataReader.loadTACDocument("no-such-doc", "data/tac/docs"));
	}

	@Test
	public void cleanTextBlanksMarkupAndKeepsOffsets() {
		// "<P a>" (5 characters) becomes five spaces, "&amp;" becomes "&" plus four spaces, and
		// "</P>" becomes four spaces, so input and output are both 18 characters long.
		assertEquals("     A &     B    ", TACTextProcessor.cleanText("<P a>A &amp; B</P>"));
		// A tag that spans a line break keeps its newline, and a bare "<" or an unknown entity
		// such as &x; is left as it is.
		assertEquals(" \n a < b &x;", TACTextProcessor.cleanText("<\n>a < b &x;"));
		assertNull(TACTextProcessor.cleanText(null));
		// Unlike cleanText, cleanSurfaceForm decodes the entity, turns the line break and its
		// space into one space, and trims both ends.
		assertEquals("Procter & Gamble", TACTextProcessor.cleanSurfaceForm(" Procter &amp;\n Gamble "));
	}

	@Test
	public void lastNamesExpandToTheFirstFullNameInTheText() {
		String text = "The Bush years. President George W. Bush met Barack Obama. Later Obama left.";
		// "Obama" takes the full name "Barack Obama" at its first occurrence, even though it
		// appears alone later.
		assertEquals("Barack Obama", TACTextProcessor.expandIfLastName("Obama", text, StopAnalyzer.ENGLISH_STOP_WORDS_SET));
		// "The Bush" is passed over because "The" is in the stop set, so "George W. Bush" is
		// taken, initial included.
		assertEquals("George W. Bush", TACTextProcessor.expandIfLastName("Bush", text, StopAnalyzer.ENGLISH_STOP_WORDS_SET));
		// A name that is already several words comes back unchanged, even with no stop set.
		assertEquals("Barack Obama", TACTextProcessor.expandIfLastName("Barack Obama", text, null));
		// NASA is returned as it is, although a capitalised word precedes it in the text.
		assertEquals("NASA", TACTextProcessor.expandIfLastName("NASA", "The agency Big NASA", null));
		// A name that does not occur in the text is returned unchanged.
		assertEquals("Kirk", TACTextProcessor.expandIfLastName("Kirk", text, null));
		// a headline's last word, a line break before the name, is no first name
		assertEquals("Paris", TACTextProcessor.expandIfLastName("Paris", "Riots in France\n\nParis police said",
				StopAnalyzer.ENGLISH_STOP_WORDS_SET));
	}

	/**
	 * Candidates keep the given order, each titled "t" plus its id; with no ids the candidate list
	 * is empty.
	 */
	private static ArticleMention mention(String queryId, String surface, int... candidateIds) {
		MentionDoc md = new MentionDoc("", surface, 0, 0, 0, surface.length());
		md.setArticle(new ArticleSource.EmptyAS(queryId, "doc"));
		ArticleMention m = new ArticleMention(surface, 0, surface.length());
		m.setSourceMention(md);
		ArrayList<Candidate> cs = new ArrayList<Candidate>();
		for (int id : candidateIds) {
			cs.add(new Candidate(id, "t" + id));
		}
		m.setCandidates(cs);
		return m;
	}

	@Test
	public void answersLinkKBEntitiesAndClusterNils() {
		HashMap<Integer, String> page2entity = new HashMap<Integer, String>();
		page2entity.put(80, "E1");
		HashMap<String, String> nils = new HashMap<String, String>();
		// The top candidate, 80, is in the page-to-entity map, so the answer is its entity E1.
		assertEquals("Q1\tE1", TACEntityUtil.getTACAnswer(mention("Q1", "Obama", 80, 96), page2entity, nils).toString());
		// Page 96 has no entity, so a new NIL id is made. It is numbered from 1, zero-padded to
		// four digits and remembered in nils.
		assertEquals("Q2\tNIL0001", TACEntityUtil.getTACAnswer(mention("Q2", "Evanston", 96), page2entity, nils).toString());
		// A mention with no candidates also gets a fresh NIL id, the next number.
		assertEquals("Q3\tNIL0002", TACEntityUtil.getTACAnswer(mention("Q3", "Kirk"), page2entity, nils).toString());
		// the same top page, or the same surface without candidates, shares its NIL id
		assertEquals("Q4\tNIL0001", TACEntityUtil.getTACAnswer(mention("Q4", "Evanston, IL", 96, 80), page2entity, nils).toString());
		// "kirk " differs from "Kirk" only in case and a trailing space, yet shares NIL0002.
		assertEquals("Q5\tNIL0002", TACEntityUtil.getTACAnswer(mention("Q5", "kirk "), page2entity, nils).toString());

		HashMap<String, Integer> entity2page = new HashMap<String, Integer>();
		entity2page.put("E1", 80);
		HashMap<Integer, String> titles = new HashMap<Integer, String>(); 
		titles.put(80, "Barack_Obama");
		WikiTitle gold = TACEntityUtil.entityToWikiTitle("E1", entity2page, titles);
		assertEquals(Arrays.asList(80, "Barack_Obama"), Arrays.asList(gold.getTitleId(), gold.getTitle()));
		// A NIL entity maps to a title with id 0, while a null entity gives null.
		assertEquals(0, TACEntityUtil.entityToWikiTitle("NIL0001", entity2page, titles).getTitleId());
		assertNull(TACEntityUtil.entityToWikiTitle(null, entity2page, titles));
	}
}
