/*
 * Command-line driver for an entity-linking system over tables. It prints a numbered menu, reads
 * one integer from standard input and hands the program arguments, unchanged, to the static task
 * method for that choice. Most tasks follow one of two patterns. Some build WikiTableBuck
 * containers around tables or mentions and run a WebSAILWikifier pipeline named by an XML config
 * path, often first running a collector pipeline and then a second pipeline over the buck list it
 * returns. Others read mention, table and feature-set documents through Mongo-backed adapters and
 * write text reports, per-mention files or NIF output. The only state the tasks share is the
 * adapters' getInstance objects and the static pipeline paths.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mongodb.DBObject;

import edu.melvatix.websail.ds.StringDoublePair;
import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.LocalDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.WebServiceDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.generalUtils.MysqlUtils;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.WebSAILWikifier;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.AdapterHelper;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.main.experiments.model.LimayeTable;
import edu.melvatix.websail.el.tableWikifier.main.experiments.model.annotation.LimayeAnnotation;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.pipelineImpls.buck.WikiTableBuck;
import edu.melvatix.websail.wikiparser.parsers.model.element.LinkType;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import org.bson.types.ObjectId;
import org.jsoup.Jsoup;

/**
 * Holds only static members and no instance state, so every task runs from main with just its own
 * locals, its args and whatever the adapters' getInstance calls return.
 */
public class TableWikifier {
	/**
	 * Pipeline config paths passed to the WebSAILWikifier constructor. They are relative paths, so
	 * they only resolve when the program is started from the directory that holds the config
	 * folder.
	 */
	private static final String TRAIN_WEBSAIL_WIKIFIER_PIPELINE = "./config/table/prod/pipelines/1-trainWebSAILWikifier.xml";
	private static final String TEST_WEBSAIL_WIKIFIER_PIPELINE = "./config/table/prod/pipelines/1-testWebSAILWikifier.xml";
	/**
	 * APPEND_FEATURE_PIPELINE and SAVE_ONTO_MODEL_SCORE name the same XML file. Choice 8 runs it
	 * through appendFeaturesPipeline, over collected mention bucks split into parallel sub-bucks.
	 * Choice 25 runs it through runTrainTestPipeline, on a single empty buck.
	 */
	private static final String APPEND_FEATURE_PIPELINE = "./config/table/prod/misc/2.1-appendHWScore.xml";
	private static final String SAVE_MENTIONS_PL_CONFIG = "./config/table/pipelines/mentionExtrSave.xml";
	private static final String SAVE_TESTCELL_MENTIONS_PL_CONFIG = "./config/table/pipelines/testCellMentionExtrSave.xml";
	private static final String SAVE_FEATURES_PL_CONFIG = "./config/table/pipelines/featureExtrSave.xml";
	private static final String SAVE_RANDOM_MENTION_FEATURES_PL_CONFIG = "./config/table/pipelines/randomMentionFeatureSave.xml";
	private static final String SAVE_TESTSET_FEATURES_PL_CONFIG = "./config/table/pipelines/mentionsListFeatureSave.xml";
	private static final String TRAIN_WIKIFIER_PL_CONFIG = "./config/table/pipelines/wikifierTrain.xml";
	private static final String TEST_WIKIFIER_PL_CONFIG = "./config/table/pipelines/wikifierTest.xml";
	private static final String SAVE_ONTO_MODEL_SCORE = "./config/table/prod/misc/2.1-appendHWScore.xml";
	private static final String WEB_TABLE_TO_BUCKLIST_PIPELINE = "./config/table/pipelines/webTableToBuckList.xml";
	private static final String WEB_TABLE_WIKIFIER_PIPELINE = "./config/table/pipelines/webTableWikifier.xml";
	private static final String WEB_TABLE_WIKIFIER_MODEL_PIPELINE = "./config/table/pipelines/webTableWikifier-model.xml";
	private static final String COUNT_MENTIONS_PIPELINE = "./config/table/pipelines/countMentions.xml";
	private static final String CANDIDATE_MULTI_TYPE_PIPELINE = "./config/table/pipelines/polysymyMentions.xml";

	/**
	 * Tasks take their inputs from positional program arguments, and each one reads a different
	 * layout, so the args must match the chosen task. The menu text is only printed. What runs is
	 * decided by the switch cases below.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Enter Choice:");
		System.out.println("\n ** Tasks **");
		System.out.println("1 - Table Mentions Extract and save. (pipeline = " + SAVE_MENTIONS_PL_CONFIG + ")");
		System.out.println("2 - Table Mentions Features Extract and save. (pipeline = " + SAVE_FEATURES_PL_CONFIG + ")");
		System.out.println("3 - Random mentions save features. (pipeline = " + SAVE_RANDOM_MENTION_FEATURES_PL_CONFIG + ")");
		System.out.println("4 - Train Wikifier model. (Basic Model without Hierarchical model score)");
		System.out.println("5 - Test Wikifier model. (Basic Model without Hierarchical model score)");
		System.out.println("6 - Test cell mention extraction (Used to compare with Limaye et. al.");
		System.out.println("7 - Test cell feature save (Used to compare with Limaye et. al.");
		System.out.println("8 - Append hierarchical model scores to mentions");
		System.out.println("9 - Train Onto-Wikifier model. (Basic Model with Hierarchical model score)");
		System.out.println("10 - Test Onto-Wikifier model. (Basic Model wth Hierarchical model score)");
		System.out.println("\n ** Utilities **");
		System.out.println("19 - Get tables for mention ids");
		System.out.println("20 - Count number of links.");
		System.out.println("21 - Print table links for trie");
		System.out.println("22 - Print test cell mention keys");
		System.out.println("23 - Set TableMention \"isTest\" value");
		System.out.println("24 - Generate Tables for Text Wikifier system");
		System.out.println("25 - Save ontology model scores for mentions");
		System.out.println("26 - Append feature to existing mentions");
		System.out.println("27 - Generate Limaye Wikilinks test set");
		System.out.println("28 - Find Limaye Wikilinks set in test cells");
                System.out.println("29 - Web_Manual dataset ");
		System.out.println("30 - Fix errors in Web_Manual");
		System.out.println("31 - Count Mentions");
                System.out.println("35 - Count multiple type candidate mentions (" + CANDIDATE_MULTI_TYPE_PIPELINE +")");
                System.out.println("36 - Generate WebTables for Text Wikifier system");
                System.out.println("37 - Filter Mention list to get DBpedia-only-target mentions");
                System.out.println("38 - Create YAGO-only mention list ");
                System.out.println("39 - Web Tables Stats");
                System.out.println("40 - Wiki mentions Stats");
                System.out.println("41 - Ablation files");
                System.out.println("42 - Links histogram");
                System.out.println("43 - Number of Candidates");
                System.out.println("44 - Sr Type Analysis");
                System.out.println("45 - NIF Format");
                System.out.println("46 - NIF Format, Webtables");
                System.out.println("47 - Try BabelFy");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		// Integer.valueOf throws NumberFormatException for text that is not a number, and also for
		// a null line when standard input is already closed, so the program ends before any task
		// runs.
		Integer choice = Integer.valueOf(br.readLine());						// read choice
		System.out.println("Choice ==> " + choice);
		// A number with no matching case falls to default and does nothing, so the program just
		// closes the reader and exits.
		switch (choice) {
			case 1:
				extractAndSaveTableMentions(args);
				break;
			case 2:
				extractAndSaveMentionFeatures(args);
				break;
			case 3:
				saveRandomFeatureSave(args);
				break;
			case 4:	
				trainModel(args);
				break;
			case 5:
				testModel(args);
				break;
			case 6:
				extractLimayesetMentions(args);
				break;
			case 7:
				extractLimayesetFeatures(args);
				break;
			case 8:
				appendOntoFeature(args);
				break;
			case 19:
				getTablesForMentions(args);
				break;
			case 20:
				countLinks(args);
				break;
			case 21:
				printTableLinksForTrie(args);
				break;
			case 22:
				printTestCellMentionKey(args);
				break;
			case 23:
				setMentionTrainTest(args);
				break;
			case 24:
				generateTextWikifierTableData(args);
				break;
			case 25:
				saveOntoModelScores(args);
				break;
			case 26:
				appendFeaturesPipeline(args, "./config/table/pipelines/appendFeaturesToMention.xml");
				break;	
			case 27:
				generateLimayeTestSet(args);
				break;
			case 28:
				findLimayeTablesInTestCells(args);
				break;
                        case 29: 
                               webTablesWikifier(args);
                               break;
                       case 30: 
                               fixWebManualDataset(args);
                               break;
                       case 31:
                               countMentions(args);
                               break;
                       case 32:
                               generateTestMentionIdFile(args);
                               break;
                       case 35:
                                countCandidateMultiType(args);
                                break;
                       case 36:
                                generateTextWikifierTableDataForWebtables(args);
                                break;
                       case 37:
                                 filterMentionByDbpOnlyTarget(args);
                                 break;
                        case 38:
				 filterMentionsByYagoOnlyTarget(args);
				 break;
                        case 39: 
                                limayeTablesStats(args);
                                break;
                        case 40:
                                wikiMentionsStats(args);
                                break;
                         case 41:
                                ablationConfigss(args);
                                break;
                         case 42: 
                                 generateLinkHistogram(args);
                                 break;
                          case 43:
                                 numCandidates(args);
                                 break;
                           case 44:
                                 srTypeCompare(args);
                                 break;
                         case 45:
                                 generateNIFFormat(args);
                                 break;
                         case 46:
                                 generateNifDataForWebtables(args);
				 break;
			case 47:
				babel(args);
				break;
			default:
				break;
		}
		// Closing the BufferedReader also closes the wrapped InputStreamReader and, through it,
		// System.in. This runs only after the chosen task has returned.
		br.close();
	}

        private static void babel(String[] args) {

        }

        /**
         * Takes two tab-separated mistake files: args[0] from one inference run and args[1] from
         * the SR/type run. Column 1 of each is the mention key. Columns 5 and 8 of the second file
         * hold the correct and wrongly predicted titles. A mistake from the second file is scored
         * only if its key is absent from the first. Its score is how much of the correct title's
         * ontology path the wrong title shares. The scores are summed and printed as Total.
         */
        private static void srTypeCompare(String[] args) throws IOException{
            String fullMistakesFile = args[0];
            String srTypeMistakesFile = args[1];
            LocalDbpOntologyAdapter adapter = LocalDbpOntologyAdapter.getInstance();
            BufferedReader in = new BufferedReader(new FileReader(new File(fullMistakesFile)));
            String line;
            // Keys of the mentions already wrong in the full run. A set makes the membership test
            // below constant-time per line and collapses repeated keys.
            HashSet<String> fullMistakeIds = new HashSet<String>();
            while((line = in.readLine() ) != null){
                String[] parts = line.split("\t");
                fullMistakeIds.add(parts[1]);
            }
            in.close();
            in = new BufferedReader(new FileReader(new File(srTypeMistakesFile)));
            double total = 0.0;
            while((line = in.readLine() ) != null){
                String[] parts = line.split("\t");
                String mentionKey = parts[1];
                if(fullMistakeIds.contains(mentionKey)){
                    //already got wrong using full inference. Skip
                    continue;
                }
                String correctTitle = parts[5];
                String wrongTitle = parts[8];
                ArrayList<ArrayList<String>> correctPaths = adapter.getPaths(correctTitle);
                ArrayList<ArrayList<String>> wrongPaths = adapter.getPaths(wrongTitle);
                // A title with no ontology path in the local adapter contributes nothing to the
                // total, so Total sums only over mentions where both titles are typed.
                if(correctPaths.isEmpty() || wrongPaths.isEmpty()) {
                    continue;
                }
                // Only the first path of each title is compared, even when the ontology gives a
                // title several paths.
                ArrayList<String> correctPath = correctPaths.get(0);
                ArrayList<String> wrongPath = wrongPaths.get(0);
                double pathMatchPerc = pathMatch(correctPath, wrongPath);
                System.out.println(correctPath + "\t" + wrongPath + "\t" + pathMatchPerc);
                total += pathMatchPerc;
            }
            in.close();
            System.out.println("Total = " + total);
        }

        /**
         * Returns the length of the common case-insensitive prefix of the two paths, divided by
         * the correct path's length minus one. For correct [A,B,C,D] and wrong [A,B,E,F], the loop
         * runs while i<3: A and B match, C differs from E, so the count is 2, len is 3, and the
         * result is 2/3. For wrong [A,B], the bound j<1 allows only index 0, so the count is 1 and
         * the result is 1/3.
         */
        private static double pathMatch(ArrayList<String> correctPath, ArrayList<String> wrongPath) {
           int matchCount = 0;
           int i=0, j=0;
           // Both bounds stop one short of the last element, so the final entry of either path is
           // never compared. The prefix also ends at the first mismatch, and later equal elements
           // do not count.
           for(i=0; i<correctPath.size()-1 && j<wrongPath.size()-1; i++, j++){
               if(correctPath.get(i).equalsIgnoreCase(wrongPath.get(j))){
                   matchCount++;
               }
               else{
                    break;
               }
           }
           // The denominator ignores the wrong path's length, so a short wrong path lowers the
           // fraction even when everything it has matches.
           int len = correctPath.size()-1;
           System.out.println("Match = " + matchCount + "\tLen = " + len);
           return (double)matchCount/len;
        }

        /**
         * For each mention key in args[0], writes one line to args[1]: the number of entries in
         * that mention's feature map, used as its candidate count. Output lines follow input
         * order.
         */
        private static void numCandidates(String[] args) throws IOException{
            String mentionKeyFile = args[0];
            String outputFile = args[1];
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
            // Opens the collection named mentionFeature on a connection pool of size 1. Lookups
            // run one at a time in the loop below.
            FeatureSetDocAdapter fsdAdapter = new FeatureSetDocAdapter(AdapterHelper.getAuthenticatedDb(1), "mentionFeature");
            List<String> mentionKeys = FileReadUtils.getFileLinesAsList(mentionKeyFile);
            for(String mentionId: mentionKeys) {
                FeatureSetDoc fsd = fsdAdapter.getFeatureSetWithMentionKey(mentionId);
                // A key with no feature-set document is reported on standard output and writes no
                // line. When that happens, output line n no longer matches input line n.
                if(fsd == null) {
                    System.out.println("NULL FSD = " + mentionId);
                    continue;
                }
                // The number written is the size of the mention's feature map, one line per
                // mention key that has a feature-set document, in input order.
                int numCandidates = fsd.getFeatureMap().size();
                out.write(numCandidates + "\n");
            }
            out.close();
        }

        /**
         * Args are the mention-id file, the number of bins and an output file prefix. For each
         * mention, counts the main-namespace page links pointing at its gold title in the MySQL
         * pagelinks table, takes the natural log of that count, and spreads the mention ids into
         * numBins files by equal-width ranges of that log value.
         */
        private static void generateLinkHistogram(String[] args) throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, SQLException {
            String testMentionsFile = args[0];
            Integer numBins = Integer.valueOf(args[1]);
            String outputFilePrefix = args[2];
            List<String> mentionIds = FileReadUtils.getFileLinesAsList(testMentionsFile);
            Properties mysqlConfig = new Properties();
            // Connection settings are read from a fixed relative properties file, not from args.
            // One prepared statement is reused for every mention, and the connection is closed
            // after the loop.
            FileInputStream mysqlIn = new FileInputStream(new File("./config/mysql.config"));
            mysqlConfig.load(mysqlIn);
            mysqlIn.close();
            Connection con = MysqlUtils.getNewConnection(mysqlConfig);
            PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) as c FROM pagelinks where pl_namespace = 0 AND pl_title = ?");
            TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(1);
            ArrayList<StringDoublePair> idCounts = new ArrayList<StringDoublePair>();
            int done = 0;
            for(String mentionId : mentionIds) {
                TableMention tm = mentionDocAdapter.getMentionById(mentionId);
                // The gold title's spaces become underscores, so it matches the form the query
                // compares against pl_title. A title already using underscores is unchanged.
                String title = tm.getGoldAnnotation().getTitle().replaceAll(" ", "_");
                ps.setString(1, title);
                ResultSet rs = ps.executeQuery();
                // COUNT(*) always returns exactly one row, so each mention adds exactly one (id,
                // log count) pair.
                while(rs.next()) {
                    double count = rs.getDouble("c");
                    // A count of 0 maps to 0 instead of negative infinity. A count of 1 also gives
                    // log 0, so titles with no links and titles with one link both land in bin 0.
                    double logCount = (count == 0 ? 0 : Math.log(count));
                    idCounts.add(new StringDoublePair(tm.get_id().toString(), logCount));
                }
                rs.close();
                done++;
                ProgressMonitor.loopInfo(done, 1000);
            }
            ps.close();
            con.close();
            // Sorts ascending by log count. Bins are chosen by value, so the sort only fixes the
            // order of ids inside each bin file, lowest count first.
            Collections.sort(idCounts, new Comparator<StringDoublePair>() {
                @Override
                public int compare(StringDoublePair o1, StringDoublePair o2) {
                    return Double.compare(o1.getDoubleElement(), o2.getDoubleElement());
                }
            });
            int binSize = idCounts.size()/numBins;
            // Splits the log range 0 to 14 into numBins equal widths. With numBins 7 the width is
            // 2.0, so a log count of 5.3 gives index 2 and goes to file prefix-2. A log value of
            // 14 or more gives an index of numBins or higher, and those map keys are not visited
            // by the output loop.
            double section = 14.0/numBins;
            HashMap<Integer, ArrayList<StringDoublePair>> bins = new HashMap<Integer, ArrayList<StringDoublePair>>();
            for(int i=0; i<idCounts.size(); i++) {
                int idx = (int)(idCounts.get(i).getDoubleElement()/section);
                if(!bins.containsKey(idx)) {
                    bins.put(idx, new ArrayList<StringDoublePair>());
                }
                bins.get(idx).add(idCounts.get(i));
            }
            for(int i=0; i<numBins; i++) {      // output each bin
                // Every bin file from 0 to numBins-1 is created. A bin that received no ids is
                // left as an empty file.
                BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFilePrefix + "-" + i)));
                if(bins.containsKey(i)) {
                    for(int j=0; j<bins.get(i).size(); j++) {
                        out.write(bins.get(i).get(j).getStringElement() + "\n");
                    }
                }
                out.close();
            }
        }

        /**
         * Writes one train/test properties pair per feature in the list, for a leave-one-out
         * ablation. Config pair i+1 lists every feature except feature i, and points at model file
         * RLog-i and mistakes file mistake-i. With 23 features, this gives 46 files.
         */
        private static void ablationConfigss(String[] args) throws IOException{
            String outputDir = "/Users/user/Projects/websailwikifier/config/table/prod/config/ablation/";
            ArrayList<String> f = new ArrayList<String>();
            f.add("prior.internal_case");
            f.add("prior.external_case");
            f.add("prior.internal_none_case");
            f.add("prior.external_none_case");
            f.add("prior.average_case");
            f.add("prior.average_none_case");
            f.add("surface.title_match");
            f.add("surface.trie_surface_match");
            f.add("sr.candidate2page");
            f.add("sr.tableLinksSrAvg");
            f.add("sr.tableColLinksSrAvg");
            f.add("sr.tableRowLinksSrAvg");
            f.add("existing_link.isMmul");
            f.add("existing_link.isCandidatelinkedDiffSurface");
            f.add("existing_link.candidateTitleIsInColTitles");
            f.add("existing_link.candidateTitleColTitleOverlap");
            f.add("tableContext.txtSim");
            f.add("tableContext.rowTxtSim");
            f.add("tableContext.colTxtSim");
            f.add("tableContext.entSim");
            f.add("tableContext.rowEntSim");
            f.add("tableContext.colEntSim");
            f.add("tableContext.mentionColIdx");
            for(int i=0; i<f.size(); i++) {
                BufferedWriter trainOut = new BufferedWriter(new FileWriter(new File(outputDir + "trainWikifier-" + (i+1) + "")));
                BufferedWriter testOut = new BufferedWriter(new FileWriter(new File(outputDir + "testWikifier-" + (i+1))));
                // Train files use the rankerModel.* keys with outputModelFile. Test files use the
                // ranker.* keys with inputModelFile. Both name the same RLog-i file, so each test
                // config loads the model its matching train config writes.
                trainOut.write("rankerModel.className=edu.melvatix.websail.el.wikifier.inference.WekaRLogisticInferenceEngine\n");
                trainOut.write("rankerModel.outputModelFile=./models/nov/ablation/RLog-" + i + ".model\n");
                // The value ends with a backslash so the Properties loader joins the feature lines
                // that follow into one comma-separated value.
                trainOut.write("rankerModel.features=\\\n");
                testOut.write("ranker.className=edu.melvatix.websail.el.wikifier.inference.WekaRLogisticInferenceEngine\n");
                testOut.write("ranker.inputModelFile=./models/nov/ablation/RLog-" + i + ".model\n");
                testOut.write("ranker.features=\\\n");
                for(int j=0; j<f.size(); j++) {
                    if(i == j) {
                        continue;
                    }
                    // Picks the last feature written, which must not end with a continuation.
                    // Normally that is the final list entry. When i is the final index, that entry
                    // is the one skipped, so j = size-2 ends the value instead. With 23 features
                    // and i = 22, feature 21 is written without ",\".
                    if(j == f.size()-1 || (i == f.size()-1 && j == f.size()-2)) {
                        trainOut.write(f.get(j) +"\n");
                        testOut.write(f.get(j) +"\n");
                    }
                    else {
                        // The trailing backslash continues the Properties value onto the next
                        // line. Only the last feature written omits it.
                        trainOut.write(f.get(j) +",\\" + "\n");
                        testOut.write(f.get(j) +",\\" + "\n");
                    }
                }
                // Only the test config gets a mistakes file name. Its index i matches the model
                // number, not the i+1 used in the config file names.
                testOut.write("eval.mistakesFileName=./output/ablation/mistake-" + i + ".out\n");
                trainOut.close();
                testOut.close();
            }
        }
	
	/**
	 * Looks up each mention id from args[0] and writes each distinct page/table pair once to
	 * args[1] as "pgId<TAB>tableId". That is the line format findLimayeTablesInTestCells and
	 * extractLimayesetMentions split on tabs. A HashSet collapses repeated tables, so output order
	 * does not follow the input.
	 */
	private static void getTablesForMentions(String[] args) throws IOException {
		String mentionFile = args[0];
		String outputFile = args[1];
		BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
		List<String> mentionIds = FileReadUtils.getFileLinesAsList(mentionFile);
		TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
		HashSet<String> uniqTables = new HashSet<String>();
        	int done = 0;
		for (String mentionId: mentionIds) {
			TableMention mention = adapter.getMentionById(mentionId);
			String key = mention.getPgId() + "\t" + mention.getTableId();
			uniqTables.add(key);
                        done++;
       			ProgressMonitor.loopInfo(done, 1000);			
		}
		for (String tableStr: uniqTables) {
			out.write(tableStr + "\n");
		}
		out.close();
	}

        /**
         * Loads each mention id listed in args[0] and passes the whole list to mentionStats, which
         * writes surface/entity pair counts to args[1].
         */
        private static void wikiMentionsStats(String[] args) throws IOException {
          String mentionsFile = args[0];
          String outputFile = args[1];
          TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
          List<String> mentionIdList = FileReadUtils.getFileLinesAsList(mentionsFile);
          ArrayList<Mention> mentions = new ArrayList<Mention>();
          int done = 0;
          for(String mentionId : mentionIdList) {
              TableMention mention = adapter.getMentionById(mentionId);
              mentions.add((Mention)mention);
              done++;
              ProgressMonitor.loopInfo(done, 1000);
          }
          mentionStats(mentions, outputFile);
        }
        
        /**
         * Runs the web-table collector pipeline on a fresh buck and gathers the mentions from
         * every unit of every buck it produced. It then writes surface/entity pair counts for them
         * to args[0] through mentionStats.
         */
        private static void limayeTablesStats(String[] args) throws Exception {
        final String pipeline = "./config/table/prod/pipelines/webtables/0-webTableToBuckList.xml";
        WikiTableBuck mentionCollectorBuck = new WikiTableBuck(
                "wikitable-mentionCollect");
        WebSAILWikifier mentionCollectorWikifier = new WebSAILWikifier(pipeline);
        mentionCollectorWikifier.run(mentionCollectorBuck);
        // The collector pipeline is expected to leave its results as a buck list in the collector
        // buck's unit. That list is the only output read here.
        List<Buck> buckList = mentionCollectorBuck.unit().get(
                BuckUnitTypes.BuckListBUT.class);
        ArrayList<Mention> combinedMentionsList = new ArrayList<Mention>();
        for (Buck buck : buckList) {
            for (BuckUnit unit : buck.units()) {
               ArrayList<Mention> mentions =  unit.get(BuckUnitTypes.MentionsBUT.class);
               combinedMentionsList.addAll(mentions);
            }
        }
        mentionStats(combinedMentionsList, args[0]);
        }
        
        /**
         * Counts how often each surface form is annotated with each gold title id, using the key
         * "surface~titleId", and writes one "key<TAB>count" line per pair. It then prints a
         * histogram of those counts. With Paris~1 seen 3 times and Rome~2 and Oslo~3 once each, it
         * prints "1<TAB>2" and "3<TAB>1".
         */
        private static void mentionStats(ArrayList<Mention> mentions, String outputFile) throws IOException{
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
            HashMap<String, Integer> surfaceEntityCount = new HashMap<String, Integer>();
            for(Mention m : mentions) {
                // Every list element is cast to TableMention, so callers must pass table mentions
                // only. Any other Mention subtype throws ClassCastException.
                TableMention tableMention = (TableMention)m;
                // Mentions with no gold annotation are left out of both the pair file and the
                // histogram.
                if(tableMention.getGoldAnnotation() == null) {
                    continue;
                }
                String key = tableMention.getSurfaceForm() + "~" + tableMention.getGoldAnnotation().getTitleId();
                if(!surfaceEntityCount.containsKey(key)) {
                    surfaceEntityCount.put(key, 0);
                }
                surfaceEntityCount.put(key, surfaceEntityCount.get(key) + 1);
            }
            HashMap<Integer, Integer> freqHist = new HashMap<Integer, Integer>();
            for(Map.Entry<String, Integer> entry : surfaceEntityCount.entrySet()) {
                out.write(entry.getKey() + "\t" + entry.getValue() + "\n");
                  if(!freqHist.containsKey(entry.getValue())) {
                      freqHist.put(entry.getValue(), 0);
                  }
                  freqHist.put(entry.getValue(), freqHist.get(entry.getValue()) + 1);
            }
            for(Map.Entry<Integer, Integer> entry : freqHist.entrySet()) {
                System.out.println( entry.getKey() + "\t" + entry.getValue());
            }
            out.close();
        }
        
        /**
         * Resolves each name in args[0] through a fixed redirect map from titles to ids. It writes
         * the resolved id of every name it finds to args[1], one per line, and prints each name it
         * cannot find. A name listed twice is written twice.
         */
        private static void filterMentionsByYagoOnlyTarget(String[] args) throws IOException {
            String yagoListFile = args[0];
            String outputFile = args[1];
            List<String> yagoList = FileReadUtils.getFileLinesAsList(yagoListFile);
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
            HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt("/websail/common/wikification/data/en/redirect.map");
            HashSet<Integer> validYagoIds = new HashSet<Integer>();
            int found = 0;
            for(String yagoName : yagoList) {
                if(redirectMap.containsKey(yagoName)){
                    validYagoIds.add(redirectMap.get(yagoName));
                    out.write(redirectMap.get(yagoName) + "\n");
                    found++;
                }
                else {
                    System.out.println("Not found " + yagoName);
                }
            }
            System.out.println("Found " + found + "yago entities in redirectmap");
            out.close();
       }
        /**
         * Writes to "<mentionsFile>-dbpOnly" the ids of mentions whose gold title is a key of the
         * local DBpedia ontology's instance map. Input order is kept.
         */
        private static void filterMentionByDbpOnlyTarget(String[] args) throws IOException {
            String mentionsFile = args[0];
            String outputFile = mentionsFile + "-dbpOnly";
            TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
            List<String> mentions = FileReadUtils.getFileLinesAsList(mentionsFile);
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
            DbpOntologyAdapter ontologyAdapter = LocalDbpOntologyAdapter.getInstance();
            for(String id : mentions) {
                TableMention mention = adapter.getMentionById(id);
                // An empty gold title is printed to standard error without a newline, and is still
                // checked against the instance map below.
                if(mention.getGoldAnnotation().getTitle().equalsIgnoreCase("")) {
                    System.err.print("ERROR: " + id);
                }
                if(ontologyAdapter.getDbp().getInstances().containsKey(mention.getGoldAnnotation().getTitle())) {
                    out.write(id+"\n");
                }
            }
            out.close();
       }

        /**
         * Loads one mention per line of args[0] and places them all in one unit of a temporary
         * buck. It then runs the candidate pipeline and, for each mention, prints its candidate
         * count followed by YES or NO. NO means the candidates are not separated by ontology type.
         */
        private static void countCandidateMultiType(String[] args) throws Exception {
            String mentionsFile = args[0];
            BufferedReader in = new BufferedReader(new FileReader(new File(mentionsFile)));
            String line;
            TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(1);
            ArrayList<Mention> mentions = new ArrayList<Mention>();
            while((line = in.readLine() ) != null) {
                mentions.add(mentionDocAdapter.getMentionById(line));
            }
            in.close();
            WikiTableBuck buck = new WikiTableBuck("temp");
            buck.addUnit(new BuckUnit());
            // The same list object that the pipeline receives is read again after run, so the
            // candidates classified below are the ones the pipeline left on these mention objects.
            buck.unit().set(BuckUnitTypes.MentionsBUT.class, mentions);
            WebSAILWikifier wikifier = new WebSAILWikifier(CANDIDATE_MULTI_TYPE_PIPELINE);
            wikifier.run(buck);
            // Id-to-title map used to turn candidate title ids into titles for the ontology
            // lookups. Types come from the web-service ontology adapter here, not the local one.
            HashMap<Integer, String> titleIdMap = FileReadUtils.getMapIntToString("/websail/common/wikification/data/en/en_id_title.map");
            DbpOntologyAdapter dbpOntologyAdapter = WebServiceDbpOntologyAdapter.getInstance();
            int total = 0;
            int polyCount = 0;
            for(Mention m : mentions) {
                total++;
                System.out.println(m.getCandidates().size());
                if(!isCandidatesSameType(dbpOntologyAdapter, (TableMention)m, titleIdMap)) {    // polysemous
                    System.out.println(((TableMention)m).get_id() + "\tNO");
                    polyCount++;
                }
                else {
                    System.out.println(((TableMention)m).get_id() + "\tYES");
                }
            }      
            System.out.println("Total = " + total);
            System.out.println("Poly = " + polyCount);

        }
        
        /**
         * Returns true when only one candidate shares the gold title's specific type, meaning type
         * alone singles out one candidate. The specific type is the second-to-last element of each
         * title's first ontology path. For a gold type of Person and candidates typed Person,
         * Place and Person, the count is 2 and the result is false. A lone candidate returns true
         * before any lookup.
         */
        private static boolean isCandidatesSameType(DbpOntologyAdapter dbpOntologyAdapter, TableMention mention, HashMap<Integer, String> titleIdMap) {
            if(mention.getCandidates().size() == 1) {
                return true;
            }
            int numCandidatesUnderSpecificType = 0;
            for(Candidate c : mention.getCandidates()) {
                String title = titleIdMap.get(c.getTitleId());
                ArrayList<ArrayList<String>> goldPaths = dbpOntologyAdapter.getPaths(mention.getGoldAnnotation().getTitle());
                ArrayList<ArrayList<String>> paths = dbpOntologyAdapter.getPaths(title);
                 // Candidates with no ontology path are skipped without counting. If no candidate
                 // has a path, the count stays 0 and the result is false.
                 if(paths.size() == 0) {
                   continue; 
                }
                ArrayList<String> goldPath = goldPaths.get(0);
                String bestType = goldPath.get(goldPath.size()-2);
                ArrayList<String> path = paths.get(0);
                if(path.get(path.size()-2).equalsIgnoreCase(bestType)) {
                    numCandidatesUnderSpecificType++;
                }
            }
            // Exactly one match is required. Zero matches and several matches both return false.
            if(numCandidatesUnderSpecificType == 1) {
                return true;
            }
            return false;
        }

        /**
         * Args are a properties file and an output file. Reads the Mongo pool size and feature
         * collection name from that config. It then walks every feature-set document and writes
         * the mention id of each one whose gold title is a DBpedia instance in the local ontology.
         */
        private static void generateTestMentionIdFile(String[] args) throws IOException {
            String configFile = args[0];
            String outputFile = args[1];
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
            Properties config = new Properties();
            FileInputStream configIn = new FileInputStream(configFile);
            config.load(configIn);
            configIn.close();
            DbpOntologyAdapter adapter = LocalDbpOntologyAdapter.getInstance(config);
            int poolSize = Integer.parseInt(config.getProperty("mongo.numConn"));
            FeatureSetDocAdapter featureSetDocAdapter = new FeatureSetDocAdapter(AdapterHelper.getAuthenticatedDb(poolSize), config.getProperty("featureDocCollectionName"));
            TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(poolSize);
            Iterator<FeatureSetDoc> fsDocIt = featureSetDocAdapter.iterator(true);
            while(fsDocIt.hasNext()) {
                FeatureSetDoc featureSetDoc = fsDocIt.next();
                String mentionKey = featureSetDoc.getMentionKey();
                // Each feature-set document's mention key is used to fetch the full mention,
                // because only the mention carries the gold annotation.
                TableMention tm = mentionDocAdapter.getMentionById(mentionKey);
                if(adapter.getDbp().getInstances().containsKey(tm.getGoldAnnotation().getTitle())) {
                    out.write(tm.get_id() + "\n");
                }
            }
            out.close();
        }
        
	/**
	 * Choice 8: collects mention bucks and runs the append-feature pipeline over them in parallel
	 * batches.
	 */
	private static void appendOntoFeature(String[] args) throws Exception {
		appendFeaturesPipeline(args, APPEND_FEATURE_PIPELINE);
	}

        /**
         * Runs the count-mentions pipeline on an empty buck and writes the id of every mention it
         * returns to args[0]. It then counts candidates that lack an onto feature group containing
         * an unkScore entry. The printed Count is per candidate, so a mention with three such
         * candidates adds 3.
         */
        private static void countMentions(String[] args) throws Exception {
            String outputFile = args[0];
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
            WebSAILWikifier wikifier = new WebSAILWikifier(COUNT_MENTIONS_PIPELINE);
            WikiTableBuck mentionCollectorBuck = new WikiTableBuck("wikitable-mentionCollect");
            wikifier.run(mentionCollectorBuck);
            ArrayList<Mention> mentions = mentionCollectorBuck.get(BuckUnitTypes.MentionsBUT.class);
            int count =0;
            for (Mention m: mentions) {
               TableMention tm = (TableMention)m;
               out.write(tm.get_id() + "\n");
               ArrayList<Candidate> candidates = tm.getCandidates();
               for(Candidate c : candidates) {
                   System.out.println("\nDEBUG:\tMENTION_KEY\t" +tm.get_id() +"\t"+ c.getFeatureGroups());
                   // The onto group is cast to a raw HashMap before the key test, so a group
                   // stored as any other type throws ClassCastException.
                   if(!(c.getFeatureGroups().containsKey("onto") && (((HashMap)c.getFeatureGroups().get("onto")).containsKey("unkScore"))) ) {
                           System.out.println("\nMENTION_KEY\t" + tm.get_id());
                           count++;
                   }
               }
            }
            System.out.println("Count = " + count);
            out.close();
        }

        /**
         * Reads three correction files, then rewrites every XML web table and its same-named
         * annotation file through fixTableAnnotations, saving both into the fixed directories. The
         * original files are only read. The total number of changes across all tables is printed
         * at the end.
         */
        private static void fixWebManualDataset(String[] args) throws IOException, JAXBException {
            String origTablesDir = "/Users/user/Projects/Data/tableWikifier/origWebTables";
            String origTablesAnnDir = "/Users/user/Projects/Data/tableWikifier/origWebTablesAnnotations";
            String fixedTablesDir = "/Users/user/Projects/Data/tableWikifier/fixedWebTables";
            String fixedTablesAnnDir = "/Users/user/Projects/Data/tableWikifier/fixedWebTablesAnnotations";
            String fixesFile = "/Users/user/Projects/Data/tableWikifier/WebTables-entityFix.tsv";
            String mentionDeleteFile = "/Users/user/Projects/Data/tableWikifier/WebTables-mentionDelete.tsv";
            String mentionFixFile = "/Users/user/Projects/Data/tableWikifier/WebTables-mentionFix.tsv";
            if(args.length == 5) {
            }
            // First get all mention fixes
            HashMap<String, HashMap<String, String>> mentionFixMap = new HashMap<String, HashMap<String, String>>();
            List<String> mentionFixes = FileReadUtils.getFileLinesAsList(mentionFixFile);
            for(String meFix : mentionFixes) {
                String[] parts = meFix.split("\t");
                if(!mentionFixMap.containsKey(parts[0])) {
                    mentionFixMap.put(parts[0], new HashMap<String, String>());
                }
                if(!mentionFixMap.get(parts[0]).containsKey(parts[1])) {
                    mentionFixMap.get(parts[0]).put(parts[1], parts[2]);
                }
            }
            // Delete mentions
            HashSet<String> deleteMentions = (HashSet<String>)FileReadUtils.getFileLinesAsSet(mentionDeleteFile);
            // Entity Fixes
            HashMap<String, HashMap<String, String>> entityFixes = new HashMap<String, HashMap<String, String>>();
            List<String> fixesList = FileReadUtils.getFileLinesAsList(fixesFile);
            for(String fixStr : fixesList) {
                String[] parts = fixStr.split("\t");
                if(!entityFixes.containsKey(parts[0])) {
                    entityFixes.put(parts[0], new HashMap<String, String>());
                }
                if(!entityFixes.get(parts[0]).containsKey(parts[1])) {
                    entityFixes.get(parts[0]).put(parts[1], parts[2]);
                }
            }
            File directory = new File(origTablesDir);
            // Only names ending in .xml are taken. If the directory does not exist, listFiles
            // returns null and the for loop throws NullPointerException.
            File[] webTables = directory.listFiles(new FilenameFilter() { 
                                                    public boolean accept(File dir, String name) {
                                                    return name.endsWith(".xml"); } } );
            int totalFixes = 0;
            for(File f : webTables) {
                // Prints a marker when one particular file name is reached. The file is then
                // processed like every other.
                if(f.getName().equalsIgnoreCase("file64517_1_cols1_rows63.xml")) {
                    System.out.println("found");
                }
                LimayeTable webTable = LimayeTable.getInstance(f.getAbsolutePath());
                // Each table's annotations are read from the file with the same name in the
                // annotation directory. The same name is used when writing the fixed copy.
                File gtFile = new File(origTablesAnnDir, f.getName());
                LimayeAnnotation annotations = LimayeAnnotation.getInstance(gtFile.getAbsolutePath());

                int fixes = fixTableAnnotations(webTable, annotations, entityFixes, deleteMentions, mentionFixMap);
                webTable.writeToFile(fixedTablesDir + "/" + f.getName());
                totalFixes +=fixes;
                annotations.writeToFile(fixedTablesAnnDir + "/" + gtFile.getName());
            }
            System.out.println("Total fixes = " + totalFixes);
        }

        /**
         * Walks every cell, compares its plain text with the annotated entity at the same
         * position, and applies at most one correction. An entity replacement comes first, then
         * clearing the entity, then replacing the cell HTML. Changes are made in place on webTable
         * and annotations. Returns the number of changes. The annotation rows must have at least
         * as many rows and entries as the table, or get(i) and get(j) throw.
         */
        private static int fixTableAnnotations(LimayeTable webTable, LimayeAnnotation annotations, HashMap<String, HashMap<String, String>> entityFixes, HashSet<String> deleteMentions, HashMap<String, HashMap<String, String>> mentionFixMap) {
            int numRows = webTable.getNumRows();
            int numCols = webTable.getNumCols();
            int numFixes = 0;
            for(int i=0; i<numRows; i++) {
                for(int j=0; j<numCols; j++) {
                    String txt = webTable.getCellHtml(i, j);
                    // Jsoup strips markup so the lookups use the visible text. A cell
                    // "<b>Paris</b>" is looked up as "Paris".
                    txt = Jsoup.parse(txt).text();
                    String ent = annotations.getAnnotationRows().get(i).getEntitiesInRow().get(j);
                    String deleteKey = txt +"\t" + ent+"\t\t";
                    // Once the text is a key in entityFixes, the delete and mention-fix branches
                    // are skipped even when that key has no entry for this entity. For text
                    // "Paris" with entity X, and entityFixes holding only Paris→{Y}, the cell is
                    // left alone even if "Paris<TAB>X<TAB><TAB>" is in the delete set.
                    if(entityFixes.containsKey(txt)) {
                        if(entityFixes.get(txt).containsKey(ent)) {
                            String repEnt = entityFixes.get(txt).get(ent);
                            annotations.getAnnotationRows().get(i).getEntitiesInRow().set(j, repEnt);
                            System.out.println("ENTITY FIX\t"+txt+"\t"+ent);
                            numFixes++;
                        }
                    }
                    else if(deleteMentions.contains(deleteKey)) {
                        // Deleting a mention clears its annotation to an empty string and leaves
                        // the cell itself in place.
                        annotations.getAnnotationRows().get(i).getEntitiesInRow().set(j,"");
                        numFixes++;
                        System.out.println("MENTION DELETE\t" + txt + "\t" + ent);
                    }
                    else if(mentionFixMap.containsKey(txt) && mentionFixMap.get(txt).containsKey(ent)) {
                        // A mention fix replaces the cell's HTML and leaves the annotated entity
                        // as it was.
                        webTable.setCellHtml(i, j, mentionFixMap.get(txt).get(ent));
                        numFixes++;
                        System.out.println("MENTION FIX\t" + txt + "\t" + ent);
                    }
                }
            }
            return numFixes;
        }
        
        /**
         * Collects web-table bucks, extracts features in parallel, ranks candidates with the model
         * pipeline, and prints three numbers. They are mentions with no candidates, mentions whose
         * gold title is among their candidates (solvable), and how many of those have the gold
         * title ranked first.
         */
        private static void webTablesWikifier(String[] args) throws Exception {
            WikiTableBuck mentionCollectorBuck = new WikiTableBuck("wikitable-mentionCollect");
            WebSAILWikifier mentionCollectorWikifier = new WebSAILWikifier(WEB_TABLE_TO_BUCKLIST_PIPELINE);
            mentionCollectorWikifier.run(mentionCollectorBuck);
            mentionCollectorWikifier.close();
            List<Buck> buckList = mentionCollectorBuck.unit().get(BuckUnitTypes.BuckListBUT.class);
            //  Now run feature extraction
            WebSAILWikifier webTablesWikifierFeatureExtr = new WebSAILWikifier(WEB_TABLE_WIKIFIER_PIPELINE);
            webTablesWikifierFeatureExtr.parRun(buckList);
            // The model pipeline is built with the feature pipeline object and runs sequentially
            // over the same buck list, so it sees the features the parallel run left in those
            // bucks. The feature pipeline is closed only after the model run.
            WebSAILWikifier webTablesWikifier = new WebSAILWikifier(WEB_TABLE_WIKIFIER_MODEL_PIPELINE, webTablesWikifierFeatureExtr);
            webTablesWikifier.run(buckList);
            webTablesWikifierFeatureExtr.close();
            webTablesWikifier.close();
            HashMap<Integer, String> idTitleMap = FileReadUtils.getMapIntToString("/websail/common/wikification/data/en/en_id_title.map");
            int totalMentions = 0;
            int notFound = 0;
            int solvable = 0;
            int correctInSolvable = 0;
            for(Buck b : buckList) {
                for(BuckUnit unit: b.units()) {
                    ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
                    // totalMentions counts every mention in each unit, whether or not it has a
                    // rank result, and is the denominator in the not-found message.
                    totalMentions +=mentions.size();
                    ArrayList<WikifyRankResult> results = unit.get(BuckUnitTypes.RankCandidateMentionsBUT.class);
                    for(WikifyRankResult result : results) {
                        Mention mention = result.getMention();
                        if(mention.getCandidates().size() == 0) {
                            System.out.println("FAILED MENTION:\t" + mention.getSurfaceForm());
                            notFound++;
                            continue;
                        }
                        // The first ranked candidate is taken as the prediction. A mention reaches
                        // this line only with at least one candidate.
                        int predictedId = result.getRankCandidates().get(0).getTitleId();
                        int goldId = mention.getGoldAnnotation().getTitleId();
                        if(isMentionSolvable(mention)){
                            solvable++;
                            if(goldId == predictedId) {
                                correctInSolvable +=1;
                            }
                        }
                        else {
                            // Unsolvable mentions are printed with their gold id and title and
                            // count toward neither solvable nor correct.
                            System.out.println("UNSOLVABLE MENTIONS:\t" + mention.getSurfaceForm() + "\t"+goldId + "\t" + idTitleMap.get(goldId));
                        }
                    }
                }
            }
            System.out.println("Not found candidates for " + notFound + " mentions out of "+ totalMentions + " mentions");
            System.out.println(solvable + " mentions are solvable ");
            System.out.println(correctInSolvable + " correct among solvable mentions");
        }      
        
        /**
         * Linear scan over the candidates. Returns true as soon as one has the gold title id, and
         * false for an empty list.
         */
        private static boolean isMentionSolvable(Mention mention) {
            ArrayList<Candidate> candidates = mention.getCandidates();
            for(Candidate c : candidates) {
               if(c.getTitleId() == mention.getGoldAnnotation().getTitleId()) {
                   return true;
               }
            }
            return false;
        }
	
	/**
	 * Collects mention bucks with the mentionsToBuckList pipeline, closes that collector, and runs
	 * the test-set feature-save pipeline over all bucks in parallel.
	 */
	private static void extractLimayesetFeatures(String[] args) throws Exception {
		WikiTableBuck mentionCollectorBuck = new WikiTableBuck("wikitable-mentionCollect");
                WebSAILWikifier mentionCollectorWikifier = new WebSAILWikifier("./config/table/pipelines/mentionsToBuckList.xml");
                mentionCollectorWikifier.run(mentionCollectorBuck);
                List<Buck> buckList = mentionCollectorBuck.unit().get(BuckUnitTypes.BuckListBUT.class);
                mentionCollectorWikifier.close();
		System.out.println("Number of bucks = "+ buckList.size() + ". Running in parallel for feature extraction now");
		//  Now run feature extraction
		WebSAILWikifier wikifier = new WebSAILWikifier(SAVE_TESTSET_FEATURES_PL_CONFIG);
		wikifier.parRun(buckList);
		wikifier.close();
	}

	/**
	 * For each "pgId<TAB>tableId" line in args[0], lists every stored mention of that table with
	 * its surface form and isTest flag. This shows which tables in the list have test-cell
	 * mentions.
	 */
	private static void findLimayeTablesInTestCells(String[] args) throws IOException {
		String uniqTablesFile = args[0];
		List<String> uniqTables = FileReadUtils.getFileLinesAsList(uniqTablesFile);
		TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
		for (String tableStr: uniqTables){
			String[] parts = tableStr.split("\t");
			Integer pgId = Integer.valueOf(parts[0]);
			Integer tableId = Integer.valueOf(parts[1]);
			Iterator<TableMention> mentions = adapter.getMentions(pgId, tableId, true);
			while (mentions.hasNext()) {
				TableMention tm = mentions.next();
				System.out.println("Possible = " + tableStr + ":" + tm.getSurfaceForm() + "\t" + tm.getIsTest());
			}
		}
	}
	
	/**
	 * Loads each "pgId<TAB>tableId" table listed in args[0] and wraps it in its own buck named
	 * after the page and table ids. It runs the test-cell mention pipeline once, sequentially,
	 * over all of them. Every table stays in memory until that run.
	 */
	private static void extractLimayesetMentions(String[] args) throws Exception {
		String uniqTablesFile = args[0];
		List<Buck> bucks = new ArrayList<Buck>();
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance(1);
		WebSAILWikifier wikifier = new WebSAILWikifier(SAVE_TESTCELL_MENTIONS_PL_CONFIG);
		List<String> uniqTables = FileReadUtils.getFileLinesAsList(uniqTablesFile);
		int numTables = 0;
		for (String table : uniqTables) {
			String[] parts = table.split("\t");
			Integer pgId = Integer.valueOf(parts[0]);
			Integer tableId = Integer.valueOf(parts[1]);
			WikiTable wt = tableAdapter.getTable(pgId, tableId);
			WikiTableBuck tableBuck = new WikiTableBuck("tableWikifier" + wt.getPgId() + "~" + wt.getTableId());
			tableBuck.unit().set(BuckUnitTypes.WikiTableBUT.class, wt);
			bucks.add(tableBuck);
			numTables++;
			ProgressMonitor.loopInfo(numTables, 50);
		}
		wikifier.run(bucks);
		wikifier.close();
	}

	/**
	 * Args are a tab-separated map file, a directory of key files and an output file. For each map
	 * line whose second column is not "-1", it reads "<name>.cell.keys" and writes one line per
	 * "row,col=value" key. Map line "t1.xml<TAB>12<TAB>3" with key "4,1=Paris" gives
	 * "12<TAB>3<TAB>4<TAB>1<TAB>Paris". A missing map file returns at once, so no output file is
	 * created.
	 */
	private static void generateLimayeTestSet(String[] args) throws IOException {
		String mapFile = args[0];
		String keyFileDir = args[1];
		String outputFile = args[2];
		File f = new File(mapFile);
		if (!f.exists()) { 
			return; 
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
		String line;
		while((line = in.readLine()) != null) {
			String[] parts = line.split("\t");
			String fileName = parts[0];
			// "-1" in the second column marks a table to skip. Its key file is never opened.
			if(parts[1].equalsIgnoreCase("-1")) {
				continue;
			}
			File keyFile = new File(keyFileDir, fileName + ".cell.keys");
			List<String> keysList = FileReadUtils.getFileLinesAsList(keyFile.getAbsolutePath());
			for(String key : keysList) {
				if(key.equals("")) {
					continue;
				}
				// Only the text between the first and second "=" is written as the value. A key
				// without "=" throws ArrayIndexOutOfBoundsException on keyParts[1].
				String[] keyParts = key.split("="); 
				String[] indexParts = keyParts[0].split(",");
				out.write(parts[1] + "\t" + parts[2]+"\t" + indexParts[0]+"\t"+indexParts[1]+"\t" + keyParts[1] + "\n");
			}
		}
		out.close();
		in.close();
	}
	
	/**
	 * Collects mention bucks with the mentionListToBuckList pipeline, prints heap use in GB, and
	 * runs the given pipeline over each collected buck. Each buck's units are first dealt
	 * round-robin into 15 fresh sub-bucks. With 32 units, sub-buck 0 gets units 0, 15 and 30,
	 * sub-buck 1 gets 1, 16 and 31, and the others get two each.
	 */
	private static void appendFeaturesPipeline(String[] args, String pipelineConfig) throws Exception {
		Runtime runtime = Runtime.getRuntime();
		WebSAILWikifier mentionsCollector = new WebSAILWikifier("./config/table/pipelines/mentionListToBuckList.xml");
		WikiTableBuck b = new WikiTableBuck("collector");
		mentionsCollector.run(b);
		List<Buck> buckList = b.unit().get(BuckUnitTypes.BuckListBUT.class);
		mentionsCollector.close();
		// Heap in use is total minus free JVM memory. Dividing by 1024*1024 and then by 1024 turns
		// bytes into GB.
		long startMemory = runtime.totalMemory() - runtime.freeMemory();
		long currMemory = 0;
		double mb = (startMemory)/(1024.0*1024.0);
		mb = mb/1024.0;
		System.out.println("\n\n\t==Memory Usage after getting mentions. " + mb+" GB of RAM==\n\n");
		WebSAILWikifier wikifier = new WebSAILWikifier(pipelineConfig);
		int numThreads = 15;
		for(Buck b1 : buckList) {
			List<Buck> subBuckList = new ArrayList<Buck>();	
			for(int i=0; i<numThreads; i++) {
				subBuckList.add(new WikiTableBuck("wt-mentionList-sub-"+i));
			}
			int idx = 0;
			for(BuckUnit unit : b1.units()) {
				subBuckList.get(idx % numThreads).addUnit(unit);
				idx++;
			}
			System.out.println(idx + " United re-distributed");
			// One parallel run per collected buck. Later bucks wait until the previous buck's
			// sub-bucks finish.
			wikifier.parRun(subBuckList);
		}
		wikifier.close();
	}
	
	/**
	 * Choice 25: runs the onto-score pipeline once on a single empty buck, so the pipeline itself
	 * must supply all of its input.
	 */
	private static void saveOntoModelScores(String[] args) throws Exception {
		runTrainTestPipeline(args, SAVE_ONTO_MODEL_SCORE);
	}

	private static void generateTextWikifierTableDataForWebtables(String[] args) throws IOException, JAXBException {
		String webtablesDir = args[0];
                String webTablesAnnDir = args[1];
                String outputDir = args[2];
                Boolean mentionAnnotated = Boolean.valueOf(args[3]);
                Boolean asNaiveContext = Boolean.valueOf(args[4]);
                
                File directory = new File(webtablesDir);
                File gtDir = new File(webTablesAnnDir);
                File[] webTables = directory.listFiles(new FilenameFilter() { 
                                                        public boolean accept(File dir, String name) {
                                                        return name.endsWith(".xml"); } } );
                HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt("/websail/common/wikification/data/en/redirect.map");
                int lineNum = 0;
                for(File f : webTables) {
                    LimayeTable webTable = LimayeTable.getInstance(f.getAbsolutePath());
                    WtTable table = webTable.toWikiTable();
                    File gtFile = new File(gtDir, f.getName());
                    LimayeAnnotation annotations = LimayeAnnotation.getInstance(gtFile.getAbsolutePath());
                    // toTableMentions resolves annotated titles through the redirect map. Mentions
                    // left without a gold annotation are skipped below.
                    ArrayList<Mention> tableMentions = annotations.toTableMentions(table, redirectMap, f.getName());
                    for(Mention m : tableMentions) {
                        TableMention md = (TableMention)m;
                        if(md.getGoldAnnotation() == null) {
                            continue;
                        }
                        BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputDir, f.getName() + "-" + md.getCellRow()+"-" + md.getCellCol() + ".table")));
                        // The naive flag picks between toTextNaive and toTextWithContext.
                        // mentionAnnotated is passed to either one unchanged.
                        if(asNaiveContext) {
                            out.write(table.toTextNaive(md, mentionAnnotated) + "\n");
                        }
                        else {
                            out.write(table.toTextWithContext(md, mentionAnnotated) + "\n");
                        }
                        BufferedWriter goldOut = new BufferedWriter(new FileWriter(new File(outputDir, f.getName() + "-" + md.getCellRow()+"-" + md.getCellCol() + ".table.gold")));
                        goldOut.write(md.getGoldAnnotation().getTitleId() + "\n");
                        goldOut.close();
                        out.close();
                        lineNum++;
                        ProgressMonitor.loopInfo(lineNum, 1000);
                    }
                }
        }
  
        /**
         * Writes one NIF file for the fixed web-table set. It has one header and then one block
         * per mention with a gold annotation. Arguments 0 to 4 must be present for the parsing
         * lines, though the assignments below replace all five values.
         */
        private static void generateNifDataForWebtables(String[] args) throws IOException, JAXBException {
        String webtablesDir = args[0];
        String webTablesAnnDir = args[1];
        String outputDirectory = args[2];
        Boolean mentionAnnotated = Boolean.valueOf(args[3]);
        Boolean asNaiveContext = Boolean.valueOf(args[4]);
         
         webtablesDir = "/Users/user/Projects/Data/tableWikifier/fixedWebTables/";
        webTablesAnnDir = "/Users/user/Projects/Data/tableWikifier/fixedWebTablesAnnotations/";
        outputDirectory = "/Users/user/Projects/Data/tableWikifier/nif";
        mentionAnnotated = false;
        asNaiveContext = true;
            
        File directory = new File(webtablesDir);
        File gtDir = new File(webTablesAnnDir);
        File[] webTables = directory.listFiles(new FilenameFilter() { 
                                                public boolean accept(File dir, String name) {
                                                return name.endsWith(".xml"); } } );
        HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt("/Users/user/Projects/Data/tableWikifier/redirect.map");
        String baseURL = "http://tables.example/tabEL/";
        int lineNum = 0;
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputDirectory + "/" + "web_manual_fixed.nif")));
        // The header declares the RDF, RDFS, OWL, XSD, NIF core and ITS RDF prefixes the mention
        // blocks use. It is written once, before any table.
        String header = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix nif: <http://persistence.uni-leipzig.org/nlp2rdf/ontologies/nif-core#> .\n@prefix itsrdf: <http://www.w3.org/2005/11/its/rdf#> .";
        out.write(header + "\n");
        for(File f : webTables) {
            LimayeTable webTable = LimayeTable.getInstance(f.getAbsolutePath());  
            WtTable table = webTable.toWikiTable();                  
            File gtFile = new File(gtDir, f.getName());
            LimayeAnnotation annotations = LimayeAnnotation.getInstance(gtFile.getAbsolutePath());
            ArrayList<Mention> tableMentions = annotations.toTableMentions(table, redirectMap, f.getName());
            // idx numbers the gold-annotated mentions within one table, starting again at 0 for
            // each table. Skipped mentions do not advance it. Together with the table's content
            // URL, it tells the mentions of one table apart.
            int idx=0;
            for(Mention m : tableMentions) {
                TableMention md = (TableMention)m;
                if(md.getGoldAnnotation() == null) {
                    continue;
                }
                // The content URL comes from the table's file name, so every mention of a table
                // shares one URL.
                String contentURL = baseURL + f.getName() + ".table";
                if(asNaiveContext) {
                    // NIF table format
                    out.write(table.toTextNaiveNIF(md, mentionAnnotated, contentURL, idx) + "\n");
                }
                idx++;
            }
           // lineNum counts tables, not mentions, and progress is reported every 10 tables.
           lineNum++;
           ProgressMonitor.loopInfo(lineNum, 10);
       }
       out.close();
    }

    /**
     * Args are the output directory, a properties file, a mention-id file and two flags. For each
     * listed mention, loads its table by page and table id and appends its NIF block to
     * tabEL_35K.nif after one header. The config supplies only the Mongo pool size.
     */
    private static void generateNIFFormat(String[] args) throws IOException {
        String outputDirectory = args[0];
        String configFile = args[1];
        String mentionIdFile = args[2];
        Boolean mentionAnnotated = Boolean.valueOf(args[3]);
        Boolean asNaiveContext = Boolean.valueOf(args[4]);
        Properties config = new Properties();
        FileInputStream configIn = new FileInputStream(configFile);
        config.load(configIn);
        configIn.close();
        int poolSize = Integer.parseInt(config.getProperty("mongo.numConn"));
        TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(poolSize);
        TableAdapter tableAdapter = TableAdapterSingleton.getInstance(poolSize);
        List<String> mentionIds = FileReadUtils.getFileLinesAsList(mentionIdFile);
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputDirectory + "/" + "tabEL_35K.nif")));
        String header = "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix nif: <http://persistence.uni-leipzig.org/nlp2rdf/ontologies/nif-core#> .\n@prefix itsrdf: <http://www.w3.org/2005/11/its/rdf#> .";
        out.write(header + "\n");
        String baseURL = "http://tables.example/tabEL/";
        int lineNum = 0;
        for(String mentionId : mentionIds) {
            TableMention md = mentionDocAdapter.getMentionById(mentionId);
            // Each mention gets its own content URL, built from its id, and index 0, because every
            // block here describes a separate mention.
            String contentURL = baseURL + mentionId + ".table";
            WikiTable wt = tableAdapter.getTable(md.getPgId(), md.getTableId());
            WtTable table = new WtTable(wt);
            if(asNaiveContext) {
                out.write(table.toTextNaiveNIF(md, mentionAnnotated, contentURL, 0) + "\n");
            }
            lineNum++;
            ProgressMonitor.loopInfo(lineNum, 1000);
        }
        out.close();
    }

	/**
	 * Args match generateNIFFormat. For each mention id that has a feature-set document, writes
	 * "<mentionKey>.table" with the text of the mention's table, in naive or context form. Ids
	 * without a feature-set document are reported and skipped, so only mentions with stored
	 * features get files.
	 */
	private static void generateTextWikifierTableData(String[] args) throws IOException {
		String outputDirectory = args[0];
		String configFile = args[1];
		String mentionIdFile = args[2];
                Boolean mentionAnnotated = Boolean.valueOf(args[3]);
		Boolean asNaiveContext = Boolean.valueOf(args[4]);
		Properties config = new Properties();
		FileInputStream configIn = new FileInputStream(configFile);
		config.load(configIn);
		configIn.close();
		int poolSize = Integer.parseInt(config.getProperty("mongo.numConn"));
		FeatureSetDocAdapter featureSetDocAdapter = new FeatureSetDocAdapter(AdapterHelper.getAuthenticatedDb(poolSize), config.getProperty("featureDocCollectionName"));
		TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(poolSize);
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance(poolSize);
		List<String> mentionIds = FileReadUtils.getFileLinesAsList(mentionIdFile);
		int lineNum = 0;
		for(String mentionId : mentionIds) {
			FeatureSetDoc fsd = featureSetDocAdapter.getFeatureSetWithMentionKey(mentionId);
                        if(fsd == null) {
                            System.out.println("NULL FSD = " + mentionId);
                            continue;
                        }
			// The mention is fetched by the feature document's mention key, which also names the
			// output file.
			TableMention md = mentionDocAdapter.getMentionById(fsd.getMentionKey());
			WikiTable wt = tableAdapter.getTable(md.getPgId(), md.getTableId());
			WtTable table = new WtTable(wt);
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputDirectory + "/"+fsd.getMentionKey()+".table")));
			if(asNaiveContext) {
				out.write(table.toTextNaive(md, mentionAnnotated) + "\n");
			}
			else {
				out.write(table.toTextWithContext(md, mentionAnnotated) + "\n");
			}
			out.close();
			lineNum++;
			ProgressMonitor.loopInfo(lineNum, 1000);
		}
	}

	/**
	 * Args are the pool size, a file of test cells as "pgId<TAB>tableId<TAB>row<TAB>col", and an
	 * output file. Writes the id of the stored mention at each cell. Cells with no mention go to
	 * "<output>-err". Reading the cells as a set drops repeated lines.
	 */
	private static void printTestCellMentionKey(String[] args) throws IOException {
		int poolSize = Integer.parseInt(args[0]);
		String testCellsFile = args[1];
		String testMentionsFile = args[2];
		Set<String> testCells = FileReadUtils.getFileLinesAsSet(testCellsFile);
		System.out.println("Number of test cells = " + testCells.size());
		TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(poolSize);
		BufferedWriter out = new BufferedWriter(new FileWriter(testMentionsFile));
		BufferedWriter errorOut = new BufferedWriter(new FileWriter(testMentionsFile+"-err"));
		int ctr = 0;
		for(String testCell : testCells) {
			String[] parts = testCell.split("\t");
			Integer pgId = Integer.valueOf(parts[0]);
			Integer tableId = Integer.valueOf(parts[1]);
			Integer rowIdx = Integer.valueOf(parts[2]);
			Integer colIdx = Integer.valueOf(parts[3]);
			TableMention mention = mentionDocAdapter.getMention(pgId, tableId, rowIdx, colIdx);
			if(mention == null) {
				errorOut.write(testCell+"\n");
				continue;
			}
			out.write(mention.get_id().toString() + "\n");
			ctr++;
			ProgressMonitor.loopInfo(ctr, 1000);
		}
		out.close();
		errorOut.close();
	}

	/**
	 * Args are the batch size, a pool size, a skip count, a limit and a mention-id file. Each
	 * mention becomes its own buck with one unit holding that mention and its table. Bucks are run
	 * through the random-mention feature pipeline in parallel, batchSize at a time. Any exception
	 * is printed and rethrown as a RuntimeException.
	 */
	private static void saveRandomFeatureSave(String[] args) {
		TimerUtil util = new TimerUtil();
		util.start();
		try {
			int batchSize = Integer.parseInt(args[0]);
			int poolSize = Integer.parseInt(args[1]);
			int skipCount = Integer.parseInt(args[2]);
			int limit = Integer.parseInt(args[3]);
			String mentionsFile = args[4];
			List<String> mentionIds = FileReadUtils.getFileLinesAsList(mentionsFile);
			Properties config = new Properties();
			FileInputStream configIn = new FileInputStream("./config/table/global.config");
			config.load(configIn);
			configIn.close();
			// The pool size from args is replaced by mongo.numConn from the global config before
			// any adapter is created, so args[1] must parse but has no effect.
			poolSize = Integer.parseInt(config.getProperty("mongo.numConn"));
			boolean runParallel = true;
			int count = 0;
			WebSAILWikifier wikifier = new WebSAILWikifier(SAVE_RANDOM_MENTION_FEATURES_PL_CONFIG);
			TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(poolSize);
			TableAdapter tableAdapter = TableAdapterSingleton.getInstance(poolSize);
			List<Buck> bucks = new ArrayList<Buck>();
			for(String id : mentionIds) {
				TableMention tm = mentionDocAdapter.getMentionById(id);
				// count is incremented before the test, so skipCount 3 skips the first two
				// mentions and processes the third, and skipCount 0 or 1 skips none. Each mention
				// is fetched from the database before the test, even when it is skipped.
				if(++count < skipCount) { continue; }
				BuckUnit unit = new BuckUnit();
				ArrayList<Mention> mentions = new ArrayList<Mention>();
				mentions.add(tm);
				WikiTable wt = tableAdapter.getTable(tm.getPgId(), tm.getTableId());
				WikiTableBuck tableBuck = new WikiTableBuck("wikitable-randomMentions");
				unit.set(BuckUnitTypes.MentionsBUT.class, mentions);
				unit.set(BuckUnitTypes.WikiTableBUT.class, wt);
				tableBuck.addUnit(unit);
				bucks.add(tableBuck);
				// Bucks are cleared after each run, so this fires each time the list reaches
				// batchSize. A batchSize of 0 throws ArithmeticException here.
				if(bucks.size() % batchSize == 0) {
					Logger.getAnonymousLogger().info("Starting Wikifier Pipeline.\t" + bucks.size() +" bucks");
					if(runParallel) {
						wikifier.parRun(bucks);
					}
					else {
						wikifier.run(bucks);
					}
					bucks.clear();
				}
				ProgressMonitor.loopInfo(count, batchSize, "******\tMentions");
				// The check follows processing, so limit 10 processes mentions through the 11th.
				if(count > limit) {
					break;
				}
			}
			// Runs the last partial batch, when fewer than batchSize bucks remain after the loop.
			if(bucks.size() > 0) {
				if(runParallel) {
					wikifier.parRun(bucks);
				}
				else {
					wikifier.run(bucks);
				}
			}
			util.end();
			System.out.println("Done: " + util.totalTime());
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		util.end();
		System.out.println("Done: " + util.totalTime());
	}

	/**
	 * Choice 4: runs the training pipeline on one empty buck. The pipeline config supplies its
	 * data.
	 */
	private static void trainModel(String[] args) throws Exception {
		runTrainTestPipeline(args, TRAIN_WEBSAIL_WIKIFIER_PIPELINE);
	}
	/**
	 * Choice 5: same as training, but with the test pipeline config.
	 */
	private static void testModel(String[] args) throws Exception {
		runTrainTestPipeline(args, TEST_WEBSAIL_WIKIFIER_PIPELINE);
	}
	
	/**
	 * Args[0] is the pool size. Sums the surface links in every data cell of every stored table
	 * and prints the total. It also prints the id of any table with a link to one fixed target id.
	 */
	private static void countLinks(String[] args) {
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance(Integer.valueOf(args[0]));
		Iterator<WikiTable> it = tableAdapter.tableIterator();
		int total = 0;
		int c = 0;
		while (it.hasNext()) {
			WikiTable wt = it.next();
			WikiCell[][] tableData = wt.getTableData();
			// Only the first getNumDataRows rows of the cell grid are visited, across all
			// getNumCols columns.
			for (int i = 0; i < wt.getNumDataRows(); i++) {
				for (int j = 0; j < wt.getNumCols(); j++) {
					total += tableData[i][j].getSurfaceLinks().size();
					ArrayList<WikiLink> surfaceLinks = tableData[i][j].getSurfaceLinks();
					for(WikiLink link : surfaceLinks) {
						if(link.getTarget().getId() == 165744) {
							System.out.println("\nFOUND:\t" +wt.get_id()+"\n");
						}
					}
				}
			}
			c++;
			ProgressMonitor.loopInfo(c, 1000);
		}
		System.out.println("Total = " + total);
	}

	/**
	 * Args are the pool size, a skip-cell file and an output file. Writes one UTF-8 line per
	 * internal link in every data cell not listed in the skip file: page id, surface, offset,
	 * target title and target id. Skip lines use the same "pgId<TAB>tableId<TAB>row<TAB>col" form
	 * as the test-cell file read by printTestCellMentionKey.
	 */
	private static void printTableLinksForTrie(String[] args) throws IOException {
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance(Integer.valueOf(args[0]));
		String skipCellsFile = args[1];
		String outputFile = args[2];
		Set<String> skipCells = FileReadUtils.getFileLinesAsSet(skipCellsFile);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF8"));
		Iterator<WikiTable> it = tableAdapter.tableIterator();
		int total = 0;
		int c = 0;
		String cellKey = "";
		while (it.hasNext()) {
			WikiTable wt = it.next();
			WikiCell[][] tableData = wt.getTableData();
			for (int i = 0; i < wt.getNumDataRows(); i++) {
				for (int j = 0; j < wt.getNumCols(); j++) {
					WikiCell cell = tableData[i][j];
					cellKey = wt.getPgId() + "\t" + wt.getTableId() + "\t" + i + "\t" + j;
					if(skipCells.contains(cellKey)) { 
						continue; 
					}
					ArrayList<WikiLink> links = cell.getSurfaceLinks();
					for(WikiLink link : links) {
						// Links of any type other than INTERNAL are left out of both the file and
						// the total.
						if (link.getLinkType() != LinkType.INTERNAL) { 
							continue; 
						}
						out.write(wt.getPgId() + "\t" + link.getSurface() + "\t" + link.getOffset() + "\t" + link.getTarget().getTitle() + "\t" + link.getTarget().getId() + "\n");
						total++;
					}
				}
			}
			c++;
			ProgressMonitor.loopInfo(c, 1000);
		}
		System.out.println("Total = " + total);
		out.close();
	}

	/**
	 * Choice 2: runs the feature-save pipeline over every stored table in parallel batches.
	 */
	private static void extractAndSaveMentionFeatures(String[] args) throws Exception {
		Logger.getAnonymousLogger().info("Extracting and saving features of mentions in DB");
		runWikiTablePipeline(args, SAVE_FEATURES_PL_CONFIG, true);
	}

	/**
	 * Choice 1: runs the mention-save pipeline over every stored table in parallel batches.
	 */
	private static void extractAndSaveTableMentions(String[] args) throws Exception {
		runWikiTablePipeline(args, SAVE_MENTIONS_PL_CONFIG, true);
	}

	// Run Pipelines
	private static void runWikiTablePipeline(String args[], String pipelineConfigFile, boolean runParallel) throws Exception {
		// args[0]: number of tables in a batch, args[1]: connection pool size
		Integer batchSize = Integer.valueOf(args[0]);
		// Streams every stored table through a cursor without a timeout, so a long run is not cut
		// off mid-iteration. Each table becomes its own buck named after its page and table ids.
		// Bucks are handed to the pipeline batchSize at a time, with the remainder run after the
		// loop.
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance(Integer.valueOf(args[1]));
		Iterator<DBObject> it = tableAdapter.tableIteratorNoTimeout();
		// c starts at 1 and is incremented per table, so the progress count runs one ahead of the
		// tables actually read.
		int c = 1;
		TimerUtil util = new TimerUtil();
		util.start();
		WebSAILWikifier wikifier = new WebSAILWikifier(pipelineConfigFile);
		List<Buck> bucks = new ArrayList<Buck>();
		Gson g = new Gson();
		while (it.hasNext()) {
			DBObject obj = it.next();
			// The Mongo document is formatted with %s, which gives its JSON text, and Gson parses
			// that text into a WikiTable.
			WikiTable wt = g.fromJson(String.format("%s",obj), WikiTable.class);
			WikiTableBuck tableBuck = new WikiTableBuck("tableWikifier" + wt.getPgId() + "~" + wt.getTableId());
			tableBuck.unit().set(BuckUnitTypes.WikiTableBUT.class, wt);
			bucks.add(tableBuck);
			c++;
			// Bucks are cleared after each run, so this fires whenever the list reaches batchSize.
			// batchSize must be positive, since 0 makes the modulo throw ArithmeticException.
			if (bucks.size() % batchSize == 0) {
				Logger.getAnonymousLogger().info("Starting Wikifier Pipeline.\t" + bucks.size() + " bucks");
				if(runParallel) {
					wikifier.parRun(bucks);
				}
				else {
					wikifier.run(bucks);
				}
				bucks.clear();
			}
			ProgressMonitor.loopInfo(c, batchSize, "******\tTables Count = ");
		}
		// Runs the last partial batch. Without this, tables after the last full batch would never
		// be processed.
		if (bucks.size() > 0) {
			if(runParallel) {
				wikifier.parRun(bucks);
			}
			else {
				wikifier.run(bucks);
			}
		}
		util.end();
		System.out.println("Done: " + util.totalTime());
	}

	/**
	 * Builds the pipeline from the given config and runs it once on a fresh, empty buck, timing
	 * the run. args is not read. The pipeline's own stages must load the mentions or features they
	 * work on.
	 */
	private static void runTrainTestPipeline(String args[], String pipelineConfigFile) throws Exception {
		WebSAILWikifier wikifier = new WebSAILWikifier(pipelineConfigFile);
		TimerUtil util = new TimerUtil();
		util.start();
		wikifier.run(new WikiTableBuck("tableWikifier-training"));
		util.end();
		System.out.println("Done: " + util.totalTime());
	}

	/**
	 * Reads par.numThreads from the global config, creates that many empty bucks and runs the
	 * pipeline over them in parallel. Each pipeline copy must find its own share of the work,
	 * since the bucks carry none.
	 */
	private static void runPipelineParallel(String args[], String pipelineConfigFile) throws Exception {
		Properties config = new Properties();
		FileInputStream configIn = new FileInputStream("./config/table/global.config");
		config.load(configIn);
		configIn.close();
		int numThreads = Integer.parseInt(config.getProperty("par.numThreads"));
		TimerUtil util = new TimerUtil();
		util.start();
		ArrayList<Buck> buckList = new ArrayList<Buck>();
		for(int i = 0; i < numThreads; i++) {
			buckList.add(new WikiTableBuck("tableWikifier-training-" + i));	
		}
		System.out.println("# buck units = " + buckList.size());
		WebSAILWikifier wikifier = new WebSAILWikifier(pipelineConfigFile);
		wikifier.parRun(buckList);
		util.end();
		System.out.println("Done: " + util.totalTime());
	}

	/**
	 * Args are a mention-key file, a properties file and the pool size. Sets the isTest field of
	 * every listed mention to the string "true". Keys are read as a set, so a repeated key is
	 * updated once. Nothing ever sets the field back.
	 */
	public static void setMentionTrainTest(String[] args) throws IOException {
		String mentionKeyFile = args[0];
		String configFile = args[1];
		int poolSize = Integer.parseInt(args[2]);
		Properties config = new Properties();
		FileInputStream configIn = new FileInputStream(configFile);
		config.load(configIn);
		configIn.close();
		TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(poolSize);
		Set<String> mentionKeys = FileReadUtils.getFileLinesAsSet(mentionKeyFile);
		System.out.println("Number of mentionsKeys = " + mentionKeys.size());
		int c = 0;
		for (String mentionKey: mentionKeys) {
			adapter.set(mentionKey, "isTest", "true"); 
			c++;
			ProgressMonitor.loopInfo(c, 1000);
		}
	}

	// Deserialization for Mongo DB ObjectId fields
	public static class MongoObjectIdDeserializer implements JsonDeserializer<ObjectId> {
		@Override
		public ObjectId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// Expects the extended JSON shape {"$oid": "<hex>"}. Anything else lands in the catch:
			// a non-object, a missing $oid field, or a string ObjectId rejects. In every such case
			// the field becomes null instead of the whole parse failing.
			try {
				return new ObjectId(json.getAsJsonObject().get("$oid").getAsString());
			} catch (Exception ex) {
				return null;
			}
		}
	}
}
