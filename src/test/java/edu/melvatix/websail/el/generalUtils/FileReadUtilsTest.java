/*
 * Writes small UTF-8 temporary files and reads them back through the FileReadUtils map and
 * stem-set loaders.
 */
package edu.melvatix.websail.el.generalUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;

import org.junit.Test;

public class FileReadUtilsTest {

	/**
	 * Each call makes a fresh temporary file, deleted when the JVM exits, so no two reads share a
	 * file.
	 */
	private static String write(String content) throws Exception {
		File f = File.createTempFile("fru", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void mapFilesSplitAtTheFirstTabAndSkipLinesWithoutOne() throws Exception {
		// The line without a tab is skipped, and the second A_B line overwrites the first. That
		// leaves two keys, with A_B mapped to 8.
		String file = write("Caf\u00e9_Society\t12\nno tab here\nA_B\t7\nA_B\t8\n");
		HashMap<String, Integer> titleToId = FileReadUtils.getMapStringToInt(file);
		assertEquals(2, titleToId.size());
		assertEquals(Integer.valueOf(12), titleToId.get("Caf\u00e9_Society"));
		assertEquals(Integer.valueOf(8), titleToId.get("A_B"));

		// Only the first tab splits the line, so the value keeps its own tab.
		HashMap<Integer, String> idToTitle = FileReadUtils.getMapIntToString(write("5\tTitle\twith tab\n"));
		assertEquals("Title\twith tab", idToTitle.get(5));
	}

	@Test
	public void stemSetLowercasesAndStemsEveryWord() throws Exception {
		// "Neural  Networks" and "neural network" both become "neural network" once lowercased,
		// stemmed and with the double space gone. "Parsing" becomes "pars", and the blank line
		// adds nothing.
		Set<String> stems = FileReadUtils.getFileLinesAsStemSet(write("Neural  Networks\n\nneural network\nParsing\n"));
		assertEquals(2, stems.size());
		assertTrue(stems.contains("neural network"));
		assertTrue(stems.contains("pars"));
		assertFalse(stems.contains(""));
	}
}
