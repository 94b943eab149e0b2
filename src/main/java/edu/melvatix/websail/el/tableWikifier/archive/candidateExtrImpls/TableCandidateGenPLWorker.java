/*
 * Attaches trie candidates to every table mention in a buck. execute takes the trie from the
 * pipeline environment and queries it with each mention's surface split on spaces. It also
 * tokenizes the same surface into a space-joined string, and TrieResultConverter combines both
 * into the candidate list stored back on the mention. The trie must already be registered as the
 * TRIE resource, and the buck must be a WikiTableBuck. The only state kept is the thread id.
 */
package edu.melvatix.websail.el.tableWikifier.archive.candidateExtrImpls;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.TrieResultConverter;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.CandidatePLWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.pipelineImpls.buck.WikiTableBuck;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Get candidates from the trie for each table mention.
 */
@Deprecated
public class TableCandidateGenPLWorker implements CandidatePLWorker {
  /**
   * Stays -1 until the pipeline calls setThreadId.
   */
  protected int threadId = -1;

  @Override
  public ArrayList<Candidate> generateCandidates(Mention mention) {
    return null;
  }

  @Override
  public boolean execute(PipelineEnvironment env, Buck buck) {
    // The cast fails with a ClassCastException if the TRIE resource is not a W2CSQLTrie.
    final W2CSQLTrie trie = (W2CSQLTrie) env.getResource(PipelineEnvResourcesType.TRIE);
    final ArrayList<TableMention> tableMentions = ((WikiTableBuck)buck).<TableMention>get(BuckUnitTypes.TableMentionsBUT.class);
    // One tokenizer serves every mention in this call, because normalizeSurface re-initializes it
    // with each new surface.
    final Tokenizer tokenizer = new StanfordNLPTokenizer();
    // Always true here, so a surface with no tokens is printed and yields null, and the converter
    // also gets the debug flag.
    boolean debug = true;

    try {
      for (final TableMention mention: tableMentions) {
        // Splitting on a single space keeps empty tokens, so "New  York" with two spaces becomes
        // ["New", "", "York"]; the global limit caps the lookup.
        final HashMap<String, TreeSet<W2CSQLCandidate>> trieCandidates = trie.getAllCandidates(mention.getSurfaceForm().split(" "), GlobalSystemConfig.trieGlobalLimit);
        // lowcase is false, so the normalized surface keeps its original case.
        final String surfaceTokenCase = normalizeSurface(mention.getSurfaceForm(), tokenizer, false, debug);
        final ArrayList<Candidate> candidates = TrieResultConverter.getCandidates(trieCandidates, mention, surfaceTokenCase, GlobalSystemConfig.trieGlobalLimit, debug);
        mention.setCandidates(candidates);
      }
      // Reached only after every mention has received its candidate list.
      return true;
    } catch (final SQLException e) {
      e.printStackTrace();
    } catch (final IOException e) {
      e.printStackTrace();
    }

    // Returns false only when a query or tokenization failure stopped the loop.
    return false;
  }

  @Override
  public boolean init(PipelineEnvironment env, Properties config) {
    return true;
  }

  @Override
  public int getThreadId() {
    return threadId;
  }

  @Override
  public void setThreadId(int id) {
    this.threadId = id;
  }

  private String normalizeSurface(final String mSurface, final Tokenizer t, final boolean lowcase, boolean debug) throws IOException {

    // Re-initializing loads the new surface into the shared tokenizer, dropping the tokens of the
    // previous one.
    t.initialize(mSurface);
    final String[] sentence = Tokenizer.convertTokensToStringArray(t.getAllTokens());
    String surfaceToken = "";
    // The empty-token check runs only when debug is set; otherwise an empty surface falls through
    // and becomes "".
    if (debug && sentence.length < 1) {
      System.out.println("surface " + mSurface + " has no token!");
      return null;
    }
    // Joins the tokens with single spaces, so tokens "a" and "b" give "a b " and then "a b" after
    // trim.
    for (final String s : sentence) {
      surfaceToken += s + " ";
    }
    surfaceToken = surfaceToken.trim();

    if (lowcase)
      surfaceToken = surfaceToken.toLowerCase();
    return surfaceToken;
  }


  @Override
  public boolean close(PipelineEnvironment env, Properties tcPag) {
    return true;
  }
}
