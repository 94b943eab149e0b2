/*
 * Tests the text form of CorpusStat written by CorpusStatSerializer. The file is read back whole
 * by deserialize, or through CorpusStatRandFileSerializer's reader, which looks terms up in the
 * file and rejects a file whose terms are not in sorted order. sample builds the same small
 * statistic for each test.
 */
package edu.melvatix.websail.wda.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.CorpusStatLM;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.model.TermStat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorpusStatSerializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Ten documents and three terms. snow's updateDF calls give tf 4 with df1 2, df2 1 and df3 1,
	 * and the total term frequency is 4 + 7 + 1 = 12.
	 */
	private CorpusStat sample() {
		CorpusStat stat = new CorpusStat("contexts", 10);
		TermStat snow = new TermStat("snow");
		snow.updateDF(3); // df1, df2 and df3
		snow.updateDF(1);
		stat.addTerm(snow);
		stat.addTerm(new TermStat("city", 7, 4, 2, 0));
		stat.addTerm(new TermStat("bear", 1, 1, 0, 0));
		return stat;
	}

	@Test
	public void textRoundTripKeepsCountsAndMeasures() throws IOException {
		String file = new File(tmp.getRoot(), "en/contexts.stat").getPath();
		CorpusStatSerializer.serialize(sample(), file);
		CorpusStat read = CorpusStatSerializer.deserialize(file);

		assertEquals("contexts", read.getName());
		assertEquals(10, read.getTotalDocs());
		assertEquals(3, read.getTotalTerms());
		assertEquals(12, read.getTotalTermFrequency());
		TermMeasureStat snow = read.getTermMeasureStat("snow");
		assertEquals(4L, snow.getTf().longValue());
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(snow.getDf1(), snow.getDf2(), snow.getDf3()));
		// idf = log2((10 + 1) / (2 + 1))
		assertEquals(Math.log(11.0 / 3) / Math.log(2), snow.getIdf(), 1e-9);
		// rIDF is compared with a freshly built sample, so the text form must keep it to within
		// 1e-12.
		assertEquals(sample().getTermMeasureStat("snow").getrIDF(), snow.getrIDF(), 1e-12);
		assertNull(read.getTermMeasureStat("rain"));
	}

	@Test
	public void randomAccessFileFindsEveryTermInPlace() throws IOException {
		CorpusStat stat = sample();
		CorpusStatSerializer.serialize(stat, new File(tmp.getRoot(), "contexts.stat").getPath());
		CorpusStatLM lm = CorpusStatRandFileSerializer.deserializeFromRandomAccessFile(tmp.getRoot().getPath(),
				"contexts.stat");

		assertEquals(3, lm.getTotalTerms());
		for (String term : new String[] { "bear", "city", "snow" }) {
			assertEquals(stat.getTermMeasureStat(term).getrIDF(), lm.getTermMeasureStat(term).getrIDF(), 1e-12);
			assertEquals(stat.getTermMeasureStat(term).getTf(), lm.getTermMeasureStat(term).getTf());
		}
		// "apple" sorts before every term, "city2" between city and snow, and "zebra" after all of
		// them. Misses at each of these places give null.
		assertNull(lm.getTermMeasureStat("apple"));
		assertNull(lm.getTermMeasureStat("city2"));
		assertNull(lm.getTermMeasureStat("zebra"));
		lm.close();
	}

	@Test
	public void unsortedFileIsRejected() throws IOException {
		File file = tmp.newFile("bad.stat");
		// snow comes before city in the lines after the first, so the order is not sorted and an
		// IOException must be thrown. fail() runs if none is.
		Files.write(file.toPath(), "x\t5\t0\t0\n".concat("snow\t1\t1\t0\t0\ncity\t1\t1\t0\t0\n").getBytes("UTF-8"));
		try {
			CorpusStatRandFileSerializer.deserializeFromRandomAccessFile(tmp.getRoot().getPath(), "bad.stat");
			fail();
		} catch (IOException expected) {
		}
	}
}
