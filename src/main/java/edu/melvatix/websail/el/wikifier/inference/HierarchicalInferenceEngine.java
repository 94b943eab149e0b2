/*
 * Ranks entity-linking candidates for table mentions by walking an ontology class hierarchy, with
 * one inference engine per ontology class held in perNodeModels. Training starts at owl#Thing: it
 * keeps the mentions whose gold title's ontology paths contain the node, stamps the node name and
 * context-similarity features on their candidates, trains that node's engine, and then recurses
 * into the subclasses with the filtered mentions. Inference mirrors this by scoring at the root,
 * then rescoring the candidate subset under each next node and multiplying the child scores back
 * into the parent result. init must run before train or inference, because it sets the adapters,
 * maps, sketch managers and corpus stats that both paths read.
 */
package edu.melvatix.websail.el.wikifier.inference;

import edu.melvatix.websail.el.adapter.corpusStat.OntoCorpusStatAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.candidate.OntologyCandidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.TableMentionContext;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Candidates are wrapped as OntologyCandidate before any node is visited, and later steps cast to
 * that type without checking.
 */
public class HierarchicalInferenceEngine extends InferenceEngine {

    /**
     * Keyed by ontology class name. The same key selects the engine during traversal and forms the
     * file name in saveModel and loadModel.
     */
    HashMap<String, InferenceEngine> perNodeModels = new HashMap<>();
    /**
     * Maps a candidate's title id to its title. A missing id leaves that candidate with no
     * ontology paths.
     */
    HashMap<Integer, String> titleMap;
    /**
     * Maps a title to the integer id passed to loadContextSketch when a path reaches the
     * candidate's own article.
     */
    HashMap<String, Integer> redirectMap;
    TableAdapter tableAdapter;
    SketchLexicalFeatureExtractor lexicalFeatureExtractor;
    Tokenizer tokenizer;
    SketchSummaryManager textContextSkMgr;
    SketchSummaryManager entitiesContextSkMgr;

    /**
     * Read from sk.contextLang and sk.entityContextLang only after every environment resource
     * check in init has passed.
     */
    String txtContextLang;
    String entityContextLang;
    /**
     * Used only for leaf-level (article) similarity. Class-level similarity takes its stats from
     * ontologyCorpusStatAdapter instead.
     */
    CorpusStat textCorpusStat;
    CorpusStat entityCorpusStat;
    TableContextAdapter tableContextAdapter;

    DbpOntologyAdapter dbpOntologyAdapter;
    OntoCorpusStatAdapter ontologyCorpusStatAdapter;

    /**
     * Each missing environment resource logs a severe message and returns at once, so the fields
     * fetched after it stay null. Checked exceptions are printed, not rethrown, so a failed init
     * still returns normally.
     */
    @Override
    public void init() {
        // initialize nodemodels
        try {
            String hierarchicalConfigFile = config.getProperty("hierarchical.nodeConfig");
            Properties hierarchicalConfig = new Properties();
            try (FileInputStream in = new FileInputStream(hierarchicalConfigFile)) {
                hierarchicalConfig.load(in);
            }
            // The resulting Properties carries only engine.className and engine.features. The node
            // name is added to it per engine below.
            Properties hierarchicalIeConfig = getIeConfigFromHierarchicalConfig(hierarchicalConfig);

            this.dbpOntologyAdapter = (DbpOntologyAdapter)
                    env.getResource(PipelineEnvResourcesType.DBP_ONTOLOGY_ADAPTER);
            this.ontologyCorpusStatAdapter = (OntoCorpusStatAdapter) env
                    .getResource(PipelineEnvResourcesType.ONTOLOGY_CORPORA_ADAPTER);
            // titleMap is not null-checked, unlike the resources fetched further down.
            titleMap = (HashMap<Integer, String>) env
                    .getResource(PipelineEnvResourcesType.TITLE_MAP);
            Set<String> ontologyClassNames = dbpOntologyAdapter.getOntologClassNames();

            // Engines are built only when the map is empty, so entries already placed by an
            // earlier init or loadModel call are kept.
            if (perNodeModels.size() == 0) {
                for (String ontologyClassName : ontologyClassNames) {
                    // One Properties object is reused and its node name overwritten on each pass,
                    // so each getIntstance call sees the class currently being iterated.
                    hierarchicalIeConfig.put("hierarchical.nodeName", ontologyClassName);
                    InferenceEngine nodeEngine = InferenceEngine.getIntstance(hierarchicalIeConfig);
                    System.out.println("Loaded model ");
                    perNodeModels.put(ontologyClassName, nodeEngine);
                }
            }

            System.out.println("Number of models loaded = " +  perNodeModels.size());

            tableAdapter = TableAdapterSingleton.getInstance();
            lexicalFeatureExtractor = new SketchLexicalFeatureExtractor("", "sk");
            tokenizer = new StanfordNLPTokenizer();

            // get the context sketch manager
            textContextSkMgr = (SketchSummaryManager) env
                    .getResource(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER);
            // Each check below returns early, so the order of checks decides which fields get set
            // when a resource is absent.
            if (textContextSkMgr == null) {
                logger.severe(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER
                        + " not found in environment");
                return;
            }

            // get the entities context sketch manager
            entitiesContextSkMgr = (SketchSummaryManager) env
                    .getResource(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER);
            if (entitiesContextSkMgr == null) {
                logger.severe(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER
                        + " not found in environment");
                return;
            }

            redirectMap = (HashMap<String, Integer>) env
                    .getResource(PipelineEnvResourcesType.REDIRECT_MAP);
            if (redirectMap == null) {
                logger.severe(PipelineEnvResourcesType.REDIRECT_MAP
                        + " not found in environment");
                return;
            }

            // get the context corpus stats
            textCorpusStat = (CorpusStat) env
                    .getResource(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT);
            if (textCorpusStat == null) {
                logger.severe(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT
                        + " not found in environment");
                return;
            }
            // get the entities context corpus stats
            entityCorpusStat = (CorpusStat) env
                    .getResource(PipelineEnvResourcesType.ENTITY_CORPUS_STAT);
            if (entityCorpusStat == null) {
                logger.severe(PipelineEnvResourcesType.ENTITY_CORPUS_STAT
                        + " not found in environment");
                return;
            }
            tableContextAdapter = (TableContextAdapter) env
                    .getResource(PipelineEnvResourcesType.TABLE_CONTEXT_ADAPTER);
            if (tableContextAdapter == null) {
                logger.severe(PipelineEnvResourcesType.TABLE_CONTEXT_ADAPTER
                        + " not found in environment");
                return;
            }

            txtContextLang = config.getProperty("sk.contextLang");
            entityContextLang = config.getProperty("sk.entityContextLang");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both rankerModel keys must be present in the node config file, because Properties, being a
     * Hashtable, rejects the null value getProperty returns for a missing key.
     */
    private Properties getIeConfigFromHierarchicalConfig(Properties hierarchicalConfig) {
        Properties ieConfig = new Properties();

        ieConfig.put("engine.className",hierarchicalConfig.getProperty("rankerModel.className"));
        ieConfig.put("engine.features",hierarchicalConfig.getProperty("rankerModel.features"));

        return ieConfig;
    }

    @Override
    public void train(ArrayList<Mention> mentions) throws Exception {

        // The conversion replaces each mention's candidate list in place and hands back the same
        // list object.
        ArrayList<Mention> mentionsWithOntoCandidates = convertCandidatesToOntoCandidates("",
                mentions);
        logger.info("Training Hierarchical model with " + mentions.size() + " mentions");
        // train nodewise models starting from top of the hierarchy
        trainNodes("owl#Thing", mentionsWithOntoCandidates);
    }

    /**
     * Keeps a mention only if some ontology path of its gold title contains nodeName. For example,
     * gold paths [[owl#Thing, Agent, Person]] keep the mention at Person and drop it at Place.
     * Each subclass receives only this node's subset, so the sets shrink going down. Any exception
     * is printed and ends this branch.
     */
    private void trainNodes(String nodeName, ArrayList<Mention> mentions) {
        try {
            ArrayList<Mention> usefulMentions = new ArrayList<Mention>();
            for (int i = 0; i < mentions.size(); i++) {
                ArrayList<ArrayList<String>> paths = dbpOntologyAdapter
                        .getPaths(mentions.get(i).getGoldAnnotation().getTitle());
                if (pathsContainNode(nodeName, paths)) {
                    usefulMentions.add(mentions.get(i));
                }
            }
            // An empty subset stops the recursion below this node.
            if (usefulMentions.size() == 0) {
                logger.info("No mentions to train >>" + nodeName + "<<");
                return;
            }
            // Node names and similarity features are computed relative to nodeName, so both must
            // be set before this node's engine trains on the mentions.
            setOntoCandidateNodeNames(nodeName, usefulMentions);
            setContextSimilarity(nodeName, usefulMentions);
            HashSet<String> subclasses = (HashSet<String>) dbpOntologyAdapter
                    .getSubclasses(nodeName);
            logger.info("Train model at >>" + nodeName + "<< with " + usefulMentions.size()
                    + " mentions = ");
            // A class with no entry in perNodeModels yields null here. The resulting exception is
            // caught below and only this branch is skipped.
            perNodeModels.get(nodeName).train(usefulMentions);
            for (String s : subclasses) {
                trainNodes(s, usefulMentions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setContextSimilarity(String nodeName, ArrayList<Mention> usefulMentions) {
        for (Mention mention : usefulMentions) {
            setContextSimilarity(nodeName, mention);
        }
    }

    /**
     * For each candidate, compares the mention's table context sketches with the sketch of each
     * next node on the candidate's path below nodeName. The results are averaged into
     * ontoContext.txtSim and ontoContext.entSim. The value -1.0 marks "no score" throughout.
     */
    private void setContextSimilarity(String nodeName, Mention mention) {

        if (mention.getCandidates() == null || mention.getCandidates().size() == 0) {
            return;
        }
        // This manager is used only when the mention has no table context yet and one has to be
        // built.
        SketchSummaryManager skMgr = new SketchSummaryManager();
        try {
            // A mention that is not a TableMention throws here. The generic catch prints it and
            // leaves the features unset.
            TableMention tableMention = (TableMention) mention;

            WtTable t = null;
            // The built context is stored on the mention, so later nodes and later calls reuse it
            // instead of rebuilding it.
            if (tableMention.getTableMentionContext() == null) {
                TableMentionContext tableMentionContext = TableMentionContext.getInstance(
                        tableMention, t, tableContextAdapter, skMgr, tokenizer);
                tableMention.setTableMentionContext(tableMentionContext);
            }

            MaxTFSketch contextSketch = tableMention.getTableMentionContext()
                    .getFullTextContextSketch();
            List<String> contextStrings = tableMention.getTableMentionContext()
                    .getUniqueFullTextStrings();
            MaxTFSketch entitiesSketch = tableMention.getTableMentionContext()
                    .getFullEntityContextSketch();
            List<String> entityStrings = tableMention.getTableMentionContext()
                    .getUniqueFullEntityStrings();

            ArrayList<Candidate> candidates = tableMention.getCandidates();

            // Caches scores per next node within this one mention. Candidates that share a next
            // node therefore reuse the score without reloading sketches.
            HashMap<String, Double> calculatedTextSimilarity = new HashMap<>();
            HashMap<String, Double> calculatedLinkSimilarity = new HashMap<>();

            for (Candidate candidate : candidates) {

                HashSet<String> candidatesNextNodeInPath = ((OntologyCandidate) candidate)
                        .getCandidateNextNode(nodeName);

                // Candidates with no next node below nodeName get no ontoContext features at this
                // node.
                if (candidatesNextNodeInPath == null)
                    continue;

                // The -1.0 start lets addSimilarity and the missing flag below tell "nothing
                // scored" apart from a real score.
                double textSimilarity = -1.0;
                double entitySimilarity = -1.0;

                for (String nextNode : candidatesNextNodeInPath) {
                    // On a cache hit, the stored scores are added through addSimilarity, which
                    // ignores stored -1.0 entries.
                    if (calculatedLinkSimilarity.containsKey(nextNode)) {
                        textSimilarity = addSimilarity(textSimilarity,
                                calculatedTextSimilarity.get(nextNode));
                        entitySimilarity = addSimilarity(entitySimilarity,
                                calculatedLinkSimilarity.get(nextNode));
                        continue;
                    }

                    MaxTFSketch candidateTextSketch;
                    MaxTFSketch candidateEntitiesSketch;
                    CorpusStat tableTxtCorpusStat;
                    CorpusStat tableEntCorpusStat;
                    // When the next node equals the candidate's title, the path has reached the
                    // article itself. Its sketches are then fetched by redirect id and scored with
                    // the global text and entity corpus stats.
                    if (candidate.getTitle().equals(nextNode)) {
                        // this is the leaf node, use article text instead of other tables
                        logger.info("Found article " + nextNode);
                        candidateTextSketch = textContextSkMgr.loadContextSketch(txtContextLang,
                                redirectMap.get(nextNode));
                        candidateEntitiesSketch = entitiesContextSkMgr.loadContextSketch(
                                entityContextLang, redirectMap.get(nextNode));
                        tableTxtCorpusStat = textCorpusStat;
                        tableEntCorpusStat = entityCorpusStat;
                    } else {
                        // Otherwise class-level sketches are used, scored with table corpus stats
                        // taken for the current nodeName rather than for nextNode. All siblings
                        // under one parent therefore share the same stats.
                        candidateTextSketch = textContextSkMgr.loadOntologyClassContextSketch(
                                txtContextLang, nextNode);
                        candidateEntitiesSketch = entitiesContextSkMgr
                                .loadOntologyClassContextSketch(entityContextLang, nextNode);
                        tableTxtCorpusStat = ontologyCorpusStatAdapter.getCorpusStat("enTables",
                                nodeName);
                        tableEntCorpusStat = ontologyCorpusStatAdapter.getCorpusStat(
                                "enTablesEntities", nodeName);
                    }
                    double nodeTextSim = -1.0;
                    double nodeEntSim = -1.0;
                    // A score is computed only when both sketches and their inner sketch data
                    // exist. Otherwise nodeTextSim stays -1.0.
                    if (contextSketch != null && candidateTextSketch != null
                            && contextSketch.getSketch() != null
                            && candidateTextSketch.getSketch() != null) {
                        // The same corpus stat is passed for both sides of the comparison.
                        double simScore = lexicalFeatureExtractor.computeSimilarity(contextStrings,
                                contextSketch, tableTxtCorpusStat,
                                candidateTextSketch, tableTxtCorpusStat
                                );
                        nodeTextSim = simScore;
                        if (textSimilarity == -1.0) {
                            textSimilarity = simScore;
                        } else {
                            textSimilarity += simScore;
                        }
                    }
                    if (entitiesSketch != null && candidateEntitiesSketch != null
                            && entitiesSketch.getSketch() != null
                            && candidateEntitiesSketch.getSketch() != null) {
                        double simScore = lexicalFeatureExtractor.computeSimilarity(entityStrings,
                                entitiesSketch, tableEntCorpusStat,
                                candidateEntitiesSketch, tableEntCorpusStat
                                );
                        nodeEntSim = simScore;
                        if (entitySimilarity == -1.0) {
                            entitySimilarity = simScore;
                        } else {
                            entitySimilarity += simScore;
                        }
                    }

                    // Entries are stored even when they are -1.0, so a node with no score is not
                    // recomputed for later candidates.
                    calculatedTextSimilarity.put(nextNode, nodeTextSim);
                    calculatedLinkSimilarity.put(nextNode, nodeEntSim);

                }
                // calculate average similarity
                candidate.setFeatureValue("ontoContext.txtSim", new FeatureValue(textSimilarity
                        / candidatesNextNodeInPath.size(), false, textSimilarity == -1.0));
                // Both averages divide by the count of next nodes, including those that produced
                // no score. For example, A=0.6, B=0.2 and C unscored give 0.8/3 ≈ 0.267. With
                // nothing scored the value is -1.0/n and the third FeatureValue argument is true.
                candidate.setFeatureValue("ontoContext.entSim", new FeatureValue(entitySimilarity
                        / candidatesNextNodeInPath.size(), false, entitySimilarity == -1.0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Folds a score into a running sum while skipping -1.0. For example, sum -1.0 and value 0.4
     * give 0.4; sum 0.4 and value 0.3 give 0.7; any sum with value -1.0 is returned unchanged.
     */
    private double addSimilarity(double sum, double value) {
        if (value == -1.0) {
            return sum;
        }
        return sum == -1.0 ? value : sum + value;
    }

    private void setOntoCandidateNodeNames(String nodeName, ArrayList<Mention> usefulMentions) {

        for (Mention m : usefulMentions) {
            setOntoCandidateNodeNames(nodeName, m);
        }

    }

    /**
     * Stamps the node being processed on every OntologyCandidate. Candidates of other types are
     * left as they are.
     */
    private void setOntoCandidateNodeNames(String nodeName, Mention mention) {

        ArrayList<Candidate> candidates = mention.getCandidates();
        for (Candidate candidiate : candidates) {
            if (candidiate instanceof OntologyCandidate) {
                ((OntologyCandidate) candidiate).setNodeName(nodeName);
            }
        }

    }

    /**
     * Returns true as soon as any path contains the node. An empty path list returns false.
     */
    private boolean pathsContainNode(String nodeName, ArrayList<ArrayList<String>> paths) {
        for (ArrayList<String> path : paths) {
            if (path.contains(nodeName)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<Mention> convertCandidatesToOntoCandidates(String nodeName,
            ArrayList<Mention> mentions) {
        for (Mention m : mentions) {
            convertCandidatesToOntoCandidates(nodeName, m);
        }
        return mentions;
    }

    /**
     * Wraps each candidate in an OntologyCandidate that carries its own ontology paths and the
     * mention's gold paths. The gold annotation's title is read here, so inference needs it too.
     */
    private void convertCandidatesToOntoCandidates(String nodeName, Mention m) {
        ArrayList<Candidate> candidates = m.getCandidates();
        ArrayList<Candidate> ontologyCandidates = new ArrayList<>();

        // Get Gold Annotation paths
        ArrayList<ArrayList<String>> goldAnnotationPath = dbpOntologyAdapter.getPaths(m
                .getGoldAnnotation().getTitle());
        for (Candidate c : candidates) {
            OntologyCandidate oc = new OntologyCandidate(c);
            oc.setNodeName(nodeName);
            String title = titleMap.get(oc.getTitleId());
            // A title id that is not in titleMap gets an empty path list and a null title.
            if (title == null) {
                ArrayList<ArrayList<String>> emptyList = new ArrayList<ArrayList<String>>();
                oc.setCandidatePaths(emptyList, title);
            } else {
                ArrayList<ArrayList<String>> paths = dbpOntologyAdapter.getPaths(title);
                oc.setCandidatePaths(paths, title);
            }
            oc.setGoldCandidatePaths(goldAnnotationPath);
            oc.setTitle(title);
            ontologyCandidates.add(oc);
        }
        // The mention now holds only the wrappers. The original Candidate objects are no longer in
        // its list.
        m.setCandidates(ontologyCandidates);
    }

    /**
     * Does nothing; no validation set is used by this engine.
     */
    @Override
    public void addValidationSet(ArrayList<Mention> mentions) {

    }

    /**
     * Writes each node engine to directory/nodeName.model, the naming that loadModel parses back.
     */
    @Override
    public void saveModel(String directory) throws IOException {
        logger.info("Saving Ontology Models");
        for (String nodeName : perNodeModels.keySet()) {
            perNodeModels.get(nodeName).saveModel(directory + "/" + nodeName + ".model");
        }
    }

    /**
     * The directory must exist and be listable, because listFiles returns null otherwise. Only
     * files ending in .model are loaded, and each one replaces any engine already stored under the
     * same node name.
     */
    @Override
    public void loadModel(String directory) throws IOException, ClassNotFoundException {
        logger.info("Loading Ontology Models");
        File modelsDir = new File(directory);
        File[] modelFiles = modelsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".model");
            }
        });
        String hierarchicalConfigFile = config.getProperty("hierarchical.nodeConfig");
        Properties hierarchicalConfig = new Properties();
        try (FileInputStream in = new FileInputStream(hierarchicalConfigFile)) {
            hierarchicalConfig.load(in);
        }
        Properties hierarchicalIeConfig = getIeConfigFromHierarchicalConfig(hierarchicalConfig);

        InferenceEngine nodeEngine;
        try {
            for (File f : modelFiles) {

                // The node name is the text before the first dot. For example, "Person.model"
                // gives "Person" and "owl#Thing.model" gives "owl#Thing".
                String nodeName = f.getName().split("\\.")[0];
                hierarchicalIeConfig.put("hierarchical.nodeName", nodeName);
                nodeEngine = null;
                nodeEngine = InferenceEngine.getIntstance(hierarchicalIeConfig);
                nodeEngine.loadModel(f.getAbsolutePath());
                perNodeModels.put(nodeName, nodeEngine);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts the candidates, ranks them from the root, then stores each final score as
     * onto.modelScore. The mention's candidates are replaced by the ranked order.
     */
    @Override
    public WikifyRankResult inference(Mention mention) throws Exception {

        convertCandidatesToOntoCandidates("", mention);
        WikifyRankResult result = inferFromNode("owl#Thing", mention);

        // store the model score in each candidate
        TableMention tableMention = (TableMention) mention;
        ArrayList<Candidate> candidates = result.getRankCandidates();
        // Index i walks the ranked candidates and the candidate scores in parallel, so both lists
        // must have the same order and length.
        for (int i = 0; i < candidates.size(); i++) {
        	logger.info("SCORE_OUTPUT:"+"\t" + tableMention.get_id() +
            "\t" +candidates.get(i).getTitleId() +
            "\t" + result.getCandidateScores().get(i));
            candidates.get(i).setFeatureValue("onto.modelScore",
                    new FeatureValue(result.getCandidateScores().get(i)));
            // Drops the per-node similarity features written during traversal, leaving the model
            // score added just above.
            candidates.get(i).getFeatureGroups().remove("ontoContext");
        }
        mention.setCandidates(candidates);
        return result;
    }

    /**
     * Ranks the mention at this node and falls back to a BaselineInferenceEngine when the node's
     * model is missing or throws. It then recurses into each next node and multiplies the child
     * scores into this node's scores. For example, parent scores [0.5, 0.8] with child score 0.5
     * for the second candidate give [0.5, 0.4]. Candidates under no subclass keep the parent
     * score.
     */
    private WikifyRankResult inferFromNode(String nodeName, Mention mention) {
        try {
            setOntoCandidateNodeNames(nodeName, mention);
            setContextSimilarity(nodeName, mention);

            InferenceEngine ie = null;
            WikifyRankResult output;
            try {
                // A missing key yields null, and the call on it throws. The catch below then
                // substitutes the baseline engine.
                ie = perNodeModels.get(nodeName);
                output = ie.inference(mention);
            } catch (Exception e) {
                logger.warning(nodeName + " model not built / error in exec. "
                        + "Using BaselineInferenceEngine : " + e.getMessage());
                e.printStackTrace();
                ie = new BaselineInferenceEngine();
                output = ie.inference(mention);
            }
            if (ie == null) {
                logger.warning("Inference engine is null ");
                ie = new BaselineInferenceEngine();
                output = ie.inference(mention);
            }
            // Collects the union of every candidate's next node below this one, which gives the
            // subclasses to descend into.
            HashSet<String> subClasses = new HashSet<>();
            // Get subclasses names
            ArrayList<Candidate> candidates = mention.getCandidates();
            for (Candidate c : candidates) {
                OntologyCandidate oc = (OntologyCandidate) c;
                HashSet<String> nextNodes = oc.getCandidateNextNode(nodeName);
                if (nextNodes != null) {
                    subClasses.addAll(nextNodes);
                }
            }
            // Removing the current node keeps a candidate whose next node equals this node from
            // recursing into the same node forever.
            subClasses.remove(nodeName);

            ArrayList<Candidate> rankedCandidates = output.getRankCandidates();
            for (String subClass : subClasses) {

                TableMention subClassMention = (TableMention) getMentionWithSubclassCandidates(
                        subClass, mention);

                // Subclasses with no matching candidates or no trained model are skipped, and
                // their candidates keep the parent score.
                if (subClassMention.getCandidates().size() == 0
                        || !perNodeModels.containsKey(subClass)) {
                    continue;
                }
                WikifyRankResult subClassResult = inferFromNode(subClass, subClassMention);
                // Update scores
                ArrayList<Candidate> subclassRankedCandidates = subClassResult.getRankCandidates();
                for (int subCLassIdx = 0; subCLassIdx < subclassRankedCandidates.size(); subCLassIdx++) {

                    // The child's candidate list copies this mention's candidate references, so
                    // indexOf maps each child-ranked candidate back to its position in this node's
                    // ranking.
                    int initialIndex = rankedCandidates.indexOf(subclassRankedCandidates
                            .get(subCLassIdx));
                    // Scores are multiplied, so a candidate that falls under several subclasses is
                    // multiplied once for each of them.
                    output.getWinningScores().set(
                            initialIndex,
                            output.getWinningScores().get(initialIndex)
                                    * subClassResult.getWinningScores().get(subCLassIdx));
                    output.getCandidateScores().set(
                            initialIndex,
                            output.getCandidateScores().get(initialIndex)
                                    * subClassResult.getCandidateScores().get(subCLassIdx));
                }
            }
            return output;

        } catch (Exception e) {
            // Checked exceptions are wrapped, letting this recursive method be called without a
            // throws clause.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Clones the mention and gives the clone a new list holding the same candidate objects. Only
     * candidates whose ontology paths include subClass are kept, so the clone can be ranked
     * without changing the parent's list.
     */
    private Mention getMentionWithSubclassCandidates(String subClass, Mention mention)
            throws CloneNotSupportedException {
        TableMention existingMention = (TableMention) mention;
        TableMention subclassMention = existingMention.clone();

        ArrayList<Candidate> candidates = new ArrayList<>(existingMention.getCandidates());
        ArrayList<Candidate> removeableCandidates = new ArrayList<>();
        for (Candidate c : candidates) {
            OntologyCandidate oc = (OntologyCandidate) c;
            if (!oc.isNodeInCandidatePath(subClass)) {
                removeableCandidates.add(oc);
            }
        }
        candidates.removeAll(removeableCandidates);
        subclassMention.setCandidates(candidates);

        return subclassMention;
    }
}
