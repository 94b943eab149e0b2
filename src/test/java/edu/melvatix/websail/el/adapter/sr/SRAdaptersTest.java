package edu.melvatix.websail.el.adapter.sr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import pulse.util.SemanticRelatedness;

/**
 * data/sr holds relatedness for concepts 12, 25, 31, 42 and 57 of language 1 (and for the sample
 * trie's candidate pages).
 */
public class SRAdaptersTest {

	@Test
	public void rafBuiltFromSemanticRelatednessFilesServesTheSamePostings() throws Exception {
		File raf = Files.createTempDirectory("srraf").toFile();
		RAFWikiSRAdapter rafAdapter = new RAFWikiSRAdapter("data/sr/mwsr.dat",
				"data/sr/mwsrQuantiles.txt", raf.getPath());
		rafAdapter.init();
		DiskWikiSRAdapter disk = new DiskWikiSRAdapter("data/sr");
		disk.init();
		for (int id : new int[]{12, 25, 31, 42, 57}) {
			SemanticRelatedness.Postings a = rafAdapter.getSRPostings(1, id);
			SemanticRelatedness.Postings b = disk.getSRPostings(1, id);
			assertArrayEquals(b.ids, a.ids);
			assertArrayEquals(b.rels, a.rels, 0.0);
		}
		// quantile code 8 of the pair 12-25 in both directions
		assertEquals(0.8, rafAdapter.getSRs(12).get(25), 1e-9);
		assertEquals(0.8, rafAdapter.getSRs(25).get(12), 1e-9);
		rafAdapter.close();
	}

	@Test
	public void unknownConceptGivesNullPostingsAndNoSRs() throws Exception {
		RAFWikiSRAdapter raf = new RAFWikiSRAdapter("data/sr/raf", 2);
		raf.init();
		assertNull(raf.getSRPostings(1, 13));
		// same page id in another language is another concept
		assertNull(raf.getSRPostings(2, 12));
		assertTrue(raf.getSRs(1, 13).isEmpty());
		raf.close();
	}
}
