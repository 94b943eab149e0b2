/*
 * Offline maintenance tool that builds helper files for table entity linking from Wikipedia
 * tables, table mentions, page text and DBpedia dumps. main loads the table configuration, shows a
 * numbered menu, reads one choice from standard input and runs one generator, passing the
 * command-line arguments to the generators that need paths. Most generators stream records from a
 * Mongo-backed adapter or a text file, transform each record, and write tab-separated lines or a
 * Kryo-serialized map. The only state shared between methods is the loaded table configuration and
 * the running count of linked cells.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.WebServiceDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiExtractedPageAdapter;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.AdapterHelper;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.PageTemporalData;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.LinkType;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiSection;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilityFilesGenerator {

    static Logger log = Logger.getLogger(UtilityFilesGenerator.class.getName());
    /**
     * Filled by initConfigs before any menu option runs; options 1 to 3 read their base directory
     * and file names from it.
     */
    private static Properties tableConfig;

    /**
     * Static running total of cells that have at least one surface link, added to by
     * extractTestCells across every table and logged once after processTables finishes.
     */
    private static Integer totalCells = 0;
    /**
     * Matches the shortest bracketed span in round, square or curly brackets, so "born (year)
     * [note]" loses both bracketed parts but keeps the text between them.
     */
    private static final String headerPattern = "\\(.*?\\)|\\[.*?\\]|\\{.*?\\}";

    public static void main (String[] args) throws IOException, ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException {
        // Must run first, because the generators for options 1 to 3 dereference tableConfig.
        initConfigs();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("1 - WtCell files generator");
        System.out.println("2 - List of tables file generator");
        System.out.println("3 - List of unique entities file generator");
        System.out.println("4 - Table Links as Used Links");
        System.out.println("5 - Save dbpedia disambiguation title IDs");
        System.out.println("6 - DBPedia Disambiguation dataset to 'usedLinks' format");
        System.out.println("7 - All Wikipedia page links in 'usedLinks' format");
        System.out.println("8 - # 'surface' count / (# 'surface' substring of link)");
        System.out.println("9 - List of columns");
        System.out.println("10 - Find type discrepancy");
        System.out.println("11 - Print mention key details");
        System.out.println("12 - Output table as Triplets");
        System.out.println("13 - Output Wiki page text");
        System.out.println("14 - Generate Year histogram for articles");

        // Integer.valueOf throws on non-numeric input, and a number outside 1 to 14 matches no
        // case, so the program ends without doing anything.
        Integer choice = Integer.valueOf(in.readLine());
        switch (choice) {
            case 1:  generateTestCells();
                     break;
            case 2:  generateTablesList();
                     break;
            case 3:  columnHeaderMatchProbabilities();
                    break;
            case 4:  tableLinksAsUsedLinks(args);
                     break;
            case 5:  dbpediaDisambiguationIds(args);
                     break;
            case 6:  dbpediaDisambiguationsToUsedLinks(args);
                     break;
            case 7:  wikiPageLinks(args);
                     break;
            case 8:  surfaceAndNGramCountGenerator(args);
                     break;
            case 9:  printListOfColumns(args);
                     break;
            case 10:    findTypeDiscrepancyInColumEntities(args);
                        break;
            case 11:    printMentionKeyDetails(args);
                        break;
            case 12:    tableDataAsTriplets(args);
                        break;
            case 13:    pageTextPerFile(args);
                        break;
            case 14:    generateYearHistograms(args);
                        break;
        }

    }

    /**
     * Counts year-like numbers in the lead text of every non-redirect page and writes one
     * Kryo-serialized map from page id to PageTemporalData to args[0].
     */
    private static void generateYearHistograms(String[] args) throws IOException {
        String outputFile = args[0];
        MongoClient mongoClient = new MongoClient("mongo-host.example");
        DB db = mongoClient.getDB("enwiki");
        db.authenticate("DB_USER", "DB_PASSWORD".toCharArray());
        WikiExtractedPageAdapter pageAdapter = new WikiExtractedPageAdapter(db);
        Iterator<WikiExtractedPage> pageIterator = pageAdapter.getAllNonRedirectPages().iterator();
        // A year is any four digits starting with 1 or 2 and ending at a word boundary; the second
        // alternative matches a subset of the first, so it adds no matches.
        Pattern p1 = Pattern.compile("[12][0-9]{3}\\b|(19|20)\\d{2}\\b");
        HashMap<Integer, PageTemporalData> pageYearCounts = new HashMap<Integer, PageTemporalData>();
        int done = 0;
        String text = "";
        while (pageIterator.hasNext()) {
            WikiExtractedPage page = pageIterator.next();
            ArrayList<WikiSection> sections = page.getSections();
            int end = 0;
            // The lead text is everything before the first section's offset; a page with no
            // sections contributes all of its plain text.
            if (sections.size() == 0) {
                end = page.getPlainText().length();
            }
            else {
                end = sections.get(0).getOffset();
            }
            text = page.getPlainText().substring(0, end);
            HashMap<Integer, Integer> yearCounts = new HashMap<Integer, Integer>();
            // Prints every page's lead text to standard output, so the console output grows with
            // the corpus.
            System.out.println(text);
            Matcher m = p1.matcher(text);
            int num = 0;
            // For the text "born 1965, moved in 1965 and 2001", yearCounts ends as {1965=2,
            // 2001=1} and num, the total number of matches, is 3.
            while (m.find()) {
                int id = Integer.parseInt(m.group());
                if (!yearCounts.containsKey(id))
                    yearCounts.put(id, 0);
                int count = yearCounts.get(id);
                yearCounts.put(id, count + 1);
                ++num;
            }
            PageTemporalData temporalData = new PageTemporalData(page.getTitle().getId(),
                    yearCounts, num);
            // Keyed by page id, so a repeated id keeps only the last page's data.
            pageYearCounts.put(page.getTitle().getId(), temporalData);

            ++done;

            ProgressMonitor.loopInfo(done, 10000);
        }
        // The whole map is held in memory until every page has been read, and only then serialized
        // in a single writeObject call.
        Kryo kryo = new Kryo();
        Output output = new Output(new BufferedOutputStream(new FileOutputStream(new File(outputFile))));
        kryo.writeObject(output, pageYearCounts);
        output.close();
        mongoClient.close();
    }

    /**
     * Reads page ids from args[0], one per line, and writes each found page's plain text to
     * args[1]/<id>.txt; ids with no stored page are skipped without producing a file.
     */
    private static void pageTextPerFile(String[] args) throws IOException {
        List<String> ids = FileReadUtils.getFileLinesAsList(args[0]);
        String outputDir = args[1];
        MongoClient mongoClient = null;
        mongoClient = new MongoClient("mongo-host.example");
        DB db = mongoClient.getDB("enwiki");
        db.authenticate("DB_USER", "DB_PASSWORD".toCharArray());
        WikiExtractedPageAdapter adapter = new WikiExtractedPageAdapter(db);
        BufferedWriter out;
        for (String id: ids) {
            // Integer.valueOf throws on a line that is not an integer, which stops the whole run.
            WikiExtractedPage page = adapter.getPage(Integer.valueOf(id));
            if (page == null)
                continue;
            out = new BufferedWriter(new FileWriter(new File(outputDir + "/" + id + ".txt")));
            out.write(page.getPlainText());
            out.close();
        }
        mongoClient.close();
    }

    /**
     * Writes one line per subject and object pair in the form "page_id_<subject> <cleaned header>
     * page_id_<object>" to args[0].
     */
    private static void tableDataAsTriplets(String[] args) throws IOException {
        String predicatesFileName = args[0];
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(predicatesFileName)));
        TableAdapter adapter = TableAdapterSingleton.getInstance(1);
        Iterator<DBObject> it = adapter.tableIteratorNoTimeout();
        //the first internally linked cell of a row is the subject; every later linked cell is an object
        //whose predicate is the cleaned text of its column in the last header row

        Gson g = new Gson();
        int done = 0;
        while (it.hasNext()) {
            DBObject obj = it.next();
            // The Mongo document's string form is parsed back into a WikiTable with Gson, which
            // gives access to both data and header cells.
            WikiTable wt = g.fromJson(String.format("%s", obj), WikiTable.class);
            WikiCell[][] tableData = wt.getTableData();
            WikiCell[][] tableHeader = wt.getTableHeaders();
            int numHeaderRows = wt.getNumHeaderRows();
            int numRows = wt.getNumDataRows();
            int numCols = wt.getNumCols();
            for (int rowIdx = 0; rowIdx < numRows; ++rowIdx) {
                int colIdx = 0;
                Integer subjectPgId = -1;
                // The scan stops at the subject column, leaving colIdx there, so the object loop
                // below starts at the next column and never pairs a subject with itself or with
                // cells to its left.
                for (; colIdx < numCols; ++colIdx) {
                    subjectPgId = getFirstInternalLinkInCell(tableData[rowIdx][colIdx]);
                    if (subjectPgId != -1)
                        break;
                }
                if (subjectPgId != -1) {
                    for (colIdx = colIdx + 1; colIdx < numCols; ++colIdx) {
                        // Cells with no surface links are skipped before the internal-link lookup.
                        // A linked cell whose links are all external or unresolved gives -1 and
                        // writes nothing.
                        if (tableData[rowIdx][colIdx].getSurfaceLinks().size() > 0 && numHeaderRows > 0) {
                            // The predicate comes from the last header row. A table with no header
                            // rows gives no triplets.
                            String header = tableHeader[numHeaderRows - 1][colIdx].getText();
                            Integer pgId = getFirstInternalLinkInCell(tableData[rowIdx][colIdx]);
                            if (pgId != -1) {
                                // Example: subject page 12, header "Birth place (city)" and an
                                // object linked to page 34 produce "page_id_12 birth place
                                // page_id_34".
                                out.write("page_id_" + subjectPgId + " " + cleanHeaderForTriplet(header.toLowerCase()) +
                                        " " + "page_id_" + pgId + "\n");
                            }
                        }
                    }
                }
            }
            ++done;

            ProgressMonitor.loopInfo(done, 10000);
        }
        out.close();
    }

    /**
     * Removes bracketed spans, collapses runs of spaces and trims, so "team [a] (club)" becomes
     * "team".
     */
    private static String cleanHeaderForTriplet(String header) {
        return header.replaceAll(headerPattern, " ").replaceAll(" +", " ").trim();
    }

    /**
     * Returns the target id of the first internal link whose target id is not -1, scanning links
     * in cell order, or -1 when the cell has no such link.
     */
    private static Integer getFirstInternalLinkInCell(WikiCell cell) {
        ArrayList<WikiLink> links = cell.getSurfaceLinks();
        Integer subjectPgId = -1;
        for (WikiLink link: links) {
            if (link.getLinkType() == LinkType.INTERNAL && link.getTarget().getId() != -1) {
                subjectPgId = link.getTarget().getId();
                break;
            }
        }
        return subjectPgId;
    }

    /**
     * Looks up each mention id listed in args[0] and writes its page id, table id and column to
     * args[1], tab-separated, once per distinct column.
     */
    private static void printMentionKeyDetails(String[] args) throws IOException {
        String mentionKeyFile = args[0];
        String outputFile = args[1];
        TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
        HashSet<String> keys = new HashSet<String>();
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));
        BufferedReader in = new BufferedReader(new FileReader(new File(mentionKeyFile)));
        int done = 0;
        String line;
        while ((line = in.readLine()) != null) {
            // Each line is taken as a whole as the mention id, without trimming.
            TableMention mention = adapter.getMentionById(line);
            String key = mention.getPgId() + "\t" + mention.getTableId() + "\t" + mention.getCellCol();
            if (keys.contains(key))
                continue;
            keys.add(key);
            out.write(key + "\n");
            // done counts only the distinct keys written, so the progress figure can be lower than
            // the number of lines read.
            ++done;

            ProgressMonitor.loopInfo(done, 10000);
        }
        in.close();
        out.close();
    }

    /**
     * Reads tab-separated page id, table id and column lines, the format written by options 9 and
     * 11, checks each column's gold entities for a shared DBpedia type, and prints a count of the
     * columns that fail the check.
     */
    private static void findTypeDiscrepancyInColumEntities(String[] args) throws IOException {
        String columnSampleFile = args[0];
        BufferedReader in = new BufferedReader(new FileReader(new File(columnSampleFile)));
        TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
        DbpOntologyAdapter dbpOntologyAdapter = WebServiceDbpOntologyAdapter.getInstance();
        String line;
        int notSameTypeEntities = 0;
        int done = 0;
        while ((line = in.readLine()) != null) {
            String[] parts = line.split("\t");
            Integer pgId = Integer.valueOf(parts[0]);
            Integer tableId = Integer.valueOf(parts[1]);
            Integer colId = Integer.valueOf(parts[2]);
            if (!isEntitySetSameType(dbpOntologyAdapter, adapter, pgId, tableId, colId)) {
                ++notSameTypeEntities;
            }
            else {
                // Columns that pass the check are printed with a COL marker, followed by their
                // test mentions.
                System.out.println("COL\t" + pgId + "\t" + tableId + "\t" + colId);
                printMentionsInColumn(adapter, pgId, tableId, colId);
            }
            ++done;

            // Progress is reported every 100 columns, because each column costs one ontology
            // lookup per mention.
            ProgressMonitor.loopInfo(done, 100);
        }
        System.out.print("Erroneous columns = " + notSameTypeEntities);
        in.close();
    }

    private static void printMentionsInColumn(TableMentionDocAdapter adapter, Integer pgId, Integer tableId, Integer colId) {
        // Goes through all mentions of the table and keeps only test mentions in the requested
        // column, printing each one's key.
        Iterator<TableMention> it = adapter.getMentions(pgId, tableId, true);
        while (it.hasNext()) {
            TableMention mention = it.next();
            if (mention.getIsTest() && mention.getCellCol() == colId) {
                System.out.println("\nMENTION_KEY:\t" + mention.get_id());
            }
        }
    }

    /**
     * Returns false as soon as two gold entities in the column disagree on the type found at the
     * second-to-last position of their first ontology path. A column with no mentions, or with
     * only one mention that has a path, is returned as true.
     */
    private static boolean isEntitySetSameType(DbpOntologyAdapter dbpOntologyAdapter, TableMentionDocAdapter adapter,
                                               Integer pgId, Integer tableId, Integer colId) {
        Iterator<TableMention> it = adapter.getMentionsInColumn(pgId, tableId, colId);
        String lowest = "";
        while (it.hasNext()) {
            TableMention mention = it.next();
            String title = mention.getGoldAnnotation().getTitle();
            ArrayList<ArrayList<String>> paths = dbpOntologyAdapter.getPaths(title);
            // Entities with no ontology path are ignored and do not affect the result.
            if (paths.size() == 0)
                continue;
            ArrayList<String> path = paths.get(0);
            if (lowest.equalsIgnoreCase("")) {
                // The first entity with a path sets the reference type. Reading path.size() - 2
                // requires every first path to contain at least two entries.
                lowest = path.get(path.size() - 2);
                continue;
            }
            // The comparison ignores case, so types differing only in letter case count as the
            // same.
            if (!lowest.equalsIgnoreCase(path.get(path.size() - 2))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes every distinct page id, table id and column triple found among all table mentions to
     * args[0], one per line, in the order the mentions are first met.
     */
    private static void printListOfColumns(String[] args) throws IOException {
        String fileName = args[0];
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(fileName)));
        TableMentionDocAdapter adapter = TableMentionDocAdapter.getInstance(1);
        Iterator<TableMention> it = adapter.iterator();
        HashSet<String> keys = new HashSet<String>();
        int done = 0;
        while (it.hasNext()) {
            TableMention mention = it.next();
            String key = (mention.getPgId() + "\t" + mention.getTableId() + "\t" + mention.getCellCol());
            if (keys.contains(key))
                continue;
            keys.add(key);
            out.write(key + "\n");
            ++done;
            ProgressMonitor.loopInfo(done, 10000);
        }
        out.close();
    }

    /**
     * For the tab-separated field args[2] of each line in args[0], adds up how many n-grams of
     * each length from 1 to args[1] the surface contains, then prints the totals.
     */
    private static void surfaceAndNGramCountGenerator(String[] args) throws IOException {
        String dataFile = args[0];
        Integer gramThreshold = Integer.valueOf(args[1]);
        Integer fieldNum = Integer.valueOf(args[2]);
        // Index i holds the count of (i+1)-word grams; the boxed Longs start as null, so the loop
        // below must set them to zero before any addition.
        Long[] gramCounts = new Long[gramThreshold];
        for (int i = 0; i < gramThreshold; ++i) {
            gramCounts[i] = 0L;
        }

        BufferedReader dataReader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        int lineNum = 0;
        String line;
        while ((line = dataReader.readLine()) != null) {
            String[] parts = line.split("\t");
            String surface = parts[fieldNum];
            // Runs of spaces collapse to one space before splitting. An empty surface still splits
            // into a single empty element, so it counts as one word.
            surface = surface.replaceAll("( )+", " ").trim();
            int numWords = surface.split(" ").length;
            for (int i = 0; i < gramThreshold && numWords - i > 0; ++i) {
                // A surface of n words holds n - i grams of length i + 1. "New York City" with a
                // threshold of 2 adds 3 to gramCounts[0] and 2 to gramCounts[1].
                gramCounts[i] += (numWords - i);
            }
            ++lineNum;
            ProgressMonitor.loopInfo(lineNum, 100000);
        }
        System.out.println("\n\n\nCounts = ");
        System.out.println(Arrays.toString(gramCounts));
        dataReader.close();
    }

    /**
     * Only loads the Mongo configuration and builds a page adapter; nothing is read or written,
     * and the redirect map argument is never opened.
     */
    private static void wikiPageLinks(String[] args) throws IOException {
        String redirectMapFile = args[0];
        Properties mongoConfig = new Properties();
        mongoConfig.load(new FileInputStream("./config/mongo.config"));
        DB mongoDb = AdapterHelper.getAuthenticatedDb(1, mongoConfig, "mongo.db");
        WikiExtractedPageAdapter adapter = new WikiExtractedPageAdapter(mongoDb);
    }

    /**
     * Converts DBpedia disambiguation triples in args[1] into usedLinks lines "fromId, surface, 0,
     * toTitle, toId", resolving both titles to ids through the title-to-id map in args[0].
     */
    private static void dbpediaDisambiguationsToUsedLinks(String[] args) throws IOException {
        String redirectMapFile = args[0];
        String dbpediaDisambigFile = args[1];
        String outputFile = args[2];
        HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt(redirectMapFile);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dbpediaDisambigFile), "UTF-8"));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            // Lines starting with "#" are comments in the dump and are skipped.
            if (line.startsWith("#"))
                continue;
            // Fields 0 and 2 of a space-separated triple are the subject and object resources;
            // field 1 is not used.
            String[] parts = line.split(" ");
            String fromTitle = getTitle(parts[0]);
            String toTitle = getTitle(parts[2]);
            Integer fromId = redirectMap.get(fromTitle);
            Integer toId = redirectMap.get(toTitle);
            // A triple is dropped unless both titles are present in the map.
            if (fromId == null || toId == null)
                continue;
            out.write(fromId + "\t" + fromTitle + "\t" + 0 + "\t" + toTitle + "\t" + toId + "\n");
            // A disambiguation page also gets a second line whose surface is the text before
            // "(disambiguation)" with underscores turned into spaces. For
            // "Mercury_(disambiguation)" that surface is "Mercury " with a trailing space, because
            // the result is not trimmed.
            if (fromTitle.contains("(disambiguation)")) {
                fromTitle = fromTitle.substring(0, fromTitle.indexOf("(disambiguation)")).replaceAll("_", " ");
                out.write(fromId + "\t" + fromTitle + "\t" + 0 + "\t" + toTitle + "\t" + toId + "\n");
            }
        }
        in.close();
        out.close();
    }

    /**
     * Returns the last "/"-separated segment with its final character removed, so a segment "Foo>"
     * becomes "Foo". A segment with no characters would make substring throw.
     */
    private static String getTitle(String dbpResource) {
        String[] parts = dbpResource.split("/");
        String title = parts[parts.length - 1];
        title = title.substring(0, title.length() - 1);
        return title;
    }

    /**
     * Writes, one per line to args[2], the id that the map in args[0] gives each disambiguation
     * resource title in args[1]; titles not in the map are printed as "Not found" and skipped.
     */
    private static void dbpediaDisambiguationIds(String[] args) throws IOException {
        String redirectMapFile = args[0];
        String dbpediaDisambigFile = args[1];
        String outputFile = args[2];
        HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt(redirectMapFile);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dbpediaDisambigFile), "UTF-8"));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("#"))
                continue;
            // Splitting on a space or ">" drops the closing angle bracket from the first field
            // before its path is cut apart.
            String[] parts = line.split(" |>");
            // The title is the fifth "/"-separated piece of the subject, percent-decoded as UTF-8
            // before lookup, so encoded characters match the plain titles used as map keys.
            String title = parts[0].split("/")[4];
            title = URLDecoder.decode(title, "utf-8");
            if (redirectMap.containsKey(title))
                out.write(redirectMap.get(title) + "\n");
            else
                System.out.println("Not found:" + title);
        }
        in.close();
        out.close();
    }

    /**
     * Writes every internal link in the data cells of every table as a usedLinks line "pageId,
     * surface, 0, target title, target id" to args[0].
     */
    private static void tableLinksAsUsedLinks(String[] args) throws IOException {
        String outputFileName = args[0];
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFileName), "UTF8"));
        TableAdapter adapter = TableAdapterSingleton.getInstance();
        Iterator<WikiTable> it = adapter.tableIterator();
        int idx = 0;
        while (it.hasNext()) {
            WikiTable wt = it.next();
            WikiCell[][] tableData = wt.getTableData();
            // The set is rebuilt for each table, so identical lines are merged within one table
            // but repeated across tables, and the order within a table follows the set's iteration
            // order.
            HashSet<String> outputStrings = new HashSet<String>();
            int numRows = wt.getNumDataRows();
            int numCols = wt.getNumCols();
            for (int i = 0; i < numRows; ++i) {
                for (int j = 0; j < numCols; ++j) {
                    ArrayList<WikiLink> links = tableData[i][j].getSurfaceLinks();
                    for (WikiLink link: links) {
                        if (link.getLinkType() == LinkType.INTERNAL) {
                            outputStrings.add(wt.getPgId() + "\t" + link.getSurface() + "\t0\t" + link.getTarget().getTitle() + "\t" + link.getTarget().getId());
                        }
                    }
                }
            }
            for (String outputStr: outputStrings) {
                out.write(outputStr + "\n");
            }

            ++idx;
            ProgressMonitor.loopInfo(idx, 1000);
        }
        out.close();

    }

    /**
     * Counts how often each pair of column headers co-occurs and writes each pair's share of all lines.
     * @throws IOException
     */
    private static void columnHeaderMatchProbabilities() throws IOException {
        // Input and output paths come from tableConfig, so initConfigs must have loaded "baseDir"
        // and "cooccurrenceFile"; the output path is the input path with "-stat" appended.
        String colMatchCooccurrenceFile = tableConfig.getProperty("baseDir") + tableConfig.getProperty("cooccurrenceFile");
        String colMatchCooccurrenceOutput = colMatchCooccurrenceFile + "-stat";
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(colMatchCooccurrenceOutput)));
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(colMatchCooccurrenceFile), "UTF8"));

        HashMap<String, HashMap<String, Integer>> cooccurrenceCounts = new HashMap<String, HashMap<String, Integer>>();
        int lineNum = 0;
        String line = in.readLine(); //ignore column header
        while ((line = in.readLine()) != null) {
            ++lineNum;
            String[] parts = line.split("\t");
            String first = parts[0];
            String second = parts[1];
            // The pair is put in lexicographic order, so lines "b a" and "a b" add to the same
            // count.
            if (first.compareTo(second) > 0) {
                String temp = second;
                second = first;
                first = temp;
            }
            if (!cooccurrenceCounts.containsKey(first)) {
                cooccurrenceCounts.put(first, new HashMap<String, Integer>());
            }
            if (!cooccurrenceCounts.get(first).containsKey(second)) {
                cooccurrenceCounts.get(first).put(second, 0);
            }
            int oldCount = cooccurrenceCounts.get(first).get(second);
            cooccurrenceCounts.get(first).put(second, oldCount + 1);

            // lineNum counts data lines only, because the header line was read before the loop
            // began.
            ProgressMonitor.loopInfo(lineNum, 100000);

        }
        //normalize and save
        System.out.println("Total count = " + lineNum);
        for (Map.Entry<String, HashMap<String, Integer>> e: cooccurrenceCounts.entrySet()) {
            for (Map.Entry<String, Integer> matches: e.getValue().entrySet()) {
                // The probability is the pair's count over all data lines. A pair seen 3 times in
                // 10 lines gives 0.3. With no data lines the map stays empty and nothing is
                // divided.
                double prob = matches.getValue().doubleValue()/lineNum;
                out.write(e.getKey() + "\t" + matches.getKey() + "\t" + prob + "\n");
            }
        }

        in.close();
        out.close();
    }

    /**
     * Generates a file containing all table IDs, each in one line, and a file of all linked entity IDs.
     *  @throws IOException
     *
     */
    private static void generateTablesList() throws IOException {
        // Both output paths are built from tableConfig keys, so the configuration must define
        // "listOfTables" and "linkedEntitiesList".
        String listOfTablesFile = tableConfig.getProperty("baseDir") + tableConfig.getProperty("listOfTables");
        String listOfUniqueEntitiesFile = tableConfig.getProperty("baseDir") + tableConfig.getProperty("linkedEntitiesList");
        HashSet<Integer> uniqueEntities = new HashSet<Integer>();
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(listOfTablesFile)));
        TableAdapter adapter = TableAdapterSingleton.getInstance();
        Iterator<WikiTable> it = adapter.tableIterator();
        // done starts at 1 and goes up after the progress call, so the reported figure is the
        // number of tables processed so far, including the current one.
        int done = 1;
        while (it.hasNext()) {
            WikiTable wt = it.next();
            out.write(wt.getPgId() + "\t" + wt.getTableId() + "\n");
            WikiCell[][] tableData = wt.getTableData();
            for (int i = 0; i < wt.getNumDataRows(); ++i) {
                for (int j = 0; j < wt.getNumCols(); ++j) {
                    WikiCell cell = tableData[i][j];
                    for (WikiLink wl: cell.getSurfaceLinks()) {
                        // Every surface link's target id is collected without any filter on link
                        // type or id value; the set removes duplicates across all tables.
                        uniqueEntities.add(wl.getTarget().getId());
                    }
                }
            }


            ProgressMonitor.loopInfo(done, 1000);
            ++done;
        }
        out.close();
        // The entity file is written only after every table has been read, because the set is
        // complete only then.
        BufferedWriter entitiesOut = new BufferedWriter(new FileWriter(new File(listOfUniqueEntitiesFile)));
        for (Integer id: uniqueEntities) {
            entitiesOut.write(id + "\n");
        }
        entitiesOut.close();
    }

    /**
     * Generates test cell files for both train and test
     * @throws ClassNotFoundException
     * @throws SQLException
     * @throws InstantiationException
     * @throws IOException
     * @throws IllegalAccessException
     */
    private static void generateTestCells() throws ClassNotFoundException, SQLException, InstantiationException, IOException, IllegalAccessException {
        // Both paths are built from tableConfig keys, so initConfigs must have loaded
        // "testCellsFile" and "trainCellsFile".
        String testCellsFile = tableConfig.getProperty("baseDir") + tableConfig.getProperty("testCellsFile");
        String trainCellsFile = tableConfig.getProperty("baseDir") + tableConfig.getProperty("trainCellsFile");
        processTables(testCellsFile, trainCellsFile);

    }

    private static void processTables(String testCellsFile, String trainCellsFile) throws IllegalAccessException,
            InstantiationException, ClassNotFoundException, SQLException, IOException {
        // A fixed seed makes the split between test and train cells the same on every run, as long
        // as the tables come back in the same order.
        Random random = new Random(110886);
        BufferedWriter testFileOut = new BufferedWriter(new FileWriter(new File(testCellsFile)));
        BufferedWriter trainFileOut = new BufferedWriter(new FileWriter(new File(trainCellsFile)));
        int done = 0;
        TableAdapter tableAdapter = TableAdapterSingleton.getInstance();
        Iterator<WikiTable> it = tableAdapter.tableIterator();
        while (it.hasNext()) {
            ++done;
            WtTable wt = new WtTable(it.next());
            // Each cell is sent to the test file with probability 0.3 and otherwise to the train
            // file.
            extractTestCells(wt, testFileOut, trainFileOut, random, 0.3);
            ProgressMonitor.loopInfo(done, 1000);
        }
        testFileOut.close();
        trainFileOut.close();
        log.info("Total number of cells with a Wikipedia link = " + totalCells);
    }

    /**
     * Randomly picks about a testPercent share of the linked cells and stores them in the "test" cell file,
     * the others in the "train" cell file.
     * @param wt
     * @param testFileOut
     * @param trainFileOut
     * @param random
     * @param testPercent
     * @throws IOException
     */
    private static void extractTestCells(WtTable wt, BufferedWriter testFileOut, BufferedWriter trainFileOut,
                                         Random random, Double testPercent) throws IOException {
        // A cell qualifies when it has at least one surface link of any type. Each qualifying cell
        // draws its own random number, so the test share is about testPercent overall, not exactly
        // that share in each table.
        WikiCell[][] td = wt.getTableData();
        int maxRows = wt.getNumDataRows();
        int maxCols = wt.getNumCols();
        for (int rowIdx = 0; rowIdx < maxRows; ++rowIdx) {
            for (int colIdx = 0; colIdx < maxCols; ++colIdx) {
                if (td[rowIdx][colIdx].getSurfaceLinks().size() != 0) {
                    // Counted before the draw, so the total covers train and test cells alike.
                    ++totalCells;
                    if (random.nextDouble() < testPercent)
                        testFileOut.write(wt.getPgId() + "\t" + wt.getTableId() + "\t" + rowIdx + "\t" + colIdx + "\n");
                    else
                        trainFileOut.write(wt.getPgId() + "\t" + wt.getTableId() + "\t" + rowIdx + "\t" + colIdx + "\n");
                }
            }
        }
    }

    /**
     * Loads the table configuration from a fixed relative path, so the program must start from the
     * directory that contains config/table. The stream is closed even when loading throws.
     */
    private static void initConfigs() throws IOException {
        tableConfig = new Properties();
        FileInputStream configIn = new FileInputStream("./config/table/global.config");
        try {
            tableConfig.load(configIn);
        } finally {
            configIn.close();
        }
        log.info("Loaded all config files");
    }
}
