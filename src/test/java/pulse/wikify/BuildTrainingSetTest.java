/*
 * Runs BuildTrainingSet's main in a child JVM whose working directory is data/pulse, and checks
 * that it rebuilds the shipped example-vector file byte for byte. The second test calls
 * outputFeatureVectorsForBlogs directly on files in a new temporary directory.
 */
package pulse.wikify;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The BuildTrainingSet job in data/pulse (its fixed file names are relative there): the example
 * vectors it writes are the ones LogisticRegression reads.
 */
public class BuildTrainingSetTest {

	@Test
	public void labelledBlogsBecomeTermCountVectors() throws Exception {
		// On systems where the backslash is no path separator, the name is one file name in
		// data/pulse. The shipped bytes are saved and the file deleted, so the job must write it
		// anew, and finally restores it.
		File vectors = new File("data/pulse", "c:\\data\\rexonomy\\anger\\exampleVectors.txt");
		byte[] shipped = Files.readAllBytes(vectors.toPath());
		vectors.delete();
		try {
			// Errors are merged into the output, which is read to the end before waitFor so the
			// child cannot block on a full pipe.
			Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "pulse.wikify.BuildTrainingSet")
				.directory(new File("data/pulse")).redirectErrorStream(true).start();
			String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(printed, 0, p.waitFor());
			assertEquals(new String(shipped, StandardCharsets.UTF_8), new String(Files.readAllBytes(vectors.toPath()), StandardCharsets.UTF_8));
			// A line holds the label and then index:count pairs, each followed by a space.
			assertEquals("0.8 1:2 3:1 5040:1 ", Files.readAllLines(vectors.toPath()).get(0));
		} finally {
			Files.write(vectors.toPath(), shipped);
		}
	}

	@Test
	public void aBlogIdEqualToAWordIdKeepsTheWordCount() throws Exception {
		File dir = Files.createTempDirectory("blogs").toFile();
		File blogs = new File(dir, "blogs");
		blogs.mkdir();
		// The blog's id is 3 and "upset" occurs twice. The expected 3:2 is that word count, kept
		// even though the blog id is also 3.
		Files.writeString(new File(blogs, "3_1.html").toPath(), "<p>upset, so upset</p>");
		File labels = new File(dir, "labels.txt");
		Files.writeString(labels.toPath(), "3\t1\t6\n");
		File vectors = new File(dir, "vectors.txt");
		BuildTrainingSet.outputFeatureVectorsForBlogs(blogs.getPath(), vectors.getPath(),
				"data/pulse/c:\\data\\rexonomy\\anger\\dict_2plus.txt", labels.getPath());
		assertEquals("0.5 3:2 5003:1 ", Files.readAllLines(vectors.toPath()).get(0));
	}
}
