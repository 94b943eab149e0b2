/*
 * Builds a sparse bag-of-words matrix for labelled concepts. Each input line names a concept. Its
 * context documents are fetched from a Lucene index and turned into term-frequency maps, then
 * weighted by each term's rIDF from a pruned corpus stat. The result is written as row, column,
 * weight triples, with one label line per row. Concepts with more than 1000 documents go to a
 * ten-thread pool, and smaller ones run on the main thread. Workers share the static stat, the row
 * counter and the two writers, and all writing happens under one lock so that data rows and label
 * lines stay aligned.
 */
package edu.melvatix.websail.context.main;

import edu.melvatix.websail.context.bow.data.DocumentIDCollector;
import edu.melvatix.websail.context.collection.HashIndexer;
import edu.melvatix.websail.context.collection.stat.IndexerCorpusStat;
import edu.melvatix.websail.context.model.DocumentLabel;
import edu.melvatix.websail.wda.data.index.IndexDocReader;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class GetBOWData {

	/**
	 * Next matrix row number; it is read and incremented only while holding lock.
	 */
	public static int row = 0;

	public static Object lock = new Object();

	public static IndexerCorpusStat stat;

	private static class Writer implements Callable<Boolean> {

		IndexDocReader iddr;
		BufferedWriter outData;
		BufferedWriter outLabel;
		HashIndexer<String> indexer;
		String line;
		ArrayList<Integer> docIds;

		public Writer(String line, IndexDocReader iddr, BufferedWriter outData, BufferedWriter outLabel, HashIndexer<String> indexer, ArrayList<Integer> docIds) {
			super();
			this.line = line;
			this.iddr = iddr;
			this.outData = outData;
			this.outLabel = outLabel;
			this.indexer = indexer;
			this.docIds = docIds;
		}

		@Override
		public Boolean call() throws Exception {
			DocumentLabel label = new DocumentLabel(line);
			ArrayList<HashMap<String, Long>> tfs = getTFs();
			ArrayList<HashMap<String, Double>> wds = new ArrayList<HashMap<String, Double>>();

			// Documents with no term left after weighting are skipped, so a concept may yield
			// fewer rows than documents, or none at all.
			for (HashMap<String, Long> document : tfs) {
				HashMap<String, Double> weightedDoc = computeWeightedTF(document, stat);
				if (weightedDoc.size() == 0) {
					continue;
				}
				wds.add(weightedDoc);
			}

			// Row numbers, data lines and label lines are written together under the lock so that
			// a pooled task and the main thread cannot interleave them; weighting happens before
			// this, outside the lock.
			synchronized (GetBOWData.lock) {
				System.out.println("writing context for " + label.getConceptId() + " ...");

				for (HashMap<String, Double> weightedDoc : wds) {
					writeData(row++, weightedDoc, outData, indexer);
					outLabel.write(label.getConceptId() + "\n");
				}

				System.out.println("done, releasing lock.");
			}

			return true;
		}

		private ArrayList<HashMap<String, Long>> getTFs() throws IOException {
			ArrayList<HashMap<String, Long>> tfs = new ArrayList<HashMap<String, Long>>();

			for (int docId : docIds) {
				
				HashMap<String, Long> tf = new HashMap<String, Long>();
				// Documents lacking a stored term vector for the article field are skipped.
				Terms vector = iddr.getCurrentReader().getTermVector(docId, "article");
				if (vector == null)
					continue;
				TermsEnum termsEnum = null;
				termsEnum = vector.iterator(termsEnum);
				BytesRef text = null;
				while ((text = termsEnum.next()) != null) {
					String term = text.utf8ToString();
					// For a term vector, totalTermFreq is the term's count within this one
					// document.
					long freq = termsEnum.totalTermFreq();
					if (tf.containsKey(term)) {
						freq = freq + tf.get(term);
					}
					tf.put(term, freq);
				}

				addDoc(tf, tfs);
			}

			return tfs;
		}

		// Skips a document whose term set matches one already collected
		protected void addDoc(HashMap<String, Long> tf, ArrayList<HashMap<String, Long>> tfs) {
			boolean okay = true;

			for (HashMap<String, Long> oldTF : tfs) {
				// Only key sets are compared: equal size plus containsAll means identical sets, so
				// {a=1, b=2} arriving after {a=5, b=1} is dropped even though the counts differ.
				boolean allSame = oldTF.size() == tf.size();
				if (allSame) {
					allSame = oldTF.keySet().containsAll(tf.keySet());
				}
				if (allSame) {
					okay = false;
					break;
				}
			}

			if (okay) {
				tfs.add(tf);
			}

		}

	}

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {

		// Init
		String wdaStatFile = "/sense/context_analysis/data/corpus_stat/pruned_stat.bin";
		String fileNameIndexer = "/sense/context_analysis/data/corpus_stat/vocab.index.bin";
		String indexDir = "/websail/common/wikification/data/system/features/wda_data/dict/contexts/en";

		String labelFileName = args[0];
		String outDataFileName = args[1];
		String outLabelFileName = args[2];

		System.out.println("Deserializing corpus stat...");
		stat = (IndexerCorpusStat) CorpusStatSerializer.deserializeBinary(wdaStatFile);

		System.out.println("Deserializing word indexer...");
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileNameIndexer)));
		HashIndexer<String> indexer = (HashIndexer<String>) ois.readObject();
		ois.close();
		// The stat's serialized form has no indexer, so the vocabulary indexer is loaded
		// separately and attached before any lookup.
		stat.setWordIndexer(indexer);

		System.out.println("Start reading...");
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(labelFileName), "UTF-8"));
		BufferedWriter outData = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outDataFileName), "UTF-8"));
		BufferedWriter outLabel = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outLabelFileName), "UTF-8"));
		IndexDocReader iddr = new IndexDocReader(indexDir);
		String line = null;
		
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(30);

		// Ten fixed threads with a 30-slot queue; when the queue is full, CallerRunsPolicy runs
		// the task on the reading thread, which throttles reading of input.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 5, TimeUnit.MINUTES, queue, new ThreadPoolExecutor.CallerRunsPolicy());
		
		while ((line = in.readLine()) != null) {
			DocumentLabel label = new DocumentLabel(line);
			DocumentIDCollector collector = new DocumentIDCollector();
			iddr.getDocuments(label.getConceptId(), collector);
			System.out.println("Search conceptId " + label.getConceptId() + ", found " + collector.getTotalDocs() + " docuemnts");
			ArrayList<Integer> ids = collector.getDocIds();
			
			Writer worker = new Writer(line, iddr, outData, outLabel, indexer, ids);
			// Only large concepts are pooled; small ones run inline and block reading of the next
			// line, so row order need not follow input order.
			if (collector.getTotalDocs() > 1000) {
				executor.submit(worker);
			} else {
				worker.call();
			}

		}
		
		executor.shutdown();
		// Waits, in five-minute steps, until all pool tasks finish before the writers below are closed.
		while (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
			System.out.println("waiting for pool tasks ...");
		}

		// finishing
		outData.flush();
		outData.close();
		outLabel.flush();
		outLabel.close();
		iddr.close();
		in.close();
	}

	public static void writeData(int row, HashMap<String, Double> weightedDoc, BufferedWriter outData, HashIndexer<String> indexer) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Double> entry : weightedDoc.entrySet()) {
			// Column is the term's index in the indexer; in the call from Writer each key came
			// from stat, which main gave this same indexer.
			sb.append(row + "\t" + indexer.indexOf(entry.getKey()) + "\t" + entry.getValue() + "\n");
		}
		outData.write(sb.toString());
	}

	public static HashMap<String, Double> computeWeightedTF(HashMap<String, Long> tf, CorpusStat stat) throws IOException {
		HashMap<String, Double> res = new HashMap<String, Double>();

		for (Map.Entry<String, Long> entry : tf.entrySet()) {
			TermMeasureStat tms = stat.getTermMeasureStat(entry.getKey());
			if (tms == null) {
				continue;
			}

			// Weight is the raw count times rIDF, e.g. a count of 3 with rIDF 0.5 gives 1.5; terms
			// missing from stat or with a weight at or below zero are left out.
			Double value = entry.getValue() * tms.getrIDF();
			if (value <= 0) {
				continue;
			}
			res.put(entry.getKey(), value);
		}

		return res;
	}
}
