/*
 * Finds named-entity mentions in text and attaches knowledge-base candidates to each one. Stanford
 * CoreNLP tags every token, getNERSpans groups runs of non-"O" tokens into TokenSpans, and
 * extractMention filters those spans through removeOverlapExsitingLinks. It then queries
 * W2CSQLTrie with each span's lower-cased tokens, passing the SQL connection when one is set. The
 * trie, pipeline and connection come either from a constructor or from init, which takes them from
 * the environment's pools for this threadId. Token offsets are shifted by getTokenOffset() and
 * shifted back when slicing the surface text.
 */
package edu.melvatix.websail.el.wikifier.mention;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.TrieResultConverter;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.stanford.nlp.ling.CoreAnnotations.CharacterOffsetBeginAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations.CharacterOffsetEndAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations.NamedEntityTagAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations.TextAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations.TokensAnnotation;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Using Trie and Stanford NLP NER to get mentions and candidates.
 *
 */
public class TrieStanfordNLPNERME extends MentionExtractor {

	protected W2CSQLTrie trie;

	private StanfordCoreNLP pipeline = null;
	
	/**
	 * When null, extractMention calls the trie overload that takes no connection.
	 */
	private Connection conn = null;
	
	public TrieStanfordNLPNERME() {
		super();
	}

	/**
	 * Builds a private pipeline, which loads the NER models. The annotators are listed in
	 * dependency order because ner needs tokenize, ssplit, pos and lemma before it. With "always",
	 * every newline ends a sentence, so an entity is never joined across lines.
	 */
	public TrieStanfordNLPNERME(W2CSQLTrie _trie) {
		super();
		// Initialize Stanford CoreNLP
		Properties props = new Properties();
		props.put("annotators", "tokenize, ssplit, pos, lemma, ner");
		props.put("ssplit.newlineIsSentenceBreak", "always");
		props.put("ssplit.htmlBoundariesToDiscard", ".*");
		props.put("tokenize.options", "untokenizable=noneKeep");
		props.put("parse.model", "edu/stanford/nlp/models/lexparser/englishRNN.ser.gz");
		props.put("ner.applyNumericClassifiers", "false");
		pipeline = new StanfordCoreNLP(props);

		this.trie = _trie;
	}
	
	/**
	 * Reuses an already built pipeline and connection, so no model loading happens here.
	 */
	public TrieStanfordNLPNERME(W2CSQLTrie _trie, StanfordCoreNLP nerPipeline, Connection conn) {
		super();
		this.trie = _trie;
		this.pipeline = nerPipeline;
		this.setConn(conn);
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// init conf
		if (!super.init(env, config)) {
			return false;
		}
		// Stays false until every resource is obtained, so each early return leaves the extractor
		// marked uninitialized.
		this.initialized = false;

		// get resources
		trie = (W2CSQLTrie) env.getResource(PipelineEnvResourcesType.TRIE);
		if (trie == null) {
			this.logger.severe("Cannot find " + PipelineEnvResourcesType.TRIE + " in environment.");
			return false;
		}
		// May yield null. That is not treated as a failure, because extractMention falls back to
		// the connectionless lookup.
		conn = (Connection) env.getPoolResource(PipelineEnvResourcesType.TRIE_DB_CONN_POOL, this.threadId, 
				PipelineEnvResourcesType.TRIE_DB_CONN);

		// init Stanford CoreNLP
		pipeline = (StanfordCoreNLP) env.getPoolResource(PipelineEnvResourcesType.S_NER_POOL, this.threadId,
					PipelineEnvResourcesType.S_NER);
		// Without a pooled pipeline for this thread, a private one is built with the constructor's
		// settings, minus parse.model.
		if (pipeline == null) {
		    Properties props = new Properties();
		    props.put("annotators", "tokenize, ssplit, pos, lemma, ner");
		    props.put("ssplit.newlineIsSentenceBreak", "always");
		    props.put("ssplit.htmlBoundariesToDiscard", ".*");
		    props.put("tokenize.options", "untokenizable=noneKeep");
		    props.put("ner.applyNumericClassifiers", "false");
		    pipeline = new StanfordCoreNLP(props);
		}

		this.initialized = true;
		return this.initialized;
	}

	@Override
	public ArrayList<Mention> extractMention(String text) throws Exception {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		ArrayList<TokenSpan> spans = getNERSpans(text);
		spans = this.removeOverlapExsitingLinks(spans);

		for (TokenSpan span : spans) {
			// Span offsets carry the added token offset, so it is removed to index into text. For
			// example, with an offset of 100 and a span of 105–109, this becomes text.substring(5,
			// 9).
			String surface = text.substring(span.getStartOffset() - this.getTokenOffset(),
					span.getEndOffset() - this.getTokenOffset());
			String tokens[] = Tokenizer.convertTokensToStringArray(span.getTokens());
			// The trie is queried with lower-cased tokens, while surface keeps the original case.
			String lowCaseTokens[] = new String[tokens.length];
			for (int i = 0; i < tokens.length; ++i) {
				lowCaseTokens[i] = tokens[i].toLowerCase();
			}
			// The mention keeps the shifted offsets, not positions within text.
			Mention m = new ArticleMention(surface, span.getStartOffset(), span.getEndOffset());
			mentions.add(m);

			HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet = null;
			if (this.conn == null) candidateSet = this.trie.getAllCandidates(lowCaseTokens, candidateGlobalLimit);
			else candidateSet = this.trie.getAllCandidates(lowCaseTokens, candidateGlobalLimit, this.conn);
			
			// A mention with no candidates gets an empty list rather than null, so callers can
			// always iterate it.
			if (candidateSet != null && candidateSet.size() != 0) {
				ArrayList<Candidate> candidates = TrieResultConverter.getCandidates(
						candidateSet, m, surface, this.candidateEachLimit, false);
				m.setCandidates(candidates);
			} else {
				this.logger.warning("Cannot find candidate for surface " + surface);
				m.setCandidates(new ArrayList<Candidate>());
			}
		}

		return mentions;
	}

	/**
	 * Groups consecutive named-entity tokens from the Stanford CoreNLP NER pipeline into token spans.
	 * @param text
	 * @return
	 */
	private ArrayList<TokenSpan> getNERSpans(String text) {

		ArrayList<TokenSpan> tokenSpans = new ArrayList<TokenSpan>();
		ArrayList<Token> tokens = new ArrayList<Token>();
		// Starts as "O" so that a leading "O" token does not try to close an empty span.
		String prevNE = "O";

		Annotation document = new Annotation(text);
		pipeline.annotate(document);

		int i = 0;
		int j = 0;

		for (CoreLabel token: document.get(TokensAnnotation.class)) {

			// The index i counts every token, including "O" tokens, so indexes inside a span can
			// skip numbers.
			Token t = new Token(token.get(TextAnnotation.class), 
								token.get(CharacterOffsetBeginAnnotation.class) + this.getTokenOffset(), 
								token.get(CharacterOffsetEndAnnotation.class) + this.getTokenOffset(),
								i++);

			String ne = token.get(NamedEntityTagAnnotation.class);
			if (ne == null) ne = "O";
			// Only an "O" tag closes a span. Adjacent entities with different tags and no "O"
			// between them merge into one span.
			if (ne.equals("O")) {
				if (!prevNE.equals("O")) {
					TokenSpan span = new TokenSpan(tokens.get(0).getStartOffset(), 
							tokens.get(tokens.size() - 1).getEndOffset(), tokens, j++);
					tokenSpans.add(span);
					// A new list is needed because the closed span holds a reference to the old
					// one.
					tokens = new ArrayList<Token>();
				}

			} else tokens.add(t);

			prevNE = ne;
		}

		// Flushes the last span when the text ends inside an entity.
		if (tokens.size() > 0) {
			TokenSpan span = new TokenSpan(tokens.get(0).getStartOffset(), 
					tokens.get(tokens.size() - 1).getEndOffset(), tokens, j++);
			tokenSpans.add(span);
		}

		return tokenSpans;
	}

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Testing
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {

		Properties props = new Properties();
		props.put("annotators", "tokenize, ssplit, pos, lemma, ner");
		props.put("ssplit.newlineIsSentenceBreak", "always");
		props.put("tokenize.options", "untokenizable=noneKeep");
		props.put("ner.applyNumericClassifiers", "false");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);

		Annotation document = new Annotation("Iowa food stamp program at Iowa State University");
		pipeline.annotate(document);

		for (CoreLabel token: document.get(TokensAnnotation.class)) {
			System.out.println(token.get(TextAnnotation.class));
			System.out.println(token.get(NamedEntityTagAnnotation.class));
		}

		// Resolved against the working directory.
		String text = InputFileManager.readFileText("test.txt");

		// A null trie works here because getNERSpans uses only the pipeline.
		TrieStanfordNLPNERME me = new TrieStanfordNLPNERME(null);
		for (TokenSpan span : me.getNERSpans(text)) {
			System.out.println(span.getTokens());
		}


	}

}
