package edu.melvatix.websail.el.wikifier.text.tokenizer;

import edu.melvatix.websail.el.models.Token;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Tokenizer on Stanford CoreNLP's PTB tokenizer (no model needed). Token texts are the original
 * characters of the text, e.g. "(" and "don" + "'t" keep their spelling.
 */
public class StanfordNLPTokenizer extends Tokenizer {

	/**
	 * Options of the PTB tokenizer: keep the original text of each token and keep characters it
	 * cannot tokenize, without warnings.
	 */
	public static final String TOKENIZER_OPTIONS = "invertible=true,untokenizable=noneKeep";

	private final CoreLabelTokenFactory factory = new CoreLabelTokenFactory();

	public StanfordNLPTokenizer() {
	}

	@Override
	protected List<Token> tokenize(final String text) {
		final List<Token> result = new ArrayList<Token>();
		if (text == null) {
			return result;
		}
		final PTBTokenizer<CoreLabel> ptb = new PTBTokenizer<CoreLabel>(new StringReader(text), factory,
				TOKENIZER_OPTIONS);
		int i = 0;
		while (ptb.hasNext()) {
			final CoreLabel label = ptb.next();
			String word = label.originalText() != null ? label.originalText() : label.word();
			if (isStopword(word)) {
				continue;
			}
			if (toLower) {
				word = word.toLowerCase();
			}
			result.add(new Token(word, label.beginPosition(), label.endPosition(), i++));
		}
		return result;
	}
}
