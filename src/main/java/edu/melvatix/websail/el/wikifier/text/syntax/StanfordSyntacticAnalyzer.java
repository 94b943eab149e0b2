package edu.melvatix.websail.el.wikifier.text.syntax;

import edu.melvatix.websail.el.models.NestedTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.stanford.nlp.ling.CoreAnnotations.SentencesAnnotation;
import edu.stanford.nlp.ling.CoreAnnotations.TokensAnnotation;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations.TreeAnnotation;
import edu.stanford.nlp.util.CoreMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * Syntactic analyzer on the Stanford CoreNLP constituency parser (tokenize, ssplit, pos, parse
 * with the englishPCFG model of CoreNLP's models jar). Noun phrases are reported with offsets into
 * currentText.
 */
public class StanfordSyntacticAnalyzer extends SyntacticAnalyzer {

	public static final String PARSE_MODEL = "edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz";

	private final StanfordCoreNLP pipeline;

	public StanfordSyntacticAnalyzer() {
		final Properties props = new Properties();
		props.put("annotators", "tokenize, ssplit, pos, parse");
		props.put("tokenize.options", StanfordNLPTokenizer.TOKENIZER_OPTIONS);
		props.put("parse.model", PARSE_MODEL);
		// Longer sentences are left unparsed (a flat tree) instead of exhausting memory.
		props.put("parse.maxlen", "100");
		// Loaded annotators are pooled by CoreNLP, so further analyzers reuse the models.
		pipeline = new StanfordCoreNLP(props);
	}

	/**
	 * Parses currentText and walks each sentence tree depth first. The outermost NP of a path goes
	 * to found, without its leading and trailing tokens whose POS is in firstNPIgnoreList (it is
	 * skipped if none remain); an NP below it goes to foundSub with its direct parent node.
	 * endSentence follows each sentence.
	 */
	@Override
	public void extractNounPhrase(final NounPhraseFoundDelegate delegate) throws Exception {
		for (final NestedTokenSpan root : parse(currentText)) {
			walk(root, true, delegate);
			delegate.endSentence();
		}
	}

	/**
	 * The parse trees of the sentences of text, in text order, with offsets into text.
	 */
	private ArrayList<NestedTokenSpan> parse(final String text) {
		final ArrayList<NestedTokenSpan> roots = new ArrayList<NestedTokenSpan>();
		if (text == null || text.isEmpty()) {
			return roots;
		}
		final Annotation document = new Annotation(text);
		pipeline.annotate(document);
		int tokenIndex = 0;
		for (final CoreMap sentence : document.get(SentencesAnnotation.class)) {
			final List<CoreLabel> labels = sentence.get(TokensAnnotation.class);
			final Tree tree = sentence.get(TreeAnnotation.class);
			if (labels.isEmpty() || tree == null) {
				continue;
			}
			final ArrayList<Token> tokens = new ArrayList<Token>(labels.size());
			for (final CoreLabel label : labels) {
				final String word = label.originalText() != null ? label.originalText() : label.word();
				final TaggedToken t = new TaggedToken(word, label.beginPosition(), label.endPosition(),
						tokenIndex++, label.tag(), null);
				t.setLocalIndex(tokens.size());
				tokens.add(t);
			}
			final NestedTokenSpan root = toSpan(tree, tokens, 0, new int[] { 0 });
			root.setIndex(roots.size());
			roots.add(root);
		}
		return roots;
	}

	/**
	 * Converts the subtree whose first leaf is token number firstLeaf; nodeIndex numbers the nodes
	 * in preorder. A preterminal (tag over one word) becomes a leaf span without children.
	 */
	private NestedTokenSpan toSpan(final Tree node, final List<Token> tokens, final int firstLeaf,
			final int[] nodeIndex) {
		final int numLeaves = node.getLeaves().size();
		final List<Token> covered = tokens.subList(firstLeaf, Math.min(tokens.size(), firstLeaf + numLeaves));
		final NestedTokenSpan span = new NestedTokenSpan(covered.get(0).getStartOffset(), covered.get(
				covered.size() - 1).getEndOffset(), covered, nodeIndex[0]++, node.value());
		if (!node.isPreTerminal() && !node.isLeaf()) {
			int leaf = firstLeaf;
			for (final Tree child : node.children()) {
				span.addChild(toSpan(child, tokens, leaf, nodeIndex));
				leaf += child.getLeaves().size();
			}
		}
		return span;
	}

	private void walk(final NestedTokenSpan node, boolean firstNP, final NounPhraseFoundDelegate delegate)
			throws Exception {
		if ("NP".equals(node.pos())) {
			if (firstNP) {
				final TokenSpan np = trimIgnored(node);
				if (np != null) {
					delegate.found(np);
				}
			} else {
				delegate.foundSub(node.parent(), node);
			}
			firstNP = false;
		}
		if (node.children() != null) {
			for (final NestedTokenSpan child : node.children()) {
				walk(child, firstNP, delegate);
			}
		}
	}

	/**
	 * The span without its leading and trailing ignored tokens (e.g. "the", "'s"), or null.
	 */
	private TokenSpan trimIgnored(final NestedTokenSpan np) {
		final List<Token> tokens = np.getTokens();
		int from = 0;
		int to = tokens.size();
		while (from < to && isIgnoredFirstNPToken(((TaggedToken) tokens.get(from)).getPOS())) {
			from++;
		}
		while (to > from && isIgnoredFirstNPToken(((TaggedToken) tokens.get(to - 1)).getPOS())) {
			to--;
		}
		if (from == to) {
			return null;
		}
		if (from == 0 && to == tokens.size()) {
			return np;
		}
		final List<Token> kept = new ArrayList<Token>(tokens.subList(from, to));
		return new TokenSpan(kept.get(0).getStartOffset(), kept.get(kept.size() - 1).getEndOffset(), kept,
				np.getIndex());
	}

	/**
	 * The surface texts of the noun phrases of text: the outer ones as found reports them, and
	 * the nested ones.
	 */
	public HashSet<String> getNounPharseList(final String text) {
		initialize(0, text, null);
		final HashSet<String> phrases = new HashSet<String>();
		for (final NestedTokenSpan root : parse(text)) {
			collect(root, true, text, phrases);
		}
		return phrases;
	}

	private void collect(final NestedTokenSpan node, boolean firstNP, final String text,
			final HashSet<String> phrases) {
		if ("NP".equals(node.pos())) {
			final TokenSpan np = firstNP ? trimIgnored(node) : node;
			if (np != null) {
				phrases.add(text.substring(np.getStartOffset(), np.getEndOffset()));
			}
			firstNP = false;
		}
		if (node.children() != null) {
			for (final NestedTokenSpan child : node.children()) {
				collect(child, firstNP, text, phrases);
			}
		}
	}
}
