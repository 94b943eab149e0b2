/*
 * Stand-in for LBJ2's plain-text token parser (no registry serves LBJ2): hands out the words of a
 * WordSplitter one Token at a time, sentence after sentence; next() gives null at the end.
 */
package LBJ2.nlp.seg;

import LBJ2.nlp.WordSplitter;

public class PlainToTokenParser {

	private final WordSplitter words;
	private String[] sentence;
	private int index;
	private Token last;

	public PlainToTokenParser(WordSplitter words) {
		this.words = words;
	}

	public Object next() {
		while (sentence == null || index >= sentence.length) {
			sentence = words.next();
			index = 0;
			last = null;
			if (sentence == null) return null;
		}
		last = new Token(sentence[index++], last);
		return last;
	}
}
