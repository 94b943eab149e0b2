/*
 * Trains, validates and tests a mention classifier from stored table mention documents. initConfig
 * must run first, because it fills the static settings that the other methods read. Auto-labeled
 * documents are drawn into positive and negative reservoir samples sized in proportion to their
 * counts. Each sample is cut into training and validation parts, and the trained model is saved.
 * The same classifier is then tested on documents that have separately stored extracted labels,
 * and its results are saved.
 */
package edu.melvatix.websail.el.tableWikifier.mmul.main;

import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.mention.MMULMention;
import edu.melvatix.websail.el.tableWikifier.adapter.model.MmulLabel;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMMULDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulModelType;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulType;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMMUlDocAdapter;
import edu.melvatix.websail.el.wikifier.inference.mmul.TableMmulClassifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.bson.types.ObjectId;
import org.xml.sax.SAXException;

public class TableMmulLearner {
    static Properties mmulConfig = new Properties();
    static Properties mongoConfig = new Properties();
    private static String directory;
    private static Boolean enableLM;
    /**
     * The default of 0.5 is replaced by the split value in initConfig.
     */
    private static Double trainTestSplit = 0.5;
    private static Integer limit;


    public static void main(String[] args) throws Exception {
        initConfig();
        TableMmulClassifier classifier = learnMmulClassifier();
        testMmulClassifier(classifier);

    }

    private static void testMmulClassifier(TableMmulClassifier classifier) {

        // Each extracted label's correctness is copied onto the document it names before that
        // document is wrapped as a test mention.
        TableMMUlDocAdapter mmulDocAdapter = TableMMUlDocAdapter.getInstance(1);
        ArrayList<MMULMention> testMentions = new ArrayList<>();
        Iterator<MmulLabel> extrLabelIt = mmulDocAdapter.extrMmulLabelIterator();
        while (extrLabelIt.hasNext()) {
            MmulLabel label = extrLabelIt.next();
            TableMMULDoc mmul = mmulDocAdapter.getExtrMmulById(new ObjectId(label.getId()));
            mmul.setIsCorrect(label.getIsCorrect());
            MMULMention mmulMention  = new MMULMention(mmul);
            testMentions.add(mmulMention);
        }
        System.out.println("Testing set size = " + testMentions.size());

        classifier.test(testMentions);
        classifier.saveData(directory, TableMmulType.ALL);
    }

    private static TableMmulClassifier learnMmulClassifier() throws Exception {
        TableMMUlDocAdapter mmulDocAdapter = TableMMUlDocAdapter.getInstance(1);
        TableMmulClassifier classifier = new TableMmulClassifier(TableMmulModelType.ALL, enableLM, mmulConfig);

        //getting counts
        long mmulTrue = mmulDocAdapter.countAutoLabeled(true);
        long mmulFalse = mmulDocAdapter.countAutoLabeled(false);
        int totalLabeled = (int) (mmulTrue + mmulFalse);

        // Sample sizes keep the positive-to-negative ratio within about limit items, each plus
        // one. Example: limit 1000 with 300 true and 700 false gives 301 and 701 after the int
        // casts. With no auto-labeled documents the ratio is NaN, and both sizes cast to 0.
        double positiveSampleSize = limit * (double)mmulTrue/(mmulTrue+mmulFalse) + 1;
        double negativeSampleSize = limit * (double) mmulFalse/(mmulTrue+mmulFalse) + 1;

        //reservoir sampling
        ArrayList<MMULMention> positiveSamples = reservoirSample(mmulDocAdapter, true, (int) positiveSampleSize, totalLabeled);
        ArrayList<MMULMention> negativeSamples = reservoirSample(mmulDocAdapter, false, (int) negativeSampleSize, totalLabeled);

        ArrayList<MMULMention> trainMentions = new ArrayList<>((int) (trainTestSplit * (positiveSampleSize+negativeSampleSize)));
        ArrayList<MMULMention> validationMentions = new ArrayList<>((int) ((1 - trainTestSplit) * (positiveSampleSize+negativeSampleSize)));
        // The first split fraction of each sample goes to training and the rest to validation.
        // Example: split 0.5 with 301 positives gives 150 for training and 151 for validation.
        trainMentions.addAll(positiveSamples.subList(0, (int)(trainTestSplit*positiveSamples.size())));
        trainMentions.addAll(negativeSamples.subList(0, (int)(trainTestSplit*negativeSamples.size())));
        validationMentions.addAll(positiveSamples.subList((int)(trainTestSplit*positiveSamples.size()), positiveSamples.size()));
        validationMentions.addAll(negativeSamples.subList((int)(trainTestSplit*negativeSamples.size()), negativeSamples.size()));
        System.out.println("Training set size = " + trainMentions.size());
        System.out.println("Validation set size = " + validationMentions.size());
        classifier.train(trainMentions);
        classifier.evaluate(validationMentions);
        classifier.saveModel(directory);
        return classifier;
    }

    /**
     * Keeps a uniform sample of up to size documents from one label class. The first size items
     * fill the list, then each later item replaces a random slot with probability size/(count+1).
     * The fixed seed makes the draw repeatable for the same iteration order, and max only scales
     * the progress bar.
     */
    private static ArrayList<MMULMention> reservoirSample(TableMMUlDocAdapter mmulDocAdapter, Boolean isCorrect, Integer size, int max) {
        ArrayList<MMULMention> mentions = new ArrayList<>(size);
        Iterator<MmulLabel> it = mmulDocAdapter.autoMmulLabelIterator(isCorrect);
        int count = 0;
        Random r = new Random(110886);
        int prev = 0;
        while (it.hasNext()) {
            MmulLabel label = it.next();
            TableMMULDoc doc = mmulDocAdapter.getById(new ObjectId(label.getId()));
            if (count < size) {
                mentions.add(new MMULMention(doc));
            } else {
                int replaceIdx = r.nextInt(count + 1);
                if (replaceIdx < size)
                    mentions.set(replaceIdx, new MMULMention(doc));
            }
            count++;
            // In dev mode the loop stops after 501 labels, so the sample comes only from those.
            if (mmulConfig.getProperty("mode").equalsIgnoreCase("dev") && count > 500)
                break;
            prev = ProgressMonitor.progressBar(count, max, 50, prev);
        }
        return mentions;
    }


    /**
     * Both files are read relative to the working directory. A missing limit or split makes the
     * valueOf calls throw, while a missing enableLM becomes false.
     */
    private static void initConfig() throws IOException, ClassNotFoundException, SAXException, ParserConfigurationException, InstantiationException, IllegalAccessException {
        try (FileInputStream mmulIn = new FileInputStream("./config/mmul.config")) {
            mmulConfig.load(mmulIn);
        }
        try (FileInputStream mongoIn = new FileInputStream("./config/mongo.config")) {
            mongoConfig.load(mongoIn);
        }
        directory = mmulConfig.getProperty("directory");
        enableLM = Boolean.valueOf(mmulConfig.getProperty("enableLM"));
        limit = Integer.valueOf(mmulConfig.getProperty("limit"));
        trainTestSplit = Double.valueOf(mmulConfig.getProperty("split"));
    }



}
