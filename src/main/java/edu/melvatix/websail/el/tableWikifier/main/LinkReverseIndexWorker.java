/*
 * Builds the reverse link index for one table. For every data cell outside the numeric columns, it
 * saves one document per link whose target is resolved, recording the target id with the page id,
 * table id, row and column where the link appears. It uses the shared table adapter and reads only
 * data rows, not header rows.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import edu.melvatix.websail.el.tableWikifier.adapter.model.LinkRevIdxDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

class LinkReverseIndexWorker implements Runnable {
    WikiTable wt;

    public LinkReverseIndexWorker(WikiTable wt) {
        this.wt = wt;
    }

    @Override
    public void run() {

        TableAdapter tableAdapter = TableAdapterSingleton.getInstance();

        int numRow = wt.getNumDataRows();
        int numCol = wt.getNumCols();
        WikiCell[][] tableData = wt.getTableData();

        for (int i = 0; i < numRow; i++) {
            for (int j = 0; j < numCol; j++) {

                if (wt.getNumericColumns().contains(j)) {
                    continue;  // numeric columns are not indexed
                }

                WikiCell cell = tableData[i][j];
                for (WikiLink wl : cell.getSurfaceLinks()) {
                    // A target id of -1 marks an unresolved link, which gets no index entry.
                    if (wl.getTarget().getId() == -1) {
                        continue;
                    }
                    LinkRevIdxDoc lDoc = new LinkRevIdxDoc(
                            wl.getTarget().getId() , wt.getPgId() , wt.getTableId() ,
                            i ,  j
                    );
                    tableAdapter.save(lDoc);
                }
            }
        }

    }
}
