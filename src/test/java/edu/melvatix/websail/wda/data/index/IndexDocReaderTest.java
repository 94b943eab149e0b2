/*
 * Builds a small whitespace-tokenized index of concept documents with IndexAggregator in a
 * temporary folder and reopens it with IndexDocReader. getDocuments feeds the documents of one
 * concept id to a collector, and three collectors are used in turn: one counting documents, one
 * summing term frequencies, and one gathering term statistics.
 */
package edu.melvatix.websail.wda.data.index;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.context.bow.data.DocumentIDCollector;
import edu.melvatix.websail.wda.model.TermMeasureStat;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexDocReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void documentsOfAConceptAreFoundAndCounted() throws Exception {
		IndexAggregator agg = new IndexAggregator("en");
		agg.setOnlyWhiteSpace(true);
		agg.initEmptyAggregator(tmp.getRoot().getPath());
		agg.addPlaintextDocument(7, "101", "snow snow snow wind");
		agg.addPlaintextDocument(7, "102", "snow city");
		agg.addPlaintextDocument(8, "101", "rome city");
		// Concept 7 gets three documents, but the third holds only spaces and is not counted among
		// the two found.
		agg.addPlaintextDocument(7, "103", "  ");
		agg.close();

		// The index sits in a subfolder named after the language given to the aggregator.
		IndexDocReader reader = new IndexDocReader(new File(tmp.getRoot(), "en").getPath());
		DocumentIDCollector ids = new DocumentIDCollector();
		reader.getDocuments(7, ids);
		assertEquals(2, ids.getTotalDocs());

		IndexDocReader.WordTitleCollector tf = new IndexDocReader.WordTitleCollector(reader.getCurrentReader());
		reader.getDocuments(7, tf);
		// snow occurs 3 times in 101 and once in 102, so 4. The three terms are snow, wind and
		// city, and concept 8's "rome" is not included.
		assertEquals(Long.valueOf(4), tf.getTf().get("snow"));
		assertEquals(3, tf.getTf().size());

		IndexDocReader.WordTitleStatCollector st = new IndexDocReader.WordTitleStatCollector(reader.getCurrentReader());
		reader.getDocuments(7, st);
		HashMap<String, TermMeasureStat> stat = st.getStat();
		TermMeasureStat snow = stat.get("snow");
		assertEquals(4L, snow.getTf().longValue());
		// Document 101 has snow three times and 102 once, giving df1 = 2 and df2 = df3 = 1. city
		// is in only one document of concept 7.
		assertEquals(2, snow.getDf1());
		assertEquals(1, snow.getDf2());
		assertEquals(1, snow.getDf3());
		assertEquals(1, stat.get("city").getDf1());
		reader.close();
	}
}
