package edu.melvatix.websail.el.wikifier.mention;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;

import org.junit.Test;

/**
 * A wiki article's mentions are its links plus the extracted mentions that overlap no link, in
 * text order.
 */
public class WikiMentionExtractorTest {

	@Test
	public void extractedMentionsOverlappingLinksAreDropped() throws Exception {
		MentionExtractor me = new MentionExtractor() {
			@Override
			public ArrayList<Mention> extractMention(String text) {
				ArrayList<Mention> found = new ArrayList<Mention>();
				found.add(new ArticleMention("Springfield", 0, 11));
				found.add(new ArticleMention("capital of", 19, 29)); // overlaps the link [26, 34)
				found.add(new ArticleMention("Illinois", 30, 38)); // overlaps it too
				found.add(new ArticleMention("Lincoln", 40, 47)); // touches the link's end, no overlap
				return found;
			}
		};
		ArrayList<Mention> links = new ArrayList<Mention>();
		links.add(new ArticleMention("of Illi", 26, 34, new WikiTitle(14849, "Illinois")));
		links.add(new ArticleMention("state", 34, 40, new WikiTitle(1, "State")));

		ArrayList<String> result = new ArrayList<String>();
		for (Mention m : new WikiMentionExtractor(me).extractWikiMention("ignored", links)) {
			result.add(m.getSurfaceForm() + "@" + m.getStartOffset());
		}
		assertEquals("[Springfield@0, of Illi@26, state@34, Lincoln@40]", result.toString());
	}
}
