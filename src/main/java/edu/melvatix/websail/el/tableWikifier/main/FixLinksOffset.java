/*
 * Recomputes the character offsets of the links inside each table cell and stores the updated
 * tables. The main thread iterates the table store, or in single mode loads one fixed table, and
 * submits one worker per table to a bounded pool. Each worker rewrites the offsets of data and
 * header cells in place by matching every link's surface text in the cell text. It then writes the
 * whole table back through the shared adapter.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FixLinksOffset {

    static Logger log = Logger.getLogger(FixLinksOffset.class.getName());

    public static void main(String[] args) throws InterruptedException {
        int numThreads = Integer.parseInt(args[0]);
        // args[1] selects single-table mode; both arguments are required or parsing fails.
        boolean single = Boolean.parseBoolean(args[1]);

        TimerUtil timer = new TimerUtil();
        timer.start();

        // When numThreads tasks are queued and all threads are busy, the main thread runs the next
        // worker itself, which throttles the iteration.
        ThreadPoolExecutor exec =
                new ThreadPoolExecutor(numThreads, numThreads, 5, TimeUnit.MINUTES,
                        new ArrayBlockingQueue<Runnable>(numThreads),
                        new ThreadPoolExecutor.CallerRunsPolicy());
        TableAdapter adapter = TableAdapterSingleton.getInstance(numThreads);
        if (single) {
            WikiTable sampleTable = adapter.getTable(18596476, 1);
            exec.submit(new FixLinkOffsetWorker(sampleTable, adapter));
        } else {

            Iterator<WikiTable> tableIterator = adapter.tableIterator();
            // The total count sizes the progress bar. progressBar returns the last drawn position,
            // which is passed back in on the next call.
            int max = (int) adapter.getCount();
            int curr = 0, prev = 0;
            while (tableIterator.hasNext()) {
                WikiTable wt = tableIterator.next();

                exec.submit(new FixLinkOffsetWorker(wt, adapter));

                curr++;
                prev = ProgressMonitor.progressBar(curr, max, 80, prev);
            }
        }

        exec.shutdown();
        while (!exec.isTerminated()) {
            ProgressMonitor.loopInfo((int) (exec.getCompletedTaskCount()), 1000);
            exec.awaitTermination(5, TimeUnit.MINUTES);
        }

        timer.end();
        log.info("\nDone: " + timer.totalTime());
    }

    static class FixLinkOffsetWorker implements Runnable {

        WikiTable wt;
        TableAdapter adapter;

        FixLinkOffsetWorker(WikiTable wt, TableAdapter adapter) {
            this.wt = wt;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            fixLinkOffsets(wt.getTableData(), wt.getNumDataRows(), wt.getNumCols());
            fixLinkOffsets(wt.getTableHeaders(), wt.getNumHeaderRows(), wt.getNumCols());
            // The table is saved even if fixLinkOffsets stopped on an exception part way, so cells
            // handled before the error keep their new offsets.
            adapter.updateTable(wt);

        }

        /**
         * Links are matched in list order, and each one is searched only in the text after the
         * previous match, so repeated surfaces map to successive occurrences. Example: for text "a
         * b a" with two links "a", the first link gets 0-1 and prevOffset becomes 1. The second
         * matches at 3 in " b a", giving 4-5 in the original text.
         */
        private void fixLinkOffsets(WikiCell[][] tableData, Integer numRows, Integer numCols) {
            try {
                for (int rowIdx = 0; rowIdx < numRows; rowIdx++) {
                    //for each column
                    for (int colIdx = 0; colIdx < numCols; colIdx++) {
                        WikiCell cell = tableData[rowIdx][colIdx];
                        ArrayList<WikiLink> links = cell.getSurfaceLinks();

                        String cellText = cell.getText();
                        int prevOffset = 0;
                        for (WikiLink link : links) {

                            // Quoting treats the surface as literal text, and the \b bounds stop
                            // matches inside longer words. A surface that starts or ends with a
                            // non-word character needs a word character next to it in order to
                            // match.
                            Pattern p = Pattern.compile("\\b" + Pattern.quote(link.getSurface()) + "\\b");
                            Matcher m = p.matcher(cellText);
                            // A surface that is not found leaves that link's old offsets unchanged
                            // and does not move the search position.
                            if (m.find()) {
                                link.setOffset(m.start() + prevOffset);
                                link.setEndOffset(m.end() + prevOffset);
                                prevOffset += m.end();
                                cellText = cellText.substring(m.end());
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Any exception stops the remaining cells of this array only. The other array is
                // still processed and the table is still saved.
                log.warning("ERR: " + wt.get_id() + "\t" + e.getMessage());
                e.printStackTrace();
            }
        }

    }


}
