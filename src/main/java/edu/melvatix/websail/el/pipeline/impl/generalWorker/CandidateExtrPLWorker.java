/*
 * Attaches candidate entities to every mention in a Buck by querying a trie. execute walks each
 * unit's mention list and populateCandidates picks one of two lookups: by the surface ids of an
 * article mention's source span, or by the tokenized, lower-cased surface text. init must run
 * first to fetch the trie, tokenizer, database connection and optional title map from the
 * environment, and because pooled tokenizers and connections are chosen by threadId, setThreadId
 * has to be called before init. Per-mention and total candidate limits default to
 * GlobalSystemConfig values and can be overridden in init.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.TrieResultConverter;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.MentionTokenSpan;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.CandidatePLWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Logger;

public class CandidateExtrPLWorker implements CandidatePLWorker {
    public static final Logger logger = Logger.getLogger(CandidateExtrPLWorker.class.getName());

    /**
     * Used in init as the index into the tokenizer and connection pools, so each thread gets its
     * own entry.
     */
    protected int threadId = 0;
    protected W2CSQLTrie trie;
    protected Tokenizer tokenizer;
    protected Connection conn;

    /**
     * Passed to TrieResultConverter as the per-entry cap, while candidateGlobalLimit is handed to
     * the trie query itself.
     */
    protected int candidateEachLimit = GlobalSystemConfig.trieEachLimit;
    protected int candidateGlobalLimit = GlobalSystemConfig.trieGlobalLimit;
    /**
     * Optional map from title id to title text; when absent, candidates keep whatever title the
     * converter set.
     */
    protected HashMap<Integer, String> titleMap;

    @Override
    public ArrayList<Candidate> generateCandidates(Mention mention) {

        return null;

    }

    @Override
    public boolean execute(PipelineEnvironment env, Buck prev) {

        // Counts mentions over all units, not per unit, for the progress line and final log.
        int done = 0;

        for (BuckUnit unit : prev.units()) {
            ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);

            try {
                for (Mention mention : mentions) {
                    populateCandidates(mention);

                    done ++;
                    ProgressMonitor.loopInfo(done, 100, "\nThread #" + this.threadId + "\n");
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        logger.info("Done Candidate Extraction for " + done + " mentions");

        return true;
    }

    protected void populateCandidates(Mention mention) throws SQLException, IOException {
        boolean success = false;

        // article mentions with a source span are looked up by surface ids; everything else by surface text
        try {
            // A mention that is not an ArticleMention throws here and falls to the surface lookup,
            // as does an ArticleMention whose source span is null.
            ArticleMention m = (ArticleMention) mention;
            if (m.getSourceSpan() != null) {
                populateCandidatesFromSpan(m);
                success = true;
            }
        } catch (ClassCastException e) {
            // ignore
        }

        if (!success) {
            populateCandidatesFromSurface(mention);
        }
    }

    protected void populateCandidatesFromSpan(ArticleMention m) throws SQLException {
        MentionTokenSpan span = m.getSourceSpan();
        // The surface ids are copied into an Integer array because the trie query takes an array;
        // the span's tokens, joined into text, are passed to the converter as the surface string.
        HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet = trie.getAllCandidates(span.getSurfaceIds().toArray(new Integer[span.getSurfaceIds().size()]), candidateGlobalLimit, conn);
        m.setCandidates(TrieResultConverter.getCandidates(candidateSet, m, Tokenizer.convertTokensToString(span.getTokens()), candidateEachLimit, false));
        // update span
        m.setSourceSpan(span);
        if (this.titleMap != null) {
            for (Candidate c : m.getCandidates()) {
                // An id missing from the map gives a null title, since HashMap.get returns null.
                c.setTitle(this.titleMap.get(c.getTitleId()));
            }
        }
    }

    protected void populateCandidatesFromSurface(Mention mention) throws IOException, SQLException {
        final boolean debug = false;
        // lowcase is false here because the text is lower-cased just before the trie query, while
        // the converter receives the original case.
        String surfaceTokenCase = normalizeSurface(mention.getSurfaceForm(), this.tokenizer, false, debug);
        if (surfaceTokenCase == null) {
            return;
        }
        HashMap<String, TreeSet<W2CSQLCandidate>> trieCandidates = null;

        if (this.conn != null && this.trie.getDba() != null ) {
            // The surface is split on single spaces, so "New York" becomes the terms new and york;
            // the connection-based overload is used only when both the connection and the trie's
            // database accessor exist.
            trieCandidates = this.trie.getAllCandidates(surfaceTokenCase.toLowerCase().split(" "), this.candidateGlobalLimit, this.conn);
        } else {
            logger.info("Connection is null");
            trieCandidates = this.trie.getAllCandidates(surfaceTokenCase.toLowerCase().split(" "), this.candidateGlobalLimit);
        }

        if (trieCandidates == null || trieCandidates.size() == 0) {
            logger.warning("Cannot find candidate for surface " + mention.getSurfaceForm());
            // Sets an empty list rather than leaving null, so later workers that call size() on
            // the candidate list still work.
            mention.setCandidates(new ArrayList<Candidate>());
            return;
        }

        ArrayList<Candidate> candidates = TrieResultConverter.getCandidates(trieCandidates, mention, surfaceTokenCase,
                candidateEachLimit, debug);
        mention.setCandidates(candidates);
        // updated title
        if (this.titleMap != null) {
            for (Candidate c : candidates) {
                c.setTitle(this.titleMap.get(c.getTitleId()));
            }
        }
    }

    @Override
    public boolean init(PipelineEnvironment env, Properties config) {
        trie = (W2CSQLTrie) env.getResource(PipelineEnvResourcesType.TRIE);
        if (trie == null) {
            logger.severe(PipelineEnvResourcesType.TRIE + " cannot be found in the environment.");
            return false;
        }
        tokenizer = (Tokenizer) env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL,
                threadId, PipelineEnvResourcesType.TOKENIZER);
        if (tokenizer == null) {
            logger.severe(PipelineEnvResourcesType.TOKENIZER_POOL + " or " + PipelineEnvResourcesType.TOKENIZER + " cannot be found in the environment.");
            return false;
        }
        conn = (Connection) env.getPoolResource(PipelineEnvResourcesType.TRIE_DB_CONN_POOL,
                threadId, PipelineEnvResourcesType.TRIE_DB_CONN);
        titleMap = (HashMap<Integer, String>) env.getResource(PipelineEnvResourcesType.TITLE_MAP);

        if (config.containsKey("candEx.candidateEachLimit")) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException out of init.
            candidateEachLimit = Integer.parseInt(config.getProperty("candEx.candidateEachLimit"));
        }
        if (config.containsKey("candEx.candidateGlobalLimit")) {
            candidateGlobalLimit = Integer.parseInt(config.getProperty("candEx.candidateGlobalLimit"));
        }
        return true;
    }

    @Override
    public int getThreadId() {
        return threadId;
    }

    @Override
    public void setThreadId(int id) {
        threadId = id;
    }

    public void setWorkerConfig(Properties config) {
    }

    /**
     * Re-initializes the shared tokenizer with this surface, then joins its tokens with single
     * spaces; tokens New and York give "New York", and no tokens give an empty string unless debug
     * is on, in which case null is returned.
     */
    protected String normalizeSurface(String mSurface, Tokenizer t, boolean lowcase, boolean debug) throws IOException {
        t.initialize(mSurface);
        String [] sentence = Tokenizer.convertTokensToStringArray(t.getAllTokens());
        String surfaceToken = "";

        if (debug && sentence.length < 1) {
            System.out.println("surface "+mSurface+" has no token!");
            return null;
        }
        for(String s:sentence) {
            surfaceToken += s + " ";
        }

        surfaceToken = surfaceToken.trim();
        if (lowcase) {
            surfaceToken = surfaceToken.toLowerCase();
        }
        return surfaceToken;
    }

    @Override
    public boolean close(PipelineEnvironment env, Properties config) {
        return true;
    }
}
