/*
 * Hand-builds two mentions, one with two candidates and one with none. It puts them in a buck's
 * mention slot, runs the pipeline of config/me/ww/hpme_rest.xml on that buck, and checks which
 * mention gets linked, to which candidate and with what confidence.
 */
package edu.melvatix.websail.el.main.experiment.me.ww;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.pipeline.WebSAILWikifier;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.TextBuck;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The stages of AddLinks after mention extraction (config/me/ww/hpme_rest.xml): candidates ranked
 * by their trie priors, then linked.
 */
public class LinkStagesTest {

	/**
	 * Only slots 2 and 3 of the six probability features come from the arguments; the other four
	 * stay 0.0.
	 */
	private static Candidate candidate(int id, double internalNoneCase, double externalNoneCase) {
		Candidate c = new Candidate(id, "T" + id);
		c.setProbabilityFeatures(new Double[] { 0.0, 0.0, internalNoneCase, externalNoneCase, 0.0, 0.0 });
		return c;
	}

	@Test
	public void topPriorCandidateIsLinkedAndMentionsWithoutCandidatesAreNot() throws Exception {
		ArticleMention illinois = new ArticleMention("Illinois", 48, 56);
		illinois.setCandidates(new ArrayList<Candidate>());
		illinois.getCandidates().add(candidate(14850, 0.02, 0.3));
		illinois.getCandidates().add(candidate(14849, 0.9, 0.1));
		// An empty candidate list must give no link, so two mentions in yield one result out.
		ArticleMention none = new ArticleMention("Sugar Creek", 600, 611);
		none.setCandidates(new ArrayList<Candidate>());
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		mentions.add(illinois);
		mentions.add(none);
		TextBuck buck = new TextBuck("9480758", "text");
		buck.unit().set(BuckUnitTypes.MentionsBUT.class, mentions);

		WebSAILWikifier rest = new WebSAILWikifier("config/me/ww/hpme_rest.xml");
		rest.run(buck);
		rest.close();

		ArrayList<WikifyLinkResult> links = buck.unit().get(BuckUnitTypes.LinkMentionsBUT.class);
		assertEquals(1, links.size());
		// 14849 wins with 0.9 in slot 2 even though 14850 has the larger slot 3 (0.3 against 0.1).
		// So the ranking here follows slot 2, and that same 0.9 is the confidence.
		assertEquals(14849, links.get(0).getRankResult().getRankCandidates().get(0).getTitleId());
		assertEquals(0.9, links.get(0).getConfidence(), 1e-9);
	}
}
