/*
 * Builds a corpus stat of four terms and checks the top-three ranking from getTopWordStat and the
 * word indexes from getTopWordIndexer. Only the positions of the terms are asserted, not their
 * scores.
 */
package edu.melvatix.websail.context.bow.data;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.model.TermStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CorpusStatUtilTest {

	@Test
	public void topWordsRankByTfTimesRIDFAndKeepTies() {
		CorpusStat stat = new CorpusStat("contexts", 10);
		stat.addTerm(new TermStat("snow", 12, 3, 2, 2));
		stat.addTerm(new TermStat("wind", 12, 3, 2, 2));
		stat.addTerm(new TermStat("city", 5, 5, 0, 0));
		stat.addTerm(new TermStat("rome", 20, 3, 3, 3));
		ArrayList<String> top = new ArrayList<String>();
		for (TermMeasureStat t : CorpusStatUtil.getTopWordStat(stat, 3)) {
			top.add(t.getTerm());
		}
		assertEquals("rome", top.get(0));
		// snow and wind score the same; both are kept, the lower-scoring city is cut
		assertEquals(new HashSet<String>(Arrays.asList("snow", "wind")), new HashSet<String>(top.subList(1, 3)));
		// With a top count of 1, the asserted indexes put snow at 0 and rome at 1. So the indexer
		// holds more than the one top word, and its numbering does not follow the ranking, where
		// rome comes first.
		WordIndexer idx = CorpusStatUtil.getTopWordIndexer(stat, 1);
		assertEquals(1, (int) idx.getIndex("rome", false));
		assertEquals(0, (int) idx.getIndex("snow", false));
	}
}
