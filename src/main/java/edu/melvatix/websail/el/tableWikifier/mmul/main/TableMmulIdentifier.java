/*
 * Scans every stored wiki table in parallel for cells whose text contains, as a whole word, the
 * surface of a link from an earlier cell in the same row or column, and saves each qualifying
 * match as a mention document. main streams tables from the table adapter into a bounded thread
 * pool, with one worker per table. A worker makes one row-major pass over the non-numeric cells:
 * it compares each cell against links already recorded for its row and column, then adds the
 * cell's own links. finalizeMmuls then filters the candidates and writes them through the shared
 * doc adapter. Candidates whose target cell links the same surface itself are also saved with a
 * correctness label.
 */
package edu.melvatix.websail.el.tableWikifier.mmul.main;

import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.tableWikifier.adapter.model.MmulLabel;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMMULDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableMmulType;
import edu.melvatix.websail.el.tableWikifier.adapter.model.WtLinkSource;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableMMUlDocAdapter;
import edu.melvatix.websail.wikiparser.parsers.model.element.LinkType;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

public class TableMmulIdentifier {


    public static void main(String[] args) throws IOException, InterruptedException {
        // The only argument is the worker count, which sizes the pool, the pool's queue and the
        // doc adapter instance.
        Integer numThreads = Integer.valueOf(args[0]);

        TableAdapter tableAdapter = TableAdapterSingleton.getInstance();
        TableMMUlDocAdapter tableMMUlDocAdapter = TableMMUlDocAdapter.getInstance(numThreads);
        // Core and maximum size are equal and the queue holds numThreads tasks. Once both are
        // full, CallerRunsPolicy makes the submitting thread run the task itself, which pauses
        // table iteration so only a bounded number of tables wait in memory.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(numThreads,
                numThreads, 5, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(numThreads),
                new ThreadPoolExecutor.CallerRunsPolicy());

        Iterator<WikiTable> it = tableAdapter.tableIterator();
        int ctr = 0;
        while (it.hasNext()) {
            ctr++;
            WikiTable wt = it.next();
            exec.submit(new TableMMULIdentifierWorker(wt, tableMMUlDocAdapter));
            // Progress is reported from the completed-task count, which lags the number of tasks
            // submitted.
            ProgressMonitor.loopInfo((int) exec.getCompletedTaskCount(), 1000);
        }
        // shutdown stops new submissions but lets queued workers finish; the loop wakes at least
        // every five minutes to report progress until all workers have ended.
        exec.shutdown();
        while (!exec.isTerminated()) {
            ProgressMonitor.loopInfo((int) exec.getCompletedTaskCount(), 1000);
            exec.awaitTermination(5, TimeUnit.MINUTES);
        }
        System.out.println("DONE MMUL :)");

    }

    /**
     * Finds and saves the mentions of one table; all lookup maps are local to identifyAllMmuls, so
     * workers share only the doc adapter.
     */
    static class TableMMULIdentifierWorker implements Runnable {

        WikiTable wt;
        TableMMUlDocAdapter tableMMUlDocAdapter;

        TableMMULIdentifierWorker(WikiTable wt, TableMMUlDocAdapter tableMMUlDocAdapter) {
            this.wt = wt;
            this.tableMMUlDocAdapter = tableMMUlDocAdapter;
        }

        @Override
        public void run() {
            // A RuntimeException from one table is logged with its table id; otherwise it would
            // stay inside the Future that submit returns and main discards.
            try {
                identifyAllMmuls(wt);
            } catch (RuntimeException e) {
                System.err.println("Failed to process table " + wt.getTableId());
                e.printStackTrace();
            }
        }

        /**
         * Each cell is matched against earlier links before its own links are recorded. So a cell
         * never pairs with itself, and a match's source always lies to its left in the same row or
         * above it in the same column.
         */
        private void identifyAllMmuls(WikiTable wt) {
            WikiCell[][] tableData = wt.getTableData();
            int numRows = wt.getNumDataRows();
            int numCols = wt.getNumCols();
            // These maps keep the latest link per surface for each column and each row; a later
            // link with the same surface replaces the earlier one.
            HashMap<Integer, HashMap<String, WikiLink>> colWiseLinks = new HashMap<>();
            HashMap<Integer, HashMap<String, WikiLink>> rowWiseLinks = new HashMap<>();
            // Maps surface to row to the last column where that surface was linked, and surface to
            // column to the last row; these locate the source cell of a match.
            HashMap<String, HashMap<Integer, Integer>> surfaceLinkLastCol = new HashMap<>();
            HashMap<String, HashMap<Integer, Integer>> surfaceLinkLastRow = new HashMap<>();
            // Counts, per column and per row, how often each surface linked to each target id;
            // finalizeMmuls uses the number of distinct ids to drop ambiguous unlabeled matches.
            HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> inColumnSurfaceTargetCounts = new HashMap<>();
            HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> inRowSurfaceTargetCounts = new HashMap<>();
            // Maps source row to source column to the candidate target cells that
            // matchCellForMmuls found.
            HashMap<Integer, HashMap<Integer, ArrayList<MmulTargetCell>>> potentialMmulSrcTargetMap = new HashMap<>();
            HashMap<Integer, HashMap<Integer, HashMap<String, WikiLink>>> allCellLinks = new HashMap<>(); // access via row, col, mention
            HashMap<String, HashMap<Integer, ArrayList<CellAddress>>> surfaceTargetIdAddresses = new HashMap<>(); // access via surface, targetId to find cells with that surface and targetId

            for (int i = 0; i < numRows; i++) {
                for (int j = 0; j < numCols; j++) {
                    // Numeric columns are skipped entirely: they are neither searched nor recorded
                    // as sources.
                    if (!wt.getNumericColumns().contains(j)) {
                        WikiCell cell = tableData[i][j];
                        HashMap<String, WikiLink> currCellLinks = new HashMap<>();
                        String cellText = cell.getText();
                        ArrayList<WikiLink> cellLinks = cell.getSurfaceLinks();
                        for (WikiLink link : cellLinks) {
                            // If a cell links the same surface twice, only the last link is kept.
                            currCellLinks.put(link.getSurface(), link);
                        }
                        // Parentheses are padded with spaces before matching, so the match offsets
                        // stored later refer to this padded text, not to the original cell text.
                        cellText = cellText.replaceAll("\\(", " ( ").replaceAll("\\)", " ) ");
                        // Cells with empty text are not searched, but their links are still
                        // recorded below.
                        if (! cellText.equalsIgnoreCase("")) {
                            HashMap<String, WikiLink> rowPrevLinks = rowWiseLinks.get(i);
                            HashMap<String, WikiLink> colPrevLinks = colWiseLinks.get(j);
                            // Row matching needs an earlier linked cell in row i, and column
                            // matching needs one in an earlier row of column j; one cell can yield
                            // both.
                            if (rowPrevLinks != null) // ROW MMUL
                                matchCellForMmuls(potentialMmulSrcTargetMap, cellText, rowPrevLinks, surfaceLinkLastCol, i, j, TableMmulType.ROW_MMUL, currCellLinks);

                            if (colPrevLinks != null) // COL MMUL
                                matchCellForMmuls(potentialMmulSrcTargetMap, cellText, colPrevLinks, surfaceLinkLastRow, i, j, TableMmulType.COLUMN_MMUL, currCellLinks);
                        }
                        // Each link updates the latest-link maps, the last-position maps and the
                        // per-row and per-column counts. Example: surface X linked to id 5 in
                        // cells (2,0) and (2,3) leaves surfaceLinkLastCol[X][2] = 3 and
                        // inRowSurfaceTargetCounts[2][X] = {5: 2}.
                        for (WikiLink link : cellLinks) {
                            if (!rowWiseLinks.containsKey(i)) {
                                rowWiseLinks.put(i, new HashMap<>());
                            }
                            if(!colWiseLinks.containsKey(j)) {
                                colWiseLinks.put(j, new HashMap<>());
                            }
                            rowWiseLinks.get(i).put(link.getSurface(), link);
                            colWiseLinks.get(j).put(link.getSurface(), link);
                            if (!surfaceLinkLastCol.containsKey(link.getSurface()))
                                surfaceLinkLastCol.put(link.getSurface(), new HashMap<>());
                            if (!surfaceLinkLastRow.containsKey(link.getSurface()))
                                surfaceLinkLastRow.put(link.getSurface(), new HashMap<>());
                            surfaceLinkLastCol.get(link.getSurface()).put(i, j);
                            surfaceLinkLastRow.get(link.getSurface()).put(j, i);

                            // saving counts
                            if (!inRowSurfaceTargetCounts.containsKey(i))
                                inRowSurfaceTargetCounts.put(i, new HashMap<>());
                            if (!inRowSurfaceTargetCounts.get(i).containsKey(link.getSurface()))
                                inRowSurfaceTargetCounts.get(i).put(link.getSurface(), new HashMap<>());
                            if (!inRowSurfaceTargetCounts.get(i).get(link.getSurface()).containsKey(link.getTarget().getId()))
                                inRowSurfaceTargetCounts.get(i).get(link.getSurface()).put(link.getTarget().getId(), 0);
                            int prevCount = inRowSurfaceTargetCounts.get(i).get(link.getSurface()).get(link.getTarget().getId());
                            inRowSurfaceTargetCounts.get(i).get(link.getSurface()).put(link.getTarget().getId(), prevCount + 1);

                            if (!inColumnSurfaceTargetCounts.containsKey(j))
                                inColumnSurfaceTargetCounts.put(j, new HashMap<>());
                            if (!inColumnSurfaceTargetCounts.get(j).containsKey(link.getSurface()))
                                inColumnSurfaceTargetCounts.get(j).put(link.getSurface(), new HashMap<>());
                            if (!inColumnSurfaceTargetCounts.get(j).get(link.getSurface()).containsKey(link.getTarget().getId()))
                                inColumnSurfaceTargetCounts.get(j).get(link.getSurface()).put(link.getTarget().getId(), 0);
                            prevCount = inColumnSurfaceTargetCounts.get(j).get(link.getSurface()).get(link.getTarget().getId());
                            inColumnSurfaceTargetCounts.get(j).get(link.getSurface()).put(link.getTarget().getId(), prevCount + 1);

                            // Records every cell address that holds this surface with this target
                            // id.
                            if (!surfaceTargetIdAddresses.containsKey(link.getSurface()))
                                surfaceTargetIdAddresses.put(link.getSurface(), new HashMap<>());
                            if (!surfaceTargetIdAddresses.get(link.getSurface()).containsKey(link.getTarget().getId()))
                                surfaceTargetIdAddresses.get(link.getSurface()).put(link.getTarget().getId(), new ArrayList<>());
                            surfaceTargetIdAddresses.get(link.getSurface()).get(link.getTarget().getId()).add(new CellAddress(i, j));
                        }
                        // Stored for every non-numeric cell, even one with no links, so
                        // finalizeMmuls can look up a cell's link by surface.
                        if (!allCellLinks.containsKey(i))
                            allCellLinks.put(i, new HashMap<>());
                        allCellLinks.get(i).put(j, currCellLinks);
                    }
                }
            }

            // Candidates are finalized only after the whole table is scanned, so the uniqueness
            // checks see counts for the full row or column.
            finalizeMmuls(wt, inRowSurfaceTargetCounts, inColumnSurfaceTargetCounts, potentialMmulSrcTargetMap, colWiseLinks, rowWiseLinks, allCellLinks);
        }

        /**
         * Turns candidates into TableMMULDoc records and saves them. Unlabeled row and column
         * matches are kept only when the surface maps to a single target id across the source row
         * or column. Labeled matches are always kept, marked correct when the source and target
         * cells link the surface to the same id, and get a MmulLabel with the same document id.
         */
        private void finalizeMmuls(WikiTable wt,
                                   HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> inRowSurfaceTargetCounts,
                                   HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> inColumnSurfaceTargetCounts,
                                   HashMap<Integer, HashMap<Integer, ArrayList<MmulTargetCell>>> potentialMmulCellParentMap,
                                   HashMap<Integer, HashMap<String, WikiLink>> colWiseLinks,
                                   HashMap<Integer, HashMap<String, WikiLink>> rowWiseLinks,
                                   HashMap<Integer, HashMap<Integer, HashMap<String, WikiLink>>> allCellLinks) {
            // One article source per table is built from the page id and title and shared by all
            // its documents.
            ArticleSource articleSource = new ArticleSource.EmptyAS(wt.getPgId().toString(), wt.getPgTitle());
            TableMmulType type = TableMmulType.UNK; // row or col mmul
            WikiCell[][] tableData = wt.getTableData();

            for (Map.Entry<Integer, HashMap<Integer, ArrayList<MmulTargetCell>>> potentialMmul : potentialMmulCellParentMap.entrySet()) {
                int srcRow = potentialMmul.getKey();
                for (Map.Entry<Integer, ArrayList<MmulTargetCell>> mmulCell : potentialMmul.getValue().entrySet()) {
                    int srcCol = mmulCell.getKey();
                    ArrayList<MmulTargetCell> targetCells = mmulCell.getValue();
                    for (MmulTargetCell target : targetCells) {
                        // The link source names the target of the earlier link whose surface
                        // matched, and records the source cell position.
                        WtLinkSource wtLinkSource = new WtLinkSource(new WikiTitle(target.getMention().getTarget().getId(), target.getMention().getTarget().getTitle()));
                        wtLinkSource.setRowIdx(srcRow);
                        wtLinkSource.setColIdx(srcCol);
                        Boolean isCorrect = null;
                        // Reset for each candidate; a candidate left at UNK is not saved.
                        type = TableMmulType.UNK;
                        switch (target.getType()) {
                            case ROW_MMUL:
                                // The source link is the one in the source cell itself.
                                wtLinkSource.setSourceLink(allCellLinks.get(srcRow).get(srcCol).get(target.getLinkSurface()));
                                // Example: if row 3 links surface X to ids 5 and 8, the count map
                                // for X holds two keys, so a row match on X is dropped.
                                if (inRowSurfaceTargetCounts.get(srcRow).get(target.getLinkSurface()).size() == 1) { // if target wikipedia is unique for that row
                                    type = TableMmulType.ROW_MMUL;
                                }
                                break;


                            case COLUMN_MMUL:
                                wtLinkSource.setSourceLink(allCellLinks.get(srcRow).get(srcCol).get(target.getLinkSurface()));
                                if (inColumnSurfaceTargetCounts.get(srcCol).get(target.getLinkSurface()).size() == 1) // if target wikipedia is unique for that column
                                    type = TableMmulType.COLUMN_MMUL;
                                break;

                            case ROW_MMUL_LABELED:
                            case COLUMN_MMUL_LABELED:
                                // wl1 is the source cell's link and wl2 is the target cell's own
                                // link with the same surface, which matchCellForMmuls found before
                                // choosing a labeled type.
                                WikiLink wl1 = allCellLinks.get(srcRow).get(srcCol).get(target.getLinkSurface());
                                WikiLink wl2 = allCellLinks.get(target.getRowIdx()).get(target.getColIdx()).get(target.getLinkSurface());
                                // isCorrect records whether the earlier link and the target cell's
                                // link point to the same target id.
                                if (wl1.getTarget().getId() == wl2.getTarget().getId()) {
                                    isCorrect = true;
                                } else {
                                    isCorrect = false;
                                }
                                type = target.getType();
                                break;

                        }
                        if (type != TableMmulType.UNK) {
                            TableMMULDoc mmulDoc = new TableMMULDoc(articleSource, wtLinkSource,
                                    target.getLinkSurface(), target.getStartIdx(), target.getEndIdx());
                            // A fresh ObjectId string serves as the document id and, for labeled
                            // candidates, as the label id that ties the two saved records
                            // together.
                            String id = new ObjectId().toString();
                            mmulDoc.setType(type);
                            mmulDoc.set_id(id);
                            mmulDoc.setSourceCellColIdx(srcCol);
                            mmulDoc.setSourceCellRowIdx(srcRow);
                            mmulDoc.setTargetCellRowIdx(target.getRowIdx());
                            mmulDoc.setTargetCellColIdx(target.getColIdx());
                            mmulDoc.setTableId(wt.getTableId());
                            // The target cell's unpadded text is stored, while start and end index
                            // into the parenthesis-padded text.
                            mmulDoc.setOriginalCellText(tableData[target.getRowIdx()][target.getColIdx()].getText());

                            // isCorrect is non-null only for labeled types, which also record the
                            // target cell's own link.
                            if (isCorrect != null) {
                                mmulDoc.setLabeledLink(allCellLinks.get(target.getRowIdx()).get(target.getColIdx()).get(target.getLinkSurface()));
                                mmulDoc.setType(target.getType());
                                mmulDoc.setIsCorrect(isCorrect);
                            }
                            tableMMUlDocAdapter.save(mmulDoc);
                            // The label is saved after its document and carries the same id.
                            if (isCorrect != null) {
                                MmulLabel l = new MmulLabel();
                                l.setId(id);
                                l.setIsCorrect(mmulDoc.getIsCorrect());
                                tableMMUlDocAdapter.save(l);
                            }
                        }

                    }
                }
            }
        }


        /**
         * For each earlier link in the row or column, searches the cell text for its surface as a
         * whole word. On the first hit it records a candidate under the cell where that surface
         * was last linked. Example: row 2 links Paris in column 0 and cell (2,4) reads Paris
         * Hilton; the match spans 0 to 5, the source column is 0, and a ROW_MMUL candidate is
         * added under (2,0).
         */
        private void matchCellForMmuls(HashMap<Integer, HashMap<Integer, ArrayList<MmulTargetCell>>> potentialMmulCellParentMap, String cellText, HashMap<String, WikiLink> prevLinks,
                                          HashMap<String, HashMap<Integer, Integer>> prevCellIndexes, Integer currRow, Integer currCol, TableMmulType type,
                                          HashMap<String, WikiLink> currCellLinks) {
            for (Map.Entry<String, WikiLink> mention : prevLinks.entrySet()) {
                // Red links are not used as sources.
                if (mention.getValue().getLinkType() == LinkType.INTERNAL_RED) // skip red links
                    continue;
                String surface = mention.getKey();
                // Pattern.quote keeps regex characters in the surface literal, \b requires word
                // boundaries around it, and only the first occurrence is recorded.
                Pattern p = Pattern.compile("\\b" + Pattern.quote(surface) + "\\b");
                Matcher m = p.matcher(cellText);
                if (m.find()) {
                    // each mention gets its own type so a labeled match doesn't carry over to the next mention
                    TableMmulType mentionType = type;
                    int srcColIdx = -1;
                    int srcRowIdx = -1;
                    int tgtRowIdx = currRow;
                    int tgtColIdx = currCol;
                    // For row matches the source is in the current row at the surface's last
                    // column; for column matches it is in the current column at the surface's last
                    // row.
                    if (mentionType == TableMmulType.ROW_MMUL) {
                        srcRowIdx = currRow;
                        srcColIdx = prevCellIndexes.get(surface).get(currRow);
                    }
                    else if (mentionType == TableMmulType.COLUMN_MMUL) {
                        srcRowIdx = prevCellIndexes.get(surface).get(currCol);
                        srcColIdx = currCol;
                    }
                    if (!potentialMmulCellParentMap.containsKey(srcRowIdx)) {
                        potentialMmulCellParentMap.put(srcRowIdx, new HashMap<>());
                    }
                    if (!potentialMmulCellParentMap.get(srcRowIdx).containsKey(srcColIdx)) {
                        potentialMmulCellParentMap.get(srcRowIdx).put(srcColIdx, new ArrayList<>());
                    }

                    // When the target cell itself links the same surface, the candidate becomes
                    // labeled so finalizeMmuls can check it against that link.
                    if (currCellLinks.containsKey(surface)) {
                        if (mentionType == TableMmulType.ROW_MMUL) {
                            mentionType = TableMmulType.ROW_MMUL_LABELED;
                        }
                        else if (mentionType == TableMmulType.COLUMN_MMUL) {
                            mentionType = TableMmulType.COLUMN_MMUL_LABELED;
                        }
                    }

                    potentialMmulCellParentMap.get(srcRowIdx).get(srcColIdx).add(new MmulTargetCell(tgtRowIdx, tgtColIdx, surface, m.start(), m.end(), mention.getValue(), mentionType));
                }
            }
        }
    }
}
