/*
 * Tests the loading of ACL data written into a temporary folder. Papers are read as one JSON
 * object per line, citances as tab-separated lines, and each paper becomes an ACLBuck whose units
 * are tagged with a location. Key-phrase label lines are loaded into per-paper sets and then into
 * case-sensitive regex patterns that allow any spacing.
 */
package edu.melvatix.websail.kpe.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.el.pipeline.model.buck.ACLBuck;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACLPaperAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each given string as one line of a new file in the JUnit temporary folder, which is
	 * removed after each test, and returns its path.
	 */
	private String write(String name, String... lines) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f.getPath();
	}

	@Test
	public void papersBecomeLocationUnitsWithTheirCitances() throws Exception {
		String papers = write("acl.json",
				"{\"id\":\"P1\",\"title\":\"CRF Tagging\",\"paperAbstract\":\"We tag.\","
						+ "\"parsedPaper\":{\"sections\":[{\"genericHeader\":\"Introduction\",\"body\":\"Intro text.\"},"
						+ "{\"genericHeader\":\"method\",\"body\":\"Method text.\"}]}}",
				"{\"id\":\"P2\",\"title\":\"Other\",\"bodyText\":\"Body.\"}");
		// Each citance line holds the citing id, the cited id and the sentence, and a line with no
		// tabs is present as well. Only the two well-formed lines end up on P1, in file order P9
		// then P8.
		String cites = write("cites.txt", "P9\tP1\tAs in (Lafferty et al., 2001), CRFs [3] work.",
				"P8\tP1\tCRFs again.", "broken line");

		ACLPaperAdapter adapter = new ACLPaperAdapter(papers, true, cites, true);
		ArrayList<Buck> bucks = adapter.getBucks();
		adapter.close();

		ACLBuck p1 = (ACLBuck) bucks.get(0);
		ArrayList<String> locations = new ArrayList<>();
		p1.units().forEach(u -> locations.add(u.get(BuckUnitTypes.LocationTypeBUT.class)));
		// The "Introduction" section gets its own unit, while the "method" section only adds to
		// the BODY text, where section bodies are joined by a blank line.
		assertEquals(Arrays.asList("TITLE", "ABSTRACT", "INTRODUCTION", "BODY"), locations);
		assertEquals("Intro text.\n\nMethod text.", p1.getPaper().getBodyText());
		assertEquals(Arrays.asList("P9", "P8"), p1.getPaper().getCitancesFrom());
		// The parenthesised author-year citation and the bracketed number are removed together
		// with the space before each: "As in (Lafferty et al., 2001), CRFs [3] work." becomes "As
		// in, CRFs work."
		assertEquals("As in, CRFs work.",
				ACLPaperAdapter.cleanCitance(p1.getPaper().getCustomCitanceCollection().get(0).getSentence()));
		// No sections: the body text is one BODY unit; no citances: both citance lists stay null.
		ACLBuck p2 = (ACLBuck) bucks.get(1);
		// Two units come before P2's body text even though P2 has no abstract field.
		assertEquals("Body.", p2.units().get(2).get(BuckUnitTypes.TextBUT.class));
		assertNull(p2.getPaper().getCustomCitanceCollection());
	}

	@Test
	public void labelPatternsAllowAnySpacingButKeepCase() throws Exception {
		// A label line is a paper id followed by one or more labels. The two P1 lines give the set
		// {part-of-speech, CRF}, with the repeated CRF kept once.
		String labels = write("labels", "P1\tpart-of-speech\tCRF", "P1\tCRF", "P2\ttagging");
		HashMap<String, HashSet<String>> flat = ACLKPLabelAdapter.loadFlatLabels(labels, false);
		assertEquals(new HashSet<>(Arrays.asList("part-of-speech", "CRF")), flat.get("P1"));

		// Among P1's patterns one matches "part - of - speech" with spaces around the hyphens, and
		// none matches the lowercase "crf".
		ArrayList<Pattern> pats = ACLKPLabelAdapter.labels2Patterns(flat, new StanfordNLPTokenizer()).get("P1");
		boolean spaced = false, lower = false;
		for (Pattern p : pats) {
			spaced |= p.matcher("part - of - speech").matches();
			lower |= p.matcher("crf").matches();
		}
		assertTrue(spaced);
		assertTrue(!lower);
		assertEquals(1, ACLKPLabelAdapter.readLabelFile(labels, new StanfordNLPTokenizer(), true, true,
				new HashSet<>(Arrays.asList("P2"))).size());
	}
}
