package edu.melvatix.websail.el.wikifier.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a UTF-8 text file through the PrintWriter out; println ends each line with '\n'. Each
 * line is flushed, since callers may leave the manager open to the end. A file that cannot be
 * opened throws UncheckedIOException, and so does close when a write failed.
 */
public class OutputFileManager {
	private final String fileName;
	public final PrintWriter out;

	public OutputFileManager(String fileName) {
		this(fileName, false);
	}

	/**
	 * With append, an existing file is extended; otherwise it is replaced.
	 */
	public OutputFileManager(String fileName, boolean append) {
		this.fileName = fileName;
		try {
			this.out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName, append), StandardCharsets.UTF_8)), true);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot open " + fileName, e);
		}
	}

	public void print(String text) {
		out.print(text);
	}

	public void println(String line) {
		out.print(line + "\n");
		out.flush();
	}

	public void close() {
		out.close();
		if (out.checkError()) {
			throw new UncheckedIOException(new IOException("Cannot write " + fileName));
		}
	}

	/**
	 * Replaces the file's content with text, in UTF-8.
	 */
	public static void printFileText(String fileName, String text) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
				fileName), StandardCharsets.UTF_8));
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * Creates the file empty, replacing any existing content.
	 */
	public static void createFile(String fileName) throws IOException {
		printFileText(fileName, "");
	}
}
