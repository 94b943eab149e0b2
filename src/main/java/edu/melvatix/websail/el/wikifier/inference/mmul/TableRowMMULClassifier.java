/*
 * Trains a LibSVM model on Weka instances that a TableMmulFeatureFactory builds from MMUL
 * mentions, and classifies single mentions against a 0.5 threshold. It keeps the training and
 * evaluation datasets so the wrapper can export them as ARFF.
 */
package edu.melvatix.websail.el.wikifier.inference.mmul;

import edu.melvatix.websail.el.models.mention.MMULMention;
import edu.melvatix.websail.el.wikifier.feature.TableMmulFeatureFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import weka.classifiers.Classifier;
import weka.classifiers.functions.LibSVM;
import weka.core.Instance;
import weka.core.Instances;

public class TableRowMMULClassifier extends MMULClassifier {
    LibSVM model;
    TableMmulFeatureFactory featureFactory;
    /**
     * Cut-off applied to the value from classifyInstance in inference.
     */
    Double threshold = 0.5;

    Instances testData;
    Instances trainData;

    /**
     * Debug output is turned on, and the model's settings are printed when it is built.
     */
    public TableRowMMULClassifier(TableMmulFeatureFactory featureFactory){
        model = new LibSVM();
        model.setDebug(true);
        System.out.println(model);
        this.featureFactory = featureFactory;
    }

    @Override
    public void train(ArrayList<MMULMention> mmulMentions) {
        try {
            // The copy constructor copies the factory's dataset, header and any rows it already
            // holds, and the mentions are added after them.
            Instances data = new Instances(featureFactory.getData());

            for (int i = 0; i < mmulMentions.size(); i++) {
                data.add(featureFactory.mmulMentionToInstance(mmulMentions.get(i)));
            }
            model.buildClassifier(data);

            // Set only after buildClassifier succeeds; a failure leaves the previous training data
            // in place.
            trainData = data;
        } catch (Exception e) {
            throw new RuntimeException("Failed to train the row classifier", e);
        }

    }

    @Override
    public void test(ArrayList<MMULMention> mmulMentions) {

    }

    @Override
    public boolean inference(MMULMention mmulMention) {
        try {
            Instance instance = featureFactory.mmulMentionToInstance(mmulMention, true);
            System.out.println(model.classifyInstance(instance));
            // For a nominal class, classifyInstance returns the class index, so a value above 0.5
            // means index 1. The instance is classified twice, once for printing and once for the
            // result.
            return model.classifyInstance(instance) > threshold;
        } catch (Exception e) {
            throw new RuntimeException("Failed to classify the mention", e);
        }

    }

    @Override
    public double confidence(MMULMention mmulMention) {
        return -1;
    }

    @Override
    public void saveModel(String fileName) {

    }

    @Override
    public void loadModel(String fileName) {

    }

    @Override
    public void evaluate(ArrayList<MMULMention> mentions) {

        try {
            Instances data = new Instances(featureFactory.getData());

            for (int i =0; i < mentions.size(); i++){
                Instance inst = featureFactory.mmulMentionToInstance(mentions.get(i), true);
                // Prints the mention's gold correctness, the predicted value and the class
                // distribution, one mention at a time.
                System.out.println(mentions.get(i).getMmulDoc().getIsCorrect() + "\t" + model.classifyInstance(inst));
                System.out.println(Arrays.toString(model.distributionForInstance(inst)));
                // The stored instance is built without the extra flag, unlike the one that was
                // just classified.
                data.add(featureFactory.mmulMentionToInstance(mentions.get(i)));
            }

            // A failure above is only printed, so the test data keeps its earlier value.
            testData = data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    public Classifier getModel(){
        return this.model;
    }

    public Instances getTrainData() {
        return trainData;
    }

    public Instances getTestData() {
        return testData;
    }
}
