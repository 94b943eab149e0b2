/*
 * Scores each candidate of a table mention by how well the mention's table context matches the
 * classes along the candidate's ontology path, then stores the results as candidate features.
 * execute walks every mention of every unit, builds its table context, and scores each candidate's
 * longest ontology path. getPathScore descends that path, scoring each child class against its
 * sibling subclasses and, on the last edge, the final node against other instances of the leaf
 * class. Each step's score is the target's text and entity sketch similarity divided by the sum
 * over its siblings, and step scores are multiplied together. init must run first, since it fills
 * the adapters, sketch managers, corpus stats and weights the scoring reads.
 */
package edu.melvatix.websail.el.tableWikifier.pipelineImpls.feImpls;

import edu.melvatix.websail.el.adapter.corpusStat.OntoCorpusStatAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.TableMentionContext;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.feature.FeatureExtractor;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class HierarchicalContextSimilarityScore extends FeatureExtractor {

    TableContextAdapter tableContextAdapter;
    DbpOntologyAdapter dbpOntologyAdapter;
    OntoCorpusStatAdapter ontologyCorpusStatAdapter;

    /**
     * Sketch managers for the text and entity contexts; both load per-class sketches for ontology
     * nodes and per-ID sketches for instances.
     */
    SketchSummaryManager textContextSkMgr;
    SketchSummaryManager entitiesContextSkMgr;

    SketchLexicalFeatureExtractor lexicalFeatureExtractor;

    /**
     * Language keys passed to the sketch managers, read from the sk.contextLang and
     * sk.entityContextLang properties.
     */
    String txtContextLang;
    String entityContextLang;

    /**
     * Corpus statistics used only when scoring leaf instances; ontology nodes use per-class
     * statistics from ontologyCorpusStatAdapter instead.
     */
    CorpusStat tableTextCorpusStat;
    CorpusStat tableEntityCorpusStat;

    /**
     * Maps an instance name to the integer ID under which its sketches are stored; names absent
     * from it score zero.
     */
    HashMap<String, Integer> redirectMap;

    // alpha is the weight given to text context similarity when computing final score
    // e.g if alpha = 0.6, 60% of weight is given to text similarity and 40% to entity similarity
    Double alpha = 0.5;

    // maximum number of instances considered at a leaf node
    // Leaf nodes have too many instances.
    // Randomly sampling a small portion of instances from leaf node should suffice to speed up processing
    Double samplingThreshold;

    /**
     * Passed to TableMentionContext when each mention's context is built.
     */
    Tokenizer tokenizer;

    /**
     * Returns an empty array; this extractor sets its feature values on each candidate during
     * execute instead.
     */
    @Override
    public Double[] extract(Candidate candidate) throws Exception {
        return new Double[0];
    }

    @Override
    public void addFeatures(Candidate c) {

    }

    @Override
    public Object getFeatures(Candidate c) {
        return null;
    }

    /**
     * Pulls shared resources from the environment and returns false on the first required one that
     * is missing. The two corpus stats only log when absent, leaving their fields null.
     */
    @Override
    public boolean init(PipelineEnvironment env, Properties config) {

        tableContextAdapter = (TableContextAdapter) env.getResource(PipelineEnvResourcesType.TABLE_CONTEXT_ADAPTER);
        if (tableContextAdapter == null) {
            logger.severe(PipelineEnvResourcesType.TABLE_CONTEXT_ADAPTER + " not found in environment");
            return false;
        }

        textContextSkMgr = (SketchSummaryManager) env.getResource(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER);
        if(textContextSkMgr == null){
            logger.severe(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER + " not found in environment");
            return false;
        }

        entitiesContextSkMgr = (SketchSummaryManager) env.getResource(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER);
        if(entitiesContextSkMgr == null){
            logger.severe(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER + " not found in environment");
            return false;
        }

        tableTextCorpusStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT);
        if(tableTextCorpusStat == null){
            logger.severe(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT + " not found");
        }

        tableEntityCorpusStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.ENTITY_CORPUS_STAT);
        if(tableEntityCorpusStat == null){
            logger.severe(PipelineEnvResourcesType.ENTITY_CORPUS_STAT + " not found");
        }

        redirectMap = (HashMap<String, Integer>) env.getResource(PipelineEnvResourcesType.REDIRECT_MAP);
        if(redirectMap == null){
            logger.severe(PipelineEnvResourcesType.REDIRECT_MAP + " not found in environment");
            return false;
        }

        dbpOntologyAdapter = (DbpOntologyAdapter) env.getResource(PipelineEnvResourcesType.DBP_ONTOLOGY_ADAPTER);
        if (dbpOntologyAdapter == null) {
            logger.severe(PipelineEnvResourcesType.DBP_ONTOLOGY_ADAPTER + " not found in environment");
            return false;
        }

        ontologyCorpusStatAdapter = (OntoCorpusStatAdapter) env.getResource(PipelineEnvResourcesType.ONTOLOGY_CORPORA_ADAPTER);
        if (ontologyCorpusStatAdapter == null) {
            logger.severe(PipelineEnvResourcesType.ONTOLOGY_CORPORA_ADAPTER + " not found in environment");
            return false;
        }

        // tokenizer
        tokenizer = (Tokenizer) env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL, threadId, PipelineEnvResourcesType.TOKENIZER);
        if (tokenizer == null) {
            logger.severe(PipelineEnvResourcesType.TOKENIZER_POOL + " or " + PipelineEnvResourcesType.TOKENIZER + " cannot be found in the environment.");
            return false;
        }

        // Its L2 norms and similarity computation back every score in this class.
        lexicalFeatureExtractor = new SketchLexicalFeatureExtractor("", "sk");
        // term weighting scheme for context features.
        lexicalFeatureExtractor.setTermWeightType("adapt2");

        // Both properties must be present and numeric, since Double.valueOf throws on null or
        // unparsable text; the parsed value replaces alpha's 0.5 default.
        alpha = Double.valueOf(config.getProperty("hierarchy.alpha"));
        samplingThreshold = Double.valueOf(config.getProperty("hierarchy.sampleThreshold"));

        txtContextLang = config.getProperty("sk.contextLang");
        entityContextLang = config.getProperty("sk.entityContextLang");

        return true;
    }

    @Override
    public boolean execute(PipelineEnvironment env, Buck prev) {

        // One sketch manager per execute call, handed to every TableMentionContext built below.
        SketchSummaryManager skMgr = new SketchSummaryManager();
        // cache the text context similarity score, entity context similarity score and weighted similarity score.
        for (BuckUnit unit : prev.units()) {
            ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
            WikiTable wt = unit.get(BuckUnitTypes.WikiTableBUT.class);

            WtTable t = new WtTable(wt);
            System.out.println(mentions.size());
            for (Mention mention : mentions) {
                // Caches are rebuilt per mention because the scores depend on the mention's
                // context; within a mention they let all its candidates reuse sibling and instance
                // scores.
                HashMap<String, SimilarityMeasures> subclassSimilarityScoreCache = new HashMap<>();
                HashMap<String, SimilarityMeasures> leafNodeSimilarityScoreCache = new HashMap<>();
                TableMention tableMention = (TableMention) mention;
                System.out.println(threadId + "\t" + ">>> mention ID : " + tableMention.get_id() + " <<<");
                ArrayList<Candidate> candidates = mention.getCandidates();

                TableMentionContext tableMentionContext = null;
                // If building the context throws IOException, the trace is printed and
                // tableMentionContext stays null for this mention's candidates.
                try {
                    tableMentionContext = TableMentionContext.getInstance(tableMention, t, tableContextAdapter, skMgr, tokenizer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (Candidate candidate : candidates) {
                    // Each path is a list of node names; its last node is scored as an instance of
                    // the class before it.
                    ArrayList<ArrayList<String>> paths = dbpOntologyAdapter.getPaths(candidate.getTitle());
                    // A failure on one candidate is printed and the loop moves on, so that
                    // candidate may be left without these features.
                    try {
                        getPathsScore(tableMentionContext, paths, candidate, subclassSimilarityScoreCache, leafNodeSimilarityScoreCache);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Scores only the longest of the candidate's paths and turns the result into seven features.
     * The three similarity features, unkScore and lengthScore store log10 of the raw value.
     */
    protected void getPathsScore(TableMentionContext tableMentionContext, ArrayList<ArrayList<String>> paths, Candidate candidate, HashMap<String, SimilarityMeasures> subclassSimilarityScoreCache, HashMap<String, SimilarityMeasures> leafNodeSimilarityScoreCache) throws Exception {
        ArrayList<String> path = getLongestPath(paths);
        SimilarityMeasures pathScore = getPathScore(tableMentionContext, path, candidate, subclassSimilarityScoreCache, leafNodeSimilarityScoreCache);

          boolean pathThroughUnk = false;
        // A path counts as through Unknown only when it has exactly three nodes and the middle one
        // is "Unknown".
        if(path.size() == 3 && path.get(1).equals("Unknown")){
            pathThroughUnk = true;
        }
        // A zero raw score gives log10 of negative infinity. The missing flag passed as third
        // argument is true exactly when the raw value is zero or infinite, the cases where the log
        // is not finite.
        candidate.setFeatureValue("onto.pathProb", new FeatureValue(Math.log10(pathScore.getWeightedAvg()), false, pathScore.isWeightedAvgMissing()));
        candidate.setFeatureValue("onto.textSim", new FeatureValue(Math.log10(pathScore.getTextSim()), false, pathScore.isTextSimMissing()));
        candidate.setFeatureValue("onto.entitySim", new FeatureValue(Math.log10(pathScore.getEntSim()), false, pathScore.isEntSimMissing()));
        candidate.setFeatureValue("onto.isUnkown", new FeatureValue(pathThroughUnk ? 1.0 : 0.0, true));
        // unkScore is the weighted average for Unknown paths and 0 otherwise; the zero case is
        // stored as 0.0 rather than its log.
        double unkScore = pathScore.getWeightedAvg() * (pathThroughUnk ? 1.0 : 0.0);
        candidate.setFeatureValue("onto.unkScore", new FeatureValue(unkScore == 0.0 ? 0.0 : Math.log10(unkScore), false, pathScore.isWeightedAvgMissing()));
        candidate.setFeatureValue("onto.length", new FeatureValue(Double.valueOf(path.size())));
        // Multiplying by path length before the log adds log10 of the length: a weighted average
        // of 0.01 on a 4-node path gives log10(0.04), about -1.40.
        candidate.setFeatureValue("onto.lengthScore", new FeatureValue(Math.log10(pathScore.getWeightedAvg() * path.size()), false, pathScore.isWeightedAvgMissing()));
    }

    /**
     * Returns the first path of maximal size, since a tie does not pass the strict comparison. An
     * empty list makes paths.get(0) throw, which execute catches per candidate.
     */
    private ArrayList<String> getLongestPath(ArrayList<ArrayList<String>> paths) {

        int longestPath = 0;
        int longestPathIdx = 0;
        for(int i=0; i<paths.size();i++){
            ArrayList<String> path = paths.get(i);
            if(path.size() > longestPath){
                longestPath = path.size();
                longestPathIdx = i;
            }
        }
        return paths.get(longestPathIdx);
    }

    /**
     * Walks the path edge by edge, from node i to node i+1, multiplying each edge's normalized
     * score into a product that starts at zero. A path of n nodes has n-1 edges. Every edge but
     * the last is scored among the subclasses of node i, and the last among the instances of node
     * i. For example, edge scores 0.5 then 0.2 give 0.5, because the zero start takes the first
     * value, and then 0.1. A one-node path has no edges and returns zeros.
     */
    private SimilarityMeasures getPathScore(TableMentionContext tableMentionContext, ArrayList<String> path, Candidate candidate, HashMap<String, SimilarityMeasures> subclassSimilarityScoreCache, HashMap<String, SimilarityMeasures> leafNodeSimilarityScoreCache) {

        SimilarityMeasures score = new SimilarityMeasures();
        for(int i=0 ; i<path.size()-1; i++){
            SimilarityMeasures nextEdgeScore;
            // The last edge ends at the path's final node, which is compared against the instances
            // of the class before it rather than against subclasses.
            if(i==path.size()-2){

                // node is at 2nd last hierarchy. Must be leaf node if not Unknown
                // get siblings from leaf nodes
                ArrayList<String> instances = dbpOntologyAdapter.getInstancesInClass(path.get(i));
                int numOriginalInstances = instances.size();
                // Sampling is decided on the full count, which is also passed on so the leaf total
                // can be scaled back up.
                if(numOriginalInstances > samplingThreshold){
                    instances = getRandomSamples(instances, candidate.getTitle(), samplingThreshold);
                }

                nextEdgeScore = getNormalizedScoreAtLeafNode(path.get(i), path.get(i+1), tableMentionContext, instances, numOriginalInstances, leafNodeSimilarityScoreCache);


            }else{
                // non leaf nodes
                // get siblings for subclass
                Set<String> subClasses = dbpOntologyAdapter.getSubclasses(path.get(i));
                nextEdgeScore = getNormalizedScoreAtOntologyNode(path.get(i+1), subClasses, tableMentionContext, subclassSimilarityScoreCache);
            }

            // multiply score to overall score
            score.multiply(nextEdgeScore);
        }
        return score;
    }

    /**
     * Uniformly randomly samples instances to improve performance
     * so as to not go through all the instances
     * (leaf nodes have too many instances)
     */
    private ArrayList<String> getRandomSamples(ArrayList<String> instances, String title, Double samplingThreshold) {

        // With a threshold of 100 the loop makes 99 draws and the appended title brings the list
        // to 100.
        ArrayList<String> sampledInstances = new ArrayList<>();
        // uniformly randomly sample instances
        int max = instances.size();
        // A new unseeded Random is created per call, so samples differ between runs.
        Random r = new Random();

        // Indices are drawn independently, so the same instance can be picked more than once, and
        // the title is appended even if it was already drawn.
        for(int i=0;i<(samplingThreshold-1); i++) {
            // reduce threshold because we will insert the candidate into sampledList
            int idx = r.nextInt(max); //Inclusive, exclusive
            sampledInstances.add(instances.get(idx));
        }

        // add candidate to avoid missing entity
        sampledInstances.add(title);
        return sampledInstances;
    }

    /**
     * normalise candidate score against all instances score at leaf nodes
     * @param leafNodeName
     * @param instanceName
     * @param tableMentionContext
     * @param instances
     * @return
     */
    private SimilarityMeasures getNormalizedScoreAtLeafNode(String leafNodeName, String instanceName, TableMentionContext tableMentionContext, ArrayList<String> instances, Integer numOriginalInstances, HashMap<String, SimilarityMeasures> leafNodeSimilarityScoreCache) {


        // Sums text and entity similarities separately over all instances, sampled or not, then
        // divides a copy of the target's score by that sum. The result is the target's share of
        // its siblings' similarity.
        SimilarityMeasures total = new SimilarityMeasures();
        SimilarityMeasures instancesScore = null;
        for(String instance: instances){
            SimilarityMeasures simScore = new SimilarityMeasures();
            try {
                // If loading fails, the trace is printed and the zero-initialised score is still
                // added, contributing nothing to the total.
                simScore = getSimilarityWithInstanceName(tableMentionContext, instance, leafNodeSimilarityScoreCache);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // keep the score of the target instance
            if(instance.equals(instanceName)){
                // A fresh copy is divided below, so the cached object for this instance keeps its
                // raw values.
                instancesScore = new SimilarityMeasures(simScore.getTextSim(), simScore.getEntSim(), null);
            }
            total.add(simScore);
        }

        // sampled Instances, artificially boost value to normalise
        if (numOriginalInstances > samplingThreshold) {
            // Scales the sample sum up to estimate the full sum; sampling 100 of 5000 instances
            // gives a factor of 50.
            total.multiply(numOriginalInstances/samplingThreshold);
        }

        // If the target never appeared among the instances, null is returned and the caller skips
        // this edge.
        if(instancesScore != null) {
            instancesScore.divide(total);
        }

        return instancesScore;
    }

    /**
     *
     * @param nodeName
     * @param subClasses
     * @return similarity score normalised by siblings
     */
    private SimilarityMeasures getNormalizedScoreAtOntologyNode(String nodeName, Set<String> subClasses, TableMentionContext tableMentionContext, HashMap<String, SimilarityMeasures> subclassSimilarityScoreCache) {
        // Uses the same normalization as at leaf nodes, but over the parent's subclasses and with
        // no sampling. A target text similarity of 0.3 among siblings summing to 1.2 gives 0.25.
        SimilarityMeasures total = new SimilarityMeasures();
        SimilarityMeasures classScore = null;
        for(String subClass: subClasses){
            SimilarityMeasures simScore = new SimilarityMeasures();
            try {
                simScore = getSimilarityWithOntologyNode(tableMentionContext, subClass, subclassSimilarityScoreCache);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // keep the score of the target class
            if(subClass.equals(nodeName)){
                classScore = new SimilarityMeasures(simScore.getTextSim(), simScore.getEntSim(), null);
            }
            total.add(simScore);
        }

        // A component is divided only if its total is non-zero, so a zero total leaves the raw
        // target value in place.
        if(classScore != null) {
            classScore.divide(total);
        }
        return classScore;
    }

    /**
     * Computes and caches, per subclass name, the similarity between the mention's full text and
     * entity contexts and the class's own context sketches. A cache hit returns the stored object
     * itself, which callers copy before changing.
     */
    private SimilarityMeasures getSimilarityWithOntologyNode(TableMentionContext tableMentionContext, String subClass, HashMap<String, SimilarityMeasures> subclassSimilarityScoreCache) throws IOException, ClassNotFoundException {
        if(subclassSimilarityScoreCache.containsKey(subClass)){
            return subclassSimilarityScoreCache.get(subClass);
        }

        // text context sketch
        MaxTFSketch candidateTextSketch = textContextSkMgr.loadOntologyClassContextSketch(txtContextLang, subClass);
        SketchMetadata textSketchMetadata = textContextSkMgr.loadOntologyContextMeta(txtContextLang, subClass);


        MaxTFSketch candidateEntitiesSketch = entitiesContextSkMgr.loadOntologyClassContextSketch(entityContextLang, subClass);
        SketchMetadata entitySketchMetadata = entitiesContextSkMgr.loadOntologyContextMeta(entityContextLang, subClass);


        // text DF
        CorpusStat subClassTextCorpusStat = ontologyCorpusStatAdapter.getCorpusStat("enTables", subClass);
        // entities DF
        CorpusStat subClassEntityCorpusStat = ontologyCorpusStatAdapter.getCorpusStat("enTablesEntities", subClass);

        // The mention-side norms take the class's corpus stat, so they are recomputed for every
        // class rather than once per mention.
        double textNormalizer = lexicalFeatureExtractor.computeL2Norm(tableMentionContext.getUniqueFullTextStrings(), tableMentionContext.getFullTextContextSketch(), subClassTextCorpusStat);
        double entityNormalizer = lexicalFeatureExtractor.computeL2Norm(tableMentionContext.getUniqueFullEntityStrings(), tableMentionContext.getFullEntityContextSketch(), subClassEntityCorpusStat);

        double txtSimScore = getSimilarity(tableMentionContext.getUniqueFullTextStrings(), tableMentionContext.getFullTextContextSketch(), textNormalizer, candidateTextSketch, textSketchMetadata.getL2Norm(), subClassTextCorpusStat);
        double entSimScore = getSimilarity(tableMentionContext.getUniqueFullEntityStrings(), tableMentionContext.getFullEntityContextSketch(), entityNormalizer, candidateEntitiesSketch, entitySketchMetadata.getL2Norm(), subClassEntityCorpusStat);
        double weightedSimilarity = getWeightedScore(txtSimScore, entSimScore);

        SimilarityMeasures similarityMeasures = new SimilarityMeasures(txtSimScore, entSimScore, weightedSimilarity);

        // cache score
        subclassSimilarityScoreCache.put(subClass, similarityMeasures);

        return similarityMeasures;
    }

    /**
     * Scores a single instance the same way, but loads its sketches by the ID from redirectMap.
     * The mention-side norms here use the table-wide corpus stats.
     */
    private SimilarityMeasures getSimilarityWithInstanceName(TableMentionContext tableMentionContext, String instanceName, HashMap<String, SimilarityMeasures> leafNodeSimilarityScoreCache) throws IOException, ClassNotFoundException {
        if(leafNodeSimilarityScoreCache.containsKey(instanceName)){
            return leafNodeSimilarityScoreCache.get(instanceName);
        }
        MaxTFSketch candidateTextSketch = null;
        SketchMetadata textSketchMetadata = null;

        MaxTFSketch candidateEntitiesSketch = null;
        SketchMetadata entitySketchMetadata = null;
        // the redirect map gives the Wikipedia page ID of the entity
        if(redirectMap.containsKey(instanceName)){
            // text context sketch
            candidateTextSketch = textContextSkMgr.loadContextSketch(txtContextLang, redirectMap.get(instanceName));
            textSketchMetadata = textContextSkMgr.loadContextMeta(txtContextLang, redirectMap.get(instanceName));
            double textNormalizer = lexicalFeatureExtractor.computeL2Norm(tableMentionContext.getUniqueFullTextStrings(), tableMentionContext.getFullTextContextSketch(), tableTextCorpusStat);

            // entity context sketch
            candidateEntitiesSketch = entitiesContextSkMgr.loadContextSketch(entityContextLang, redirectMap.get(instanceName));
            entitySketchMetadata = entitiesContextSkMgr.loadContextMeta(entityContextLang, redirectMap.get(instanceName));
            double entityNormalizer = lexicalFeatureExtractor.computeL2Norm(tableMentionContext.getUniqueFullEntityStrings(), tableMentionContext.getFullEntityContextSketch(), tableEntityCorpusStat);

            double txtSimScore = getSimilarity(tableMentionContext.getUniqueFullTextStrings(), tableMentionContext.getFullTextContextSketch(), textNormalizer, candidateTextSketch, textSketchMetadata.getL2Norm(), tableTextCorpusStat);
            double entSimScore = getSimilarity(tableMentionContext.getUniqueFullEntityStrings(), tableMentionContext.getFullEntityContextSketch(), entityNormalizer, candidateEntitiesSketch, entitySketchMetadata.getL2Norm(), tableEntityCorpusStat);

            double weightedSimilarity = getWeightedScore(txtSimScore, entSimScore);

            SimilarityMeasures similarityMeasures = new SimilarityMeasures(txtSimScore, entSimScore, weightedSimilarity);

            // cache score
            leafNodeSimilarityScoreCache.put(instanceName, similarityMeasures);

            return similarityMeasures;

        }
        // Names missing from redirectMap score zero on both components and are not cached, so they
        // are checked again on each call.
        return new SimilarityMeasures();

    }

    /**
     * Returns 0.0 when either side lacks a sketch, so a missing context lowers the score instead
     * of failing. Both sides use the same corpus stat for term weights.
     */
    private double getSimilarity(List<String> contextStrings1, MaxTFSketch contextSketch1, Double normalizer1, MaxTFSketch contextSketch2, Double normalizer2, CorpusStat corpusStat) {
        double simScore = 0.0;
        if (contextSketch1 != null && contextSketch2 != null && contextSketch1.getSketch() != null
                && contextSketch2.getSketch() != null) {
            // get cosine similarity.
            simScore = lexicalFeatureExtractor.computeSimilarity(contextStrings1, contextSketch1, normalizer1,
                    corpusStat, contextSketch2,
                    normalizer2, corpusStat);
        }
        return simScore;
    }

    /**
     *
     * @param txtSimScore
     * @param entSimScore
     * @return weighted average
     */
    private double getWeightedScore(double txtSimScore, double entSimScore) {

        // With alpha 0.5, a text score of 0.4 and an entity score of 0.2 give 0.3.
        return alpha * txtSimScore + (1-alpha) * entSimScore;
    }

    /**
     * Holds a text similarity and an entity similarity that are combined component-wise. As an
     * inner class it reads the outer alpha. The weighted average is recomputed from the current
     * values on each call rather than stored.
     */
    protected class SimilarityMeasures {
        Double textSim = 0.0;
        Double entSim = 0.0;

        private SimilarityMeasures() {

        }

        private SimilarityMeasures(Double textSim, Double entSim, Double weightedAvg) {
            this.textSim = textSim;
            this.entSim = entSim;
        }

        public Double getTextSim() {
            return textSim;
        }

        public void setTextSim(Double textSim) {
            this.textSim = textSim;
        }

        public Double getEntSim() {
            return entSim;
        }

        public void setEntSim(Double entSim) {
            this.entSim = entSim;
        }

        public Double getWeightedAvg() {
            return getWeightedScore(textSim, entSim);
        }

        /**
         * Adds component-wise; used to build the sibling totals.
         */
        public void add(SimilarityMeasures score) {
            this.textSim += score.getTextSim();
            this.entSim += score.getEntSim();
        }

        /**
         * Component-wise division that skips any component whose total is zero, leaving it
         * unchanged.
         */
        public void divide(SimilarityMeasures total) {
            if(total.getTextSim() != 0){
                this.textSim /= total.getTextSim();
            }

            if(total.getEntSim() != 0){
                this.entSim /= total.getEntSim();
            }
        }

        /**
         * Scales both components; used to scale sampled leaf totals back up.
         */
        public void multiply(double v) {
            this.textSim *= v;
            this.entSim *= v;
        }

        /**
         * A null argument leaves this score unchanged; otherwise each component goes through the
         * private multiply below.
         */
        public void multiply(SimilarityMeasures nextEdgeScore) {
            if(nextEdgeScore == null){
                return;
            }
            textSim = multiply(textSim, nextEdgeScore.getTextSim());
            entSim = multiply(entSim, nextEdgeScore.getEntSim());
        }

        /**
         * Because a zero factor is skipped, an edge where the target scored nothing does not zero
         * the product. The product keeps the earlier edges' value instead.
         */
        private Double multiply(Double v1, Double v2) {
            // don't multiply if not set
            if(v2 == null || v2 == 0.0 || v2 == Double.NaN){
                return v1;
            }

            // if v1 is not set (i.e 0), it should be set to v2 (so that next hop will give 1, and again give v2, so on)
            if(v1 == 0.0){
                return v2;
            }
            return v1 * v2;
        }

        @Override
        public String toString() {
            return "{txtSim: " + textSim + ", entSim: " + entSim + ", weightedAvg: " + getWeightedAvg() + "}";
        }

        /**
         * Zero and infinite count as missing because these are the values for which
         * getPathsScore's log10 is not finite.
         */
        public boolean isTextSimMissing() {
            return textSim == 0.0 || Double.isInfinite(textSim);
        }

        public boolean isEntSimMissing() {
            return entSim == 0.0 || Double.isInfinite(entSim);
        }

        /**
         * Applies the same rule to the weighted average, which is recomputed twice from the
         * current components.
         */
        public boolean isWeightedAvgMissing() {
            return getWeightedAvg() == 0.0 || Double.isInfinite(getWeightedAvg());
        }
    }
}
