package edu.melvatix.websail.el.wikifier.text.tokenizer;

import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.stanford.nlp.ling.CoreAnnotations.SentencesAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations.TokensAnnotation;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Sentence splitter on Stanford CoreNLP (tokenize, ssplit and, when POS is enabled, pos). Each
 * sentence comes back as a TokenSpan whose tokens carry offsets into the text, their index in the
 * whole text and their local index in the sentence. With POS enabled the tokens are TaggedTokens
 * holding the Penn Treebank tag (the pos model comes from CoreNLP's models jar).
 */
public class StanfordNLPSSplit {

	private final boolean enablePOS;

	private final StanfordCoreNLP pipeline;

	public StanfordNLPSSplit() {
		this(false);
	}

	public StanfordNLPSSplit(final boolean enablePOS) {
		this.enablePOS = enablePOS;
		final Properties props = new Properties();
		props.put("annotators", enablePOS ? "tokenize, ssplit, pos" : "tokenize, ssplit");
		props.put("tokenize.options", StanfordNLPTokenizer.TOKENIZER_OPTIONS);
		// Two newlines in a row (a paragraph break) always end a sentence.
		props.put("ssplit.newlineIsSentenceBreak", "two");
		// CoreNLP keeps loaded annotators in a shared pool, so further splitters with the same
		// settings reuse the models.
		this.pipeline = new StanfordCoreNLP(props);
	}

	public boolean posEnabled() {
		return enablePOS;
	}

	/**
	 * Splits text into sentences, in text order; offsets are character offsets into text.
	 */
	public ArrayList<TokenSpan> sentenceSplit(final String text) {
		final ArrayList<TokenSpan> sentences = new ArrayList<TokenSpan>();
		if (text == null || text.isEmpty()) {
			return sentences;
		}
		final Annotation document = new Annotation(text);
		pipeline.annotate(document);
		int index = 0;
		int sentenceIndex = 0;
		for (final CoreMap sentence : document.get(SentencesAnnotation.class)) {
			final List<CoreLabel> labels = sentence.get(TokensAnnotation.class);
			if (labels.isEmpty()) {
				continue;
			}
			final ArrayList<Token> tokens = new ArrayList<Token>(labels.size());
			int local = 0;
			for (final CoreLabel label : labels) {
				final String word = label.originalText() != null ? label.originalText() : label.word();
				final Token t;
				if (enablePOS) {
					t = new TaggedToken(word, label.beginPosition(), label.endPosition(), index, label.tag(),
							label.ner());
				} else {
					t = new Token(word, label.beginPosition(), label.endPosition(), index);
				}
				t.setLocalIndex(local++);
				index++;
				tokens.add(t);
			}
			sentences.add(new TokenSpan(tokens.get(0).getStartOffset(), tokens.get(tokens.size() - 1)
					.getEndOffset(), tokens, sentenceIndex++));
		}
		return sentences;
	}
}
