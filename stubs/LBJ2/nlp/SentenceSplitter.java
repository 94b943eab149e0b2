/*
 * Stand-in for the LBJ2 sentence splitter (no registry serves LBJ2): splits the given lines of
 * plain text into sentences at '.', '!' or '?' followed by white space or the end of a line.
 */
package LBJ2.nlp;

import java.util.ArrayList;
import java.util.List;

public class SentenceSplitter {

	private final List<String> sentences = new ArrayList<String>();
	private int next = 0;

	public SentenceSplitter(String[] input) {
		for (String line : input) {
			if (line == null) continue;
			for (String s : line.split("(?<=[.!?])\\s+")) {
				if (!s.trim().isEmpty()) sentences.add(s.trim());
			}
		}
	}

	/** The next sentence, or null when none is left. */
	public String next() {
		return next < sentences.size() ? sentences.get(next++) : null;
	}
}
