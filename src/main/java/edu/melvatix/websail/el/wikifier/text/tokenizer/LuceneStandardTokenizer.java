package edu.melvatix.websail.el.wikifier.text.tokenizer;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;

/**
 * Tokenizer on Lucene's StandardAnalyzer: standard tokens, lowercased. No stop word is dropped
 * unless a set is given with setStopwords (for example StopAnalyzer.ENGLISH_STOP_WORDS_SET).
 */
public class LuceneStandardTokenizer extends BaseLuceneStandardTokenizer {

	/**
	 * Analyzer for the current stop words, made on first use.
	 */
	private StandardAnalyzer analyzer;

	public LuceneStandardTokenizer() {
		super();
		this.toLower = true;
	}

	@Override
	public void setStopwords(final CharArraySet stopwords) {
		super.setStopwords(stopwords);
		if (analyzer != null) {
			analyzer.close();
			analyzer = null;
		}
	}

	@Override
	protected TokenStream createTokenStream(final String text) throws IOException {
		if (analyzer == null) {
			analyzer = new StandardAnalyzer(LUCENE_VERSION, stopwords == null ? CharArraySet.EMPTY_SET : stopwords);
		}
		return analyzer.tokenStream("text", text);
	}
}
