package edu.melvatix.websail.el.adapter.ngram;

import edu.berkeley.nlp.lm.NgramLanguageModel;
import edu.berkeley.nlp.lm.io.LmReaders;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Back-off n-gram model of an ARPA file, read either from the ARPA text itself or from the Berkeley
 * LM binary made of it (MakeLmBinaryFromArpa), and scored with base-10 log probabilities.
 */
public class ARPALMWrapper {

	private boolean isDebug = false;
	private NgramLanguageModel<String> lm;
	private int maxOrder;

	/**
	 * @param languageModelFile ARPA text file, or its Berkeley LM binary when isBinary is set
	 * @param isDebug print each scored term
	 */
	public ARPALMWrapper(String languageModelFile, boolean isDebug, boolean isBinary) {
		this.isDebug = isDebug;
		if (isBinary) {
			this.lm = LmReaders.readLmBinary(languageModelFile);
		} else {
			this.lm = LmReaders.readArrayEncodedLmFromArpa(languageModelFile, false);
		}
		this.maxOrder = lm.getLmOrder();
	}

	/**
	 * log10 of the unigram probability of word.
	 */
	public double getScore(String word) {
		return getLogProb(Collections.singletonList(word));
	}

	/**
	 * log10 probability of the whole sequence: each token is scored given up to maxOrder - 1
	 * tokens before it, with the model's back-off weights for unseen n-grams. A leading "<s>" is
	 * only context and gets no score of its own. For a trigram model, a b c d sums P(a), P(b|a),
	 * P(c|a b) and P(d|b c).
	 */
	public float getScore(String[] ngram) {
		List<String> words = Arrays.asList(ngram);
		float score = 0;
		for (int i = 0; i < ngram.length; i++) {
			if (i == 0 && ngram.length > 1 && ngram[0].equals(lm.getWordIndexer().getStartSymbol())) {
				continue;
			}
			int start = Math.max(0, i - maxOrder + 1);
			score += getLogProb(words.subList(start, i + 1));
		}
		return score;
	}

	private float getLogProb(List<String> ngram) {
		float logProb = lm.getLogProb(ngram);
		if (isDebug) {
			System.out.println("P( " + ngram.get(ngram.size() - 1) + " | "
					+ ngram.subList(0, ngram.size() - 1) + " ) = " + logProb);
		}
		return logProb;
	}

}
