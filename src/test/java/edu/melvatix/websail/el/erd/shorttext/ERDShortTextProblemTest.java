/*
 * Exercises how ERDShortTextProblem keeps interpretations over one query. Mentions with the same
 * span that are added through different interpretations collapse into one shared object in the
 * problem's unique-mention list. Gold interpretations label those mentions. Pruning by linker
 * score removes mentions from the interpretations and drops any interpretation left empty.
 */
package edu.melvatix.websail.el.erd.shorttext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;

import org.junit.Test;

public class ERDShortTextProblemTest {

	/**
	 * Places the surface at its first occurrence in the query, so the same surface always gets the
	 * same character span.
	 */
	private static ERDShortTextMention mention(String query, String surface, double linkerScore) {
		int start = query.indexOf(surface);
		ERDShortTextMention m = new ERDShortTextMention(surface, start, start + surface.length(), "q");
		m.setLinkerScore(linkerScore);
		return m;
	}

	@Test
	public void sharedSpansAreOneMentionLabelledAgainstGold() {
		String q = "paris hilton chicago";
		ERDShortTextProblem p = new ERDShortTextProblem("q", q, null);
		assertEquals(3, p.getQueryNumTokens());
		p.addMentionToIntepretation(1, mention(q, "chicago", 1), true);
		// A null mention is accepted and left out, so gold interpretation 1 ends with only the
		// chicago mention.
		p.addMentionToIntepretation(1, null, true); // an annotation that could not be mapped

		ERDShortTextInterpretation a = new ERDShortTextInterpretation(1, p);
		a.addMention(mention(q, "paris hilton", 0.9), null);
		a.addMention(mention(q, "chicago", 0.9), null);
		// The false flag adds a predicted interpretation rather than a gold one.
		p.addInterpretation(a, false);
		ERDShortTextInterpretation b = new ERDShortTextInterpretation(2, p);
		b.addMention(mention(q, "chicago", 0.9), null);
		p.addInterpretation(b, false);

		assertEquals(2, p.getUniqMentions().size());
		// The chicago mention of b is the very object stored in a, not an equal copy.
		assertSame(a.getIntepretationMentions().get(1), b.getIntepretationMentions().get(0));
		assertEquals(1, p.getGoldInterpretations().get(1).getIntepretationMentions().size());
		// Index 0 is paris hilton and index 1 is chicago. Only chicago has a gold mention with its
		// span, so only it is labelled true.
		assertFalse(p.getUniqMentions().get(0).goldLinkLabel());
		assertTrue(p.getUniqMentions().get(1).goldLinkLabel());
	}

	@Test
	public void lowLinkerScoresLeaveInterpretationsAndEmptyOnesGo() {
		String q = "paris hilton chicago";
		ERDShortTextProblem p = new ERDShortTextProblem("q", q, null);
		ERDShortTextInterpretation a = new ERDShortTextInterpretation(1, p);
		a.addMention(mention(q, "paris hilton", 0.2), null);
		a.addMention(mention(q, "chicago", 0.8), null);
		p.addInterpretation(a, false);
		ERDShortTextInterpretation b = new ERDShortTextInterpretation(2, p);
		b.addMention(mention(q, "paris", 0.1), null);
		p.addInterpretation(b, false);

		// At 0.5, paris hilton (0.2) and paris (0.1) are removed. That leaves b with no mention,
		// so b is dropped, while a keeps chicago (0.8).
		p.removeMentionUnderLinkerScore(0.5);

		assertEquals(1, p.getUniqMentions().size());
		assertEquals(1, p.getInterpretations(false).size());
		Mention left = p.getInterpretations(false).get(1).getIntepretationMentions().get(0);
		assertEquals("chicago", left.getSurfaceForm());
	}
}
