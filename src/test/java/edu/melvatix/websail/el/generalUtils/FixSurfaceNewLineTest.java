/*
 * Runs FixSurfaceNewLine's main on a tab-separated file, with the input and output paths as
 * arguments, and compares the written output line by line.
 */
package edu.melvatix.websail.el.generalUtils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixSurfaceNewLineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void joinsBrokenRecordsAndFoldsExtraFields() throws Exception {
		File in = tmp.newFile("in.tsv");
		File out = new File(tmp.getRoot(), "out.tsv");
		// Record 1 is split over two lines and must be rejoined with a space. Record 2's extra
		// fields must fold into its surface with spaces. Records 3 and 5 pass through, and record
		// 4 keeps its empty trailing fields.
		Files.write(in.toPath(), Arrays.asList(
				"1\tNew", "York\tc1\t0.5\t3",
				"2\tSan\tFrancisco\tBay\tc2\t0.7\t9",
				"3\tParis\tc3\t0.9\t4",
				"4\tRome\tc4\t\t", "5\tOslo\tc5\t0.1\t2"), StandardCharsets.UTF_8);
		FixSurfaceNewLine.main(new String[] { in.getPath(), out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList(
				"1\tNew York\tc1\t0.5\t3",
				"2\tSan Francisco Bay\tc2\t0.7\t9",
				"3\tParis\tc3\t0.9\t4",
				"4\tRome\tc4\t\t", "5\tOslo\tc5\t0.1\t2"), lines);
	}
}
