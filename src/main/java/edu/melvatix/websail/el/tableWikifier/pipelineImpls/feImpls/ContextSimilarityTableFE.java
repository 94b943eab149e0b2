/*
 * Computes table-context similarity features for the candidates of each table mention in a
 * pipeline batch. init must run first: it takes a tokenizer, two sketch managers, two corpus
 * statistics and a table context adapter from the environment and reads two language properties.
 * execute then turns each unit's WikiTable into a WtTable and builds a TableMentionContext for
 * each mention, which it attaches to that mention. It then loads each candidate's text and entity
 * sketches and stores six similarity scores as features. The single-candidate methods return
 * nothing useful.
 */
package edu.melvatix.websail.el.tableWikifier.pipelineImpls.feImpls;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.MaxTFSketch;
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
import java.util.Properties;

public class ContextSimilarityTableFE extends FeatureExtractor {

    /**
     * Kept by init; the only keys read from it are the two sketch languages.
     */
    Properties config;

    protected Tokenizer tokenizer;
    SketchSummaryManager textContextSkMgr;
    SketchSummaryManager entitiesContextSkMgr;
    CorpusStat textCorpusStat;
    CorpusStat entityCorpusStat;
    SketchLexicalFeatureExtractor lexicalFeatureExtractor;
    TableContextAdapter tableContextAdapter;
    /**
     * Hold sk.contextLang and sk.entityContextLang; Properties.getProperty gives null when a key
     * is absent.
     */
    String txtContextLang;
    String entityContextLang;



    /**
     * The default name matches the "tableContext." prefix of every feature key that execute
     * writes.
     */
    public ContextSimilarityTableFE() {
        super("tableContext");
    }

    public ContextSimilarityTableFE(String extractorName) {
        super(extractorName);
    }


    /**
     * Does nothing; features are set only in execute.
     */
    @Override
    public void addFeatures(Candidate c) {

    }


    /**
     * Always returns null.
     */
    @Override
    public Object getFeatures(Candidate c) {
        return null;
    }



    @Override
    public boolean execute (PipelineEnvironment env, Buck prev) {
        // One manager per call, shared by the mention contexts of all units; candidate sketches
        // come instead from the environment managers set in init.
        SketchSummaryManager skMgr = new SketchSummaryManager();
        // Stays true unless some unit throws.
        boolean allDone = true;
        for (BuckUnit unit : prev.units()) {
            // A null list makes the loop below throw inside the try, so that unit is reported as
            // failed.
            ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
            // Built anew for every unit with the same arguments init uses; within this loop it
            // shadows the field of the same name.
            SketchLexicalFeatureExtractor lexicalFeatureExtractor = new SketchLexicalFeatureExtractor("", "sk");

            WikiTable wt = unit.get(BuckUnitTypes.WikiTableBUT.class);
            // Built before the try, so an exception here leaves execute instead of marking the
            // unit failed.
            WtTable t = new WtTable(wt);
            try {
              for (Mention mention : mentions) {
                // Assumes every mention is a TableMention; a ClassCastException falls to the
                // generic handler and ends that unit.
                TableMention tableMention = (TableMention) mention;
                ArrayList<Candidate> candidates = tableMention.getCandidates();
                TableMentionContext context;
                // For "WEB" sources the context is built from the table alone; any other source
                // also passes the adapter. A null source throws and ends the unit.
                if (tableMention.getSource().equals("WEB")) {
                  context = TableMentionContext.getInstance((TableMention) mention, t, skMgr, tokenizer);
                  ((TableMention) mention).setTableMentionContext(context);
                } else {
                  context = TableMentionContext.getInstance(tableMention, t, tableContextAdapter, skMgr, tokenizer);
                  tableMention.setTableMentionContext(context);
                }

                for (Candidate c : candidates) {
                  // Both sketches are keyed by the candidate's title id and are loaded again for
                  // every candidate.
                  MaxTFSketch candidateTextSketch = textContextSkMgr.loadContextSketch(txtContextLang, Integer.valueOf(c.getTitleId()));
                  MaxTFSketch candidateEntitiesSketch = entitiesContextSkMgr.loadContextSketch(entityContextLang, Integer.valueOf(c.getTitleId()));
                  double rowTxtSimilarity = context.rowTextSimilarity(candidateTextSketch, textCorpusStat, lexicalFeatureExtractor);
                  // The third argument is true exactly when the score equals -1: a score of 0.42
                  // gives (0.42, false, false) and -1 gives (-1, false, true). The five lines
                  // after this follow the same pattern.
                  c.setFeatureValue("tableContext.rowTxtSim", new FeatureValue(rowTxtSimilarity, false, rowTxtSimilarity==-1));
                  double colTxtSimilarity = context.colTextSimilarity(candidateTextSketch, textCorpusStat, lexicalFeatureExtractor);
                  c.setFeatureValue("tableContext.colTxtSim", new FeatureValue(colTxtSimilarity, false, colTxtSimilarity==-1));
                  double fullTxtSimilarity = context.fullTextSimilarity(candidateTextSketch, textCorpusStat, lexicalFeatureExtractor);
                  c.setFeatureValue("tableContext.txtSim", new FeatureValue(fullTxtSimilarity, false, fullTxtSimilarity==-1));
                  double rowEntSimilarity = context.rowEntitySimilarity(candidateEntitiesSketch, entityCorpusStat, lexicalFeatureExtractor);
                  c.setFeatureValue("tableContext.rowEntSim", new FeatureValue(rowEntSimilarity, false, rowEntSimilarity==-1));
                  double colEntSimilarity = context.colEntitySimilarity(candidateEntitiesSketch, entityCorpusStat, lexicalFeatureExtractor);
                  c.setFeatureValue("tableContext.colEntSim", new FeatureValue(colEntSimilarity, false, colEntSimilarity==-1));
                  double fullEntitySimilarity = context.fullEntitySimilarity(candidateEntitiesSketch, entityCorpusStat, lexicalFeatureExtractor);
                  c.setFeatureValue("tableContext.entSim", new FeatureValue(fullEntitySimilarity, false, fullEntitySimilarity==-1));
                }
              }
            } catch (IOException e) {
              e.printStackTrace();
              allDone = false;
            } catch (Exception e) {
              e.printStackTrace();
              allDone = false;
            }
        }
        // Reports success only when every unit completed without an exception.
        return allDone;
    }

    /**
     * Checks each resource in turn and returns false at the first one missing, so the fields after
     * it remain unset.
     */
    @Override
    public boolean init(PipelineEnvironment env, Properties config) {
        this.config = config;

        // The tokenizer is taken from a pool under this extractor's threadId.
        tokenizer = (Tokenizer) env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL,
                threadId,
                PipelineEnvResourcesType.TOKENIZER);

        if (tokenizer == null) {
            logger.severe(PipelineEnvResourcesType.TOKENIZER_POOL + " or " + PipelineEnvResourcesType.TOKENIZER + " cannot be found in the environment.");
            return false;
        }

        textContextSkMgr = (SketchSummaryManager) env.getResource(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER);
        if (textContextSkMgr == null) {
          logger.severe(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER + " not found in environment");
          return false;
        }

        entitiesContextSkMgr = (SketchSummaryManager) env.getResource(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER);
        if (entitiesContextSkMgr == null) {
          logger.severe(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER + " not found in environment");
          return false;
        }

        textCorpusStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT);
        if (textCorpusStat == null) {
          logger.severe(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT + " not found in environment");
          return false;
        }

        entityCorpusStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.ENTITY_CORPUS_STAT);
        if (entityCorpusStat == null) {
          logger.severe(PipelineEnvResourcesType.ENTITY_CORPUS_STAT + " not found in environment");
          return false;
        }

        tableContextAdapter = (TableContextAdapter) env.getResource(PipelineEnvResourcesType.TABLE_CONTEXT_ADAPTER);
        if (tableContextAdapter == null) {
          logger.severe(PipelineEnvResourcesType.TABLE_CONTEXT_ADAPTER + " not found in environment");
          return false;
        }

        // init's own instance; execute builds its own per unit instead.
        lexicalFeatureExtractor = new SketchLexicalFeatureExtractor("", "sk");
        txtContextLang = config.getProperty("sk.contextLang");
        entityContextLang = config.getProperty("sk.entityContextLang");

        return true;
    }

    /**
     * Always returns an empty array.
     */
    @Override
    public Double[] extract(Candidate candidate) throws Exception {
        return new Double[0];
    }

}
