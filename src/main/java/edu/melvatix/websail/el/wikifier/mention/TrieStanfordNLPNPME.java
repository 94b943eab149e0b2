package edu.melvatix.websail.el.wikifier.mention;

import edu.melvatix.websail.datastructure.trie.ds.Node;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLMentionNode;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.TrieResultConverter;
import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.TaggedToken;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.mention.scorer.MentionScorer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Mentions from the noun phrases of a text: Stanford CoreNLP splits and Penn Treebank tags the
 * sentences, each maximal run of nouns, adjectives, numbers and foreign words ending in a noun,
 * number or foreign word is a noun phrase, and every token run of a noun phrase that is a surface
 * of the trie is a candidate mention. The pruning flag decides which of them are kept:
 * <ul>
 * <li>0: all of them, overlapping or not;</li>
 * <li>1: the maximal matches, taking from left to right the longest match at each position;</li>
 * <li>2: the best scored by the MentionScorer that overlap no better one (ties go to the longer,
 * then the earlier match).</li>
 * </ul>
 * Mentions overlapping the existing links are dropped. Mention offsets are offsets into the text
 * plus the token offset. Each mention gets its trie candidates.
 */
public class TrieStanfordNLPNPME extends MentionExtractor {

	public static final int PRUNE_NONE = 0;
	public static final int PRUNE_MAXIMAL = 1;
	public static final int PRUNE_SCORE = 2;

	private W2CSQLTrie trie;
	private MentionScorer scorer;
	private Connection conn;
	private StanfordNLPSSplit ssplit;
	private int pruningFlag = PRUNE_SCORE;
	/**
	 * Map tokens to trie edges through this extractor's connection instead of the trie's own edge
	 * map (or connection).
	 */
	private boolean useConnForEdgeMap = false;

	public TrieStanfordNLPNPME(W2CSQLTrie trie, MentionScorer scorer, Connection conn) {
		this.trie = trie;
		this.scorer = scorer == null ? new MentionScorer() : scorer;
		this.conn = conn;
	}

	@Override
	public ArrayList<Mention> extractMention(String text) throws Exception {
		// Sentences a previous step split for this unit are reused; those split here are not
		// kept, since a direct caller passes a different text (e.g. the next section) each time.
		ArrayList<TokenSpan> sentences = currentBuckUnitSentences;
		if (sentences == null) {
			sentences = getSsplit().sentenceSplit(text);
		}
		ArrayList<MentionTokenSpan> spans = new ArrayList<MentionTokenSpan>();
		for (TokenSpan sentence : sentences) {
			for (int[] np : nounPhrases(sentence.getTokens())) {
				spans.addAll(prune(matchPhrase(sentence.getTokens(), np[0], np[1])));
			}
		}
		spans = removeOverlapExsitingLinks(spans);

		ArrayList<Mention> mentions = new ArrayList<Mention>();
		for (MentionTokenSpan span : spans) {
			ArticleMention m = new ArticleMention(text.substring(span.getStartOffset() - tokenOffset,
					span.getEndOffset() - tokenOffset), span.getStartOffset(), span.getEndOffset());
			span.setSource(currentBuckSource);
			m.setSourceSpan(span);
			if (candidateGlobalLimit == 0 || candidateEachLimit == 0) {
				m.setCandidates(new ArrayList<>());
			} else {
				HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet = trie.getAllCandidates(
						span.getSurfaceIds().toArray(new Integer[span.getSurfaceIds().size()]), candidateGlobalLimit,
						conn);
				m.setCandidates(TrieResultConverter.getCandidates(candidateSet, m,
						Tokenizer.convertTokensToString(span.getTokens()), candidateEachLimit, false));
			}
			mentions.add(m);
		}
		return mentions;
	}

	/**
	 * Token ranges [start, end) of the noun phrases of a tagged sentence.
	 */
	static ArrayList<int[]> nounPhrases(List<Token> tokens) {
		ArrayList<int[]> phrases = new ArrayList<int[]>();
		int i = 0;
		while (i < tokens.size()) {
			if (!isPhraseTag(pos(tokens.get(i)))) {
				i++;
				continue;
			}
			int start = i;
			while (i < tokens.size() && isPhraseTag(pos(tokens.get(i)))) {
				i++;
			}
			int end = i;
			while (end > start && !isHeadTag(pos(tokens.get(end - 1)))) {
				end--;
			}
			if (end > start) {
				phrases.add(new int[] { start, end });
			}
		}
		return phrases;
	}

	private static String pos(Token t) {
		return t instanceof TaggedToken && ((TaggedToken) t).getPOS() != null ? ((TaggedToken) t).getPOS() : "";
	}

	private static boolean isPhraseTag(String pos) {
		return pos.startsWith("JJ") || isHeadTag(pos);
	}

	private static boolean isHeadTag(String pos) {
		return pos.startsWith("NN") || pos.equals("CD") || pos.equals("FW");
	}

	/**
	 * Every run of tokens [start, end) of the sentence that is a trie surface.
	 */
	private ArrayList<MentionTokenSpan> matchPhrase(List<Token> tokens, int start, int end) throws SQLException {
		Integer[] edgeIds = new Integer[end - start];
		for (int i = start; i < end; i++) {
			Integer edgeId = trie.getDba().mapEdge(tokens.get(i).getText().toLowerCase(), useConnForEdgeMap ? conn : null);
			edgeIds[i - start] = edgeId == null || edgeId == -1 ? null : edgeId;
		}
		ArrayList<MentionTokenSpan> matches = new ArrayList<MentionTokenSpan>();
		Node<Byte, Integer, W2CSQLMentionNode> root = trie.getTrie().getRoot();
		for (int i = start; i < end; i++) {
			Node<Byte, Integer, W2CSQLMentionNode> node = root;
			for (int j = i; j < end; j++) {
				Integer edgeId = edgeIds[j - start];
				if (edgeId == null || !node.hasChild(edgeId)) {
					break;
				}
				node = node.getChild(edgeId);
				W2CSQLMentionNode endpoint = node.getEndpoint();
				if (endpoint != null) {
					matches.add(makeSpan(tokens, i, j, endpoint));
				}
			}
		}
		return matches;
	}

	private MentionTokenSpan makeSpan(List<Token> tokens, int first, int last, W2CSQLMentionNode endpoint) {
		List<Token> spanTokens = new ArrayList<Token>(tokens.subList(first, last + 1));
		MentionTokenSpan span = new MentionTokenSpan(spanTokens.get(0).getStartOffset() + tokenOffset,
				spanTokens.get(spanTokens.size() - 1).getEndOffset() + tokenOffset, spanTokens, 0,
				endpoint.getMentionKeys(), endpoint.getNumberOfConcepts(), endpoint.getNumberOfLinks());
		span.setBefore(first == 0 ? Token.START : tokens.get(first - 1));
		span.setAfter(last + 1 == tokens.size() ? Token.END : tokens.get(last + 1));
		return span;
	}

	/**
	 * The matches of one noun phrase that the pruning flag keeps, in text order.
	 */
	private ArrayList<MentionTokenSpan> prune(ArrayList<MentionTokenSpan> matches) {
		if (pruningFlag == PRUNE_NONE || matches.size() < 2) {
			return matches;
		}
		ArrayList<MentionTokenSpan> ordered = new ArrayList<MentionTokenSpan>(matches);
		if (pruningFlag == PRUNE_MAXIMAL) {
			Collections.sort(ordered, new Comparator<MentionTokenSpan>() {
				@Override
				public int compare(MentionTokenSpan a, MentionTokenSpan b) {
					if (a.getStartOffset() != b.getStartOffset()) {
						return Integer.compare(a.getStartOffset(), b.getStartOffset());
					}
					return Integer.compare(b.getEndOffset(), a.getEndOffset());
				}
			});
		} else {
			final HashMap<MentionTokenSpan, Double> scores = new HashMap<MentionTokenSpan, Double>();
			for (MentionTokenSpan m : ordered) {
				scores.put(m, scorer.score(m));
			}
			Collections.sort(ordered, new Comparator<MentionTokenSpan>() {
				@Override
				public int compare(MentionTokenSpan a, MentionTokenSpan b) {
					int c = Double.compare(scores.get(b), scores.get(a));
					if (c != 0) {
						return c;
					}
					if (a.getTokens().size() != b.getTokens().size()) {
						return Integer.compare(b.getTokens().size(), a.getTokens().size());
					}
					return Integer.compare(a.getStartOffset(), b.getStartOffset());
				}
			});
		}
		ArrayList<MentionTokenSpan> kept = new ArrayList<MentionTokenSpan>();
		for (MentionTokenSpan m : ordered) {
			boolean overlap = false;
			for (MentionTokenSpan k : kept) {
				if (m.getStartOffset() < k.getEndOffset() && k.getStartOffset() < m.getEndOffset()) {
					overlap = true;
					break;
				}
			}
			if (!overlap) {
				kept.add(m);
			}
		}
		Collections.sort(kept, new Comparator<MentionTokenSpan>() {
			@Override
			public int compare(MentionTokenSpan a, MentionTokenSpan b) {
				return Integer.compare(a.getStartOffset(), b.getStartOffset());
			}
		});
		return kept;
	}

	private synchronized StanfordNLPSSplit getSsplit() {
		if (ssplit == null) {
			ssplit = new StanfordNLPSSplit(true);
		}
		return ssplit;
	}

	public int getPruningFlag() {
		return pruningFlag;
	}

	public void setPruningFlag(int pruningFlag) {
		this.pruningFlag = pruningFlag;
	}

	public boolean isUseConnForEdgeMap() {
		return useConnForEdgeMap;
	}

	public void setUseConnForEdgeMap(boolean useConnForEdgeMap) {
		this.useConnForEdgeMap = useConnForEdgeMap;
	}

	public MentionScorer getScorer() {
		return scorer;
	}

	public Connection getConn() {
		return conn;
	}
}
