/*
 * Tests WtTable on a two-row river table with a header row, where one data cell holds two links.
 * The text renderings are checked for the offsets they report for a mention. Tokenizing is checked
 * for which links count as linked entities. LimayeAnnotation is checked for turning annotation
 * rows into one mention per data cell, with gold titles only where the redirect map knows the
 * entity. Every test builds a fresh table through table().
 */
package edu.melvatix.websail.el.tableWikifier.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.tableWikifier.main.experiments.model.annotation.LimayeAnnotation;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class WtTableTest {

	/**
	 * The link offsets are character positions inside "Paris and Rouen": "Paris" spans 0 to 5 and
	 * "Rouen" spans 10 to 15. Paris links to title id 1 and Rouen to id -1.
	 */
	private static WtTable table() {
		WtTable t = new WtTable(7, 1, 1, 2, 2);
		t.setHeaderCell(0, 0, new WikiCell("River"));
		// The tab inside this header cell is expected to come out as a space in the rendered text.
		t.setHeaderCell(0, 1, new WikiCell("Flows\tthrough"));
		t.setDataCell(0, 0, new WikiCell("Seine"));
		WikiCell cities = new WikiCell("Paris and Rouen");
		cities.getSurfaceLinks().add(new WikiLink(0, 5, WikiPageLocationType.MAIN_TABLE, "Paris", new WikiTitle("en", 1, "Paris")));
		cities.getSurfaceLinks().add(new WikiLink(10, 15, WikiPageLocationType.MAIN_TABLE, true, "Rouen", new WikiTitle("en", -1, "Rouen")));
		t.setDataCell(0, 1, cities);
		t.setDataCell(1, 0, new WikiCell("Rhone"));
		t.setDataCell(1, 1, new WikiCell("Lyon"));
		return t;
	}

	@Test
	public void textOffsetsPointAtTheMentionInTheTableText() {
		WtTable t = table();
		// Offsets 10 to 15 are Rouen's positions inside its cell; the first argument matches the
		// table's 7, and the last two match the setDataCell coordinates of the cities cell.
		TableMention rouen = new TableMention("Rouen", 10, 15, 7, 1, 0, 1);
		String text = t.toTextNaive(rouen, true);
		String[] lines = text.split("\n");
		// a tab inside a cell would shift the columns: it becomes a space
		assertEquals("River\tFlows through", lines[0]);
		// The last rendered line carries the mention's start and end in the whole text, wrapped in
		// '#' and separated by a tab; stripping '#' leaves the two numbers.
		String[] offsets = lines[lines.length - 1].replaceAll("#", "").split("\t");
		assertEquals("Rouen", text.substring(Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1])));
		t.setPgTitle("Rivers");
		String withTitle = t.toTextWithContext(rouen, true);
		// With the page title added as context, the offsets follow the last '#', so they must
		// still point at "Rouen" after the longer prefix.
		offsets = withTitle.substring(withTitle.lastIndexOf("#") + 1).split("\t");
		assertEquals("Rouen", withTitle.substring(Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1])));
	}

	@Test
	public void linkTokensNameResolvedTargetsOnly() throws Exception {
		// Row 0 is the only row with a link. It has one link token because only Paris (id 1)
		// counts, not Rouen (id -1). That token's text is the target id "1". Row 0 has four tokens
		// in all: Seine, Paris, and, Rouen.
		WtTable t = new WtTable(table());
		t.setPerColumnPerRowTokens(new StanfordNLPTokenizer());
		assertEquals(Arrays.asList(0), new ArrayList<Integer>(t.getRowsWithALink()));
		assertEquals(1, t.getRowLinkTokens(0).size());
		assertEquals("1", t.getColLinkTokens(1).get(0).getText());
		assertEquals(4, t.getRowAllTokens(0).size());
		assertEquals((Integer) 1, t.getColumnsWithLinkedEntities().get(1));
	}

	@Test
	public void limayeCellsGetGoldOnlyForMappedEntities() {
		LimayeAnnotation ann = new LimayeAnnotation();
		LimayeAnnotation.AnnotationRow row0 = new LimayeAnnotation.AnnotationRow();
		row0.getEntitiesInRow().addAll(Arrays.asList("Seine", "Paris"));
		LimayeAnnotation.AnnotationRow row1 = new LimayeAnnotation.AnnotationRow();
		row1.getEntitiesInRow().addAll(Arrays.asList("Rhône", ""));
		ann.getAnnotationRows().add(row0);
		ann.getAnnotationRows().add(row1);
		HashMap<String, Integer> redirects = new HashMap<String, Integer>();
		redirects.put("Seine", 10);
		redirects.put("Paris", 1);
		// Mentions come in cell order. "Seine" maps to 10 and becomes the first mention's gold.
		// "Rhône" and "" are not in the map, so row 1's two mentions (indexes 2 and 3) get no
		// gold.
		ArrayList<Mention> mentions = ann.toTableMentions(table(), redirects, "rivers.xml");
		assertEquals(4, mentions.size());
		assertEquals(10, mentions.get(0).getGoldAnnotation().getTitleId());
		assertEquals(TableMention.WEB_SOURCE, mentions.get(0).getSource());
		assertNull(mentions.get(2).getGoldAnnotation());
		assertNull(mentions.get(3).getGoldAnnotation());
	}
}
