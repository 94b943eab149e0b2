package edu.melvatix.websail.el.wikifier.text.syntax;

import edu.melvatix.websail.el.data.DependencyReader;
import edu.melvatix.websail.el.models.NestedTokenSpan;
import edu.melvatix.websail.el.models.Token;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Syntactic features loaded from a predefined file.
 *
 */
public class DiskSyntacticAnalyzer extends SyntacticAnalyzer {

	/**
	 * Reader for pre-parsed articles.
	 */
	private DependencyReader reader;

	/**
	 * Whole article is loaded to currentSentences.
	 */
	private ArrayList<NestedTokenSpan> currentSentences;

	public DiskSyntacticAnalyzer(final DependencyReader reader) {
		this.reader = reader;
	}

	/**
	 * Load the whole article to currentSentences
	 * @param source: the article id in source field
	 */
	@Override
	public void initialize(final int offset, final String text, final String source) {
		// Read the previous source before super.initialize overwrites currentSource; comparing
		// afterwards would always see the same value and never reload.
		final String prevS = currentSource;
		super.initialize(offset, text, source);
		if (prevS == null || !prevS.equals(currentSource)
				|| currentSentences == null) {
			try {
				// The source must parse as an integer article id. If parsing or reading fails,
				// currentSentences is cleared.
				currentSentences = reader
						.loadArticle(Integer.parseInt(source));
			} catch (final NumberFormatException e) {
				logger.severe(source + " is not an integer.");
				e.printStackTrace();
				currentSentences = null;
			} catch (final IOException e) {
				e.printStackTrace();
				currentSentences = null;
			}
		}
	}


	@Override
	public void extractNounPhrase(final NounPhraseFoundDelegate delegate) throws Exception {
		// The window is [start, end) in document offsets; for example, offset 100 with 20
		// characters of text covers 100 to 119.
		final int start = getStartOffset();
		final int end = getStartOffset() + currentText.length();

		if (currentSentences == null) {
			return;
		}
		for (final NestedTokenSpan sentence : currentSentences) {
			// if the sentence ends before start or
			// the sentence starts after end, ignore it.
			if ((sentence.getStartOffset() >= start || sentence.getEndOffset() > start)
					&& (sentence.getStartOffset() < end ||  sentence.getEndOffset() < end)) {
				// currentText might be changed. e.g. remove comma.
				// need to update those tokens
				addTextToToken(sentence);
				// Each sentence's root starts with firstNP true, so the outermost NP inside the
				// window is reported through found.
				extractNounPhrase(sentence, true, delegate);

				// Called once for every overlapping sentence, even when no NP was reported.
				delegate.endSentence();
			}
		}
	}

	/**
	 * Depth-first walk. An NP fully inside the window goes to found if no NP above it on this path
	 * was reported, and otherwise to foundSub with its direct parent. firstNP is passed by value,
	 * so siblings share the parent's state.
	 */
	private void extractNounPhrase(final NestedTokenSpan curNode, boolean firstNP, final NounPhraseFoundDelegate delegate)
			throws Exception {

		if (curNode.pos().equals("NP")) {
			final int start = getStartOffset();
			final int end = getStartOffset() + currentText.length();

			// The end offset may equal end because end is exclusive.
			if (curNode.getStartOffset() >= start && curNode.getEndOffset() <= end) {
				if (firstNP) {
					delegate.found(curNode);
				} else {
					delegate.foundSub(curNode.parent(), curNode);
				}
				firstNP = false;
			}
		}

		// Leaf nodes may have null children.
		if (curNode.children() != null) {
			for (final NestedTokenSpan child : curNode.children()) {
				extractNounPhrase(child, firstNP, delegate);
			}
		}
	}

	/**
	 * Copies the text of tokens lying wholly inside the window from currentText, shifting document
	 * offsets by start. For example, a token at [105,110) with start 100 takes substring(5,10).
	 */
	private void addTextToToken(final NestedTokenSpan curNode) {
		final int start = getStartOffset();
		final int end = getStartOffset() + currentText.length();

		for (final Token t : curNode.getTokens()) {
			if (t.getStartOffset() >= start && t.getEndOffset() <= end) {
				t.setText(currentText.substring(t.getStartOffset() - start,
						t.getEndOffset() - start));
			}
		}
	}
}
