package edu.melvatix.websail.wda.util;

import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.model.TermStat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes corpus stats. The text form (serialize/deserialize) is a header line
 * "name TAB totalDocs TAB totalTerms TAB totalTermFrequency" followed by one line
 * "term TAB tf TAB df1 TAB df2 TAB df3" per term, sorted by term, so the same file can also be
 * searched in place by CorpusStatRandFileSerializer. Measures are not stored; they are computed
 * again from the counts when the file is read. The binary form is a Java-serialized object.
 */
public class CorpusStatSerializer {

	public static final String DELIMITER = "\t";

	public static void serialize(CorpusStat stat, String fileName) throws IOException {
		File file = new File(fileName);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		out.write(stat.getName() + DELIMITER + stat.getTotalDocs() + DELIMITER + stat.getTotalTerms()
				+ DELIMITER + stat.getTotalTermFrequency() + "\n");
		for (Map.Entry<String, TermMeasureStat> entry : new TreeMap<String, TermMeasureStat>(stat.getTerms())
				.entrySet()) {
			TermMeasureStat t = entry.getValue();
			out.write(entry.getKey() + DELIMITER + t.getTf() + DELIMITER + t.getDf1() + DELIMITER + t.getDf2()
					+ DELIMITER + t.getDf3() + "\n");
		}
		out.close();
	}

	public static CorpusStat deserialize(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		try {
			String[] header = parseHeader(in.readLine(), fileName);
			CorpusStat stat = new CorpusStat(header[0], Integer.parseInt(header[1]));
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				stat.addTerm(parseTerm(line));
			}
			return stat;
		} finally {
			in.close();
		}
	}

	/**
	 * Reads an object written with ObjectOutputStream, such as a pruned IndexerCorpusStat.
	 */
	public static CorpusStat deserializeBinary(String fileName) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)));
		try {
			return (CorpusStat) ois.readObject();
		} finally {
			ois.close();
		}
	}

	static String[] parseHeader(String line, String fileName) throws IOException {
		if (line == null) {
			throw new IOException("Empty corpus stat file: " + fileName);
		}
		String[] header = line.split(DELIMITER, -1);
		if (header.length < 2) {
			throw new IOException("Bad corpus stat header in " + fileName + ": " + line);
		}
		return header;
	}

	static TermStat parseTerm(String line) throws IOException {
		String[] parts = line.split(DELIMITER, -1);
		if (parts.length < 5) {
			throw new IOException("Bad corpus stat line: " + line);
		}
		return new TermStat(parts[0], Long.parseLong(parts[1]), Integer.parseInt(parts[2]),
				Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
	}
}
