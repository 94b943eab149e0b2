/*
 * Saves sketches through SketchSummaryManager into a temporary folder. It checks what
 * SketchManagerTest.main prints for a stored title sketch, and that SketchCacheSummaryManager
 * returns the same object on a repeated load. The sketch directories are static fields, so each
 * test points them at the folder first and they are restored afterwards.
 */
package edu.melvatix.websail.el.main.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCacheSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sandbox sketch jobs over sketches saved in a temporary folder: SketchManagerTest's printout
 * and the cached manager that BenchmarkSketchManager times.
 */
public class SketchManagerTestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String title = SketchSummaryManager.titleSketchDirectory;
	private final String context = SketchSummaryManager.contextSketchDirectory;

	@After
	public void restoreDirectories() {
		SketchSummaryManager.titleSketchDirectory = title;
		SketchSummaryManager.contextSketchDirectory = context;
	}

	private MaxTFSketch sketch(SketchSummaryManager skMgr, String... words) {
		Token[] tokens = new Token[words.length];
		for (int i = 0; i < words.length; i++) {
			// Offsets are zero and the position is the word's index in the list.
			tokens[i] = new Token(words[i], 0, 0, i);
		}
		return skMgr.sketch(Arrays.asList(tokens));
	}

	@Test
	public void printsTheCountsOfTheStoredTitleSketch() throws Exception {
		SketchSummaryManager.titleSketchDirectory = new File(tmp.getRoot(), "title").getPath();
		SketchSummaryManager skMgr = new SketchSummaryManager();
		// Five tokens with city three times give the printed "city: 3" and a total mass of 1 + 3 +
		// 1 = 5.
		skMgr.saveTitleSketch("en", "1606755", sketch(skMgr, "city", "snow", "city", "roman", "city"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Restoring System.out in finally keeps a failing main from leaving output redirected for
		// later tests.
		System.setOut(new PrintStream(out, true));
		try {
			SketchManagerTest.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		assertEquals("city: 3", lines[0]);
		// roman, month, city, wind, snow, bear, then the total mass
		assertEquals("1 0 3 0 1 0 5", String.join(" ", Arrays.copyOfRange(lines, 1, 8)));
	}

	@Test
	public void cachedManagerReadsEachSketchFromDiskOnce() throws Exception {
		SketchSummaryManager.contextSketchDirectory = new File(tmp.getRoot(), "context").getPath();
		SketchSummaryManager skMgr = new SketchSummaryManager();
		skMgr.saveContextSketch("en", "7", sketch(skMgr, "wind", "wind"));
		SketchCacheSummaryManager cache = new SketchCacheSummaryManager(10);
		MaxTFSketch first = cache.loadContextSketch("en", 7);
		assertEquals(2, first.getSketch().query("wind"));
		// assertSame, not just equal contents, shows the second load came from the cache.
		assertSame(first, cache.loadContextSketch("en", 7));
		cache.close();
	}
}
