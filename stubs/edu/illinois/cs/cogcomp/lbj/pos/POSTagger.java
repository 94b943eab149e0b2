/*
 * Stand-in for the Illinois POS tagger (not served by a registry this project reaches): tags a
 * token with a Penn Treebank tag from closed-class word lists, the word's shape and its suffix.
 */
package edu.illinois.cs.cogcomp.lbj.pos;

import java.util.HashMap;
import java.util.Map;

import LBJ2.nlp.seg.Token;

/**
 * Tags from closed-class word lists, then number or punctuation shape, then capitals after the
 * first token, then suffixes, unlike the trained Illinois tagger, which uses a learned model.
 */
public class POSTagger {

	private static final Map<String, String> CLOSED = new HashMap<String, String>();
	static {
		put("DT", "the a an this that these those every each no some any");
		put("IN", "of in on at by for with from into over under about after before between through during without against");
		put("CC", "and or but nor");
		put("PRP", "i you he she it we they me him her us them");
		put("PRP$", "my your his its our their");
		put("MD", "can could may might must shall should will would");
		put("VBZ", "is has does");
		put("VBP", "are am have do");
		put("VBD", "was were had did");
		put("TO", "to");
		put("WDT", "which whatever");
		put("WP", "who whom what");
		put("RB", "not very also too often never always");
	}

	private static void put(String tag, String words) {
		for (String w : words.split(" ")) CLOSED.put(w, tag);
	}

	public String discreteValue(Object example) {
		Token token = (Token) example;
		String w = token.form;
		String tag = CLOSED.get(w.toLowerCase());
		if (tag != null) return tag;
		if (w.matches("[\\d.,]+")) return "CD";
		if (!w.matches(".*[A-Za-z0-9].*")) return w.matches("[.!?]") ? "." : ",";
		if (Character.isUpperCase(w.charAt(0)) && token.previous != null) return w.endsWith("s") ? "NNPS" : "NNP";
		String l = w.toLowerCase();
		if (l.endsWith("ly")) return "RB";
		if (l.endsWith("ing")) return "VBG";
		if (l.endsWith("ed")) return "VBD";
		if (l.endsWith("ous") || l.endsWith("ful") || l.endsWith("able") || l.endsWith("ive") || l.endsWith("al")) return "JJ";
		if (l.endsWith("s") && !l.endsWith("ss")) return "NNS";
		return Character.isUpperCase(w.charAt(0)) && token.previous == null && l.length() > 1 ? "NNP" : "NN";
	}
}
