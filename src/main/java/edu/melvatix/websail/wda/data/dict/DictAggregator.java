package edu.melvatix.websail.wda.data.dict;

import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermStat;
import edu.melvatix.websail.wda.util.SWATHAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;

/**
 * Builds the term dictionary of a corpus from plain-text documents: each document is tokenized by
 * Lucene's standard analyzer, and every term's total frequency and document counts (df1, df2,
 * df3) are added up. getCorpusStat turns the dictionary into a corpus stat. Thai text ("th") has
 * no spaces between words, so it is segmented by swath first.
 */
public class DictAggregator {

	protected String language;
	protected CharArraySet stopWords;
	protected HashMap<String, TermStat> dict = new HashMap<String, TermStat>();
	protected int docCount = 0;
	// Documents given with blank content
	protected int docSkip = 0;
	protected boolean verbose = true;

	public DictAggregator(String language) {
		this.language = language;
	}

	/**
	 * Terms listed in stopWordsFile, one a line, are left out of the dictionary.
	 */
	public DictAggregator(String language, String stopWordsFile) {
		this(language);
		this.stopWords = loadStopWords(stopWordsFile);
	}

	public void addPlaintextDocument(int pageId, String pageTitle, String content)
			throws IOException, InterruptedException {
		if (content.trim().equals("")) {
			docSkip += 1;
			return;
		}
		content = preprocessContent(content);
		Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_40, stopWords == null ? emptyStopWords() : stopWords);
		TokenStream tokenStream = analyzer.tokenStream("article", new StringReader(content));
		CharTermAttribute term = tokenStream.addAttribute(CharTermAttribute.class);
		HashMap<String, Integer> tf = new HashMap<String, Integer>();
		tokenStream.reset();
		while (tokenStream.incrementToken()) {
			String text = term.toString();
			Integer count = tf.get(text);
			tf.put(text, count == null ? 1 : count + 1);
		}
		tokenStream.end();
		tokenStream.close();
		analyzer.close();
		addTokenToDict(tf);
		docCount += 1;
		if (docCount % 1000 == 0 && verbose) {
			System.out.println("processing: " + docCount + ", skip: " + docSkip);
		}
	}

	/**
	 * Adds the term counts of one document.
	 */
	protected void addTokenToDict(HashMap<String, Integer> tf) {
		for (Map.Entry<String, Integer> entry : tf.entrySet()) {
			TermStat t = dict.get(entry.getKey());
			if (t == null) {
				t = new TermStat(entry.getKey());
				dict.put(entry.getKey(), t);
			}
			t.updateDF(entry.getValue());
		}
	}

	/**
	 * Thai content is split into words by swath; other languages pass unchanged.
	 */
	protected String preprocessContent(String content) throws IOException, InterruptedException {
		if ("th".equals(language)) {
			return SWATHAdapter.swath(content, true, "long", " ");
		}
		return content;
	}

	/**
	 * The dictionary so far as a corpus stat over the documents added.
	 */
	public CorpusStat getCorpusStat(String name) {
		CorpusStat stat = new CorpusStat(name, docCount);
		for (TermStat t : dict.values()) {
			stat.addTerm(t);
		}
		return stat;
	}

	protected static CharArraySet emptyStopWords() {
		return new CharArraySet(Version.LUCENE_40, 0, true);
	}

	/**
	 * Reads one stop word a line (trimmed, blank lines skipped), matched ignoring case.
	 */
	public static CharArraySet loadStopWords(String stopWordsFile) {
		ArrayList<String> words = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(stopWordsFile), "UTF-8"));
			String line = null;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					words.add(line.trim());
				}
			}
			in.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read stop words from " + stopWordsFile, e);
		}
		return new CharArraySet(Version.LUCENE_40, words, true);
	}
}
