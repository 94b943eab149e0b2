/*
 * Prints Math.log10(-100), which is NaN, then exits with status 0, so none of the later steps run.
 * Those steps load the enTables context sketch, metadata and corpus stats of the ontology class
 * node "Unknown". They compare one term's exact and sketched counts and check an adapt2-weighted
 * L2 norm recomputed over the stored top words against the saved norm. Finally they fetch one
 * table mention by id, build its table context, and score that context's sketch against the class
 * sketch.
 */
package edu.melvatix.websail.el.main.sandbox;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.TableMentionContext;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CorpusStatTest {
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        System.out.println(Math.log10(-100));
        System.exit(0);
        // query sketch
        SketchSummaryManager textContextSkMgr = new SketchSummaryManager();

        String language = "enTables";
        String node = "Unknown";
        MaxTFSketch candidateTextSketch = textContextSkMgr.loadOntologyClassContextSketch(language, node);
        SketchMetadata textSketchMetadata = textContextSkMgr.loadOntologyContextMeta(language, node);
        // The stats file follows the same language and node as the sketch, so weights and counts
        // describe the same class.
        CorpusStat nodeStat = CorpusStatSerializer.deserialize( GlobalSystemConfig.wdaStatDirectory + "/" + language +
            "/" + GlobalSystemConfig.ontologyClassSubDir +"/Unknown.stat" );

        // adapt2 weighting is set before any norm is computed, so both normalizers below use the
        // same weights.
        SketchLexicalFeatureExtractor lexicalFeatureExtractor = new SketchLexicalFeatureExtractor("","sk");
        lexicalFeatureExtractor.setTermWeightType("adapt2");
        // Prints the corpus count and the sketch estimate of the same term side by side.
        System.out.println("TF:"+nodeStat.getTermMeasureStat("12").getTf());
        System.out.println("TF:"+candidateTextSketch.getSketch().query("12"));
        System.out.println(textSketchMetadata.getTopWords().size());
        List<String> terms = new ArrayList<String>(textSketchMetadata.getTopWords());
        // This norm is recomputed over the stored top words so it can be checked against the L2
        // norm saved in the metadata, which is printed next.
        double l2Norm = lexicalFeatureExtractor.computeL2Norm(terms,candidateTextSketch,nodeStat);

        System.out.println(l2Norm);
        System.out.println(textSketchMetadata.getL2Norm());
        System.out.println(textSketchMetadata.getTopWords().size());
        System.out.println(textSketchMetadata.getTotalDocuments());


        // compute similarity.
        SketchSummaryManager skMgr = new SketchSummaryManager();

        TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
        TableMention tableMention = adapter.getMentionById("5358ac02a3103b98060aca28");


        TableContextAdapter tableContextAdapter = TableContextAdapter.getInstance(1);
        TableAdapter tableAdapter = TableAdapterSingleton.getInstance();
        // The mention's page id and table id locate the table it belongs to.
        WikiTable wikiTable = tableAdapter.getTable(tableMention.getPgId(), tableMention.getTableId());
        WtTable t = new WtTable(wikiTable);
        TableMentionContext tableMentionContext = TableMentionContext.getInstance(tableMention, t, tableContextAdapter,
                skMgr, new StanfordNLPTokenizer());
        tableMention.setTableMentionContext(tableMentionContext);

        // Removing duplicate context strings means each term counts once in the normalizer and in
        // the similarity.
        HashSet<String> uniqWords = new HashSet<String>(tableMentionContext.getFullTextContextStrings());
        ArrayList<String> uniqWordList = new ArrayList<String>(uniqWords);

        double normalizer = lexicalFeatureExtractor.computeL2Norm(uniqWordList,tableMentionContext.getFullTextContextSketch(),nodeStat);
        // The mention side uses the normalizer just computed, the class side uses the stored
        // metadata L2 norm, and nodeStat supplies weights for both.
        double sim = lexicalFeatureExtractor.computeSimilarity(uniqWordList,tableMentionContext.getFullTextContextSketch(), normalizer,nodeStat,
                candidateTextSketch,textSketchMetadata.getL2Norm(),nodeStat);

        System.out.println("Normalizer 1 : "+normalizer);
        System.out.println("Normalizer 2 : "+textSketchMetadata.getL2Norm());

        System.out.println(sim);
    }
}
