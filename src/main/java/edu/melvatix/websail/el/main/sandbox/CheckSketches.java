/*
 * Checks, one Wikipedia page at a time, how closely stored sketches match the exact term
 * frequencies in the Lucene index. The first argument selects context or article data. The second
 * turns on weighted norm and similarity checks, which also load corpus stats. For each integer id
 * read from standard input, the program loads the stored sketch and metadata through a RAF manager
 * and collects the page's exact counts. It then tallies missing, under-, over- and exactly
 * estimated words. Next it builds a fresh count-min sketch from the exact counts, repeats the
 * tally, and probes that sketch with made-up strings. With sim on, it also compares norms and
 * scores a typed context against the stored sketch.
 */
package edu.melvatix.websail.el.main.sandbox;

import edu.melvatix.websail.datastructure.sketch.CountMinSketch;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.wikifier.feature.SketchLexicalFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.summary.SketchRAFSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wda.data.index.IndexDocReader;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;
import edu.melvatix.websail.wda.util.CorpusStatSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.core.StopAnalyzer;

public class CheckSketches {
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        // here we load two resources:
        // IndexDocReader iddr : Reader for Lucene indexes of Wikipedia text and links
        // CorpusStat stat : Stats of the Wikipedia text and links
        String language = "en";
        String type = args[0];
        // Boolean.valueOf is true only for "true" in any letter case. Any other value leaves stat
        // null, which is harmless because stat is read only inside the sim branches.
        boolean sim = Boolean.valueOf(args[1]);
        String articleIndexDirectory = GlobalSystemConfig.wdaDictDirectory + "/articles/" + language + "/";
        String contextIndexDirectory = GlobalSystemConfig.wdaDictDirectory + "/contexts/" + language + "/";
        String articleStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/articles.stat";
        String contextStatFile = GlobalSystemConfig.wdaStatDirectory + "/" + language + "/contexts.stat";
        IndexDocReader iddr = null;
        CorpusStat stat = null;
        // Any type other than "context" selects the article index and stats, matching the
        // title-sketch branch below.
        if (type.equals("context")) {
            iddr = new IndexDocReader(contextIndexDirectory);
            if (sim) {
                stat = CorpusStatSerializer.deserialize(contextStatFile);
            }
        } else {
            iddr = new IndexDocReader(articleIndexDirectory);
            if (sim) {
                stat = CorpusStatSerializer.deserialize(articleStatFile);
            }
        }


        int titleId = 0;
        String ipLine;
        // starting reading input
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        SketchSummaryManager skMgr = SketchRAFSummaryManager.create(1, "en");
        // The loop ends only at end of input; otherwise the process has to be stopped from outside.
        while (true) {
            System.out.print("Enter Title Id: ");
            ipLine = br.readLine();
            if (ipLine == null) {
                break;
            }
            try {
                titleId = Integer.parseInt(ipLine);
            } catch (java.lang.NumberFormatException e) {
                System.out.println("NEED INTEGER ID >:(");
                continue;
            }

            System.out.println("==========Testing existing words===============");
            MaxTFSketch sk = null;
            SketchMetadata skMeta = null;
            if (type.equals("context")) {
                sk = skMgr.loadContextSketch(language, Integer.valueOf(titleId));
                skMeta = skMgr.loadContextMeta(language, titleId);
            } else {
                sk = skMgr.loadTitleSketch(language, Integer.valueOf(titleId));
                skMeta = skMgr.loadTitleMeta(language, titleId);
            }
            // getDocuments fills this collector's term frequency map for titleId, and both
            // comparison passes below read that map.
            IndexDocReader.WordTitleCollector collector =
                    new IndexDocReader.WordTitleCollector(iddr.getCurrentReader());
            iddr.getDocuments(titleId, collector);

            int missing = 0;
            double sumError = 0;
            long totalTF = 0;
            int totalWords = 0;
            int overestimate = 0;
            int underestimate = 0;
            int exact = 0;

            long maxErrorTF = 0;
            long maxErrorTFSK = 0;
            double maxError = 0;
            double overestimateError = 0;

            double l2normIdx = 0;
            double l1normIdx = 0;
            double l2normSk = 0;
            double l1normSk = 0;

            //TODO: Use GlobalSystemConfig
            CountMinSketch newSk = new CountMinSketch(8, 512*1024, GlobalSystemConfig.sketchSeed);
            String maxErrorWord = "";
            for (Map.Entry<String, Long> p : collector.getTf().entrySet()) {
                String word = p.getKey();
                Long tf = p.getValue();
                // The Long count is turned into an Integer through its decimal string. A count
                // beyond the int range throws NumberFormatException, which is not caught here.
                newSk.update(word, Integer.valueOf(tf+""));

                totalTF += tf;
                totalWords += 1;

                String skWord = word;
                int tfSk = sk.getSketch().query(skWord);

                // Each term is weighted by its adapt2 measure, or by 0 when the stats have no
                // entry for it. The L1 sums add weighted counts; the L2 sums add squared weighted
                // counts and are square-rooted when printed.
                if (sim) {
                    TermMeasureStat tStat = stat.getTermMeasureStat(word);
                    double w = 0;
                    if (tStat != null) {
                        w = tStat.getAdapt2();
                    }
                    l2normIdx += Math.pow(tf*w,2);
                    l1normIdx += tf*w;
                    l2normSk += Math.pow(tfSk*w,2);
                    l1normSk += tfSk*w;
                }

                // sumError is the L1 distance between exact and estimated counts; for example, tf
                // 5 with estimate 3 adds 2.
                sumError += Math.abs(tf - tfSk);

                // check categories
                if (tf != 0 & tfSk == 0)   {
                    missing += 1;
                }
                else if (tf > tfSk)   {
                    underestimate += 1;
                }
                else if (tf < tfSk)   {
                    overestimate += 1;
                    overestimateError += Math.abs(tf - tfSk);
                }
                else if (tf == tfSk)   {
                    exact += 1;
                }

                // Missing words are printed here too, since their tf also exceeds the estimate.
                if (tf > tfSk) {
                    // Print error words
                    System.out.println(word + ":" + tf + "->" + tfSk);
                }

                // The strict comparison keeps the first word that reaches a tied largest error.
                if (maxError < Math.abs(tf - tfSk))   {
                    maxError = Math.abs(tf - tfSk);
                    maxErrorWord = word;
                    maxErrorTF = tf;
                    maxErrorTFSK = tfSk;
                }
            }
            System.out.println("Total Words: " + totalWords);
            System.out.println("Total Exact: " + exact);
            System.out.println("Total Underestimate: " + underestimate);
            System.out.println("Total Overestimate: " + overestimate);
            System.out.println("Total Missings: " + missing);
            System.out.println("Total TF: " + totalTF);
            System.out.println("Total Error: " + sumError);
            System.out.println("Overextimate Error: " + overestimateError);
            System.out.println("Max Error: " + maxError + " for " + maxErrorWord + ": " + maxErrorTF + "->" + maxErrorTFSK);

            System.out.println("==========Testing New Sketch==========");
            // The counters are reset so the second report reflects only newSk.
            missing = 0;
            sumError = 0;
            totalTF = 0;
            totalWords = 0;
            overestimate = 0;
            underestimate = 0;
            exact = 0;
            maxErrorTF = 0;
            maxErrorTFSK = 0;
            maxError = 0;
            overestimateError = 0;
            for (Map.Entry<String, Long> p : collector.getTf().entrySet()) {
                String word = p.getKey();
                Long tf = p.getValue();

                totalTF += tf;
                totalWords += 1;

                String skWord = word;
                // newSk was fed every word it is queried for, so any error here comes from
                // counters shared within this page's vocabulary.
                int tfSk = newSk.query(skWord);

                sumError += Math.abs(tf - tfSk);

                // check categories
                if (tf != 0 & tfSk == 0)   {
                    missing += 1;
                }
                else if (tf > tfSk)   {
                    underestimate += 1;
                }
                else if (tf < tfSk)   {
                    overestimate += 1;
                    overestimateError += Math.abs(tf - tfSk);
                }
                else if (tf == tfSk)   {
                    exact += 1;
                }

                if (maxError < Math.abs(tf - tfSk))   {
                    maxError = Math.abs(tf - tfSk);
                    maxErrorWord = word;
                    maxErrorTF = tf;
                    maxErrorTFSK = tfSk;
                }
            }
            System.out.println("Total Words: " + totalWords);
            System.out.println("Total Exact: " + exact);
            System.out.println("Total Underestimate: " + underestimate);
            System.out.println("Total Overestimate: " + overestimate);
            System.out.println("Total Missings: " + missing);
            System.out.println("Total TF: " + totalTF);
            System.out.println("Total Error: " + sumError);
            System.out.println("Overextimate Error: " + overestimateError);
            System.out.println("Max Error: " + maxError + " for " + maxErrorWord + ": " + maxErrorTF + "->" + maxErrorTFSK);


            System.out.println("==========Testing Random Words===============");
            // These strings are not expected among the page's words, so a positive estimate from
            // newSk is a false hit from shared counters. The total shows how many strings got one.
            String[] words = {"aksdjfkajsdeijcmnwe", "kytughm", "vnvgjjtr", "rdsrgfjhhj", "xlkv;dfjhj", "cxmpty", "ppuwthkl",
                    "vvguyuldcvg", "leikmbkde", "llkbbmfnjie", "qwpeorik", "vcmxnxkt", "aagjirjypweyk", "lkajsdlkfjalskdjflaksdfj",
                    "eopturijdlsgjk", "kcmvcmnksahrlkdjf"};
            int numW = 0;
            for (String word : words) {
                int tf = newSk.query(word);
                if (tf > 0) {
                    numW += 1;
                    System.out.println(word + ": " + tf);
                }
            }
            System.out.println("Total: " + numW + "/" + words.length);

            if (sim) {
                System.out.println("==========Showing Metadata===============");
                System.out.println("Words: ");
                // The stored top words and L1/L2 norms are printed beside the norms recomputed
                // from the index counts and from the stored sketch.
                for (String word : skMeta.getTopWords()) {
                    System.out.print(word + ", ");
                }
                System.out.println();
                System.out.println("L1Norm Meta: " + skMeta.getL1Norm());
                System.out.println("L1Norm Idx: " + l1normIdx);
                System.out.println("L1Norm Sketch: " + l1normSk);
                System.out.println("L2Norm Meta: " + skMeta.getL2Norm());
                System.out.println("L2Norm Idx: " + Math.sqrt(l2normIdx));
                System.out.println("L2Norm Sketch: " + Math.sqrt(l2normSk));

                System.out.println("--------------------------------------------------------------");
                System.out.print("Enter Context: ");
                // The context is read from the same input stream as the ids, so this line is
                // consumed here and not taken as the next id.
                String context = br.readLine();
                StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();
                // Context tokens are lowercased and English stop words are dropped before
                // sketching, so the context is sketched under those settings.
                tokenizer.setToLower(true);
                tokenizer.setStopwords(StopAnalyzer.ENGLISH_STOP_WORDS_SET);
                tokenizer.initialize(context);
                List<Token> tokens = tokenizer.getAllTokens();
                MaxTFSketch contextSketch = skMgr.sketch(tokens);
                // Collapsing duplicate tokens leaves each term once in termList.
                HashSet<String> termSet = new HashSet<String>();
                for (Token token: tokens)   {
                    termSet.add(token.getText());
                }
                ArrayList<String> termList = new ArrayList<String>();
                for (String str: termSet) {
                    termList.add(str);
                }

                // The context sketch, its terms and the same stats fill both sides of the
                // extractor. computeSimilarity then scores the stored sketch sk against the
                // context sketch.
                SketchLexicalFeatureExtractor fe = new SketchLexicalFeatureExtractor(contextSketch, contextSketch,
                        termList, termList, stat, stat, "en", skMgr);
                double similarity = fe.computeSimilarity(termList, sk, stat, contextSketch, stat);
                System.out.println("Similarity: " + similarity);
            }
        }
    }
}
