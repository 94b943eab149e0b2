/*
 * Checks that ERDShortTextCandidateToI12N turns an interpretation's ranked candidates into one
 * interpretation per combination of top candidates. The limit per mention comes from the
 * i12n.candidateLimit property passed to init.
 */
package edu.melvatix.websail.el.erd.shorttext.linker.i12n;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;

import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

public class ERDShortTextCandidateToI12NTest {

	/**
	 * Scores run 1, 0.5, 0.25 and so on in list order, so list order is rank order: 60 above 62
	 * above 61.
	 */
	private static WikifyRankResult ranked(ERDShortTextMention m, int... titleIds) {
		WikifyRankResult r = new WikifyRankResult(m);
		double score = 1.0;
		for (int id : titleIds) {
			r.addCandidate(new Candidate(m, "t" + id, id), score, score);
			score /= 2;
		}
		return r;
	}

	@Test
	public void explodesTheBestCandidatesOfEachMentionOnce() {
		ERDShortTextProblem p = new ERDShortTextProblem("q", "paris chicago", null);
		ERDShortTextMention paris = new ERDShortTextMention("paris", 0, 5, "q");
		ERDShortTextMention chicago = new ERDShortTextMention("chicago", 6, 13, "q");
		ERDShortTextInterpretation i12n = new ERDShortTextInterpretation(1, p);
		i12n.addMention(paris, ranked(paris, 60, 62, 61));
		i12n.addMention(chicago, ranked(chicago, 20, 22));
		p.addInterpretation(i12n, false);

		ERDShortTextCandidateToI12N c2i = new ERDShortTextCandidateToI12N();
		Properties config = new Properties();
		config.setProperty("i12n.candidateLimit", "2");
		// init is given null as its first argument; only the config's limit is set here.
		c2i.init(null, config);
		// With limit 2, paris offers 60 and 62 and chicago offers 20 and 22. This gives the bags
		// {60,20}, {60,22}, {62,20} and {62,22}.
		c2i.expandCandidatesToI12Ns(p);

		HashSet<HashSet<Integer>> bags = new HashSet<HashSet<Integer>>();
		for (ERDShortTextInterpretation i : p.getInterpretations(false).values()) {
			bags.add(i.getBagOfTitleIds());
		}
		// 2 x 2 choices, the original (60, 20) among them and not repeated; 61 is beyond the limit
		assertEquals(4, p.getInterpretations(false).size());
		assertEquals(4, bags.size());
	}
}
