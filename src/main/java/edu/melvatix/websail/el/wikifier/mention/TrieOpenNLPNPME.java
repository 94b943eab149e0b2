/*
 * Finds candidate entity mentions by chunking each sentence with OpenNLP and looking up the
 * noun-phrase pieces in a SQL-backed trie. init(env, config) builds and loads the syntactic
 * analyzer from a config file and picks a database connection from the environment. An instance
 * made only through a constructor instead loads its models lazily on the first extractMention
 * call. extractMention detects sentences, and filterTokens turns each sentence into token lists
 * whose offsets are adjusted by the sentence start. Each list is then matched against the trie and
 * converted to Mention objects.
 */
package edu.melvatix.websail.el.wikifier.mention;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLCandidateExternalProbComparator;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLTrieComparatorImpl;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.TrieResultConverter;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.text.syntax.OpenNLPSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.Span;

/**
 * Mention detector based on Trie and OpenNLP. Noun phrase chunks found by OpenNLP in each sentence are
 * matched against the trie.
 */
public class TrieOpenNLPNPME extends TrieMentionExtractor {

  /**
   * Used for sentence detection, POS tagging and chunking; it must be set before extractMention
   * runs.
   */
  protected OpenNLPSyntacticAnalyzer sa;
  /**
   * Optional; when null, extractMention calls the trie lookup overload that takes no connection.
   */
  protected Connection conn;

  /**
   * Default Constructor
   */
  public TrieOpenNLPNPME() {
    initialized = false;
  }

  public TrieOpenNLPNPME(Tokenizer tokenizer, W2CSQLTrie newTrie, OpenNLPSyntacticAnalyzer sa) {
    super(tokenizer, newTrie);
    initialized = false;
    this.sa = sa;
  }

  public TrieOpenNLPNPME(Tokenizer tokenizer, W2CSQLTrie newTrie, OpenNLPSyntacticAnalyzer sa, Connection conn) {
    super(tokenizer, newTrie);
    initialized = false;
    this.sa = sa;
    this.conn = conn;
  }

  @Override
  public boolean init(PipelineEnvironment env, Properties config) {
    if (!super.init(env, config)) {
      return false;
    }

    // Reset so that a failed reload leaves the instance marked uninitialized; only the last step
    // sets it back to true.
    initialized = false;

    String openNLPConfigFile = null;
    if (config.containsKey("me.openNLPConfigFile")) {
      openNLPConfigFile = config.getProperty("me.openNLPConfigFile");
    }
    if (openNLPConfigFile == null) {
      logger.severe("me.openNLPConfigFile is not found");
      return false;
    }
    try {
      sa = new OpenNLPSyntacticAnalyzer(openNLPConfigFile, "en");
    } catch (Exception e1) {
      logger.severe("Cannot create OpenNLPSyntacticAnalyzer from config file: " + openNLPConfigFile);
      e1.printStackTrace();
      return false;
    }

    // With the singleton flag true, shared models are loaded once from the config file and the
    // analyzer is told to use them before its own init.
    if (config.containsKey("me.openNLPSingletonModel")
        && Boolean.parseBoolean(config.getProperty("me.openNLPSingletonModel"))) {
      try {
        // use singleton models, which will save loading time
        OpenNLPSyntacticAnalyzer.initSingletonModels(openNLPConfigFile);
        sa.setIsSingletonModels(true);
        sa.init();
      } catch (IOException e) {
        logger.severe("Cannot load OpenNLP Models from config file: " + openNLPConfigFile);
        e.printStackTrace();
        return false;
      }
    } else {
      try {
        sa.init();
      } catch (Exception e) {
        logger.severe("Cannot load OpenNLP Models from config file: " + openNLPConfigFile);
        e.printStackTrace();
        return false;
      }
    }

    // Each pipeline thread takes the pooled connection at its threadId; without a pool, the single
    // connection resource is used, and that may itself be null.
    Connection[] connPool = (Connection[]) env.getResource(PipelineEnvResourcesType.TRIE_DB_CONN_POOL);
    if (connPool == null) {
      conn = (Connection) env.getResource(PipelineEnvResourcesType.TRIE_DB_CONN);
    } else {
      conn = connPool[threadId];
    }

    initialized = true;
    return true;
  }

  public OpenNLPSyntacticAnalyzer getSyntacticAnalyzer() {
    return sa;
  }

  public void setSyntacticAnalyzer(OpenNLPSyntacticAnalyzer sa) {
    this.sa = sa;
  }

  public Connection getConn() {
    return conn;
  }

  public void setConn(Connection conn) {
    this.conn = conn;
  }

  /**
   * Lazy loader for instances built by a constructor. It turns checked model-loading failures into
   * IllegalStateException, so extractMention need not declare them.
   */
  private final void init() {
    try {
      this.sa.init();
    } catch (InvalidFormatException e) {
      e.printStackTrace();
      throw new IllegalStateException("Cannot load OpenNLP models", e);
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException("Cannot load OpenNLP models", e);
    }
    this.initialized = true;
  }

  /**
   * Returns the noun-phrase pieces of one sentence. Inside an NP chunk, a CC tag closes the
   * current piece, and an empty piece is dropped. A first token tagged DT, PRP, PRP$ or WDT is
   * skipped, as are later tokens whose tag starts with '-'. Non-NP chunks add nothing. Example: NP
   * "the cat and dog" tagged DT NN CC NN gives [cat] and [dog].
   */
  private ArrayList<ArrayList<Token>> filterTokens(Span s, String text) throws IOException {
    List<Token> tokens = super.tokenize(s.getCoveredText(text).toString());
    Tokenizer.adjustTokensOffset(tokens, s.getStart());
    String[] sentence = Tokenizer.convertTokensToStringArray(tokens);
    String[] tags = this.sa.tagPOS(sentence);
    Span[] chunks = this.sa.chunk(sentence, tags);
    ArrayList<ArrayList<Token>> fin = new ArrayList<ArrayList<Token>>();
    for (Span chunk : chunks) {
      ArrayList<Token> phrase = new ArrayList<Token>();
      // Counts positions since the chunk start or the last CC, skipped ones included, so only the
      // very first position is tested for a determiner or pronoun.
      int j = 0;
      for (int i = chunk.getStart(); i < chunk.getEnd(); i++) {
        if (chunk.getType().equals("NP") && tags[i].equals("CC")) {
          if (phrase.size() == 0) {
            continue;
          }
          fin.add(phrase);
          phrase = new ArrayList<Token>();
          j = 0;
          continue;
        } else if (chunk.getType().equals("NP")
            && ((j == 0 && !tags[i].equals("DT") && !tags[i].equals("PRP") && !tags[i].equals("PRP$") && !tags[i].equals("WDT"))
                || (j != 0 && tags[i].charAt(0) != '-'))) {
          // skip leading determiners/pronouns and punctuation inside the noun phrase
          phrase.add(tokens.get(i));
        }
        j++;
      }
      if (phrase.size() != 0) {
        fin.add(phrase);
      }
    }
    return fin;
  }

  @Override
  public ArrayList<Mention> extractMention(String text) throws IOException, SQLException {

    // Instances built by a constructor still have initialized false, so their models are loaded
    // here on first use.
    if (!this.initialized) {
      this.init();
    }

    ArrayList<Mention> mentions = new ArrayList<Mention>();

    Span[] sentences = this.sa.detectSentences(text);
    for (Span s : sentences) {
      ArrayList<ArrayList<Token>> nounPhrases = this.filterTokens(s, text);
      for (ArrayList<Token> phrase : nounPhrases) {
        // Phrase tokens are also adjusted by the inherited tokenOffset; a zero value skips this
        // pass.
        if (this.tokenOffset != 0) {
          Tokenizer.adjustTokensOffset(phrase, tokenOffset);
        }
        String[] words = Tokenizer.convertTokensToStringArray(phrase);
        // Candidates are ordered with this comparator and capped by candidateEachLimit per match
        // and candidateGlobalLimit overall.
        W2CSQLTrieComparatorImpl comparator = new W2CSQLCandidateExternalProbComparator();
        ArrayList<W2CSQLTrieMaximalMatch> trieResult = null;
        if (conn != null) {
          trieResult = this.trie.getMaximalMatchingCandidates(words, comparator, candidateEachLimit,
              candidateGlobalLimit, conn);
        } else {
          trieResult = this.trie.getMaximalMatchingCandidates(words, comparator, candidateEachLimit,
              candidateGlobalLimit);
        }
        // The phrase tokens, not the plain words, are passed so the resulting mentions keep their
        // text offsets.
        mentions.addAll(TrieResultConverter.getMentions(trieResult, phrase, candidateEachLimit));
      }
    }
    return mentions;
  }

}
