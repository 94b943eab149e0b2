/*
 * Checks that SketchSummaryManager saves title sketches as files under a directory per type.
 * CSketchRAFSummaryManager then packs each type's directory into random-access files under a
 * prefix, and SketchRAFSummaryManager reads them back. The sketch directories are static fields,
 * so the test points them at a temporary folder and restores them afterwards. The file-based
 * manager returns null for a missing id, while the RAF-based one returns NOT_FOUND_SKETCH.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager.SketchType;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SketchRAFSummaryManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreDirectories() {
		// Restores the static directories so later tests see the values from before this test.
		SketchSummaryManager.titleSketchDirectory = title;
		SketchSummaryManager.contextSketchDirectory = context;
	}

	/**
	 * Captured when JUnit creates the test instance, before the test body changes the statics.
	 */
	private final String title = SketchSummaryManager.titleSketchDirectory;
	private final String context = SketchSummaryManager.contextSketchDirectory;

	@Test
	public void sketchFilesPackIntoRandomAccessFilesAndLoadBack() throws Exception {
		SketchSummaryManager.titleSketchDirectory = new File(tmp.getRoot(), "title").getPath();
		SketchSummaryManager.contextSketchDirectory = new File(tmp.getRoot(), "context").getPath();
		SketchSummaryManager skMgr = new SketchSummaryManager();
		// Title 7's tokens contain "snow" twice, which the loaded sketch must report as its count
		// and as its most frequent word.
		skMgr.saveTitleSketch("en", "7", skMgr.sketch(Arrays.asList(new Token("snow", 0, 4, 0),
				new Token("wind", 5, 9, 1), new Token("snow", 10, 14, 2))));
		skMgr.saveTitleSketch("en", "8", skMgr.sketch(Arrays.asList(new Token("rome", 0, 4, 0))));
		// The directory-based manager gives null for a title that was never saved.
		assertNull(skMgr.loadTitleSketch("en", 9));

		String[] prefixes = new String[4];
		SketchType[] types = SketchType.values();
		// One packed file set is built per SketchType, in values() order, and the prefixes are
		// passed to the reader in that same order.
		for (int i = 0; i < 4; i++) {
			File dir = SketchSummaryManager.directory("en", types[i]);
			dir.mkdirs();
			prefixes[i] = new File(tmp.getRoot(), types[i].name()).getPath();
			CSketchRAFSummaryManager.createSketchRAF(dir, prefixes[i], types[i], "en");
		}
		SketchRAFSummaryManager raf = new SketchRAFSummaryManager(2, prefixes[0], prefixes[1], prefixes[2],
				prefixes[3]);
		MaxTFSketch seven = raf.loadTitleSketch("en", 7);
		assertEquals(2, seven.getSketch().query("snow"));
		assertEquals("snow", seven.getWord());
		// Both the int-id and String-id lookups are exercised.
		assertEquals(1, raf.loadTitleSketch("en", "8").getSketch().query("rome"));
		assertSame(SketchSummaryManager.NOT_FOUND_SKETCH, raf.loadTitleSketch("en", 9));
		// No context sketches were saved, so a context lookup misses even for an id that has a
		// title sketch.
		assertSame(SketchSummaryManager.NOT_FOUND_SKETCH, raf.loadContextSketch("en", 7));
		raf.close();
	}
}
