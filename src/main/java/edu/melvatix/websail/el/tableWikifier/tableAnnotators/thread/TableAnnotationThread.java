/*
 * Wraps one annotation job as a Callable so it can be handed to an executor. call runs the
 * annotator on the shared WtTable, either over the whole table or on the single cell at
 * rowIdx/colIdx depending on mode. It then scores that same table or cell into a fresh
 * TableWikificationStats. Annotation always runs before evaluation on the same table object.
 */
package edu.melvatix.websail.el.tableWikifier.tableAnnotators.thread;

import edu.melvatix.websail.el.tableWikifier.misc.TableWikificationStats;
import edu.melvatix.websail.el.tableWikifier.model.TableProcessMode;
import edu.melvatix.websail.el.tableWikifier.model.TableProcessModels;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.tableAnnotators.TableAnnotator;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Annotates a single table cell (or a whole table) and returns the evaluation
 * statistics for it.
 */

public class TableAnnotationThread implements Callable<TableWikificationStats> {
    WtTable wt;
    Integer rowIdx, colIdx;
    TableAnnotator tableAnnotator;

    TableProcessMode mode;

    Logger log = Logger.getLogger(TableAnnotationThread.class.getName());

    public TableAnnotationThread(WtTable wt, Integer rowIdx, Integer colIdx, TableProcessModels model,
            TableAnnotator tableAnnotator) {
        this.wt = wt;
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
        this.tableAnnotator = tableAnnotator;
        // mode is fixed to TEST here, so call takes the single-cell branch unless this
        // package-visible field is reassigned before call runs.
        this.mode = TableProcessMode.TEST;

    }

    @Override
    public TableWikificationStats call() throws IOException {
        TableWikificationStats stats = new TableWikificationStats();
        log.info("START THREAD");

        if (this.mode == TableProcessMode.ALL) {
            tableAnnotator.processTable(wt);
            stats.evaluate(wt);
        }

        else {
            tableAnnotator.processTableCell(wt, rowIdx, colIdx);
            stats.evaluateCell(wt, rowIdx, colIdx);
        }
        log.info("END THREAD");

        return stats;
    }

}
