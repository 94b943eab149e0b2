package edu.melvatix.websail.el.wikifier.mention;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Mention extractor that matches the tokens of a text against the surface trie. Subclasses decide
 * which token runs are matched.
 */
public abstract class TrieMentionExtractor extends MentionExtractor {

	protected Tokenizer tokenizer;
	protected W2CSQLTrie trie;

	public TrieMentionExtractor() {
	}

	public TrieMentionExtractor(Tokenizer tokenizer, W2CSQLTrie trie) {
		this.tokenizer = tokenizer;
		this.trie = trie;
	}

	/**
	 * Takes the trie (required) and this thread's tokenizer from the environment; without a
	 * tokenizer there a StanfordNLPTokenizer is made.
	 */
	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		if (!super.init(env, config)) {
			return false;
		}
		this.initialized = false;
		trie = (W2CSQLTrie) env.getResource(PipelineEnvResourcesType.TRIE);
		if (trie == null) {
			logger.severe("Cannot find " + PipelineEnvResourcesType.TRIE + " in environment.");
			return false;
		}
		tokenizer = (Tokenizer) env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL, threadId,
				PipelineEnvResourcesType.TOKENIZER);
		if (tokenizer == null) {
			tokenizer = new StanfordNLPTokenizer();
		}
		this.initialized = true;
		return true;
	}

	/**
	 * Tokens of the text, with offsets into it. Synchronized because the tokenizer keeps the text
	 * it works on.
	 */
	protected synchronized List<Token> tokenize(String text) throws IOException {
		tokenizer.initialize(text);
		return new ArrayList<Token>(tokenizer.getAllTokens());
	}

	public Tokenizer getTokenizer() {
		return tokenizer;
	}

	public void setTokenizer(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	public W2CSQLTrie getTrie() {
		return trie;
	}

	public void setTrie(W2CSQLTrie trie) {
		this.trie = trie;
	}
}
