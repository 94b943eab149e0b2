/*
 * Finds mentions by walking a SQL-backed trie over POS-tagged sentence tokens. A pluggable
 * TMMTokenRule decides where a mention may start and end and whether it is accepted. init(env,
 * config) pulls the trie, the thread's connection and its sentence splitter from the environment,
 * and builds the rule, falling back to CSNETMMTokenRule. extractMention runs processText, which
 * splits sentences, sets each token's trie edge id and collects matches through ruleBasedTMM and
 * makeMention. The spans then pass through removeOverlapExsitingLinks and become ArticleMention
 * objects with candidates fetched from the trie.
 */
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
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.mention.rule.CSNETMMTokenRule;
import edu.melvatix.websail.el.wikifier.mention.rule.TMMTokenRule;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Use TMM rules to find mentions
 */

public class TrieRuleBasedME extends MentionExtractor {
  /**
   * Must have POS tagging enabled: init returns false without it, while the four-argument
   * constructor only logs a severe message.
   */
  private StanfordNLPSSplit ssplit;
  private W2CSQLTrie trie;
  private Connection conn;
  /**
   * Decides valid starts, valid ends and accepted mentions during the trie walk.
   */
  private TMMTokenRule rule;

  public TrieRuleBasedME() {
  }

  public TrieRuleBasedME(W2CSQLTrie trie, Connection conn, TMMTokenRule rule) {
    super();
    // Creates its own POS-enabled splitter.
    this.ssplit = new StanfordNLPSSplit(true);
    this.trie = trie;
    this.conn = conn;
    this.rule = rule;
  }

  public TrieRuleBasedME(StanfordNLPSSplit ssplit, W2CSQLTrie trie, Connection conn, TMMTokenRule rule) {
    super();
    this.ssplit = ssplit;
    if (!this.ssplit.posEnabled()) {
      logger.severe("ssplit does not have POS enabled, this is not acceptable.");
    }
    this.trie = trie;
    this.conn = conn;
    this.rule = rule;
  }

  public StanfordNLPSSplit getSsplit() {
    return ssplit;
  }

  public W2CSQLTrie getTrie() {
    return trie;
  }

  public Connection getConn() {
    return conn;
  }

  public void setSsplit(StanfordNLPSSplit ssplit) {
    this.ssplit = ssplit;
  }

  public void setTrie(W2CSQLTrie trie) {
    this.trie = trie;
  }

  public void setConn(Connection conn) {
    this.conn = conn;
  }

  @Override
  public boolean init(PipelineEnvironment env, Properties config) {
    if (!super.init(env, config)) {
      return false;
    }

    this.initialized = false;

    this.trie = (W2CSQLTrie) env.getResource(PipelineEnvResourcesType.TRIE);
    if (this.trie == null) {
      logger.severe("Cannot find " + PipelineEnvResourcesType.TRIE + " in environment.");
      return false;
    }

    // Takes the pooled entry for this threadId, naming the single TRIE_DB_CONN resource as the
    // fallback.
    this.conn = (Connection) env.getPoolResource(PipelineEnvResourcesType.TRIE_DB_CONN_POOL, threadId,
        PipelineEnvResourcesType.TRIE_DB_CONN);

    this.ssplit = (StanfordNLPSSplit) env.getPoolResource(PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL, threadId,
        PipelineEnvResourcesType.S_SENTENCE_SPLITER);

    // With no splitter in the environment, a new POS-enabled one is created for this instance.
    if (this.ssplit == null) {
      this.ssplit = new StanfordNLPSSplit(true);
    }

    if (!this.ssplit.posEnabled()) {
      logger.severe("ssplit does not have POS enabled, this is not acceptable.");
      return false;
    }

    // special model set
    if (config.containsKey("me.trieRuleBase.tokenRuleClass")) {
      // The rule class is loaded by name through its no-argument constructor and initialised with
      // the same environment and config; any failure makes init return false.
      try {
        this.rule = (TMMTokenRule) Class.forName(config.getProperty("me.trieRuleBase.tokenRuleClass"))
            .newInstance();
        this.rule.init(env, config);
      } catch (Exception e) {
        logger.severe("Cannot create TMMTokenRule class: " + config.getProperty("me.trieRuleBase.tokenRuleClass")
            + " from property: me.trieRuleBase.tokenRuleClass");
        e.printStackTrace();
        return false;
      }
    }

    // The default rule is created without a call to its init.
    if (this.rule == null) {
      this.rule = new CSNETMMTokenRule();
    }

    this.initialized = true;

    return true;
  }

  @Override
  public ArrayList<Mention> extractMention(String text) throws Exception {
    ArrayList<MentionTokenSpan> mentionSpans = this.processText(text);
    mentionSpans = removeOverlapExsitingLinks(mentionSpans);
    ArrayList<Mention> mentions = new ArrayList<Mention>();
    
    for (MentionTokenSpan span : mentionSpans) {
      // Mention text is cut straight from the input by the span's character offsets, so those
      // offsets must index into text.
      ArticleMention m = new ArticleMention(text.substring(span.getStartOffset(), span.getEndOffset()),
          span.getStartOffset(), span.getEndOffset());

      // set mention source
      span.setSource(currentBuckSource);

      mentions.add(m);
      
      // A zero for either limit skips the trie candidate query, and the mention is still returned
      // with an empty candidate list.
      if(candidateGlobalLimit==0 || candidateEachLimit==0) {
        m.setSourceSpan(span);
        m.setCandidates(new ArrayList<>());
        continue;
      }
      // save mention source and candidates
      HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet = this.trie.getAllCandidates(
          span.getSurfaceIds().toArray(new Integer[span.getSurfaceIds().size()]), candidateGlobalLimit, conn);
      m.setCandidates(TrieResultConverter.getCandidates(candidateSet, m,
          Tokenizer.convertTokensToString(span.getTokens()), candidateEachLimit, false));
      m.setSourceSpan(span);
    }

    return mentions;
  }

  /**
   * Splits the text into sentences and collects the rule-based trie matches of each sentence.
   */
  private synchronized ArrayList<MentionTokenSpan> processText(String text) throws SQLException {
    // split sentences
    ArrayList<MentionTokenSpan> mtSpans = new ArrayList<MentionTokenSpan>();

    // Sentences with no valid start, or no valid end after it, are skipped before any per-token
    // database lookups.
    for (TokenSpan span : this.ssplit.sentenceSplit(text)) {
      //first valid start
      int firstValidStart = rule.findFirstValidStart(span);
      if (firstValidStart == -1) {
        continue;
      }

      //check first valid end
      int firstValidEnd = rule.findFirstValidEnd(span, firstValidStart);

      if (firstValidEnd == -1) {
        continue;
      }

      // Edge ids must be set before ruleBasedTMM, which reads them from each token.
      mapEdgeIdTokens(span);

      mtSpans.addAll(ruleBasedTMM(span, firstValidStart));
    }

    return mtSpans;
  }

  /**
   * Looks up the trie edge id of each token; unknown tokens get a null edge id.
   */
  private void mapEdgeIdTokens(TokenSpan phrase) throws SQLException {
    for (int i = 0; i < phrase.getTokens().size(); i++) {
      TaggedToken t = (TaggedToken) phrase.getTokens().get(i);

      Integer edgeId = null;

      // Makes one lookup per token, by lower-cased token text, through the shared connection.
      edgeId = this.trie.getDba().mapEdge(t.getText().toLowerCase(), conn);

      // A -1 from the lookup is stored as null, so the walk treats both alike as a token with no
      // trie edge.
      if (edgeId != null && edgeId == -1) {
        edgeId = null;
      }

      t.setEdgeId(edgeId);
    }
  }

  /**
   * Walks the trie along the tokens of the phrase from the given start and collects the mentions found.
   */
  private ArrayList<MentionTokenSpan> ruleBasedTMM(TokenSpan phrase, int start) {
    ArrayList<MentionTokenSpan> matches = new ArrayList<MentionTokenSpan>();
    // Holds the root plus the node reached by each consumed token; makeMention pops it back from
    // the deepest node.
    Stack<Node<Byte, Integer, W2CSQLMentionNode>> currentPath = new Stack<Node<Byte, Integer, W2CSQLMentionNode>>();
    Node<Byte, Integer, W2CSQLMentionNode> currentNode = this.trie.getTrie().getRoot();
    currentPath.add(currentNode);
    int startMentionToken = 0;

    for (int iToken = start; iToken < phrase.getTokens().size(); iToken++) {
      TaggedToken tt = (TaggedToken) phrase.getTokens().get(iToken);

      // At the root, a match may begin only at a rule-valid start whose edge id is a child of the
      // root; otherwise the token is skipped.
      if (currentNode == this.trie.getTrie().getRoot()) {
        if (!rule.isValidStart(phrase, iToken)) {
          continue;
        } else if (tt.getEdgeId() == null || !currentNode.hasChild(tt.getEdgeId())) {
          continue;
        }
        startMentionToken = iToken;
      }

      if (tt.getEdgeId() != null && currentNode.hasChild(tt.getEdgeId())) {
        currentNode = currentNode.getChild(tt.getEdgeId());
        currentPath.push(currentNode);
      } else {
        // At the first token that cannot extend the path, the longest valid mention ending before
        // it is taken. Without one, scanning resumes one token after the failed start; with one,
        // it resumes right after the mention's last token.
        MentionTokenSpan mentionSpan = makeMention(currentPath, startMentionToken, iToken - 1, phrase);
        if (mentionSpan == null) {
          iToken = startMentionToken + 1;
        } else {
          iToken = mentionSpan.getTokens().get(mentionSpan.getTokens().size() - 1).getLocalIndex() + 1;
          matches.add(mentionSpan);
        }
        currentNode = this.trie.getTrie().getRoot();
        currentPath.clear();
        currentPath.push(currentNode);
        // Cancels the loop increment so the next pass reads the chosen restart token from the
        // root. Example: a path over tokens 0 to 2 fails at token 3. A mention over 0 to 2 sets
        // iToken to 3, this makes it 2, and the loop reads token 3. If only token 1's node ends an
        // entry, the mention covers 0 to 1 and token 2 is read again.
        --iToken;
      }
    }
    // Flushes a path still open at the sentence end; a path holding only the root yields null.
    MentionTokenSpan mentionSpan = makeMention(currentPath, startMentionToken, phrase.getTokens().size() - 1, phrase);
    if (mentionSpan != null) {
      matches.add(mentionSpan);
    }
    return matches;
  }

  /**
   * Starting from last node, backtrack and make a mention from longest possible path.
   */
  private MentionTokenSpan makeMention(Stack<Node<Byte, Integer, W2CSQLMentionNode>> path, int iStartMentionToken,
      int iTokenNode, TokenSpan phrase) {
    // iTokenNode is the index of the token whose edge led to the node just popped; each further
    // pop moves it back one token.
    Node<Byte, Integer, W2CSQLMentionNode> currentNode = path.pop();
    while (currentNode != this.trie.getTrie().getRoot()) {
      // Only nodes that end a trie entry at a rule-valid end token are tried, deepest first, so
      // the first one accepted by isValidMention is the longest.
      if (currentNode.getEndpoint() != null) {
        if (rule.isValidEnd(phrase, iTokenNode)) {
          // valid end
          W2CSQLMentionNode endPoint = currentNode.getEndpoint();
          // A subList view of the sentence's token list, from the start through iTokenNode
          // inclusive.
          List<Token> tokens = phrase.getTokens().subList(iStartMentionToken, iTokenNode + 1);
          MentionTokenSpan mention = new MentionTokenSpan(tokens.get(0).getStartOffset(),
              tokens.get(tokens.size() - 1).getEndOffset(), tokens, 0, endPoint.getMentionKeys(),
              endPoint.getNumberOfConcepts(), endPoint.getNumberOfLinks());
          if (rule.isValidMention(mention)) {
            if (iStartMentionToken == 0) {
              // Records the neighbouring tokens, with Token.START and Token.END at the sentence
              // edges.
              mention.setBefore(Token.START);
            } else {
              mention.setBefore(phrase.getTokens().get(iStartMentionToken - 1));
            }
            if (iTokenNode + 1 == phrase.getTokens().size()) {
              mention.setAfter(Token.END);
            } else {
              mention.setAfter(phrase.getTokens().get(iTokenNode + 1));
            }
            return mention;
          }
        }
      }
      // Stops before the token index goes negative.
      if (--iTokenNode < 0) {
        break;
      }
      currentNode = path.pop();
    }

    return null;
  }
}
