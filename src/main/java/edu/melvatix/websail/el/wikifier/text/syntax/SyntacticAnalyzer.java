package edu.melvatix.websail.el.wikifier.text.syntax;

import edu.melvatix.websail.el.models.TokenSpan;

import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Provides interface for obtaining syntactic structure of the segmented sentence.
 *
 */
public abstract class SyntacticAnalyzer {

	/**
	 * A single logger shared with subclasses.
	 */
	public static Logger logger = Logger
			.getLogger(SyntacticAnalyzer.class.getName());

	/**
	 * Offset of the current text span.
	 */
	protected int currentStartOffset = 0;
	/**
	 * Text currently being processed.
	 */
	protected String currentText;

	/**
	 * Source id of the current text. Subclasses may compare it across initialize calls.
	 */
	protected String currentSource;

	/**
	 * Ignored POS for the first NP extraction.
	 */
	public static HashSet<String> firstNPIgnoreList = new HashSet<String>();
	static {
		// A static mutable set shared by every analyzer. It holds part-of-speech tags, including
		// bracket tokens such as -LRB-.
		firstNPIgnoreList.add("DT");
		firstNPIgnoreList.add("PRP$");
		firstNPIgnoreList.add("PRP");
		firstNPIgnoreList.add("WDT");
		firstNPIgnoreList.add("CC");
		firstNPIgnoreList.add("WP");
		firstNPIgnoreList.add("WRB");
		firstNPIgnoreList.add("WP$");
		firstNPIgnoreList.add(",");
		firstNPIgnoreList.add("VBP");
		firstNPIgnoreList.add("VBZ");
		firstNPIgnoreList.add("VBP");
		firstNPIgnoreList.add("VBD");
		firstNPIgnoreList.add("VB");
		firstNPIgnoreList.add("POS");
		firstNPIgnoreList.add("MD");
		firstNPIgnoreList.add("#");
		firstNPIgnoreList.add("-LRB-");
		firstNPIgnoreList.add("-RRB-");
		firstNPIgnoreList.add("-LCB-");
		firstNPIgnoreList.add("-RCB-");
		firstNPIgnoreList.add("-LSB-");
		firstNPIgnoreList.add("-RSB-");
		firstNPIgnoreList.add(":");
		firstNPIgnoreList.add("IN");
		firstNPIgnoreList.add("TO");
		firstNPIgnoreList.add(".");
	}

	/**
	 * Initialize analyzer's internal states.
	 *
	 * @param offset
	 *            offset to the document, if applicable.
	 * @param text
	 *            A sentence or paragraph (TokenSpan object).
	 */
	public void initialize(final int offset, final String text, final String source) {
		// Overwrites all three fields; a subclass needing the old source must read it before
		// calling this.
		currentStartOffset = offset;
		currentText = text;
		currentSource = source;
	}

	/**
	 * Extract nounphrase.
	 * Offsets of NP should be based on currentText.
	 * @param delegate Handle NP found on a top level and subtree.
	 * @throws Exception
	 */
	public abstract void extractNounPhrase(NounPhraseFoundDelegate delegate) throws Exception;

	/**
	 *
	 * @param pos POS tag to check.
	 * @return True if the POS tag is ignored for the first NP extraction.
	 */
	protected boolean isIgnoredFirstNPToken(final String pos) {
		// Exact, case-sensitive match against the shared set.
		return firstNPIgnoreList.contains(pos);
	}

	public int getStartOffset() {
		return currentStartOffset;
	}

	public void setStartOffset(final int startOffset) {
		currentStartOffset = startOffset;
	}

	/**
	 * Debug delegate that prints each phrase and an END marker per sentence.
	 */
	public static class PrintNounPhraseDelegate implements NounPhraseFoundDelegate {
		String text;
		public PrintNounPhraseDelegate(final String text) {
			this.text = text;
		}

		@Override
		public void found(final TokenSpan nounPhrase) {
			System.out.println(nounPhrase.getTokens());
		}

		@Override
		public void foundSub(final TokenSpan cover, final TokenSpan nounPhrase) {
			System.out.println("COVER: " + cover.getTokens());
			System.out.println("SUB: " + nounPhrase.getTokens());
		}

		@Override
		public void endSentence() {
			System.out.println("END");
		}
	}
}
