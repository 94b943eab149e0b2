/*
 * Wraps three table MMUL classifiers (row, column and all-cells) behind the MMULClassifier
 * interface and forwards each overridden call to the one picked by the model type set at
 * construction. initClassifier gives each sub-classifier its own TableMmulFeatureFactory, wired
 * with the table store, a page adapter on a newly opened MongoDB database, ontology and
 * relatedness adapters chosen by enableLM, and a syntactic analyzer. The overloads that take a
 * TableMmulType skip that selection and route by name prefix to the row or column classifier. Once
 * training and evaluation have filled the sub-classifiers' Weka datasets, saveData writes them as
 * ARFF files, plus prediction files for the ALL classifier.
 */
package edu.melvatix.websail.el.wikifier.inference.mmul;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.LocalDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.WebServiceDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.sr.RAFWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.WebServiceWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.models.mention.MMULMention;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulModelType;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulType;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.wikifier.feature.TableMmulFeatureFactory;
import edu.melvatix.websail.el.wikifier.text.syntax.StanfordSyntacticAnalyzer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.tuple.ImmutablePair;

import weka.classifiers.Classifier;
import weka.core.Instances;
import weka.core.converters.ArffSaver;

public class TableMmulClassifier extends MMULClassifier {
    TableRowMMULClassifier rowMMULClassifier;
    TableColMMULClassifier colMMULClassifier;
    TableAllMmulClassifier allMmulClassifier;
    /**
     * Picks the sub-classifier that train, test, confidence, saveModel, loadModel and evaluate
     * delegate to; the first constructor sets ALL, the second sets the type it is given.
     */
    TableMmulModelType type;

    /**
     * Builds all three sub-classifiers, each with its own feature factory, from the same config
     * file and one shared co-occurrence map; the overridden methods use the ALL one, and the
     * methods taking a TableMmulType pick the row or column one. Exceptions are printed, not
     * rethrown, so a failure leaves any sub-classifier not yet built as null.
     */
    public TableMmulClassifier(Boolean enableLM, Properties mmulConfig){
        try {
            HashMap<String, HashMap<String,Double>> cooccurrenceProb = getCooccurrenceProbabilities();

            rowMMULClassifier = new TableRowMMULClassifier(initClassifier("./config/tableMmulFeatures.config", TableMmulType.ROW_MMUL, cooccurrenceProb, enableLM));
            colMMULClassifier = new TableColMMULClassifier(initClassifier("./config/tableMmulFeatures.config", TableMmulType.COLUMN_MMUL, cooccurrenceProb, enableLM));
            allMmulClassifier = new TableAllMmulClassifier(initClassifier("./config/tableMmulFeatures.config", TableMmulType.ALL, cooccurrenceProb, enableLM), mmulConfig);
            this.type = TableMmulModelType.ALL;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds only the sub-classifier for the given type and leaves the other two null, so only
     * calls routed to that type can be made. Unlike the first constructor, it rethrows any failure
     * wrapped in an IllegalStateException.
     */
    public TableMmulClassifier(TableMmulModelType type, Boolean enableLM, Properties mmulConfig){
        try {
            HashMap<String, HashMap<String,Double>> cooccurrenceProb = getCooccurrenceProbabilities();

            switch (type){
                case ALL:
                    allMmulClassifier = new TableAllMmulClassifier(initClassifier("./config/tableMmulFeatures.config", TableMmulType.ALL, cooccurrenceProb, enableLM), mmulConfig);
                    break;
                case ROW_MMUL:
                    rowMMULClassifier = new TableRowMMULClassifier(initClassifier("./config/tableMmulFeatures.config", TableMmulType.ROW_MMUL, cooccurrenceProb, enableLM));
                    break;
                // The model type's COL_MMUL maps to the feature type COLUMN_MMUL; the other two
                // cases use the same name in both enums.
                case COL_MMUL:
                    colMMULClassifier = new TableColMMULClassifier(initClassifier("./config/tableMmulFeatures.config", TableMmulType.COLUMN_MMUL, cooccurrenceProb, enableLM));
                    break;

            }

            this.type = type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }

	/**
	 * Each call runs getDb and creates a new relatedness adapter, so the first constructor opens
	 * three database connections and three relatedness adapters. The table adapter and the
	 * ontology adapters come from getInstance instead.
	 */
	private TableMmulFeatureFactory initClassifier(String config, TableMmulType type, HashMap<String,HashMap<String,Double>> cooccurrenceProb, Boolean enableLM) throws Exception{
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance();
        WikiExtractedPageAdapter pageAdapter = new WikiExtractedPageAdapter(TableMmulClassifier.getDb());
		// When enableLM is true, both the ontology and the relatedness adapters use the
		// web-service versions; when false, they use the local and RAF versions.
		DbpOntologyAdapter ontologyAdapter = (enableLM) ? WebServiceDbpOntologyAdapter.getInstance() : LocalDbpOntologyAdapter.getInstance();
		WikiSRAdapter wikiSRAdapter = (enableLM) ? new WebServiceWikiSRAdapter() : new RAFWikiSRAdapter();
        // The relatedness adapter is initialised before the factory receives it.
        wikiSRAdapter.init();
		
		TableMmulFeatureFactory mmulFeatureFactory = new TableMmulFeatureFactory(config, type, cooccurrenceProb);
		mmulFeatureFactory.setWikiSRAdapter(wikiSRAdapter);
		mmulFeatureFactory.setTableMongoAdapter(tableAdapter);
		mmulFeatureFactory.setOntologyAdapter(ontologyAdapter);
        mmulFeatureFactory.setPageAdapter(pageAdapter);
		// loadWikiPgMap is called only after all four adapters have been set; the analyzer is
		// added last.
		mmulFeatureFactory.loadWikiPgMap();
		mmulFeatureFactory.setAnalyzer(new StanfordSyntacticAnalyzer());
		
		return mmulFeatureFactory;
	}

    @Override
    public void train(ArrayList<MMULMention> mmulMentions) {
        switch (type){
            case ALL:
                allMmulClassifier.train(mmulMentions);
                break;
            case ROW_MMUL:
                rowMMULClassifier.train(mmulMentions);
                break;
            case COL_MMUL:
                colMMULClassifier.train(mmulMentions);
                break;
        }
    }

    @Override
    public void test(ArrayList<MMULMention> mmulMentions) {
        switch (type){
            case ALL:
                allMmulClassifier.test(mmulMentions);
                break;
            case ROW_MMUL:
                rowMMULClassifier.test(mmulMentions);
                break;
            case COL_MMUL:
                colMMULClassifier.test(mmulMentions);
                break;
        }
    }

    public void train(ArrayList<MMULMention> mentions, TableMmulType type) {
        // Routes by string prefix: COLUMN_MMUL goes to the column classifier and ROW_MMUL to the
        // row classifier. A value that matches neither prefix is ignored, and the selected field
        // must have been built.
        if(type.toString().startsWith(TableMmulType.COLUMN_MMUL.toString())) {
            colMMULClassifier.train(mentions);
        } else if(type.toString().startsWith(TableMmulType.ROW_MMUL.toString())) {
            rowMMULClassifier.train(mentions);
        }
    }

    @Override
    public boolean inference(MMULMention mmulMention) {
        return false;
    }

    @Override
    public double confidence(MMULMention mmulMention) {
        switch (type){
            case ALL:
                return allMmulClassifier.confidence(mmulMention);
            case ROW_MMUL:
                return rowMMULClassifier.confidence(mmulMention);
            case COL_MMUL:
                return colMMULClassifier.confidence(mmulMention);
        }

        // Reached only for a model type that none of the cases above cover.
        return -1;
    }

    @Override
    public void saveModel(String directory) {
        switch (type){
            case ALL:
                // Passes a file prefix, not a directory, to the sub-classifier. For example,
                // directory "models" with type ALL gives "models/ALL-", assuming the enum prints
                // its name.
                allMmulClassifier.saveModel(directory + "/" + type + "-");
                break;
            case ROW_MMUL:
                rowMMULClassifier.saveModel(directory + "/" + type + "-");
                break;
            case COL_MMUL:
                colMMULClassifier.saveModel(directory + "/" + type + "-");
                break;
        }
    }

    @Override
    public void loadModel(String fileName) {

        switch (type){
            case ALL:
                allMmulClassifier.loadModel(fileName);
                break;
            case ROW_MMUL:
                rowMMULClassifier.loadModel(fileName);
                break;
            case COL_MMUL:
                colMMULClassifier.loadModel(fileName);
                break;
        }
    }

    @Override
    public void evaluate(ArrayList<MMULMention> trainMentions) {
        switch (type){
            case ALL:
                allMmulClassifier.evaluate(trainMentions);
                break;
            case ROW_MMUL:
                rowMMULClassifier.evaluate(trainMentions);
                break;
            case COL_MMUL:
                colMMULClassifier.evaluate(trainMentions);
                break;
        }
    }

    /**
     * Routes by the same prefix rule as the type-taking train overload.
     */
    public void evaluate(ArrayList<MMULMention> mentions, TableMmulType type) {
        if(type.toString().startsWith(TableMmulType.COLUMN_MMUL.toString())) {
            colMMULClassifier.evaluate(mentions);
        } else if(type.toString().startsWith(TableMmulType.ROW_MMUL.toString())) {
            rowMMULClassifier.evaluate(mentions);
        }
    }

    /**
     * Reads ./config/mongo.config on every call. An I/O failure while reading it is rethrown as an
     * unchecked exception.
     */
    private static DB getDb(){
        DB db = null;

        try {
            Properties mongoConfig = new Properties();

            FileInputStream configStream = new FileInputStream(new File("./config/mongo.config"));
            try {
                mongoConfig.load(configStream);
            } finally {
                configStream.close();
            }

            // Each call builds a new client with these options.
            MongoClientOptions.Builder builder = MongoClientOptions.builder();
            builder.autoConnectRetry(true);
            builder.connectionsPerHost(10);
            // 60 * 60 * 1000 = 3,600,000 ms, so both the connect and the socket timeouts are one
            // hour.
            builder.connectTimeout(60 * 60 * 1000);
            builder.socketTimeout(60 * 60 * 1000);
            MongoClient mongoClient = null;
            mongoClient = new MongoClient(Arrays.asList(
                    new ServerAddress("db-node-1.example", 27017),
                    new ServerAddress("db-node-2.example", 27017)),
                    builder.build());
            // Reads go to secondary members when one is available and fall back to the primary
            // otherwise.
            mongoClient.setReadPreference(ReadPreference.secondaryPreferred());
            // The database name and the credentials come from properties in the loaded config.
            db = mongoClient.getDB(mongoConfig.getProperty("mongo.wikiTables.db"));

            // If the password property is missing, getProperty returns null and toCharArray throws
            // a NullPointerException, which the catch clauses below do not handle.
            db.authenticate(mongoConfig.getProperty("mongo_wiki.username"),
                    mongoConfig.getProperty("mongo_wiki.password").toCharArray());

        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return db;
    }

    public void saveData(String directory, TableMmulType type){
        try {
            // Takes a TableMmulType, not the stored model type, so the sub-classifier named here
            // must exist. File names follow directory/TYPE-kind, for example
            // "out/ROW_MMUL-train.arff". The row and column cases write only train and test data;
            // ALL also writes eval data and two prediction files.
            switch (type){
                case ALL:
                    saveArff(allMmulClassifier.trainData, directory +  "/" + type.toString()+"-train.arff");
                    saveArff(allMmulClassifier.testData, directory + "/" + type.toString() + "-test.arff");
                    saveArff(allMmulClassifier.evalData, directory + "/" + type.toString() + "-eval.arff");

                    savePredictions(allMmulClassifier.testData, allMmulClassifier, allMmulClassifier.model, directory + "/" + type.toString() + "-test-predictions" + ".txt");
                    savePredictions(allMmulClassifier.evalData, allMmulClassifier, allMmulClassifier.model, directory + "/" + type.toString() + "-eval-predictions" + ".txt");
                    break;
                case ROW_MMUL:
                    saveArff(rowMMULClassifier.trainData, directory + "/" + type.toString() + "-train.arff");
                    saveArff(rowMMULClassifier.testData, directory + "/" + type.toString() + "-test.arff");
                    break;
                case COLUMN_MMUL:
                    saveArff(colMMULClassifier.trainData, directory + "/" + type.toString() + "-train.arff");
                    saveArff(colMMULClassifier.testData, directory + "/" + type.toString() + "-test.arff");
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveArff(Instances d, String file) throws IOException {
        ArffSaver saver = new ArffSaver();

        saver.setInstances(d);
        saver.setFile(new File(file));
        // Writes the whole dataset to the file in one batch.
        saver.writeBatch();
    }

    // No co-occurrence data is loaded; the feature factories get an empty map.
    private HashMap<String, HashMap<String, Double>> getCooccurrenceProbabilities() throws IOException {
        // Returns a new empty map on each call, so the three factories built by the first
        // constructor each get the same empty map instance.
        HashMap<String, HashMap<String, Double>> cooccurrenceProb = new HashMap<String, HashMap<String, Double>>();

        return cooccurrenceProb;
    }

    private void savePredictions(Instances data, TableAllMmulClassifier mmulClassifier, Classifier model, String fileName) throws Exception{
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(fileName)));
        try {
            // Each pair of Double and Boolean produced for the data becomes one output line.
            ArrayList<ImmutablePair<Double, Boolean>> results = mmulClassifier.getInstanceWiseResults(data);

            for (int i = 0; i < results.size(); i++) {
                // Each line has the form "left;right", for example "0.87;true", in the order the
                // results are returned.
                out.write(results.get(i).getLeft() + ";" + results.get(i).getRight() + "\n");
            }
        } finally {
            // The writer is closed even if computing or writing the results throws.
            out.close();
        }
    }
}
