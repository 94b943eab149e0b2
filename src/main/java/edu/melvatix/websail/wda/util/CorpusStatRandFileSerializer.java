package edu.melvatix.websail.wda.util;

import edu.melvatix.websail.wda.model.CorpusStatLM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Opens a corpus stat file in the text form of CorpusStatSerializer for lookups in place: only
 * the header and the byte offset of each term line are kept in memory, and a term is found by
 * binary search over the sorted lines.
 */
public class CorpusStatRandFileSerializer {

	public static CorpusStatLM deserializeFromRandomAccessFile(String dir, String fileName) throws IOException {
		File file = new File(dir, fileName);
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		String[] header;
		long[] offsets = new long[1024];
		int n = 0;
		try {
			ByteLine line = new ByteLine();
			long pos = line.read(in, 0);
			header = CorpusStatSerializer.parseHeader(line.length < 0 ? null : line.text(), file.getPath());
			String previous = null;
			while (true) {
				long start = pos;
				pos = line.read(in, pos);
				if (line.length < 0) {
					break;
				}
				if (line.length == 0) {
					continue;
				}
				String text = line.text();
				String term = text.substring(0, Math.max(0, text.indexOf('\t')));
				if (previous != null && previous.compareTo(term) >= 0) {
					throw new IOException(file.getPath() + " is not sorted by term at \"" + term + "\"");
				}
				previous = term;
				if (n == offsets.length) {
					offsets = Arrays.copyOf(offsets, n * 2);
				}
				offsets[n++] = start;
			}
		} finally {
			in.close();
		}
		return new CorpusStatLM(header[0], Integer.parseInt(header[1]), new RandomAccessFile(file, "r"),
				Arrays.copyOf(offsets, n));
	}

	/**
	 * Reads one '\n'-terminated line as bytes; length is -1 at the end of the stream.
	 */
	private static class ByteLine {
		byte[] bytes = new byte[256];
		int length;

		long read(InputStream in, long pos) throws IOException {
			length = 0;
			int b;
			boolean any = false;
			while ((b = in.read()) != -1) {
				any = true;
				pos++;
				if (b == '\n') {
					break;
				}
				if (length == bytes.length) {
					bytes = Arrays.copyOf(bytes, length * 2);
				}
				bytes[length++] = (byte) b;
			}
			if (!any) {
				length = -1;
			}
			return pos;
		}

		String text() {
			return new String(bytes, 0, length, StandardCharsets.UTF_8);
		}
	}
}
