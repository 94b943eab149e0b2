/*
 * Callback for noun phrases found per sentence: top-level, nested with covering phrase, sentence
 * end.
 */
package edu.melvatix.websail.el.wikifier.text.syntax;

import edu.melvatix.websail.el.models.TokenSpan;

public interface NounPhraseFoundDelegate {
	void found(TokenSpan nounPhrase) throws Exception;

	void foundSub(TokenSpan cover, TokenSpan nounPhrase);

	void endSentence();
}
