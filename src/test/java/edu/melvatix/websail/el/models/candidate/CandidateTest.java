/*
 * Checks how candidate score wrappers sort, and how a candidate copied for another mention keeps
 * its features but is judged against the new mention's gold title.
 */
package edu.melvatix.websail.el.models.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.ArticleMention;

public class CandidateTest {

	@Test
	public void comparatorRanksByWinningScoreThenScore() {
		Candidate a = new Candidate(1, "A"), b = new Candidate(2, "B"), c = new Candidate(3, "C");
		ArrayList<CandidateScoreWrapper> ws = new ArrayList<CandidateScoreWrapper>(Arrays.asList(
				new CandidateScoreWrapper(0.2, 0.9, a),
				new CandidateScoreWrapper(0.7, 0.1, b),
				new CandidateScoreWrapper(0.7, 0.5, c)));
		// The first score decides, highest first, and the second only breaks ties. b and c share
		// 0.7, c's 0.5 beats b's 0.1, and a's 0.9 cannot lift its 0.2.
		Collections.sort(ws, new CandidateScoreComparator());
		assertEquals(Arrays.asList(c, b, a), Arrays.asList(ws.get(0).getCandidate(),
				ws.get(1).getCandidate(), ws.get(2).getCandidate()));
	}

	@Test
	public void copyForAnotherMentionKeepsFeaturesAndJudgesByItsGold() throws Exception {
		ArticleMention m1 = new ArticleMention("Paris", 0, 5, new WikiTitle(7, "Paris"));
		ArticleMention m2 = new ArticleMention("Paris", 10, 15, new WikiTitle(8, "Paris_Hilton"));
		Candidate c = new Candidate(m1, "Paris", 7);
		c.setFeatureValue("prior.p", new FeatureValue(0.8));
		// Correct because its id 7 matches m1's gold title.
		assertTrue(c.isCorrect());

		Candidate copy = new Candidate(c, m2);
		assertFalse(copy.isCorrect());
		assertEquals(0.8, copy.getFeatureValue("prior.p").getValue(), 0.0);
		copy.setFeatureValue("prior.q", new FeatureValue(0.1));
		// The copy has its own feature map, yet still equals the original, so equality here does
		// not depend on the mention or on the added feature.
		assertNull(c.getFeatureValue("prior.q"));
		assertEquals(c, copy);

		try {
			c.setFeatureValue("noGroup", new FeatureValue(1.0));
			fail("a name without <group>.<key> must be rejected");
		} catch (Exception expected) {
		}
	}
}
