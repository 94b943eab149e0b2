/*
 * Checks the two title rewrites of AugmentedLinksGenerator. A title with a parenthesized qualifier
 * gives the title without it. A title with a comma gives the whole title with spaces and the part
 * before the comma.
 */
package edu.melvatix.websail.el.main.preprocessing.trie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class AugmentedLinksGeneratorTest {

	@Test
	public void parenthesizedQualifierIsDropped() throws Exception {
		assertTrue(AugmentedLinksGenerator.isSpecializedPage("Paris_(band)"));
		assertFalse(AugmentedLinksGenerator.isSpecializedPage("Paris"));
		// A qualifier with nothing before it does not make a specialized page.
		assertFalse(AugmentedLinksGenerator.isSpecializedPage("(band)"));
		StringWriter out = new StringWriter();
		// Given a writer, the rewrite also writes one tab-separated line: the surface, the
		// original title and the count passed in.
		assertArrayEquals(new String[] {"Paris"}, AugmentedLinksGenerator.processSpecializedPage(out, "Paris_(band)", 12));
		assertEquals("Paris\tParis_(band)\t12\n", out.toString());
		assertArrayEquals(new String[0], AugmentedLinksGenerator.processSpecializedPage(null, "Paris", 1));
	}

	@Test
	public void commaPageGivesWholeTitleAndHead() throws Exception {
		assertTrue(AugmentedLinksGenerator.hasComma("Springfield,_Illinois"));
		// A comma at the very start leaves no head, so it does not count.
		assertFalse(AugmentedLinksGenerator.hasComma(",_x"));
		assertArrayEquals(new String[] {"Springfield, Illinois", "Springfield"},
				AugmentedLinksGenerator.processCommaContainingPage(null, "Springfield,_Illinois", 9480758));
		assertArrayEquals(new String[] {"Paris, Texas", "Paris"},
				AugmentedLinksGenerator.processCommaContainingPage(null, "Paris,_Texas_(film)", 3));
		// the only comma lies in the qualifier, so there is no head to cut
		assertArrayEquals(new String[0], AugmentedLinksGenerator.processCommaContainingPage(null, "Paris_(Texas,_USA)", 4));
	}
}
