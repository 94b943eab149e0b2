/*
 * Maps tables from a Limaye XML dataset onto stored Wikipedia tables, then checks cell contents
 * against stored mentions. matchTables walks the dataset's XML files and turns each file name into
 * a page title, using a redirect map or a hand-kept custom map. It fetches that page's tables and
 * hands them to findTableMap, which accepts a same-shape table on its own or asks the user on
 * standard input. Each decision is appended as a tab-separated line of file name, page id and
 * table id. On a rerun, files already recorded there are skipped. matchCells reads such a mapping
 * and counts test mentions whose text and gold link equal the Limaye cell.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments;

import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.main.experiments.model.LimayeTable;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.bind.JAXBException;

public class MapLimayeToWikiTables {

    /**
     * Count of mapping lines with a real page id. getProcessedTablsSet seeds it from existing
     * output before the loop starts, and findTableMap adds one for each accepted table, so the
     * progress line shows the running total across resumed runs.
     */
    static Integer totalFound  = 0;

    public static void main(String[] args) throws IOException, JAXBException {

        LimayeTable limayeTable = LimayeTable.getInstance("/Users/exampleuser/Projects/Data/tableWikifier/iitb_tableWikifier/annotationData/tablesForAnnotation/webarooListsAsWikiTables/san22-data4-repo/attrParsedPage/out_data_948/dir3/file20892_7_cols1_rows133.xml");
        System.out.println(limayeTable.getNumCols());

    }

    /**
     * Expects the mapping file, the Limaye tables directory, the keys directory and the output
     * file, in that order. Mapping rows whose page or table id is -1 are skipped and not counted
     * in numTables. totalMentions counts every line of each keys file, including blank lines and
     * tables whose shape differs, so the printed denominator can exceed the cells actually
     * compared.
     */
    private static void matchCells(String[] args) throws IOException, JAXBException {

        String tablesMapFile = args[0];
        String limayeTablesDir = args[1];
        String limayeKeysDir = args[2];
        String outputFile = args[3];

        List<String> tablesMappingList = FileReadUtils.getFileLinesAsList(tablesMapFile);
        TableAdapter tableAdapter = TableAdapterSingleton.getInstance(1);
        TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(1);

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile),"UTF-8"));

        int exactMatch = 0;
        int totalMentions = 0;
        int numTables = 0;

        // The finally block closes the writer even when a lookup or a number parse throws, so ids
        // written before the failure are flushed.
        try {
        for(String tablesMap: tablesMappingList) {
            String[] parts = tablesMap.split("\t");
            String fileName = parts[0];
            Integer pgId = Integer.valueOf(parts[1]);
            Integer tableId = Integer.valueOf(parts[2]);

            if(pgId != -1 && tableId != -1) {
                LimayeTable limayTable = LimayeTable.getInstance(limayeTablesDir + "/" + fileName);
                WikiTable wikiTable = tableAdapter.getTable(pgId, tableId);

                File keyFile = new File(limayeKeysDir, fileName+".cell.keys");
                List<String> keysList = FileReadUtils.getFileLinesAsList(keyFile.getAbsolutePath());
                totalMentions += keysList.size();

                // Keys index both tables with the same row and column, so cells are only compared
                // when the row and column counts agree.
                if(wikiTable.getNumDataRows() == limayTable.getNumRows() && wikiTable.getNumCols() == limayTable.getNumCols()) {
                    for(String keys: keysList) {
                        if(keys.equals("")) continue;
                        // The first two fields after splitting on "=" or "," are the row and
                        // column; for example "3,1" gives row 3 and column 1.
                        String[] idxes = keys.split("=|,");
                        int rowIdx = Integer.parseInt(idxes[0]);
                        int colIdx = Integer.parseInt(idxes[1]);

                        TableMention tm = mentionDocAdapter.getMention(pgId, tableId, rowIdx, colIdx);
                        if(tm == null) continue;

                        String cellHtml = limayTable.getCellHtml(rowIdx, colIdx);
                        String cellWikilink = limayTable.getCellLink(rowIdx, colIdx);
                        String mentionText = tm.getSurfaceForm();
                        String mentionLink = tm.getGoldAnnotation().getTitle();
                        // A mention counts only when three things hold: its surface form equals
                        // the cell HTML string exactly, the cell link equals the gold title, and
                        // the mention is flagged as test.
                        if(cellHtml.equals(mentionText)) {
                            if(cellWikilink.equals(mentionLink)) {
                                if(tm.getIsTest()) {
                                    exactMatch++;
                                    out.write(tm.get_id() + "\n");
                                }
                            }
                        }
                    }
                }
                numTables++;
                ProgressMonitor.loopInfo(numTables, 100);
            }
        }

        } finally {
            out.close();
        }
        System.out.println("Exact match = " + exactMatch + " / " + totalMentions);
    }

    /**
     * Expects the dataset directory and a redirect map file of title to page id. Results go to
     * wtDataset.map inside the dataset directory, opened in append mode so a resumed run adds to
     * earlier work.
     */
    private static void matchTables(String[] args) throws IOException, JAXBException {

        String datasetDirectory = args[0];
        String redirectMapFile = args[1];
        String outputFile = datasetDirectory + "/wtDataset.map";

        HashMap<String, String> customMap = getCustomTitlemap();
        TableAdapter adapter = TableAdapterSingleton.getInstance();
        HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt(redirectMapFile);

        HashSet<String> processedFileSet = getProcessedTablsSet(outputFile);

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile, true),"UTF8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        File directory = new File(datasetDirectory);
        File[] datasetFiles = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });


        int foundTitles = 0;
        int notFoundTitles = 0;
        for(int i=0;i<datasetFiles.length;i++) {

            String name = datasetFiles[i].getName();

            if(processedFileSet.contains(name)) continue;
            // Files whose names start with "file" are not matched here.
            if(name.startsWith("file")) continue;

            // Example: "Foo_Bar_1a2b.xml" has no ".html", so it stays whole. If it is not in the
            // redirect map, everything from the last "_" is dropped, giving "Foo_Bar". The first
            // "~" then becomes ":".
            String title = stripHtmlSuffix(name);

            if(!redirectMap.containsKey(title)) {
                title = stripHexSuffix(title);
            }
            title = title.replaceFirst("~", ":");

            boolean foundTitle = false;
            WikiTitle wikiTitle = null;
            if(redirectMap.containsKey(title)) {
                foundTitle = true;
                foundTitles++;
                wikiTitle = new WikiTitle(redirectMap.get(title), title.replaceAll("_", " "));
            } else if(customMap.containsKey(title)) {
                foundTitle = true;
                foundTitles++;
                // The custom map rewrites the title, and the page id is then looked up in the
                // redirect map under the rewritten title.
                title = customMap.get(title);
                wikiTitle = new WikiTitle(redirectMap.get(title), title.replaceAll("_", " "));
            } else {
                System.out.println("Not found title !!!!! ---> " + name);
                notFoundTitles++;
            }

            if(foundTitle) {
                ArrayList<WikiTable> tables = adapter.getTables(wikiTitle.getTitleId());

                // Pages with no stored tables write no output line, so their files are tried again
                // on the next run.
                if(tables.size() > 0) {
                    Runtime.getRuntime().exec("clear");
                    System.out.println("File Name ===>> " + name);
                    System.out.println("===================================");
                    findTableMap(tables, datasetFiles[i], name, out, in);

                    // "\033[2J" is the ANSI escape sequence that clears the terminal screen.
                    System.out.print("\033[2J");
                    System.out.flush();
                    System.out.println("\n=== DONE === ( "+(i+1)+" / "+datasetFiles.length+") FOUND = " + totalFound + " \n\n");
                }
            }

        }

        System.out.println("Thank You ! \ud83d\udc4d");
        out.close();
        in.close();
    }

    /**
     * The first tab field of each existing output line is a processed file name. A second field
     * other than -1 adds to totalFound. If the file is missing, it returns an empty set and leaves
     * the counter unchanged.
     */
    private static HashSet<String> getProcessedTablsSet(String outputFile) throws IOException {

        HashSet<String> doneFiles = new HashSet<>();
        File f = new File(outputFile);
        if(!f.exists()) return doneFiles;

        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.split("\t");
            String fileName = parts[0];
            if(!parts[1].equalsIgnoreCase("-1")) totalFound++;
            doneFiles.add(fileName);
        }

        in.close();
        System.out.println("Total tables found in file = " + totalFound);

        return doneFiles;
    }

    /**
     * Only candidates with the same data-row and column counts as the Limaye table are considered.
     * The first one with at least 70% equal cells is written without asking. Otherwise both tables
     * are shown and the user answers: 1 accepts, -1 skips the file, and empty or 0 moves on to the
     * next candidate. Integer.valueOf throws NumberFormatException on non-numeric input, and the
     * exception leaves matchTables.
     */
    private static void findTableMap(ArrayList<WikiTable> tables, File datasetFile, String name, BufferedWriter out, BufferedReader in) throws JAXBException, IOException {

        LimayeTable limayTable = LimayeTable.getInstance(datasetFile.getAbsolutePath());
        int numCells = limayTable.getNumCols() * limayTable.getNumRows();
        boolean foundTable = false;
        boolean skipTable = false;


        // Example: for a 10x3 Limaye table (30 cells), stored tables with 40, 30 and 28 cells have
        // distances 10, 0 and 2, so they are tried in the order 30, 28, 40. Collections.sort is
        // stable, so ties keep their stored order.
        Collections.sort(tables, new CellCountComparator(numCells));

        for(WikiTable myTable: tables) {
            int limRows = limayTable.getNumRows();
            int limCols = limayTable.getNumCols();
            int wtRows = myTable.getNumDataRows();
            int wtCols = myTable.getNumCols();

            if(limRows != wtRows ||
                    limCols != wtCols) {
                continue;
            }

            boolean isExactMatch = checkIsExactMatch(limayTable, myTable);
            if(!isExactMatch) {

                WtTable wtTable =  new WtTable(myTable);

                limayTable.displayTable();
                System.out.println("\n\n=============================== Compare =============================== " +tables.size() + " tables"+ "\n\n");
                wtTable.display();

                System.out.print("\n===> Matches ? 0 / 1 [Default: 0 ; -1 to skip] > ");
                String line = in.readLine();
                if(!line.equals("")) {
                    int choice = Integer.valueOf(line);
                    if(choice == 1) {
                        out.write(name + "\t" + myTable.getPgId() + "\t" + myTable.getTableId() + "\n");
                        out.flush();
                        foundTable = true;
                        totalFound++;
                        break;
                    } else if (choice == -1) {
                        skipTable = true;
                        break;
                    }
                }
                System.out.print("\n--------\n");

            } else {
                out.write(name + "\t" + myTable.getPgId() + "\t" + myTable.getTableId() + "\n");
                out.flush();
                foundTable = true;
                totalFound++;
                break;
            }
        }
        // A -1 skip writes nothing, so that file is offered again on the next run. Running out of
        // candidates records "-1\t-1" so the file is not offered again.
        if (!foundTable && !skipTable) {
            out.write(name + "\t" + "-1\t-1\n");
            out.flush();
        }
        System.out.println("\n----------------------\n\n");
    }

    /**
     * Counts the cells whose Limaye HTML equals the wiki cell text exactly and divides by rows
     * times columns. Example: in a 10x3 table, 21 equal cells give 0.7, which is a match, while 20
     * give about 0.667, which is not. The caller has already checked that both shapes agree, so
     * indexing the wiki data by Limaye indices stays in range. With zero rows or columns, 0/0 is
     * NaN and the test is false.
     */
    private static boolean checkIsExactMatch(LimayeTable limayTable, WikiTable myTable) {
        int limRows = limayTable.getNumRows();
        int limCols = limayTable.getNumCols();
        double totalMatch = 0;
        for(int i=0;i<limRows;i++) {
            for(int j=0;j<limCols;j++) {
                if(limayTable.getCellHtml(i, j).equals(myTable.getTableData()[i][j].getText()) ) {
                    totalMatch++;
                }
            }
        }

        double matchPerc = totalMatch / (limRows * limCols);
        System.out.println("----->>> Match Percentage = " + matchPerc);
        if(matchPerc >= 0.7) return true;
        return false;
    }

    /**
     * Drops the last "_" and everything after it; for example "A_B_c3" becomes "A_B". A title with
     * no underscore is returned unchanged.
     */
    private static String stripHexSuffix(String title) {
        int idx = title.lastIndexOf("_");
        if(idx == -1) return title;
        return title.substring(0, idx);
    }

    /**
     * Cuts at the first ".html"; for example "Page.html.xml" becomes "Page". A name without
     * ".html" comes back whole, including its extension.
     */
    private static String stripHtmlSuffix(String name) {
        int idx = name.indexOf(".html");
        if(idx == -1) return name;
        return name.substring(0, idx);
    }

    /**
     * Maps titles derived from file names, after suffix stripping and the "~" to ":" rewrite, to
     * page titles whose characters such as "/", "?", quotes or en dashes differ from the file
     * name. Each value is looked up in the redirect map to get the page id.
     */
    public static HashMap<String, String> getCustomTitlemap() {
        HashMap<String, String> titleMap = new HashMap<>();
        titleMap.put(".hack__G.U.", ".hack//G.U.");
        titleMap.put("Alfa_Romeo_158_159_Alfetta", "Alfa_Romeo_158/159_Alfetta");
        titleMap.put("Best_Coach_Manager_ESPY_Award", "Best_Coach/Manager_ESPY_Award");
        titleMap.put("Burnout_Revenge_Legends_Soundtrack", "List_of_songs_from_Burnout_Revenge_and_Burnout_Legends");
        titleMap.put("Day_Night_cricket", "Day/night_cricket");
        titleMap.put("How_Do_You_Solve_a_Problem_Like_Maria_", "How_Do_You_Solve_a_Problem_like_Maria?");
        titleMap.put("KVNE-FM", "KVNE");
        titleMap.put("Liga_ASOBAL_-_2006_2007", "Liga_ASOBAL_2006\u201307");
        titleMap.put("Liga_ASOBAL_-_2006_2007", "Liga_ASOBAL_2006\u201307");
        titleMap.put("Liga_ASOBAL_-_2007_2008", "Liga_ASOBAL_2007\u201308");
        titleMap.put("List_of_Nip_Tuck_characters", "List_of_Nip/Tuck_characters");
        titleMap.put("List_of_Nip_Tuck_characters", "List_of_Nip/Tuck_characters");
        titleMap.put("List_of_NSWRL_ARL_SL_NRL_records", "List_of_NSWRL/ARL/SL/NRL_records");
        titleMap.put("List_of_VFL_AFL_records", "List_of_VFL/AFL_records");
        titleMap.put("Paul__Bear__Bryant_Award", "Paul_\"Bear\"_Bryant_Award");
        titleMap.put("Soul_Train_Music_Award_for_Best_R&B_Soul_Single,_Female", "Soul_Train_Music_Award_for_Best_R&B/Soul_Single,_Female");
        titleMap.put("Soul_Train_Music_Award_for_Best_R&B_Soul_Song_of_the_Year", "Soul_Train_Music_Award_for_Best_R&B/Soul_Song_of_the_Year");
        titleMap.put("Under_the_Bridge___Lady_Marmalade", "Under_the_Bridge_/_Lady_Marmalade");
        titleMap.put("Warhammer_40,000:_Dawn_of_War~_Dark_Crusade", "Warhammer_40,000:_Dawn_of_War_\u2013_Dark_Crusade");
        titleMap.put("Where_Has_Love_Gone_", "Where_Has_Love_Gone?_(film)");
        titleMap.put("Who_Do_You_Think_You_Are__(Australian_TV_series)", "Who_Do_You_Think_You_Are?_(Australian_TV_series)");

        return titleMap;
    }


    /**
     * Orders tables by how far their data-cell count, columns times data rows, lies from the
     * target count, closest first.
     */
    private static class CellCountComparator implements Comparator<WikiTable> {

        Integer numCells;

        public CellCountComparator(Integer cellCount) {
            numCells = cellCount;
        }

        @Override
        public int compare(WikiTable o1, WikiTable o2) {

            int cells1 = Math.abs(o1.getNumCols() * o1.getNumDataRows() - numCells);
            int cells2 = Math.abs(o2.getNumCols() * o2.getNumDataRows() - numCells);

            return cells1 - cells2;
        }

    }

}
