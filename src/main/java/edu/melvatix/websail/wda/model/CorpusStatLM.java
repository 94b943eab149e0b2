/*
 * Looks up term counts in a sorted stat file without loading it. getTermMeasureStat
 * binary-searches the line offsets through readLine and parses the match into a new
 * TermMeasureStat, whose measures are computed against totalDocs. The offsets must follow the term
 * order of the lines, and all reads share one RandomAccessFile until close.
 */
package edu.melvatix.websail.wda.model;

import edu.melvatix.websail.wda.util.Measurement;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Low-memory corpus stat: the terms stay in a sorted stat file (see CorpusStatSerializer) and
 * each lookup reads the matching line from disk. Only the line offsets are held in memory.
 */
public class CorpusStatLM extends CorpusStat implements Closeable {

	private static final long serialVersionUID = -1262744417021364508L;

	private final transient RandomAccessFile file;
	// Byte offset of each term line, in term order
	private final long[] offsets;

	public CorpusStatLM(String name, int totalDocs, RandomAccessFile file, long[] offsets) {
		super(name, totalDocs);
		this.file = file;
		this.offsets = offsets;
		// The inherited terms map stays empty, so the term count is taken from the number of
		// offsets.
		this.totalTerms = offsets.length;
	}

	@Override
	public TermMeasureStat getTermMeasureStat(String key) throws IOException {
		int low = 0;
		int high = offsets.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			String line = readLine(offsets[mid]);
			int tab = line.indexOf('\t');
			// The term is the text before the first tab. For example, with terms a, b, c and key
			// c, mid 1 gives b < c, so low becomes 2, and mid 2 matches.
			int cmp = line.substring(0, tab).compareTo(key);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return toMeasureStat(line);
			}
		}
		return null;
	}

	/**
	 * Reads every term from disk into a new map.
	 */
	@Override
	public HashMap<String, TermMeasureStat> getTerms() {
		HashMap<String, TermMeasureStat> all = new HashMap<String, TermMeasureStat>();
		try {
			for (long offset : offsets) {
				TermMeasureStat t = toMeasureStat(readLine(offset));
				all.put(t.getTerm(), t);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read corpus stat " + name, e);
		}
		return all;
	}

	private TermMeasureStat toMeasureStat(String line) {
		String[] parts = line.split("\t");
		TermMeasureStat t = new TermMeasureStat(new TermStat(parts[0], Long.parseLong(parts[1]),
				Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])));
		// Measures are computed again on every read; nothing is cached.
		Measurement.computeAllMeasures(t, totalDocs);
		return t;
	}

	/**
	 * Synchronized because seek and read move the one shared file pointer, so interleaved calls
	 * would read from another call's offset.
	 */
	private synchronized String readLine(long offset) throws IOException {
		file.seek(offset);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
		byte[] chunk = new byte[128];
		int read;
		while ((read = file.read(chunk)) > 0) {
			for (int i = 0; i < read; i++) {
				if (chunk[i] == '\n') {
					bytes.write(chunk, 0, i);
					return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
			}
			bytes.write(chunk, 0, read);
		}
		// A last line with no trailing newline is returned as read up to end of file.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
