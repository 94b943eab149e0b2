/*
 * Builds an ERDShortTextDataAdapter from the query file, the annotation file, a type map read from
 * the entity file and a title-to-id redirect map, then checks what it loads. One test loads every
 * text and keys each problem by its buck's source id. The other loads one query by id and reads
 * the gold mentions unit of the returned buck.
 */
package edu.melvatix.websail.el.data.erd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.ERDShortTextBuck;

import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * The job's own loading of the shipped queries and annotations (data/erd), run from /work/main.
 */
public class ERDShortTextDataAdapterTest {

	@Test
	public void loadsQueriesWithTheirGoldInterpretations() throws Exception {
		ERDShortTextDataAdapter adapter = new ERDShortTextDataAdapter("data/erd/queries.tsv",
				"data/erd/annotations.tsv", FreebaseTypeUtil.getFreebaseTypeToWikiMap("data/erd/entity.tsv"),
				GeneralUtils.getTitleRedirectsIDMapsFromFile("data/erd/redirect.map"));
		HashMap<String, ERDShortTextProblem> problems = new HashMap<String, ERDShortTextProblem>();
		// Each buck gives its query id as source and keeps the problem under the
		// ERDShortTextProblemBUT key. A source that came twice would overwrite the earlier map
		// entry.
		for (ERDShortTextBuck buck : adapter.loadAllTexts()) {
			problems.put(buck.getSource(), buck.unit().get(BuckUnitTypes.ERDShortTextProblemBUT.class));
		}
		assertEquals(22, problems.size());
		// "new york flights": two readings of one surface
		HashMap<Integer, ERDShortTextInterpretation> q13 = problems.get("q13").getGoldInterpretations();
		assertEquals(2, q13.size());
		// Gold interpretations are keyed from 1, so keys 1 and 2 are the two readings, each
		// holding a bag of title ids.
		assertTrue(q13.get(1).getBagOfTitleIds().contains(10));
		assertTrue(q13.get(2).getBagOfTitleIds().contains(70));
		// "paris texas": the $-escaped title with a comma maps to its id
		assertTrue(problems.get("q09").getGoldInterpretations().get(1).getBagOfTitleIds().contains(62));
		// A query with no annotations still gives a problem, with an empty gold map rather than a
		// missing one.
		assertEquals(0, problems.get("q22").getGoldInterpretations().size());
	}

	@Test
	public void aTextLoadedAloneGetsItsGoldMentions() throws Exception {
		ERDShortTextDataAdapter adapter = new ERDShortTextDataAdapter("data/erd/queries.tsv",
				"data/erd/annotations.tsv", FreebaseTypeUtil.getFreebaseTypeToWikiMap("data/erd/entity.tsv"),
				GeneralUtils.getTitleRedirectsIDMapsFromFile("data/erd/redirect.map"));
		// q09 has one gold mention, and its gold annotation carries title id 62, the same id found
		// in its gold interpretation in the first test.
		ArrayList<Mention> gold = adapter.loadText("q09").unit().get(BuckUnitTypes.GoldAnnotationMentionsBUT.class);
		assertEquals(1, gold.size());
		assertEquals(62, gold.get(0).getGoldAnnotation().getTitleId());
	}
}
