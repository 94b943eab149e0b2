package edu.melvatix.websail.el.wikifier.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a UTF-8 text file line by line. A file that cannot be opened or read throws
 * UncheckedIOException.
 */
public class InputFileManager {
	private final String fileName;
	private final BufferedReader in;

	public InputFileManager(String fileName) {
		this.fileName = fileName;
		try {
			this.in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
					StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot open " + fileName, e);
		}
	}

	/**
	 * The next line without its line terminator, or null at the end of the file.
	 */
	public String readLine() {
		try {
			return in.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + fileName, e);
		}
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot close " + fileName, e);
		}
	}

	/**
	 * The whole file as one string, decoded with the named charset.
	 */
	public static String readFileText(String fileName, String encoding) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fileName)), encoding);
	}

	public static String readFileText(String fileName) throws IOException {
		return readFileText(fileName, "UTF-8");
	}
}
