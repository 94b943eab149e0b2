/*
 * Stand-in for the LBJ2 word splitter (no registry serves LBJ2): splits each sentence of a
 * SentenceSplitter into words at white space, and splits punctuation off the words' ends.
 */
package LBJ2.nlp;

import java.util.ArrayList;
import java.util.List;

public class WordSplitter {

	private final SentenceSplitter sentences;

	public WordSplitter(SentenceSplitter sentences) {
		this.sentences = sentences;
	}

	/** The words of the next sentence, or null when no sentence is left. */
	public String[] next() {
		String sentence = sentences.next();
		if (sentence == null) return null;
		List<String> words = new ArrayList<String>();
		for (String w : sentence.trim().split("\\s+")) {
			int b = 0, e = w.length();
			while (b < e && isPunct(w.charAt(b))) words.add(String.valueOf(w.charAt(b++)));
			int end = e;
			while (end > b && isPunct(w.charAt(end - 1))) end--;
			if (end > b) words.add(w.substring(b, end));
			for (int i = end; i < e; i++) words.add(String.valueOf(w.charAt(i)));
		}
		return words.toArray(new String[0]);
	}

	private static boolean isPunct(char c) {
		return ".,;:!?\"'()[]{}".indexOf(c) >= 0;
	}
}
