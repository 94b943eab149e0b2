/*
 * Gathers the resources that candidate feature extractors need, builds those extractors on request
 * and runs them over a mention's candidates, writing each result back into the candidate. Callers
 * first supply resources through the setters and build or pass in a TextFactory, then call
 * activate methods; each checks its required FEResourceType set through verifyResources and
 * appends one extractor to the workers list. extractFeatures then optionally moves the text
 * factory's context to a mention, runs every worker on each candidate, maps the extractor's class
 * to an FEType and stores the values through setFeature. Candidates that any worker failed on are
 * dropped from the mention.
 */
package edu.melvatix.websail.el._archive;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.exception.FactoryEmptyResourceException;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.feature.BaselineRankFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.ExistingLinkFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.FTBackoffNGramFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.FeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.FirstTierNGramFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.SketchBackoffLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.SketchContextScoreFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.SketchTopTermLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.WikiSRFeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.secondary.InferenceEngineFeatureExtractor;
import edu.melvatix.websail.el.wikifier.inference.BaselineInferenceEngine;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.BaseLuceneStandardTokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Factory manager class for creating, extracting and maintaining the FeatureExtractor objects
 * Each FeatureFactory contains several FeatureExtractor objects that are responsible for extracting
 * specific types of feature.
 */
@Deprecated
public class FeatureFactory {

    /**
     * Shared by every instance; here it is used only to warn when an extractor yields no value for
     * a candidate.
     */
    public static Logger logger = Logger.getLogger(FeatureFactory.class.getName());

    //feature resource type
    public static enum FEResourceType {SK_MGR, ARTICLE_TEXT, ARTICLE_SKETCH, ARTICLE_TERMSET, ARTICLE_STAT, BASELINE_ENGINE, MENTION, LANGUAGE,
        /**
         * Kinds of input an extractor may need; each activate method lists its set, and
         * verifyResource maps every constant to the field or TextFactory getter that must be
         * non-null.
         */
        CONTEXT_TOKEN, CONTEXT_SKETCH, CONTEXT_TERMSET, NGRAM_MODEL, CONTEXT_STAT, REF_CONCEPTS, SR_ADAPTER, DBP, ONT_NGRAM_MODEL, TOKENIZER, SENETENCE_SPLITER, ENGINES, REF_CONCEPT_INDEX}

    /**
     * Tag printed only in the debug output of extractFeatures; it stays -1 unless a caller assigns
     * it.
     */
    public int id=-1;


    //text representation of the article
    private TextFactory textFactory;
    //the current mention that this featureFactory is working with
    private Mention mention;
    //wokers
    private ArrayList<FeatureExtractor> workers;
    //other objects that might be needed to construct feature extractor
    private String language;
    /**
     * Language model handed to the first-tier n-gram extractor; activateFirstTierNGram rejects a
     * null value.
     */
    private ARPALMWrapper nGramModel;
    /**
     * Separate model for the backoff n-gram extractor, checked under ONT_NGRAM_MODEL.
     */
    private ARPALMWrapper ontNGramModel;
    /**
     * Engine given to the baseline rank extractor.
     */
    private BaselineInferenceEngine bEngine;
    /**
     * articleStat and contextStat are both required by activateLexical, activateBackoffLexical and
     * activateFixedLexical.
     */
    private CorpusStat articleStat;
    private CorpusStat contextStat;

    /**
     * Concept ids given to the relatedness extractor; only null is rejected, so an empty list
     * passes verification.
     */
    private ArrayList<Integer> refConcepts;

    /**
     * Relatedness adapter paired with refConcepts in activateWikiSR.
     */
    private WikiSRAdapter sra;

    /**
     * Ontology store required by both backoff extractors.
     */
    private WebSailDbpStore<OntGenOntologyClass> dbp;

    /**
     * Only the first element is used, by activateIEFE.
     */
    private ArrayList<InferenceEngine> engines;

    /**
     * For activateExistingLinkFE this must be set and also carry a non-null concept index.
     */
    private RefConceptHelper refConceptHelper;

    /**
     * Sketch summary manager passed to the context score extractor and to the three lexical
     * extractors.
     */
    private SketchSummaryManager skMgr;

    /**
     * Tag chosen per extractor class by getFEType; setFeature uses it to pick which Candidate
     * setters receive the values, and NONE means the values are discarded while still counting as
     * success.
     */
    public static enum FEType {BSR, FTNG, SCS, SLX, STSLX, WIKISR, BOFTNG, BOSLX, EXISTLINK, INFENG, NONE};

    /**
     * Create a FeatureFactory object that stores artice text, a mention, and a list of FeatureExtractor. If lazy not true, then it will prepare text and extract surrounding context (if you need those resources, of course).
     * @param articleText
     * @param mention
     * @param lazy
     * @throws IOException
     * @throws FactoryEmptyResourceException
     */
    public FeatureFactory(String articleText, Mention mention, boolean lazy) throws IOException, FactoryEmptyResourceException {
        // With lazy false the article is tokenized and the context built at once, which needs a
        // non-null mention because its offsets are read; with lazy true only the raw text is
        // stored and prepareText is never called here.
        this.mention = mention;
        this.workers = new ArrayList<FeatureExtractor>();
        if (!lazy) {
            //tokenize the article with a stop-word aware standard tokenizer
            this.textFactory = new TextFactory(articleText, new BaseLuceneStandardTokenizer(articleText, GlobalSystemConfig.stopWordDirectory));
            // The text is prepared first, then the mention span is given to the text factory, then
            // the context is built; extractFeatures repeats the last two steps when it moves to
            // another mention.
            this.textFactory.prepareText();
            textFactory.setOffsets(mention.getStartOffset(), mention.getEndOffset());
            this.textFactory.prepareContext();
        }
        else {
            this.textFactory = new TextFactory(articleText);
        }
    }

    /**
     * Create a FeatureFactory object that stores surrounding context, a mention, and a list of FeatureExtractor. This object is used as a light-weight object to extract featurs
     * for one instance. It uses an outside text factory object
     * @param mention
     * @param tf
     * @throws IOException
     * @throws FactoryEmptyResourceException
     */
    public FeatureFactory(Mention mention, TextFactory tf) throws IOException, FactoryEmptyResourceException {
        // Shares a caller-built TextFactory, so offset and context changes made through
        // extractFeatures are seen by every holder of tf; nothing is prepared here, and a null tf
        // makes later context preparation or text-based verification throw NullPointerException.
        this.mention = mention;
        this.workers = new ArrayList<FeatureExtractor>();
        this.textFactory = tf;
    }

    /**
     * Runs extraction with debug output off.
     */
    public boolean extractFeatures(Mention m, boolean features_local) throws Exception {
        return this.extractFeatures(m, features_local, false);
    }

    /**
     * Extract features for the given mention m. Note that the mention's candidateList is changed (by removing candidates whose extraction failed). If you want to have a mapping
     * from start/stop offsets of mentions to FeatureFactory objects, consider output of the function (this and underlying functions) so that you can join back
     * @param debug
     * @return
     */
    public boolean extractFeatures(Mention m, boolean features_local, boolean debug) throws Exception {
        // Debug output reports the factory id, the number of active workers and the candidate
        // count before extraction.
        if (debug) System.out.println(id + ": " + "extracting " + this.workers.size() + " feature group from " + m.getSurfaceForm() + " with total " + m.getCandidates().size() + " candidates");
        // Starts true and becomes false once any candidate fails; with no candidates it stays true
        // and the mention gets an empty list.
        boolean allCandidates = true;
        // features_local true keeps the context already in the text factory; false moves it to m's
        // span and rebuilds it before any worker runs.
        if (!features_local) {
            this.textFactory.setOffsets(m.getStartOffset(), m.getEndOffset());
            this.textFactory.prepareContext();
        }

        // Survivors are gathered in a new list and swapped in at the end, so m's list is not
        // changed while it is being iterated.
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        //iterate through candidates and extract features
        for (Candidate c : m.getCandidates()) {
            // A candidate is kept only if every worker produced a value; values from workers that
            // did succeed are already written into it even when it is dropped. Example: three
            // candidates where the second fails one worker leave two on m and the method returns
            // false.
            boolean success = extractFeatures(c);
            allCandidates = allCandidates && success;
            if (success)
                candidates.add(c);
        }

        m.setCandidates(candidates);
        if (debug) System.out.println(id+":"+candidates.size() + " left after extracting features");
        return allCandidates;
    }


    /**
     * Extract features using the list of initiated FeatureExtractors. Put them into the
     * given candidate
     * @param c
     * @return
     */
    public boolean extractFeatures(Candidate c) {
        // Workers run in activation order and a failure does not stop the rest, so a candidate can
        // end with some features set and still return false.
        boolean allSuccess = true;
        for (FeatureExtractor fe : workers) {
            // Locks each extractor so that threads running extraction through the same worker list
            // never call extract on one extractor at the same time.
            synchronized (fe) {
                Double[] value = null;
                // Any exception from extract is printed and treated like a null result, so it
                // counts as a failure instead of propagating.
                try {
                    value = fe.extract(c);
                }  catch (Exception e) {
                    value = null;
                    e.printStackTrace();
                }
                if (value == null) {
                    logger.warning("extracting " + fe.getExtractorName() + " feature for candidate " + c.getTitleId() + ": failed ");
                    allSuccess = false;
                }
                else {
                    // setFeature runs outside the try block, so an exception there, such as an
                    // array too short for the tag's layout, propagates to the caller.
                    setFeature(c, getFEType(fe), value);
                }
            }
        }

        return allSuccess;
    }

    /**
     * The instanceof checks run top to bottom and the first match wins, so when an extractor is an
     * instance of more than one listed class the earlier line decides its tag; an extractor of any
     * other class gets NONE.
     */
    private FEType getFEType(FeatureExtractor fe) {
        if (fe instanceof BaselineRankFeatureExtractor) return FEType.BSR;
        if (fe instanceof FTBackoffNGramFeatureExtractor) return FEType.BOFTNG;
        if (fe instanceof FirstTierNGramFeatureExtractor) return FEType.FTNG;
        if (fe instanceof SketchContextScoreFeatureExtractor) return FEType.SCS;
        if (fe instanceof SketchBackoffLexicalFeatureExtractor) return FEType.BOSLX;
        if (fe instanceof SketchTopTermLexicalFeatureExtractor) return FEType.STSLX;
        if (fe instanceof SketchLexicalFeatureExtractor) return FEType.SLX;
        if (fe instanceof WikiSRFeatureExtractor) return FEType.WIKISR;
        if (fe instanceof ExistingLinkFeatureExtractor) return FEType.EXISTLINK;
        if (fe instanceof InferenceEngineFeatureExtractor) return FEType.INFENG;
        return FEType.NONE;
    }

    /**
     * Each tag reads a fixed layout from the array: BSR and SCS read index 0, FTNG and BOFTNG read
     * indices 0 and 1, SLX stores the whole array and also reads indices 4 and 5, and the other
     * tags store the array as given.
     */
    private void setFeature (Candidate c, FEType type, Double[] feature) {
        //setter for type of baseline rank
        if (type == FEType.BSR) {
            // Unboxes, then the int cast truncates toward zero, so 2.9 becomes rank 2 and -0.5
            // becomes 0; a null element throws NullPointerException.
            c.setProbabilityRank((int) (double) feature[0]);
        }
        //set ngram feature
        if (type == FEType.FTNG) {
            // Index 0 becomes the n-gram feature and index 1 the unigram concept value, so the
            // array needs at least two elements.
            c.setFtNgramFeature(feature[0]);
            c.setFtUnigramConcept(feature[1]);
        }
        //set context score
        if (type == FEType.SCS) {
            c.setContextScore(feature[0]);
        }
        if (type == FEType.SLX) {
            c.setLexicalFeature(feature);
            // Needs at least six elements; Math.round rounds half up to a long, so 12.5 gives 13
            // and 12.4 gives 12, with index 5 stored as the context count and index 4 as the title
            // count.
            c.setTotalContextSketchCount(Math.round(feature[5]));
            c.setTotalTitleSketchCount(Math.round(feature[4]));
        }
        if (type == FEType.STSLX) {
            c.setFixedLexicalFeature(feature);
        }
        if (type == FEType.WIKISR) {
            c.setSrMeasures(feature);
        }
        if (type == FEType.BOFTNG) {
            // Same two-element layout as FTNG, stored in the backoff fields.
            c.setFtBONgramFeature(feature[0]);
            c.setFtUnigramClass(feature[1]);
        }
        if (type == FEType.BOSLX) {
            c.setBoLexFeature(feature);
        }
        if (type == FEType.EXISTLINK) {
            c.setExistingLinkFeature(feature);
        }
        if (type == FEType.INFENG) {
            c.setRerankFeature(feature);
        }
    }

    /**
     * Activate ability of extracting baseline probability featurs
     * @throws FactoryEmptyResourceException
     */
    public void activateBaselineRank() throws FactoryEmptyResourceException {
        // Like every activate method, it verifies before constructing, so a missing resource
        // throws and leaves workers unchanged; calling it twice adds a second extractor of the
        // same kind.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.MENTION);
        types.add(FEResourceType.BASELINE_ENGINE);
        this.verifyResources(types);
        // The extractor is bound to this factory's mention field at activation time, not to the
        // mention later passed to extractFeatures.
        BaselineRankFeatureExtractor blrFE = new BaselineRankFeatureExtractor(mention, bEngine);
        workers.add(blrFE);
    }

    /**
     * Activate ability to extract context score from the context tokens
     * @throws FactoryEmptyResourceException
     */
    public void activateContextScore() throws FactoryEmptyResourceException {
        // Verification fails if the text factory returns no context tokens at this point, so the
        // context must already have been prepared, as the non-lazy constructor does.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.LANGUAGE);
        types.add(FEResourceType.CONTEXT_TOKEN);
        types.add(FEResourceType.SK_MGR);
        this.verifyResources(types);
        // The token list is fetched once here and handed to the extractor.
        SketchContextScoreFeatureExtractor csFE = new SketchContextScoreFeatureExtractor(language, textFactory.getContextTokens(), skMgr);
        workers.add(csFE);
    }

    /**
     * Activate ability to extract evidence feature from NGram models
     * @throws IOException
     * @throws FactoryEmptyResourceException
     */
    public void activateFirstTierNGram() throws IOException, FactoryEmptyResourceException {
        // Needs the article text, sentence splitter and basic tokenizer from the text factory plus
        // the n-gram model and the mention.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.ARTICLE_TEXT);
        types.add(FEResourceType.NGRAM_MODEL);
        types.add(FEResourceType.MENTION);
        types.add(FEResourceType.SENETENCE_SPLITER);
        types.add(FEResourceType.TOKENIZER);
        this.verifyResources(types);
        FirstTierNGramFeatureExtractor ftngFE = new FirstTierNGramFeatureExtractor(textFactory.getArticleText(), nGramModel,  mention,
                textFactory.getsSplit(), textFactory.getBasicTokenizer());
        workers.add(ftngFE);
    }

    /**
     * Activate ability to extract lexical evidence by using both article and context information.
     * @throws FactoryEmptyResourceException
     */
    public void activateLexical() throws FactoryEmptyResourceException {
        // Requires sketches and term sets for both article and context, both corpus statistics,
        // the language and the sketch manager.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.ARTICLE_SKETCH);
        types.add(FEResourceType.ARTICLE_TERMSET);
        types.add(FEResourceType.CONTEXT_SKETCH);
        types.add(FEResourceType.CONTEXT_TERMSET);
        types.add(FEResourceType.ARTICLE_STAT);
        types.add(FEResourceType.CONTEXT_STAT);
        types.add(FEResourceType.LANGUAGE);
        types.add(FEResourceType.SK_MGR);
        this.verifyResources(types);
        //create a lexical feature extractor worker
        SketchLexicalFeatureExtractor lexFeatureEx = new SketchLexicalFeatureExtractor(textFactory.getArticleSketch(), textFactory.getContextSketch(),
                textFactory.getArticleTermSet(), textFactory.getContextTermSet(), articleStat, contextStat, language, skMgr);
        workers.add(lexFeatureEx);
    }

    /**
     * Create a worker that is responsible for extract lexical features
     * @throws FactoryEmptyResourceException
     */
    public void activateBackoffLexical() throws FactoryEmptyResourceException {
        // Same checks as activateLexical plus the ontology store, which the backoff extractor also
        // receives.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.ARTICLE_SKETCH);
        types.add(FEResourceType.ARTICLE_TERMSET);
        types.add(FEResourceType.CONTEXT_SKETCH);
        types.add(FEResourceType.CONTEXT_TERMSET);
        types.add(FEResourceType.ARTICLE_STAT);
        types.add(FEResourceType.CONTEXT_STAT);
        types.add(FEResourceType.LANGUAGE);
        types.add(FEResourceType.DBP);
        types.add(FEResourceType.SK_MGR);
        this.verifyResources(types);
        //create a lexical feature extractor worker
        SketchBackoffLexicalFeatureExtractor lexFeatureEx = new SketchBackoffLexicalFeatureExtractor(textFactory.getArticleSketch(), textFactory.getContextSketch(),
                textFactory.getArticleTermSet(), textFactory.getContextTermSet(), articleStat, contextStat, language, skMgr, dbp);
        workers.add(lexFeatureEx);
    }

    /**
     * Activate ability to extract evidence feature from NGram models
     * @throws IOException
     * @throws FactoryEmptyResourceException
     */
    public void activateFirstTierBackoffNGram() throws IOException, FactoryEmptyResourceException {
        // Mirrors activateFirstTierNGram but passes the ontology n-gram model and the ontology
        // store to the extractor.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.ARTICLE_TEXT);
        types.add(FEResourceType.ONT_NGRAM_MODEL);
        types.add(FEResourceType.MENTION);
        types.add(FEResourceType.DBP);
        types.add(FEResourceType.SENETENCE_SPLITER);
        types.add(FEResourceType.TOKENIZER);
        types.add(FEResourceType.SK_MGR);

        this.verifyResources(types);
        FTBackoffNGramFeatureExtractor ftngFE = new FTBackoffNGramFeatureExtractor(textFactory.getArticleText(), ontNGramModel,  mention,
                textFactory.getsSplit(), textFactory.getBasicTokenizer(), dbp);
        workers.add(ftngFE);
    }

    /**
     * Create a worker that is responsible for extract lexical features
     * @throws FactoryEmptyResourceException
     */
    public void activateFixedLexical() throws FactoryEmptyResourceException {
        // Checks sketches, statistics and language only; term sets are not required here.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.ARTICLE_SKETCH);
        types.add(FEResourceType.CONTEXT_SKETCH);
        types.add(FEResourceType.ARTICLE_STAT);
        types.add(FEResourceType.CONTEXT_STAT);
        types.add(FEResourceType.LANGUAGE);
        this.verifyResources(types);
        //create a lexical feature extractor worker
        SketchTopTermLexicalFeatureExtractor lexFeatureEx = new SketchTopTermLexicalFeatureExtractor(textFactory.getArticleSketch(), textFactory.getContextSketch(),
                articleStat, contextStat, language, skMgr);
        workers.add(lexFeatureEx);
    }

    /**
     * Create a worker that is responsible for extracting features using WikiSR engine
     * @throws FactoryEmptyResourceException
     */
    public void activateWikiSR() throws FactoryEmptyResourceException {
        // Both resources are checked only for null.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.SR_ADAPTER);
        types.add(FEResourceType.REF_CONCEPTS);
        this.verifyResources(types);
        //create a wiki sr feature extractor worker
        WikiSRFeatureExtractor wSRFE = new WikiSRFeatureExtractor(refConcepts, sra, 1);
        workers.add(wSRFE);
    }

    /**
     * Create a worker that is responsible for extracting existing link features
     * @throws FactoryEmptyResourceException
     */
    public void activateExistingLinkFE() throws FactoryEmptyResourceException {
        // REF_CONCEPT_INDEX passes only if refConceptHelper is set and its concept index is
        // non-null.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.REF_CONCEPT_INDEX);
        types.add(FEResourceType.MENTION);
        this.verifyResources(types);
        //create an existing link feature extractor worker
        ExistingLinkFeatureExtractor elFE = new ExistingLinkFeatureExtractor(mention, refConceptHelper);
        workers.add(elFE);
    }

    /**
     * Create a worker responsible for extracting features from the first inference engine
     * @throws FactoryEmptyResourceException
     */
    public void activateIEFE() throws Exception {
        // ENGINES rules out only a null list; an empty list passes verification, and
        // engines.get(0) then throws IndexOutOfBoundsException.
        ArrayList<FEResourceType> types = new ArrayList<FEResourceType>();
        types.add(FEResourceType.ENGINES);
        types.add(FEResourceType.MENTION);
        this.verifyResources(types);
        //create an inference engine feature extractor worker
        InferenceEngineFeatureExtractor iefe = new InferenceEngineFeatureExtractor(mention, engines.get(0));
        workers.add(iefe);
    }

    /**
     * Call verifyResource() for each resource in the list
     * @throws FactoryEmptyResourceException
     */
    private void verifyResources(ArrayList<FeatureFactory.FEResourceType> resourceTypes) throws FactoryEmptyResourceException {
        // Checks types in list order and stops at the first missing one; the rethrown message
        // keeps that resource's message and then names every resource in the group. Example: with
        // bEngine null, activateBaselineRank fails with "Baseline Inference Engine is empty. You
        // need Mention,Baseline Inference Engine,".
        try {
            for (FeatureFactory.FEResourceType type : resourceTypes)
                this.verifyResource(type);
        }
        catch (FactoryEmptyResourceException e) {
            String error = "You need ";
            for (FEResourceType type : resourceTypes)
                error += this.getResourceName(type) + ",";
            error.subSequence(0, error.length() - 2);
            throw new FactoryEmptyResourceException(e.getMessage() + " " + error);
        }
    }

    /**
     * Verify if a given resource is available or not
     * @param type
     * @throws FactoryEmptyResourceException
     */
    private void verifyResource(FeatureFactory.FEResourceType type) throws FactoryEmptyResourceException {
        // Only the condition for the given type can fire; text-based types dereference
        // textFactory, so a null text factory throws NullPointerException instead of the factory
        // exception.
        if (type == FEResourceType.ARTICLE_TEXT && textFactory.getArticleText() == null) exception(type);
        if (type == FEResourceType.ARTICLE_SKETCH && textFactory.getArticleSketch() == null) exception(type);
        if (type == FEResourceType.ARTICLE_TERMSET && textFactory.getArticleTermSet() == null) exception(type);
        if (type == FEResourceType.ARTICLE_STAT && articleStat == null) exception(type);
        if (type == FEResourceType.BASELINE_ENGINE && bEngine == null) exception(type);
        if (type == FEResourceType.MENTION && mention == null) exception(type);
        if (type == FEResourceType.LANGUAGE && language == null) exception(type);
        if (type == FEResourceType.CONTEXT_TOKEN && textFactory.getContextTokens() == null) exception(type);
        if (type == FEResourceType.CONTEXT_SKETCH && textFactory.getContextSketch() == null) exception(type);
        if (type == FEResourceType.CONTEXT_TERMSET && textFactory.getContextTermSet() == null) exception(type);
        if (type == FEResourceType.CONTEXT_STAT && contextStat == null) exception(type);
        if (type == FEResourceType.NGRAM_MODEL && nGramModel == null) exception(type);
        if (type == FEResourceType.REF_CONCEPTS && refConcepts == null) exception(type);
        if (type == FEResourceType.SR_ADAPTER && sra == null) exception(type);
        if (type == FEResourceType.ONT_NGRAM_MODEL && ontNGramModel == null) exception(type);
        if (type == FEResourceType.DBP && dbp == null) exception(type);
        if (type == FEResourceType.SENETENCE_SPLITER && textFactory.getsSplit() == null) exception(type);
        if (type == FEResourceType.TOKENIZER && textFactory.getBasicTokenizer() == null) exception(type);
        if (type == FEResourceType.ENGINES && engines == null) exception(type);
        if (type == FEResourceType.SK_MGR && skMgr == null) exception(type);
        if (type == FEResourceType.REF_CONCEPT_INDEX && (refConceptHelper == null || refConceptHelper.getConceptIndex() == null)) exception(type);
    }

    /**
     * Throw an exception for an empty resource
     * @param type
     * @throws FactoryEmptyResourceException
     */
    private void exception(FeatureFactory.FEResourceType type) throws FactoryEmptyResourceException {
        // The message is the readable resource name followed by "is empty.", which verifyResources
        // then extends.
        throw new FactoryEmptyResourceException(this.getResourceName(type) + " is empty.");
    }

    /**
     * Identify the name of a given type
     * @param type
     * @return
     */
    private String getResourceName(FeatureFactory.FEResourceType type) {
        // Every FEResourceType constant has a name here, so the empty string is returned only for
        // a null type.
        if (type == FEResourceType.ARTICLE_TEXT) {return "Article Text";}
        if (type == FEResourceType.ARTICLE_SKETCH) return "Article Sketch";
        if (type == FEResourceType.ARTICLE_TERMSET) return "Article Term Set";
        if (type == FEResourceType.ARTICLE_STAT) return "Article Corpus Stat";
        if (type == FEResourceType.BASELINE_ENGINE) return "Baseline Inference Engine";
        if (type == FEResourceType.MENTION) return "Mention";
        if (type == FEResourceType.LANGUAGE) return "Language";
        if (type == FEResourceType.CONTEXT_TOKEN) return "Context Token";
        if (type == FEResourceType.CONTEXT_SKETCH) return "Context Sketch";
        if (type == FEResourceType.CONTEXT_TERMSET) return "Context Term Set";
        if (type == FEResourceType.CONTEXT_STAT) return "Context Corpus Stat";
        if (type == FEResourceType.NGRAM_MODEL) return "N-gram Model";
        if (type == FEResourceType.REF_CONCEPTS) return "Reference concepts for SR Measures";
        if (type == FEResourceType.SR_ADAPTER) return "Wiki Semantic Relatedness Adapter";
        if (type == FEResourceType.ONT_NGRAM_MODEL) return "Ontology N-gram Model";
        if (type == FEResourceType.DBP) return "Ontology";
        if (type == FEResourceType.TOKENIZER) return "Ngram tokenizer";
        if (type == FEResourceType.SENETENCE_SPLITER) return "Ngram sentence spliter";
        if (type == FEResourceType.ENGINES) return "Inference engines";
        if (type == FEResourceType.REF_CONCEPT_INDEX) return "Referent concept indexes";
        if (type == FEResourceType.SK_MGR) return "Sketch summary manager";

        return "";
    }

    public TextFactory getTextFactory() {
        return textFactory;
    }

    /**
     * Replacing the text factory does not change extractors already activated, since they were
     * built from values read through the old one.
     */
    public void setTextFactory(TextFactory textFactory) {
        this.textFactory = textFactory;
    }

    public Mention getMention() {
        return mention;
    }

    /**
     * A new mention affects only extractors activated afterwards and the non-lazy preparation
     * already done is not redone.
     */
    public void setMention(Mention mention) {
        this.mention = mention;
    }

    /**
     * Returns the live list, so changes made through it alter which extractors extractFeatures
     * runs.
     */
    public ArrayList<FeatureExtractor> getWorkers() {
        return workers;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Setters only store references; each resource must be set before the activate method that
     * verifies it.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public ARPALMWrapper getnGramModel() {
        return nGramModel;
    }

    public void setnGramModel(ARPALMWrapper nGramModel) {
        this.nGramModel = nGramModel;
    }

    public BaselineInferenceEngine getbEngine() {
        return bEngine;
    }

    public void setbEngine(BaselineInferenceEngine bEngine) {
        this.bEngine = bEngine;
    }

    public CorpusStat getArticleStat() {
        return articleStat;
    }

    public void setArticleStat(CorpusStat articleStat) {
        this.articleStat = articleStat;
    }

    public CorpusStat getContextStat() {
        return contextStat;
    }

    public void setContextStat(CorpusStat contextStat) {
        this.contextStat = contextStat;
    }

    public ArrayList<Integer> getRefConcepts() {
        return refConcepts;
    }

    public WikiSRAdapter getSra() {
        return sra;
    }

    /**
     * Must be set along with sra before activateWikiSR.
     */
    public void setRefConcepts(ArrayList<Integer> refConcepts) {
        this.refConcepts = refConcepts;
    }

    public void setSra(WikiSRAdapter sra) {
        this.sra = sra;
    }

    public ARPALMWrapper getOntNGramModel() {
        return ontNGramModel;
    }

    public void setOntNGramModel(ARPALMWrapper ontNGramModel) {
        this.ontNGramModel = ontNGramModel;
    }

    public WebSailDbpStore<OntGenOntologyClass> getDbp() {
        return dbp;
    }

    public void setDbp(WebSailDbpStore<OntGenOntologyClass> dbp) {
        this.dbp = dbp;
    }

    public ArrayList<InferenceEngine> getEngines() {
        return engines;
    }

    /**
     * Must hold at least one engine before activateIEFE is called.
     */
    public void setEngines(ArrayList<InferenceEngine> engines) {
        this.engines = engines;
    }

    public RefConceptHelper getRefConceptHelper() {
        return refConceptHelper;
    }

    /**
     * Needs a helper whose concept index is non-null before activateExistingLinkFE.
     */
    public void setRefConceptHelper(RefConceptHelper refConceptHelper) {
        this.refConceptHelper = refConceptHelper;
    }

    public SketchSummaryManager getSkMgr() {
        return skMgr;
    }

    /**
     * Must be set before activateContextScore, activateLexical, activateBackoffLexical or
     * activateFirstTierBackoffNGram, which verify it.
     */
    public void setSkMgr(SketchSummaryManager skMgr) {
        this.skMgr = skMgr;
    }
}
