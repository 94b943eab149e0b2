/*
 * Finds technical-term mentions by running regular expressions over a space-separated string of
 * each sentence's POS tags and mapping every match back to a token span. Sentence splitting and
 * caching in currentBuckUnitSentences work as in NounPhraseChunkExtractor. init must run first so
 * the splitter exists. Each sentence is scanned with a simple adjective/noun pattern and then a
 * prepositional pattern. Matches from the second pattern are kept only if their text contains " of
 * ". The two passes can report overlapping mentions.
 */
package edu.melvatix.websail.kpe.pe.extractor;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.mention.MentionExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TechnicalTermsChunkExtractor extends MentionExtractor {
	/**
	 * Covers tags such as NN, NNS, NNP and NNPS. The adjective pattern covers JJ, JJR and JJS.
	 */
	private static final String NOUN_PATTERN = "N[NPS]{1,3}";
	private static final String ADJECTIVE_PATTERN = "J[JRS]{1,2}";
	private static final String NUMERIC_PATTERN = "CD";
	// matches one or more adjectives or nouns followed by a noun or a number
	// basically takes nouns, maybe with adjectives before or between them
	private static final String TECH_TERM_SIMPLE_PATTERN = "(?:(?:" + ADJECTIVE_PATTERN + "|" + NOUN_PATTERN + ")\\s*)+ (?:" + NOUN_PATTERN+"|"+NUMERIC_PATTERN+")";
	// matches a noun phrase, then IN, then either a simple technical term or a number
	// basically matches any technical term and numbers connected by a preposition
	private static final String TECH_TERM_COMPLEX_PATTERN = "(?:(?:"+ADJECTIVE_PATTERN+"|"+NOUN_PATTERN+")\\s*)*"+
			NOUN_PATTERN+"\\s+IN"+" (?:(?:(?:"+ADJECTIVE_PATTERN+"|"+NOUN_PATTERN+")\\s*)+ (?:"+NOUN_PATTERN+"|"+NUMERIC_PATTERN+")|" + NUMERIC_PATTERN + ")";
	/**
	 * Compiled once and shared by all instances. Examples: simple matches "JJ NN" or "NN NN CD",
	 * and complex matches "NN IN JJ NN" or "NN IN CD".
	 */
	static final Pattern techTermSimple = Pattern.compile(TECH_TERM_SIMPLE_PATTERN);
	static final Pattern techTermComplex = Pattern.compile(TECH_TERM_COMPLEX_PATTERN);


	protected StanfordNLPSSplit ssplit;

	public ArrayList<Mention> extractMention(String text) throws Exception {

		ArrayList<TokenSpan> sentences = currentBuckUnitSentences;
		if (sentences == null)
			sentences = ssplit.sentenceSplit(text);

		currentBuckUnitSentences = sentences;

		ArrayList<Mention> mentions = new ArrayList<Mention>();
		for (TokenSpan s : sentences) {
			List<Token> tokens = s.getTokens();
			tokens = Tokenizer.normalize(tokens, true, true);
			mentions.addAll(chunkSentence(tokens, text));
		}

		return mentions;
	}

	private ArrayList<Mention> chunkSentence(List<Token> tokens, String text) throws Exception {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		mentions.addAll(getMentionsMatchingRegex(techTermSimple, tokens, text, false));
		mentions.addAll(getMentionsMatchingRegex(techTermComplex, tokens, text, true));
		return mentions;
	} 

	private ArrayList<Mention> getMentionsMatchingRegex(
			Pattern p, List<Token> tokens, String text, boolean isComplexPattern) throws Exception {
		// The index mapping below assumes one tag per token, joined by single spaces.
		String tokenPOSString = Tokenizer.getTokenPOSString(tokens);
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		Matcher simpleMatcher = p.matcher(tokenPOSString);
		// Numbering restarts at 0 for each pattern pass and each sentence.
		int i = 0;
		while (simpleMatcher.find()) {
			// count tags before the match to map it back to token indices
			int spacesBeforeStart = simpleMatcher.start() == 0 ? 0
					: tokenPOSString.substring(0, simpleMatcher.start()).split(" ").length;
			// Example: for tags "DT JJ NN VBZ" and the match "JJ NN" (start 3, end 8), the text
			// before the start splits into one tag, so the span starts at token 1, and the text
			// before the end splits into three tags, so the span ends at token 3. A start of 0 is
			// handled separately because splitting an empty string yields one element.
			int spacesBeforeEnd = tokenPOSString.substring(0, simpleMatcher.end()).split(" ").length;
			int startOffset = tokens.get(spacesBeforeStart).getStartOffset();
			int endOffset = tokens.get(spacesBeforeEnd - 1).getEndOffset();
			String surfaceForm = text.substring(startOffset, endOffset);
			// Complex matches joined by any preposition other than "of" are skipped before a span
			// index is used.
			if (isComplexPattern && !surfaceForm.contains(" of ")) {
				continue;
			}
			TokenSpan span = new TokenSpan(startOffset, endOffset, 
					tokens.subList(spacesBeforeStart, spacesBeforeEnd),
					i++);
			PhraseMention m = new PhraseMention(surfaceForm, startOffset, endOffset, currentBuckSource, span);
				if (spacesBeforeStart == 0)
					m.setBefore(Token.START);
				else
					m.setBefore(tokens.get(spacesBeforeStart - 1));
				if (spacesBeforeEnd == tokens.size())
					m.setAfter(Token.END);
				else
					m.setAfter(tokens.get(spacesBeforeEnd));

				mentions.add(m);
			}
		return mentions;
	}


	/**
	 * Returns false when me.openNLPConfigFile is missing. Unlike NounPhraseChunkExtractor, it
	 * builds no OpenNLP analyzer and relies on tags already present on the tokens.
	 */
	public boolean init(PipelineEnvironment env, Properties config) {
		if (!super.init(env, config))
			return false;

		this.initialized = false;

		String openNLPConfigFile = null;
		if (config.containsKey("me.openNLPConfigFile")) {
			openNLPConfigFile = config.getProperty("me.openNLPConfigFile");
		}
		if (openNLPConfigFile == null) {
			logger.severe("me.openNLPConfigFile is not found");
			return false;
		}

		// Uses this thread's pooled splitter, or a new one if the pool returns null.
		ssplit = (StanfordNLPSSplit) env.getPoolResource(
				PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL, threadId,
				PipelineEnvResourcesType.S_SENTENCE_SPLITER);
		if (ssplit == null) {
			ssplit = new StanfordNLPSSplit();
		}

		this.initialized = true;
		return true;
	}

}
