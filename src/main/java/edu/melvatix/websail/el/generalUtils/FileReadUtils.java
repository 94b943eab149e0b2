package edu.melvatix.websail.el.generalUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Reads the plain UTF-8 list and map files of the project: one entry per line, map files with the
 * key and the value separated by a tab ("title\tid" for redirect maps, "id\ttitle" for title
 * maps).
 */
public class FileReadUtils {

	/**
	 * Every line of the file, in file order (an ArrayList).
	 */
	public static List<String> getFileLinesAsList(String fileName) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader in = open(fileName);
		String line;
		while ((line = in.readLine()) != null) {
			lines.add(line);
		}
		in.close();
		return lines;
	}

	/**
	 * The distinct lines of the file (a HashSet).
	 */
	public static Set<String> getFileLinesAsSet(String fileName) throws IOException {
		return new HashSet<String>(getFileLinesAsList(fileName));
	}

	/**
	 * The distinct lines of the file, each lowercased and Porter-stemmed word by word (the stemmer
	 * of Tokenizer.normalize), with the words joined by single spaces: "Neural Networks" gives
	 * "neural network". Blank lines are skipped.
	 */
	public static Set<String> getFileLinesAsStemSet(String fileName) throws IOException {
		HashSet<String> stems = new HashSet<String>();
		PorterStemmer stemmer = new PorterStemmer();
		for (String line : getFileLinesAsList(fileName)) {
			StringBuilder sb = new StringBuilder();
			for (String word : line.trim().toLowerCase().split("\\s+")) {
				if (word.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(' ');
				}
				stemmer.setCurrent(word);
				stemmer.stem();
				sb.append(stemmer.getCurrent());
			}
			if (sb.length() > 0) {
				stems.add(sb.toString());
			}
		}
		return stems;
	}

	/**
	 * Reads "key\tnumber" lines; a later line with the same key wins. Lines without a tab are
	 * skipped.
	 */
	public static HashMap<String, Integer> getMapStringToInt(String fileName) throws IOException {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		BufferedReader in = open(fileName);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab < 0) {
					continue;
				}
				map.put(line.substring(0, tab), Integer.valueOf(line.substring(tab + 1).trim()));
			}
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * Reads "number\tvalue" lines; a later line with the same number wins. Lines without a tab are
	 * skipped.
	 */
	public static HashMap<Integer, String> getMapIntToString(String fileName) throws IOException {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		BufferedReader in = open(fileName);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab < 0) {
					continue;
				}
				map.put(Integer.valueOf(line.substring(0, tab).trim()), line.substring(tab + 1));
			}
		} finally {
			in.close();
		}
		return map;
	}

	static BufferedReader open(String fileName) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
	}
}
