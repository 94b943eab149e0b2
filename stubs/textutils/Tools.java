/*
 * Stand-in for the textutils helper library (no registry serves it): reads a term dictionary,
 * reads a file into a string, and turns text into term-id counts over that dictionary.
 */
package textutils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.TreeMap;

public class Tools {

	/** A dictionary file holds one term a line, "term TAB id"; a line with no id gets its line number. */
	public static HashMap<String, Integer> readDict(String dictFile) throws IOException {
		HashMap<String, Integer> dict = new HashMap<String, Integer>();
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(dictFile), StandardCharsets.UTF_8)) {
			lineNo++;
			String[] f = line.trim().split("\t");
			if (f[0].isEmpty()) continue;
			dict.put(f[0].toLowerCase(), f.length > 1 ? Integer.parseInt(f[1].trim()) : lineNo);
		}
		return dict;
	}

	public static String readFileToString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Counts, by dictionary id, the words of the text (markup dropped, lower-cased) that the dictionary holds. */
	public static TreeMap<Integer, Integer> getFeatureVector(String content, HashMap<String, Integer> dict) {
		TreeMap<Integer, Integer> feats = new TreeMap<Integer, Integer>();
		for (String w : content.replaceAll("<[^>]*>", " ").toLowerCase().split("[^\\p{L}\\p{N}']+")) {
			Integer id = dict.get(w);
			if (id != null) feats.merge(id, 1, Integer::sum);
		}
		return feats;
	}
}
