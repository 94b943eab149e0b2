package edu.melvatix.websail.el.main.preprocessing.trie;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Derives extra surface forms (augmented links) of a page from its title, for titles that carry a
 * qualifier: a specialized page has a parenthesized qualifier ("Paris_(band)" is also called
 * "Paris"), and a comma-containing page has a qualifier after a comma ("Springfield,_Illinois" is
 * also called "Springfield"). Titles are as the dump writes them, words joined by "_"; surfaces
 * have spaces. Each surface is also written to out, when out is not null, as a line
 * "surface \t title \t titleId".
 */
public class AugmentedLinksGenerator {

	// a title ending in a parenthesized qualifier: group 1 is the title before it
	private static final Pattern SPECIALIZED = Pattern.compile("^(.*[^_\\s])[_\\s]*\\([^()]+\\)$");

	public static boolean isSpecializedPage(String title) {
		return SPECIALIZED.matcher(title).matches();
	}

	/**
	 * A comma counts only when something stands before it.
	 */
	public static boolean hasComma(String title) {
		return title.indexOf(',') > 0;
	}

	/**
	 * The title without its parenthesized qualifier: "Paris_(band)" gives "Paris". A title with no
	 * qualifier gives no surface.
	 */
	public static String[] processSpecializedPage(Writer out, String title, int titleId) throws IOException {
		ArrayList<String> surfaces = new ArrayList<String>();
		Matcher m = SPECIALIZED.matcher(title);
		if (m.matches()) {
			surfaces.add(toSurface(m.group(1)));
		}
		return write(out, surfaces, title, titleId);
	}

	/**
	 * The whole title and the part before its first comma, both without a parenthesized qualifier:
	 * "Springfield,_Illinois" gives "Springfield, Illinois" and "Springfield". A title with no
	 * comma gives no surface.
	 */
	public static String[] processCommaContainingPage(Writer out, String title, int titleId) throws IOException {
		ArrayList<String> surfaces = new ArrayList<String>();
		if (hasComma(title)) {
			Matcher m = SPECIALIZED.matcher(title);
			String name = m.matches() ? m.group(1) : title;
			if (hasComma(name)) {
				surfaces.add(toSurface(name));
				String head = toSurface(name.substring(0, name.indexOf(',')));
				if (!head.isEmpty()) {
					surfaces.add(head);
				}
			}
		}
		return write(out, surfaces, title, titleId);
	}

	private static String toSurface(String titlePart) {
		return titlePart.replace('_', ' ').trim();
	}

	private static String[] write(Writer out, ArrayList<String> surfaces, String title, int titleId) throws IOException {
		if (out != null) {
			for (String surface : surfaces) {
				out.write(surface + "\t" + title + "\t" + titleId + "\n");
			}
		}
		return surfaces.toArray(new String[surfaces.size()]);
	}
}
