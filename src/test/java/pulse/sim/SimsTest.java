package pulse.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The Sims job in data/pulse, where its fixed file names (c:\data\samplecorp\pulse2\...) are
 * relative file names: it runs with that folder as working directory.
 */
public class SimsTest {

	@Test
	public void blogsSharingTopicsWithBlog1261AreRankedBySimilarity() throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "pulse.sim.Sims")
				.directory(new File("data/pulse")).redirectErrorStream(true).start();
		String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(printed, 0, p.waitFor());
		assertTrue(printed, printed.startsWith("[1261, 2001, 2000, 2002]\n"));
		assertTrue(printed, printed.contains("Matched topic for 1: 2001 -1\n[17, 42]\n"));
	}
}
