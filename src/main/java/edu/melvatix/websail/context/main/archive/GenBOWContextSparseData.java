/*
 * Builds a sparse bag-of-words training set from labelled concepts. Corpus statistics are loaded
 * first, then each line of the label file becomes a DocumentLabel whose concept id is searched in
 * the context index. Every document found has its raw term counts weighted by rIDF and is added
 * under that label to a SparseTermData, which shares one WordIndexer for term ids. The data,
 * labels and word index are then serialized to the three output paths.
 */
package edu.melvatix.websail.context.main.archive;

import edu.melvatix.websail.context.bow.data.DocumentCollector;
import edu.melvatix.websail.context.bow.data.SparseTermData;
import edu.melvatix.websail.context.bow.data.WordIndexer;
import edu.melvatix.websail.context.model.DocumentLabel;
import edu.melvatix.websail.wda.data.index.IndexDocReader;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class GenBOWContextSparseData {

	public static void main(String[] args) throws IOException {
		// paths
		String wdaStatFile = "/websail/common/wikification/data/system/features/wda_data/stat/en/articles.stat";
		String indexDir = "/websail/common/wikification/data/system/features/wda_data/dict/contexts/en";

		// Four paths are expected in this order: label input, data output, label output, word
		// index output; fewer arguments throw ArrayIndexOutOfBoundsException.
		String labelFileName = args[0];
		String outDataFileName = args[1];
		String outLabelFileName = args[2];
		String outWordIndexerFileName = args[3];

		System.out.println("Reading corpus stat");
		CorpusStat stat = CorpusStatSerializer.deserialize(wdaStatFile);
		WordIndexer wIdx = new WordIndexer();
		// init
		IndexDocReader iddr = new IndexDocReader(indexDir);

		// create the container of training data
		SparseTermData<DocumentLabel> data = new SparseTermData<DocumentLabel>(
				wIdx);

		// read the label file
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(labelFileName), "UTF-8"));
		String line = null;
		// Each line must hold name, id and cluster label separated by tabs, or the DocumentLabel
		// constructor throws.
		while ((line = in.readLine()) != null) {
			// parse the line
			DocumentLabel label = new DocumentLabel(line);
			// retrieve the documents with label id
			DocumentCollector collector = new DocumentCollector(
					iddr.getCurrentReader());

			// search the document
			iddr.getDocuments(label.getConceptId(), collector);

			System.out.println("Search conceptId " + label.getConceptId()
					+ ", found " + collector.getTotalDocs() + " docuemnts");
			// collect the raw term frequency of each document
			for (HashMap<String, Long> document : collector.getTfs()) {

				// weight the term frequency by rIDF
				HashMap<String, Double> weightedDoc = computeWeightedTF(
						document, stat);
				// All documents of one concept share the same label object.
				data.addDocument(weightedDoc, label, false);
			}
		}
		in.close();

		SparseTermData.serialize(data, outDataFileName, outLabelFileName,
				outWordIndexerFileName, false);
	}

	/**
	 * Terms with no corpus statistics are dropped rather than weighted as zero, so the result may
	 * hold fewer keys than the input, and an empty input gives an empty map. For example, a count
	 * of 3 with an rIDF of 0.5 yields 1.5.
	 */
	public static HashMap<String, Double> computeWeightedTF(
			HashMap<String, Long> tf, CorpusStat stat) throws IOException {
		HashMap<String, Double> res = new HashMap<String, Double>();
		for (Map.Entry<String, Long> p : tf.entrySet()) {
			TermMeasureStat tms = stat.getTermMeasureStat(p.getKey());
			if (tms == null) {
				continue;
			}

			// term frequency times the term's rIDF
			Double value = p.getValue() * tms.getrIDF();
			res.put(p.getKey(), value);
		}

		return res;
	}
}
