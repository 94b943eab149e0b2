package edu.melvatix.websail.el.adapter.wikapidia;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.W2CSQLWebServiceTrie;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.mention.TrieMentionExtractor;
import edu.melvatix.websail.el.wikifier.mention.TrieOpenNLPNPME;
import edu.melvatix.websail.el.wikifier.mention.WikiMentionExtractor;
import edu.melvatix.websail.el.wikifier.text.syntax.OpenNLPSyntacticAnalyzer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class provides an interface for accessing mentions and their candidates
 * as well as for adding new mentions and candidates to the tables.
 *
 * The schema of the mentions database (and corresponding SQL commands) is
 * specific to the MySQL flavor of SQL.
 *
 * The tables used by this adapter need to be initialized before usage.
 */
@Deprecated
public class UniversalMentionAdapter {

    /**
     * Lookups read keys of the form code_<lang> and expect an integer value.
     */
    private Properties langCodes;  // properties file mapping langs to ints
    private Connection mentionConn;    // sql connection to mention database
    private Connection candidateConn;  // sql connection to candidate database
    private UniversalArticleAdapter uaa;// reads article data
    private PreparedStatement batchMentionPS;   // utilized for batch inserts
    private PreparedStatement batchCandidatePS; // utilized for batch inserts
    /**
     * Only the constructors that take a syntactic-analyzer config set this. With the other two it
     * stays null, and extractMentions hands that null to TrieOpenNLPNPME.
     */
    private OpenNLPSyntacticAnalyzer sa;

    /** Constructs a UniversalMentionAdapter object from the provided objects */
    public UniversalMentionAdapter(final Connection mentionConn,
            final Connection candidateConn, final String langCodeFile,
            final String saConfigFile, final UniversalArticleAdapter uaa)
            throws IOException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        this.langCodes = new Properties();
        try (FileInputStream in = new FileInputStream(langCodeFile)) {
            this.langCodes.load(in);
        }
        this.mentionConn = mentionConn;
        this.candidateConn = candidateConn;
        this.uaa = uaa;
        this.batchMentionPS = null;
        this.sa = new OpenNLPSyntacticAnalyzer(saConfigFile, "en");
    }

    /** Constructs a UniversalMentionAdapter object from the provided objects */
    public UniversalMentionAdapter(final Connection mentionConn,
            final Connection candidateConn, final InputStream langCodeFile,
            final InputStream saConfigFile, final UniversalArticleAdapter uaa)
            throws IOException, InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        this.langCodes = new Properties();
        this.langCodes.load(langCodeFile);
        this.mentionConn = mentionConn;
        this.candidateConn = candidateConn;
        this.uaa = uaa;
        this.batchMentionPS = null;
        this.sa = new OpenNLPSyntacticAnalyzer(saConfigFile, "en");
    }

    /** Constructs a UniversalMentionAdapter object from the provided objects */
    public UniversalMentionAdapter(final Connection mentionConn,
            final Connection candidateConn, final String langCodeFile,
            final UniversalArticleAdapter uaa) throws IOException,
            InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        this.langCodes = new Properties();
        try (FileInputStream in = new FileInputStream(langCodeFile)) {
            this.langCodes.load(in);
        }
        this.mentionConn = mentionConn;
        this.candidateConn = candidateConn;
        this.uaa = uaa;
        this.batchMentionPS = null;
    }

    /** Constructs a UniversalMentionAdapter object from the provided objects */
    public UniversalMentionAdapter(final Connection mentionConn,
            final Connection candidateConn, final InputStream langCodeFile,
            final UniversalArticleAdapter uaa) throws IOException,
            InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        this.langCodes = new Properties();
        this.langCodes.load(langCodeFile);
        this.mentionConn = mentionConn;
        this.candidateConn = candidateConn;
        this.uaa = uaa;
        this.batchMentionPS = null;
    }

    /**
     * Returns a list of all wapi_links that have locations and are within the
     * provided article offsets
     */
    public ArrayList<Mention> getWikiLinkMentions(final String lang,
            final int pageId, final int startOffset, final int endOffset)
            throws SQLException, IOException {
        final ArrayList<Mention> mentions = new ArrayList<>();

        // query wapi_links
        final int langCode = Integer.parseInt(this.langCodes
                .getProperty("code_" + lang));
        final PreparedStatement ps = this.mentionConn
                .prepareStatement(GET_MENTIONS_SQL_LINKS);
        ps.setInt(1, langCode);
        ps.setInt(2, pageId);
        ps.setInt(3, startOffset);
        ps.setInt(4, endOffset);

        ResultSet result = ps.executeQuery();

        final String plaintext = this.uaa.getPlainTextArticle(lang, pageId);

        // iterate over query results
        while (result.next()) {
            // Load mention data from the result set
            final int targetId = result.getInt("end");
            final String targetTitle = result.getString("end_title_rawformat");
            final WikiTitle title = new WikiTitle(targetId, targetTitle);
            final int mStartOffset = result.getInt("location");
            final int mEndOffset = result.getInt("end_location");
            // Offsets index the plain text returned by the article adapter. A link ending past
            // that text makes substring throw; the whole-article range used by extractMentions
            // keeps end_location within the text length.
            final String surfaceForm = plaintext.substring(mStartOffset,
                    mEndOffset);
            final Mention mention = new ArticleMention(surfaceForm,
                    mStartOffset, mEndOffset, title);

            mentions.add(mention);
        }

        result.close();
        ps.close();

        return mentions;
    }

    /**
     * Extracts and stores mentions of the article using the given trie and the
     * article's link mentions from the database
     */
    public ArrayList<Mention> extractMentions(final String lang,
            final int pageId, final W2CSQLTrie trie) throws Exception {
        return extractMentions(lang, pageId, null, trie);
    }

    /**
     * Extracts and stores mentions of the article using the default trie and
     * the article's link mentions from the database
     */
    public ArrayList<Mention> extractMentions(final String lang,
            final int pageId) throws Exception {
        return extractMentions(lang, pageId, null, null);
    }

    /**
     * Extracts and stores mentions of the article using the default trie; the
     * link mentions may be passed to avoid having to query the db for them
     */
    public ArrayList<Mention> extractMentions(final String lang,
            final int pageId, ArrayList<Mention> links) throws Exception {
        return extractMentions(lang, pageId, links, null);
    }

    /**
     * Extracts and stores mentions of the article; the link mentions may be
     * passed to avoid having to query the db for them, and a null trie falls
     * back to the web service trie
     */
    public ArrayList<Mention> extractMentions(final String lang,
            final int pageId, ArrayList<Mention> links, W2CSQLTrie trie)
            throws Exception {
        // A null trie falls back to a new web service trie on every call.
        if (trie == null) {
            trie = new W2CSQLWebServiceTrie();
        }

        // setup
        final Tokenizer t = new LuceneStandardTokenizer();
        final TrieMentionExtractor tme = new TrieOpenNLPNPME(t, trie, sa);
        tme.setCandidateEachLimit(10);
        tme.setCandidateGlobalLimit(10);
        final WikiMentionExtractor wiki = new WikiMentionExtractor(tme);

        final String plaintext = this.uaa.getPlainTextArticle(lang, pageId);

        if (links == null) {
            // Without supplied links, every qualifying stored link of the article is used,
            // covering offsets 0 to the plain-text length.
            links = getWikiLinkMentions(lang, pageId, 0, plaintext.length());
        }

        final ArrayList<Mention> mentions = wiki.extractWikiMention(plaintext,
                links);

        // Extracted mentions are written at once, so extracting the same article twice produces
        // rows that collide with the unique key from the first run.
        insertMentions(lang, pageId, mentions);

        return mentions;
    }

    /** This method returns a specific mention. */
    public Mention getMention(final String lang, final int pageId,
            final int startOffset, final int endOffset) throws SQLException {
        // Stays null when no stored mention has exactly these offsets. The unique key on (lang,
        // start, location, end_location) allows at most one match.
        Mention m = null;

        // query for all mentions where the offsets correspond to those passed
        final int langCode = Integer.parseInt(this.langCodes
                .getProperty("code_" + lang));
        PreparedStatement ps = this.mentionConn
                .prepareStatement(GET_MENTION_SQL);
        ps.setInt(1, langCode);
        ps.setInt(2, pageId);
        ps.setInt(3, startOffset);
        ps.setInt(4, endOffset);

        ResultSet result = ps.executeQuery();

        // iterate over query results
        while (result.next()) {
            // Load mention data from the result set
            final Integer targetId = result.getObject("end") == null ? null
                    : Integer.valueOf(result.getObject("end").toString());
            final String targetTitle = (String) result.getObject("end_title");
            WikiTitle title = null;
            if (targetId != null) {
                title = new WikiTitle(targetId, targetTitle);
            }
            final int mStartOffset = result.getInt("location");
            final int mEndOffset = result.getInt("end_location");
            final String surfaceForm = result.getString("surface_form");
            final Mention mention = new ArticleMention(surfaceForm,
                    mStartOffset, mEndOffset, title);

            m = mention;
        }

        result.close();
        ps.close();
        ps = null;
        result = null;

        return m;
    }

    /** This method returns a specific mention. */
    public Mention getMention(final int autoId) throws SQLException {
        // Stays null when no row has this id; the id is the primary key, so at most one row
        // matches.
        Mention m = null;
        // query for the mention with the given id
        PreparedStatement ps = this.mentionConn
                .prepareStatement(GET_MENTION_SQL_ID);
        ps.setInt(1, autoId);

        ResultSet result = ps.executeQuery();

        // iterate over query results
        while (result.next()) {
            // Load mention data from the result set
            final Integer targetId = result.getObject("end") == null ? null
                    : Integer.valueOf(result.getObject("end").toString());
            final String targetTitle = (String) result.getObject("end_title");
            WikiTitle title = null;
            if (targetId != null) {
                title = new WikiTitle(targetId, targetTitle);
            }
            final int mStartOffset = result.getInt("location");
            final int mEndOffset = result.getInt("end_location");
            final String surfaceForm = result.getString("surface_form");
            final Mention mention = new ArticleMention(surfaceForm,
                    mStartOffset, mEndOffset, title);

            m = mention;
        }

        result.close();
        ps.close();
        ps = null;
        result = null;

        return m;
    }

    /**
     * Returns an arraylist of all mentions in the given article within
     * specified text offset range. Creates and inserts a set of if none are
     * found in the db and extract parameter is true.
     */
    public ArrayList<Mention> getMentions(final String lang, final int pageId,
            final int startOffset, final int endOffset, final boolean extract)
            throws Exception {
        ArrayList<Mention> mentions = getMentions(lang, pageId, true,
                startOffset, endOffset);

        // Extraction runs only when the article holds no stored mentions at all and extract is
        // true.
        if (mentions.size() == 0 && extract
                && getMentions(lang, pageId, false, 0, Integer.MAX_VALUE).isEmpty()) {
            mentions = extractMentions(lang, pageId);
        }

        // Queries again even after extraction, so the result is limited to the requested range and
        // ordered by id. The extracted list covers the whole article and only serves to fill the
        // table.
        return getMentions(lang, pageId, true, startOffset, endOffset);
    }

    /**
     * Returns an arraylist of all mentions in the given article within
     * specified text offset range, ordered by id
     */
    public ArrayList<Mention> getMentions(final String lang, final int pageId,
            final int startOffset, final int endOffset) throws SQLException,
            IOException, ClassNotFoundException {
        // Always ordered by id; use the five-argument overload with order=false to skip the ORDER
        // BY.
        return getMentions(lang, pageId, true, startOffset, endOffset);
    }

    /**
     * Returns an arraylist of all mentions in the given article within
     * specified text offset range
     */
    public ArrayList<Mention> getMentions(final String lang, final int pageId,
            final boolean order, final int startOffset, final int endOffset)
            throws SQLException, IOException, ClassNotFoundException {
        final ArrayList<Mention> mentions = new ArrayList<>();

        // query for all mentions corresponding to the given article
        final int langCode = Integer.parseInt(this.langCodes
                .getProperty("code_" + lang));
        String sql = GET_MENTIONS_SQL;
        if (order) {
            // GET_MENTIONS_SQL ends without a semicolon so this clause can be appended. Without
            // it, the row order is whatever MySQL returns.
            sql += " ORDER BY autoinc_id_num;";
        }
        final PreparedStatement ps = this.mentionConn.prepareStatement(sql);
        ps.setInt(1, langCode);
        ps.setInt(2, pageId);
        ps.setInt(3, startOffset);
        ps.setInt(4, endOffset);

        ResultSet result = ps.executeQuery();

        // iterate over query results
        while (result.next()) {
            // Load mention data from the result set
            final Integer targetId = result.getObject("end") == null ? null
                    : Integer.valueOf(result.getObject("end").toString());
            final String targetTitle = (String) result.getObject("end_title");
            WikiTitle title = null;
            if (targetId != null) {
                title = new WikiTitle(targetId, targetTitle);
            }
            final int mStartOffset = result.getInt("location");
            final int mEndOffset = result.getInt("end_location");
            final String surfaceForm = result.getString("surface_form");
            final Mention mention = new ArticleMention(surfaceForm,
                    mStartOffset, mEndOffset, title);
            mentions.add(mention);
        }

        result.close();
        ps.close();

        return mentions;
    }

    /**
     * Returns an arraylist of all candidates of the given mention. lexWeight
     * names the lexical similarity column suffix (e.g raw, adapt2, idf, ridf)
     * and offset selects the four values read from it. Candidates with NaN
     * lexical values are skipped.
     */
    public ArrayList<Candidate> getCandidates(final int mentionId,
            final String lexWeight, final int offset) throws SQLException,
            IOException {
        final ArrayList<Candidate> candidates = new ArrayList<>();

        // perform query of candidates with matching mention ID
        final PreparedStatement ps = this.candidateConn
                .prepareStatement(GET_CANDIDATES_SQL);
        ps.setInt(1, mentionId);

        final ResultSet result = ps.executeQuery();

        // iterate over result of the query
        while (result.next()) {
            // get all fields from the database and place in candidate object
            final int titleId = result.getInt("title_id");
            final int rank = result.getInt("prob_rank");
            final String title = result.getString("title");
            // The probabilities blob must hold at least six doubles. Insertion writes the whole
            // probability feature, so only its first six values come back here.
            final Double[] p = asDoubles(result.getBytes("probabilities"), 6);

            // A lex_sim blob holds 12 doubles, three sets of four, in the order asBytes wrote
            // them. offset picks the first value of the set to return, so any offset above 8 runs
            // past the array. For example, offset 4 returns stored doubles 4-7, which came from
            // indices 16-19 of the inserted lexical feature.
            final Double[] lex = asDoubles(
                    result.getBytes("lex_sim_" + lexWeight), 12);
            boolean isNaN = false;
            final Double[] lexNorm = new Double[4];
            for (int i = 0; i < 4; i++) {
                lexNorm[i] = lex[offset + i];
                if (Double.isNaN(lexNorm[i])) {
                    isNaN = true;
                }
            }

            final Double[] fLex = asDoubles(
                    result.getBytes("f_lex_sim_" + lexWeight), 12);
            final Double[] fLexNorm = new Double[4];
            for (int i = 0; i < 4; i++) {
                fLexNorm[i] = fLex[offset + i];
                if (Double.isNaN(fLexNorm[i])) {
                    isNaN = true;
                }
            }

            // A candidate with a NaN in either selected four-value slice is left out of the result
            // entirely, not returned with partial features.
            if (isNaN) {
                continue;
            }

            // getDouble yields 0.0 for a NULL column, so missing scores read as zero.
            final Double ftNGram = result.getDouble("ft_ngram");
            final Double score = result.getDouble("context_score");

            final Boolean isTitle = result.getBoolean("is_title");
            final Boolean isLastName = result.getBoolean("is_lastname");
            final Boolean isMatch = result.getBoolean("is_exact_match");

            final Candidate c = new Candidate(titleId, title);
            c.setProbabilityFeatures(p);
            c.setLexicalFeature(lexNorm);
            c.setFixedLexicalFeature(fLexNorm);
            c.setIsTitle(isTitle);
            c.setIsMentionExact(isMatch);
            c.setContextScore(score);
            c.setProbabilityRank(rank);
            c.setFtNgramFeature(ftNGram);

            candidates.add(c);
        }

        result.close();
        ps.close();

        return candidates;
    }

    /**
     * Inserts mention into database and returns the update count. lang is a
     * string that is mapped to an int via the language code properties
     */
    public int insertMention(final String lang, final int pageId,
            final Mention m) throws SQLException, IOException {
        final PreparedStatement ps = prepareStatementForInsertMention(lang,
                pageId, m);
        final int result = ps.executeUpdate();

        ps.close();
        return result;
    }

    /** Inserts arraylist of mentions into the database */
    public void insertMentions(final String lang, final int pageId,
            final ArrayList<Mention> mentions) throws SQLException, IOException {
        PreparedStatement ps = this.mentionConn
                .prepareStatement(INSERT_MENTION_SQL);

        // add each mention to the batch
        for (final Mention m : mentions) {
            // One statement is reused: each iteration overwrites every parameter it sets before
            // addBatch, and the whole list goes out in a single executeBatch. An empty list
            // executes an empty batch.
            ps = prepareStatementForInsertMention(lang, pageId, m, ps);
            ps.addBatch();
        }

        // execute the batch
        ps.executeBatch();
        ps.clearBatch();
        ps.close();
    }

    /**
     * Inserts mention into the appropriate batch insert manager. If using this
     * method, be sure to call either closeBatch(), executeBatch(), or reuse the
     * adapter instead of closing
     */
    public void insertMentionIntoBatch(final String lang, final int pageId,
            final Mention m) throws SQLException, IOException {
        // The first call prepares the statement on the mention connection, and later calls reuse
        // it. Rows accumulate until executeBatch or closeBatch sends them.
        if (this.batchMentionPS == null) {
            this.batchMentionPS = prepareStatementForInsertMention(lang,
                    pageId, m);
        } else {
            this.batchMentionPS = prepareStatementForInsertMention(lang,
                    pageId, m, this.batchMentionPS);
        }
        this.batchMentionPS.addBatch();
    }

    /** Inserts candidate into database */
    public void insertCandidate(final int mentionId, final Candidate c)
            throws SQLException, IOException {
        final PreparedStatement ps = prepareStatementForInsertCandidate(
                mentionId, c);
        ps.executeUpdate();
        ps.close();
    }

    /** Inserts arraylist of candidates into the database */
    public void insertCandidates(final int mentionId,
            final ArrayList<Candidate> candidates) throws SQLException,
            IOException {
        PreparedStatement ps = this.candidateConn
                .prepareStatement(INSERT_CANDIDATE_SQL);

        // add each candidate to the batch
        for (final Candidate c : candidates) {
            // Same reuse as for mentions: the parameters are overwritten for each candidate, then
            // everything is sent in one batch.
            ps = prepareStatementForInsertCandidate(mentionId, c, ps);
            ps.addBatch();
        }

        // execute the batch
        ps.executeBatch();
        ps.clearBatch();
        ps.close();
    }

    /**
     * Inserts candidate into the appropriate batch insert manager. If using
     * this method, be sure to call either closeBatch(), executeBatch(), or
     * reuse the adapter instead of closing
     */
    public void insertCandidateIntoBatch(final int mentionId, final Candidate c)
            throws SQLException, IOException {
        // The first call prepares the statement on the candidate connection, and later calls reuse
        // it until closeBatch.
        if (this.batchCandidatePS == null) {
            this.batchCandidatePS = prepareStatementForInsertCandidate(
                    mentionId, c);
        } else {
            this.batchCandidatePS = prepareStatementForInsertCandidate(
                    mentionId, c, this.batchCandidatePS);
        }
        this.batchCandidatePS.addBatch();
    }

    /**
     * Executes the current insert batches without closing the prepared
     * statements (mentions first candidates second)
     */
    public void executeBatch() throws SQLException {
        // Mentions run first because candidate rows carry a foreign key to the mention table's
        // autoinc_id_num.
        if (this.batchMentionPS != null) {
            this.batchMentionPS.executeBatch();
        }
        if (this.batchCandidatePS != null) {
            this.batchCandidatePS.executeBatch();
        }
    }

    /** Executes and closes the current mention and candidate insert batches */
    public void closeBatch() throws SQLException {
        if (this.batchMentionPS != null) {
            this.batchMentionPS.executeBatch();
            this.batchMentionPS.close();
            // Resetting the field makes the next insertMentionIntoBatch call prepare a fresh
            // statement instead of using the closed one.
            this.batchMentionPS = null;
        }
        if (this.batchCandidatePS != null) {
            this.batchCandidatePS.executeBatch();
            this.batchCandidatePS.close();
            // Resetting the field makes the next insertCandidateIntoBatch call prepare a fresh
            // statement.
            this.batchCandidatePS = null;
        }
    }

    /**
     * Returns the same passed prepared statement with appropriate fields set
     * for the given mention.
     */
    private PreparedStatement prepareStatementForInsertMention(
            final String lang, final int pageId, final Mention m,
            final PreparedStatement ps) throws SQLException, IOException {
        final int langCode = Integer.parseInt(this.langCodes
                .getProperty("code_" + lang));

        // Mention rows use `start` for the page id, `end` and `end_title` for the gold target, and
        // `location` and `end_location` for character offsets in the plain text. For example, a
        // mention at 100-107 of page 5 is stored with start=5, location=100, end_location=107.
        ps.setInt(1, langCode);
        ps.setInt(2, pageId);

        // A mention without a gold annotation stores NULL target columns, which the getMention
        // methods read back as a null WikiTitle.
        if(m.getGoldAnnotation() == null) {
            ps.setNull(3, java.sql.Types.INTEGER);
            ps.setNull(4, java.sql.Types.VARCHAR);
        } else {
            ps.setInt(3, m.getGoldAnnotation().getTitleId());
            ps.setString(4, m.getGoldAnnotation().getTitle());
        }

        ps.setString(5, m.getSurfaceForm());
        ps.setInt(6, m.getStartOffset());
        ps.setInt(7, m.getEndOffset());
        ps.setNull(8, java.sql.Types.VARCHAR);
        ps.setNull(9, java.sql.Types.BLOB);

        return ps;
    }

    /**
     * Prepares a fresh statement for the insertion of the given mention and
     * returns it.
     */
    private PreparedStatement prepareStatementForInsertMention(
            final String lang, final int pageId, final Mention m)
            throws SQLException, IOException {
        final PreparedStatement ps = this.mentionConn
                .prepareStatement(INSERT_MENTION_SQL);
        return prepareStatementForInsertMention(lang, pageId, m, ps);
    }

    /**
     * Returns the same passed prepared statement with appropriate fields set
     * for the given candidate.
     */
    private PreparedStatement prepareStatementForInsertCandidate(
            final int mention_id, final Candidate c, final PreparedStatement ps)
            throws SQLException, IOException {
        ps.setInt(1, c.getTitleId());
        ps.setString(2, c.getTitle());
        // Probabilities are written once in full: one set whose length equals the array length.
        ps.setBytes(3, asBytes(c.getProbabilityFeature(), 0,
                c.getProbabilityFeature().length, 1,
                c.getProbabilityFeature().length));

        ps.setInt(4, c.getProbabilityRank());
        ps.setDouble(5, c.getContextScore());

        // Each lexical column takes one 4-wide slice from each of three 16-wide sets. Here that is
        // indices 0-3, 16-19 and 32-35, giving 12 doubles (96 bytes), so the array needs at least
        // 36 values. The idf, ridf and adapt2 columns take slices 4-7, 8-11 and 12-15 of each set.
        ps.setBytes(6, asBytes(c.getLexicalFeature(), 0, 4, 3, 16));

        // Columns 7-9 get a slice only when the lexical feature is long enough, and NULL
        // otherwise. getCandidates cannot decode a NULL blob for the weighting it asks for.
        if (c.getLexicalFeature().length >= 8) {
            ps.setBytes(
                    7,
                    asBytes(c.getLexicalFeature(), 4, 8, 3, 16));
        } else {
            ps.setBytes(7, null);
        }

        if (c.getLexicalFeature().length >= 12) {
            ps.setBytes(
                    8,
                    asBytes(c.getLexicalFeature(), 8, 12, 3, 16));
        } else {
            ps.setBytes(8, null);
        }

        if (c.getLexicalFeature().length >= 16) {
            ps.setBytes(
                    9,
                    asBytes(c.getLexicalFeature(), 12, 16, 3, 16));
        } else {
            ps.setBytes(9, null);
        }

        // The fixed lexical feature uses the same three-set, 16-wide layout as the lexical
        // feature, so this needs at least 36 values as well.
        ps.setBytes(10, asBytes(c.getFixedLexicalFeature(), 0, 4, 3, 16));

        if (c.getLexicalFeature().length >= 8) {
            ps.setBytes(
                    11,
                    asBytes(c.getFixedLexicalFeature(), 4, 8, 3, 16));
        } else {
            ps.setBytes(11, null);
        }

        if (c.getLexicalFeature().length >= 12) {
            ps.setBytes(
                    12,
                    asBytes(c.getFixedLexicalFeature(), 8, 12, 3, 16));
        } else {
            ps.setBytes(12, null);
        }

        if (c.getLexicalFeature().length >= 16) {
            ps.setBytes(
                    13,
                    asBytes(c.getFixedLexicalFeature(), 12, 16, 3, 16));
        } else {
            ps.setBytes(13, null);
        }

        ps.setDouble(14, c.getFtNgramFeature());
        ps.setBoolean(15, c.getIsTitle());
        ps.setNull(16, java.sql.Types.BIT);
        ps.setBoolean(17, c.getIsMentionExact());
        ps.setInt(18, mention_id);

        return ps;
    }

    /**
     * Prepares a fresh statement for the insertion of the given candidate and
     * returns it.
     */
    private PreparedStatement prepareStatementForInsertCandidate(
            final int mention_id, final Candidate c) throws SQLException,
            IOException {
        final PreparedStatement ps = this.candidateConn
                .prepareStatement(INSERT_CANDIDATE_SQL);
        return prepareStatementForInsertCandidate(mention_id, c, ps);
    }

    /**
     * Returns the values from start to end of each of numSet sets of
     * setLength values as an array of bytes
     */
    private byte[] asBytes(final Double[] values, final int start,
            final int end, final int numSet, final int setLength)
            throws IOException {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final DataOutputStream dout = new DataOutputStream(bout);

        // For example, start 4, end 8, numSet 3 and setLength 16 write values 4-7, 20-23 and
        // 36-39, in that order. DataOutputStream stores each as 8 big-endian bytes, which is the
        // format asDoubles reads back.
        for (int j = 0; j < numSet; j++) {
            for (int i = start; i < end; i++) {
                dout.writeDouble(values[i + (setLength * j)]);
            }
        }

        dout.close();
        final byte[] asBytes = bout.toByteArray();
        return asBytes;
    }

    /** Returns passed bytes as an array of doubles of specified size */
    private Double[] asDoubles(final byte[] asBytes, final int size)
            throws IOException {
        final Double[] dubs = new Double[size];
        final ByteArrayInputStream bin = new ByteArrayInputStream(asBytes);
        final DataInputStream din = new DataInputStream(bin);

        // Reads exactly size doubles and ignores any trailing bytes. A blob shorter than size * 8
        // bytes ends in EOFException, and a NULL column gives a null array, on which creating the
        // stream throws NullPointerException.
        for (int i = 0; i < dubs.length; i++) {
            dubs[i] = din.readDouble();
        }

        return dubs;
    }

    /** Drops and creates the mention table on the connection */
    public static void initializeMentionTable(final Connection conn)
            throws SQLException {

        // The candidate table's foreign key references this table. MySQL refuses this drop while
        // that table exists, and initializeCandidateTable can only create it once this table is in
        // place.
        final String dropSql = "DROP TABLE IF EXISTS `" + MENTION_TABLE_NAME
                + "`;";
        final String createSql = "CREATE TABLE `" + MENTION_TABLE_NAME + "` "
                + "(" + " `lang` smallint(5) unsigned NOT NULL, "
                + " `start` int(10) unsigned NOT NULL, "
                + " `end` int(10) unsigned, "
                + " `end_title` varchar(256) COLLATE utf8_bin, "
                + " `surface_form` varchar(256) COLLATE utf8_bin, "

                + " `location` int(10) unsigned DEFAULT NULL, "
                + " `end_location` int(10) unsigned DEFAULT NULL,"
                + " `source` VARCHAR(100) DEFAULT NULL,"

                + " `context` blob,"
                + " `autoinc_id_num` int(10) unsigned NOT NULL AUTO_INCREMENT,"

                + " PRIMARY KEY ( `autoinc_id_num` ), "
                + " UNIQUE KEY `mention_unique_con` (`lang`, `start`, "
                + "`location`, `end_location`), "
                + " KEY `start_index` (`lang`,`start`)" + ")"
                + " DEFAULT CHARACTER SET=utf8 ;";

        final Statement statement = conn.createStatement();
        statement.executeUpdate(dropSql);
        statement.executeUpdate(createSql);
        statement.close();
    }

    /** Drops and creates the candidate table on the connection */
    public static void initializeCandidateTable(final Connection conn)
            throws SQLException {

        // Must run after initializeMentionTable, since the foreign key created below needs the
        // mention table to exist.
        final String dropSql = "DROP TABLE IF EXISTS `" + CANDIDATE_TABLE_NAME
                + "`;";
        final String createSql = "CREATE TABLE `" + CANDIDATE_TABLE_NAME
                + "` " + "(" + " `title_id` int(10) unsigned, "
                + " `title` varchar(256) COLLATE utf8_bin, "

                + " `probabilities` blob, " + " `prob_rank` int, "
                + " `context_score` double, " + " `lex_sim_raw` blob, "
                + " `lex_sim_idf` blob, " + " `lex_sim_ridf` blob, "
                + " `lex_sim_adapt2` blob, " + " `f_lex_sim_raw` blob, "
                + " `f_lex_sim_idf` blob, " + " `f_lex_sim_ridf` blob, "
                + " `f_lex_sim_adapt2` blob, " + " `ft_ngram` double, "
                + " `is_title` bit, " + " `is_lastname` bit, "
                + " `is_exact_match` bit, " + " `mention_id` int(10) unsigned NOT NULL,"
                + " `autoinc_id_num` int(10) unsigned NOT NULL AUTO_INCREMENT,"
                + " PRIMARY KEY ( `autoinc_id_num` ), "
                + " UNIQUE KEY `mention_unique_con` (`mention_id`, "
                + "`title_id`), " + " KEY `title_id_index` (`title_id`),"
                + " KEY `mention_id_index` (`mention_id`),"
                + " CONSTRAINT `fk_" + CANDIDATE_TABLE_NAME
                + "_mention_id` FOREIGN KEY (`mention_id`) REFERENCES `"
                + MENTION_TABLE_NAME + "`(`autoinc_id_num`)" + ")"
                + " DEFAULT CHARACTER SET=utf8 ;";

        final Statement statement = conn.createStatement();
        statement.executeUpdate(dropSql);
        statement.executeUpdate(createSql);
        statement.close();
    }

    /** Returns the mention table name */
    public static String getMentionTableName() {
        return MENTION_TABLE_NAME;
    }

    /** Returns the candidate table name */
    public static String getCandidateTableName() {
        return CANDIDATE_TABLE_NAME;
    }

    /** Sets the mention table name */
    public static void setMentionTableName(final String mentionTableName) {
        MENTION_TABLE_NAME = mentionTableName;
    }

    /** Sets the candidate table name */
    public static void setCandidateTableName(final String candidateTableName) {
        CANDIDATE_TABLE_NAME = candidateTableName;
    }

    private static String MENTION_TABLE_NAME = "wikifier_mention";
    private static String CANDIDATE_TABLE_NAME = "wikifier_candidate";

    /**
     * These query strings are instance fields built from the static table names when each adapter
     * is constructed. setMentionTableName and setCandidateTableName therefore only affect adapters
     * created afterwards, while the static initialize methods read the names at the moment they
     * are called.
     */
    private final String GET_MENTION_SQL = "SELECT * FROM " + MENTION_TABLE_NAME
            + " WHERE lang=? AND start=? AND location=? AND end_location=?;";
    private final String GET_MENTION_SQL_ID = "SELECT * FROM "
            + MENTION_TABLE_NAME + " WHERE autoinc_id_num = ?;";
    private final String GET_MENTIONS_SQL = "SELECT * FROM "
            + MENTION_TABLE_NAME + " WHERE lang=? AND start=?"
            + " AND end_location IS NOT NULL AND location>=? AND end_location<=?";

    /**
     * Link rows are used only when they point at a page (end > -1), have both offsets and a
     * non-empty span, and do not come from a TABLE source. `start` holds the page containing the
     * link, and rows come back in id order.
     */
    private final String GET_MENTIONS_SQL_LINKS = "SELECT * FROM wapi_links "
            + "WHERE lang=? AND start=? AND end > -1 AND location <> end_location "
            + "AND location IS NOT NULL AND end_location IS NOT NULL "
            + "AND location>=? AND end_location<=?  AND source <> 'TABLE' "
            + "ORDER BY autoinc_id_num;";

    private final String GET_CANDIDATES_SQL = "SELECT * FROM "
            + CANDIDATE_TABLE_NAME + " WHERE mention_id = ?;";
    /**
     * A repeated (lang, start, location, end_location) violates mention_unique_con and makes the
     * insert fail.
     */
    private final String INSERT_MENTION_SQL = "INSERT INTO "
            + MENTION_TABLE_NAME
            + " (`lang`, `start`, `end`, `end_title`, "
            + "`surface_form`, `location`, `end_location`, `source`, `context`)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * With IGNORE, MySQL skips a row that repeats (mention_id, title_id) under mention_unique_con
     * instead of raising an error for it.
     */
    private final String INSERT_CANDIDATE_SQL = "INSERT DELAYED IGNORE INTO "
            + CANDIDATE_TABLE_NAME
            + " (`title_id`, `title`, `probabilities`, "
            + "`prob_rank`,`context_score`, "
            + "`lex_sim_raw`, `lex_sim_idf`, `lex_sim_ridf`, `lex_sim_adapt2`, "
            + "`f_lex_sim_raw`, `f_lex_sim_idf`, `f_lex_sim_ridf`, `f_lex_sim_adapt2`, "
            + "`ft_ngram`, "
            + " `is_title`, `is_lastname`, `is_exact_match`, `mention_id` )"
            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

}
