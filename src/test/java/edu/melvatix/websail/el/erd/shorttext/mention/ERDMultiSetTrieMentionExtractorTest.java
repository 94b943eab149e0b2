/*
 * Checks that maximalNonOverlappingSets groups a query's mentions into every set whose spans don't
 * overlap and that no further mention could join without overlapping. Each set is joined into its
 * surfaces separated by "|", so the results compare as strings.
 */
package edu.melvatix.websail.el.erd.shorttext.mention;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.models.mention.ERDShortTextMention;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ERDMultiSetTrieMentionExtractorTest {

	@Test
	public void interpretationsAreTheMaximalSetsOfDisjointMentions() {
		String q = "new york times square";
		List<ERDShortTextMention> mentions = new ArrayList<ERDShortTextMention>();
		for (String s : new String[] { "new york", "new york times", "york times", "times", "times square" }) {
			int start = q.indexOf(s);
			mentions.add(new ERDShortTextMention(s, start, start + s.length(), "q"));
		}
		HashSet<String> sets = new HashSet<String>();
		// The five mentions give four sets. These are collected into a HashSet, so the order of
		// sets is not checked, while surfaces within a set appear in query order.
		for (ArrayList<ERDShortTextMention> set : ERDMultiSetTrieMentionExtractor.maximalNonOverlappingSets(mentions)) {
			StringBuilder sb = new StringBuilder();
			for (ERDShortTextMention m : set) {
				sb.append(sb.length() == 0 ? "" : "|").append(m.getSurfaceForm());
			}
			sets.add(sb.toString());
		}
		// every other mention overlaps "york times", so it stands alone; {new york} alone is not
		// maximal since "times" fits after it
		assertEquals(new HashSet<String>(Arrays.asList("new york|times", "new york|times square",
				"new york times", "york times")), sets);
	}
}
