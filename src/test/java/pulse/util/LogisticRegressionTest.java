package pulse.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The LogisticRegression job in data/pulse (its fixed file names are relative there): trains on
 * the example vectors and writes the model beside them.
 */
public class LogisticRegressionTest {

	@Test
	public void trainingLowersTheErrorAndWritesTheModel() throws Exception {
		File model = new File("data/pulse", "c:\\data\\rexonomy\\anger\\angerModel150.txt");
		try {
			Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "pulse.util.LogisticRegression")
					.directory(new File("data/pulse")).redirectErrorStream(true).start();
			String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(printed, 0, p.waitFor());
			String[] lines = printed.trim().split("\n");
			double error = Double.parseDouble(lines[lines.length - 1].replace("error: ", ""));
			assertTrue(printed, error < 0.5);
			assertTrue(model.length() > 0);
		} finally {
			model.delete();
		}
	}
}
