package edu.melvatix.websail.context.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.melvatix.websail.context.collection.HashIndexer;
import edu.melvatix.websail.context.collection.stat.IndexerCorpusStat;
import edu.melvatix.websail.context.main.archive.GenBOWContextSparseData;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The context jobs' chain: PruneCorpusStat keeps the useful terms of a corpus stat and numbers
 * them, GetBOWData weighs a document's terms by that pruned stat and writes them under those
 * numbers.
 */
public class PruneCorpusStatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void prunedStatAndIndexerFeedTheBagOfWordsRows() throws Exception {
		CorpusStat stat = new CorpusStat("contexts", 10);
		stat.addTerm(new TermStat("snow", 12, 3, 2, 2)); // kept
		stat.addTerm(new TermStat("city", 5, 5, 0, 0)); // kept, spread evenly: rIDF below 0
		stat.addTerm(new TermStat("of", 40, 9, 8, 8)); // shorter than 3
		stat.addTerm(new TermStat("-lrb-", 9, 3, 2, 1)); // stop word
		stat.addTerm(new TermStat("bear", 4, 2, 1, 1)); // tf below 5
		stat.addTerm(new TermStat("rome", 7, 1, 1, 1)); // df1 below 2
		File in = new File(tmp.getRoot(), "contexts.stat");
		CorpusStatSerializer.serialize(stat, in.getPath());
		String dir = tmp.getRoot().getPath();
		PruneCorpusStat.main(new String[] { in.getPath(), dir + "/vocab.bin", dir + "/vocab.txt", dir + "/pruned.bin" });

		HashIndexer<String> indexer;
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dir + "/vocab.bin"))) {
			indexer = (HashIndexer<String>) ois.readObject();
		}
		assertEquals(2, indexer.size());
		IndexerCorpusStat pruned = (IndexerCorpusStat) CorpusStatSerializer.deserializeBinary(dir + "/pruned.bin");
		pruned.setWordIndexer(indexer);
		double snowRIDF = pruned.getTermMeasureStat("snow").getrIDF();
		assertTrue(snowRIDF > 0 && pruned.getTermMeasureStat("city").getrIDF() <= 0);

		HashMap<String, Long> tf = new HashMap<String, Long>();
		tf.put("snow", 2L);
		tf.put("city", 1L);
		tf.put("bear", 3L);
		// GetBOWData keeps only known terms of positive weight
		HashMap<String, Double> weighted = GetBOWData.computeWeightedTF(tf, pruned);
		assertEquals(1, weighted.size());
		assertEquals(2 * snowRIDF, weighted.get("snow"), 1e-12);
		StringWriter rows = new StringWriter();
		try (BufferedWriter out = new BufferedWriter(rows)) {
			GetBOWData.writeData(4, weighted, out, indexer);
		}
		assertEquals("4\t" + indexer.indexOf("snow") + "\t" + 2 * snowRIDF + "\n", rows.toString());
		// the archived builder keeps weights of zero or less
		assertEquals(2, GenBOWContextSparseData.computeWeightedTF(tf, pruned).size());
	}
}
