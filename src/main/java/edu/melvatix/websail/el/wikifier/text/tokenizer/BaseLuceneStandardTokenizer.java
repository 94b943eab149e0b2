package edu.melvatix.websail.el.wikifier.text.tokenizer;

import edu.melvatix.websail.el.models.Token;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;

/**
 * Tokenizer on Lucene's StandardTokenizer (Unicode word boundaries). Token texts keep their case
 * unless setToLower(true) is called; stop words are dropped only when a stop word set is given.
 */
public class BaseLuceneStandardTokenizer extends Tokenizer {

	public static final Version LUCENE_VERSION = Version.LUCENE_4_10_4;

	public BaseLuceneStandardTokenizer() {
	}

	/**
	 * Tokenizes text, dropping the stop words listed in the files of stopWordDirectory (one word a
	 * line; a plain file instead of a directory is read alone).
	 */
	public BaseLuceneStandardTokenizer(final String text, final String stopWordDirectory) throws IOException {
		setStopwords(loadStopwords(stopWordDirectory));
		initialize(text);
	}

	/**
	 * Reads the stop words of every file in dir, or of dir itself when it is a file.
	 */
	public static CharArraySet loadStopwords(final String dir) throws IOException {
		final File f = new File(dir);
		final File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
		if (files == null) {
			throw new IOException("Cannot list stop word directory " + dir);
		}
		final CharArraySet set = new CharArraySet(LUCENE_VERSION, 128, true);
		for (final File file : files) {
			if (!file.isFile()) {
				continue;
			}
			for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				final String w = line.trim();
				if (!w.isEmpty()) {
					set.add(w.toLowerCase());
				}
			}
		}
		return set;
	}

	/**
	 * The Lucene token stream the tokens are read from.
	 */
	protected TokenStream createTokenStream(final String text) throws IOException {
		TokenStream ts = new StandardTokenizer(LUCENE_VERSION, new StringReader(text));
		// Stop sets hold lowercase words, so terms are lowercased before the stop filter; the case
		// is restored from the input in tokenize when toLower is off.
		if (toLower || stopwords != null) {
			ts = new LowerCaseFilter(LUCENE_VERSION, ts);
		}
		if (stopwords != null) {
			ts = new StopFilter(LUCENE_VERSION, ts, stopwords);
		}
		return ts;
	}

	@Override
	protected List<Token> tokenize(final String text) throws IOException {
		final List<Token> result = new ArrayList<Token>();
		if (text == null) {
			return result;
		}
		try (TokenStream ts = createTokenStream(text)) {
			final CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			final OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
			ts.reset();
			int i = 0;
			while (ts.incrementToken()) {
				final int start = offset.startOffset();
				final int end = offset.endOffset();
				// Terms may be lowercased for the stop filter; the case-kept text comes from the input.
				final String word = toLower ? term.toString() : text.substring(start, end);
				result.add(new Token(word, start, end, i++));
			}
			ts.end();
		}
		return result;
	}
}
