package edu.melvatix.websail.el.wikifier.mention.rule;

import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;

import java.util.Properties;

/**
 * Token rules of the trie maximal matching (TMM): at which tokens of a sentence a mention may start
 * and end, and which matched token runs are mentions. The tokens are TaggedTokens. A subclass is
 * loaded by class name (me.trieRuleBase.tokenRuleClass), so it needs a no-arg constructor.
 */
public abstract class TMMTokenRule {

	protected Properties config;

	/**
	 * Reads the settings of the rule; false when the rule cannot be used.
	 */
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		return true;
	}

	/**
	 * Whether a mention may start at token iToken of the phrase.
	 */
	public abstract boolean isValidStart(TokenSpan phrase, int iToken);

	/**
	 * Whether a mention may end at token iToken (inclusive) of the phrase.
	 */
	public abstract boolean isValidEnd(TokenSpan phrase, int iToken);

	/**
	 * Whether a matched token run is a mention.
	 */
	public abstract boolean isValidMention(MentionTokenSpan mention);

	/**
	 * Index of the first token where a mention may start, or -1.
	 */
	public int findFirstValidStart(TokenSpan phrase) {
		for (int i = 0; i < phrase.getTokens().size(); i++) {
			if (isValidStart(phrase, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first token from start on where a mention may end, or -1.
	 */
	public int findFirstValidEnd(TokenSpan phrase, int start) {
		for (int i = start; i < phrase.getTokens().size(); i++) {
			if (isValidEnd(phrase, i)) {
				return i;
			}
		}
		return -1;
	}
}
