/*
 * Command-line scorer for externally wikified table mentions. main reads mention ids from a key
 * file and gets each mention's gold article id, either from the mention store through the redirect
 * map (type "wiki") or from a .table.gold file. It reads the mention's character span from the
 * last line of its .table file, then loads the matching tagged XML output and looks for an entity
 * with the same surface and offsets. Accuracy is correct links over mentions found, not over all
 * test mentions.
 */
package edu.melvatix.websail.el.tableWikifier.uiuc;

import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMentionDocAdapter;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;

public class UIUCResultEvaluator {
    static String inputTablesDir;

    /**
     * Arguments in order: table input directory, XML output directory, mention key file, adapter
     * pool size, redirect map file, and gold source type.
     */
    public static void main(String[] args) throws JAXBException, IOException {
        inputTablesDir = args[0];
        String directory = args[1];
        String mentionKeysFile = args[2];
        Integer poolSize = Integer.valueOf(args[3]);
        String redirectMapFile = args[4];
        String type = args[5];

        ArrayList<String> testMentionIds = getMentionIds(mentionKeysFile);

        TableMentionDocAdapter mentionDocAdapter = TableMentionDocAdapter.getInstance(poolSize);
        TableAdapterSingleton.getInstance(poolSize);
        HashMap<String, Integer> redirectMap = FileReadUtils.getMapStringToInt(redirectMapFile);

        double correct = 0.0;
        double total = 0.0;
        double mentionCorrect = 0.0;
        int wrongOffsets = 0;

        for (String id : testMentionIds) {
            int goldId = -1;
            if (type.equals("wiki")) {
                TableMention tableMention = mentionDocAdapter.getMentionById(id);
                WikiTitle wikiTitle = tableMention.getGoldAnnotation();
                // A gold title missing from the redirect map gives goldId -1, which then matches
                // only a predicted title that the map sends to -1.
                goldId = (redirectMap.containsKey(wikiTitle.getTitle())) ? redirectMap.get(wikiTitle.getTitle()) : -1;
            } else {
                String entityStr = FileUtils.readFileToString(new File(inputTablesDir + "/" + id + ".table.gold"));
                // Quotes and newlines are stripped before parsing, so a file holding "123" plus a
                // newline parses to 123; any other non-numeric text throws NumberFormatException.
                entityStr = entityStr.replaceAll("\"", "").replaceAll("\n", "");
                goldId = Integer.valueOf(entityStr);
            }

            ArrayList<String> tableRows = (ArrayList<String>) FileReadUtils.getFileLinesAsList(inputTablesDir + "/" + id
                    + ".table");

            // The last line of the .table file carries the span; for example, "#12\t17" gives
            // start 12 and end 17 after every '#' is removed and the line is split on tabs.
            String[] parts = tableRows.get(tableRows.size() - 1).replaceAll("#", "").split("\t");
            int start = Integer.parseInt(parts[0]);
            int end = Integer.parseInt(parts[1]);

            String tableString = FileUtils.readFileToString(new File(inputTablesDir + "/" + id + ".table"));

            Integer offsets[] = new Integer[] { start, end };
            // The offsets index the whole file text, line breaks included, so the surface is cut
            // from the file read as one string; for example, span 12 to 17 yields five characters.
            String surface = tableString.substring(offsets[0], offsets[1]);
            total += 1;

            ProgressMonitor.loopInfo((int) total, 1000);

            String file = directory + "/" + id + ".table.wikification.tagged.full.xml";
            WikifierOutput output = WikifierOutput.getInstance(file);
            ArrayList<Entity> entities = output.getWikifiedEntities();
            boolean foundSurface = false;
            for (Entity e : entities) {
                // A match needs the surface and both offsets to be equal. Integer.equals compares
                // values, so the boxed offsets compare correctly, and each additional matching
                // entity is counted again.
                if (e.getEntitySurfaceForm().equals(surface) && e.getEntityTextStart().equals(offsets[0])
                        && e.getEntityTextEnd().equals(offsets[1])) {
                    foundSurface = true;
                    mentionCorrect += 1;
                    boolean isCorrect = false;
                    // The predicted title is turned into an id through the same redirect map, so
                    // gold and prediction are compared as ids; a predicted title absent from the
                    // map counts as wrong.
                    if (redirectMap.containsKey(e.getGoldAnnotation().getWikiTitle())) {
                        if (goldId == redirectMap.get(e.getGoldAnnotation().getWikiTitle())) {
                            correct += 1;
                            isCorrect = true;
                        }
                    }
                    System.out.println(id + "\t" + "Expected / Found:\t" + surface + " / " + e.getEntitySurfaceForm()
                            + "\t" + goldId + " / " + e.getGoldAnnotation().getWikiTitle() + "\t" + "--> " + isCorrect);
                }
            }

            if (!foundSurface) {
                System.out.println("SURFACE ERROR:" + id + ":" + surface);
            }

        }

        // The division is by mentions found, so if no surface matched at all this prints NaN (0.0
        // / 0.0).
        System.out.println("Accuracy:" + correct / mentionCorrect);
        System.out.println("Correct : " + correct);
        System.out.println("Mentions found : " + mentionCorrect);
        System.out.println("Total test mentions : " + total);
        System.out.println("Offsets wrong between mentions: " + wrongOffsets);

    }

    /**
     * Computes a mention's span in the tab-separated table text. It adds each preceding line's
     * length plus one newline, then each preceding cell's length plus one tab, then the in-cell
     * offset. For example, with one header row, targetRow 1, lines of 10 and 8 characters,
     * targetCol 1 and first cell "abc", the start is 11 + 9 + 4 = 24 plus the in-cell offset.
     */
    private static Integer[] getMentionOffsets(WikiTable wt, TableMention tableMention, ArrayList<String> tableRows)
            throws IOException {

        int numHeaders = wt.getNumHeaderRows();
        int targetRow = tableMention.getCellRow();
        int targetCol = tableMention.getCellCol();
        int listRowIdx = numHeaders + targetRow;
        int startOffset = 0;
        for (int i = 0; i < listRowIdx; i++) {
            startOffset += tableRows.get(i).length() + 1;
        }

        String rowStr = tableRows.get(listRowIdx);
        String[] cells = rowStr.split("\t");
        // If the row has no more than targetCol cells, the column shift is skipped and only the
        // row start plus the in-cell offset is used.
        if (cells.length > targetCol) {
            for (int i = 0; i < targetCol; i++) {
                startOffset += cells[i].length() + 1;
            }
        }

        startOffset += tableMention.getStartOffset();
        int endOffset = startOffset + tableMention.getSurfaceForm().length();

        Integer offsets[] = new Integer[2];
        offsets[0] = startOffset;
        offsets[1] = endOffset;
        return offsets;
    }

    /**
     * Reads one mention id per line and keeps blank lines as empty ids; the reader is closed even
     * when reading fails.
     */
    private static ArrayList<String> getMentionIds(String mentionKeysFile) throws IOException {
        ArrayList<String> mentionIds = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new FileReader(new File(mentionKeysFile)));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                mentionIds.add(line);
            }
        } finally {
            in.close();
        }
        return mentionIds;
    }

}
