/*
 * Walks every table from the table store and, for each one, saves token contexts for its rows, and
 * for its non-numeric columns, that contain at least one link. The main thread feeds a bounded
 * thread pool and hands each task one tokenizer from a shared array in round-robin order. Each
 * worker locks its tokenizer while tokenizing the table. It then saves one row document or column
 * document for each qualifying row or column through the context adapter.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableColContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableRowContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;

// Tokenize table rows and columns (stopwords removed) and save their contexts
public class ContextExtractSave {

    /**
     * Lucene's built-in English stopword set is shared by every tokenizer, so stopwords never
     * reach the saved contexts.
     */
    private static CharArraySet stopwords = StopAnalyzer.ENGLISH_STOP_WORDS_SET;

    public static void main(String[] args) throws InterruptedException, IOException {
        Integer numThreads = Integer.valueOf(args[0]);
        // There are four tokenizers per thread and tasks take them round-robin. Two tasks running
        // at once can hold the same tokenizer, which is why workers lock it before use.
        StanfordNLPTokenizer[] tokenizers = new StanfordNLPTokenizer[numThreads * 4];
        for (int i = 0; i < tokenizers.length; i++) {
            tokenizers[i] = new StanfordNLPTokenizer();
            tokenizers[i].setToLower(true);
            tokenizers[i].setStopwords(stopwords);

        }
        TableAdapter tableAdapter = TableAdapterSingleton.getInstance();
        // The queue holds at most numThreads waiting tasks. With CallerRunsPolicy, once the queue
        // is full and every thread is busy, the main thread runs the next task itself. This slows
        // the table iteration instead of rejecting work or buffering all tables in memory.
        ThreadPoolExecutor exec =
                new ThreadPoolExecutor(numThreads, numThreads, 5, TimeUnit.MINUTES,
                        new ArrayBlockingQueue<Runnable>(numThreads),
                        new ThreadPoolExecutor.CallerRunsPolicy());
        Iterator<WikiTable> it = tableAdapter.tableIterator();
        int ctr = 0;
        while (it.hasNext()) {
            WikiTable wt = it.next();
            // Example: with numThreads 2 there are 8 tokenizers, so the ninth table (ctr 8) reuses
            // tokenizers[0].
            exec.submit(new ContextExtractSaveWorker(wt, tokenizers[ctr % tokenizers.length] , numThreads));
            ctr++;
            // This reports completed tasks rather than submitted tables, so the printed number
            // lags behind ctr.
            ProgressMonitor.loopInfo((int) (exec.getCompletedTaskCount()), 1000);

        }
        // shutdown lets the queued tasks finish. The loop below wakes at least every five minutes
        // to print progress until all of them have ended.
        exec.shutdown();
        while (!exec.isTerminated()) {
            ProgressMonitor.loopInfo((int) (exec.getCompletedTaskCount()), 1000);
            exec.awaitTermination(5, TimeUnit.MINUTES);
        }
        System.out.println("DONE Table Context Saving :)");

    }

    /**
     * Processes one table, using a tokenizer that other tasks may also hold and the pool size
     * needed to obtain the context adapter.
     */
    static class ContextExtractSaveWorker implements Runnable {

        WikiTable wt;
		StanfordNLPTokenizer tokenizer;
        Integer poolSize;

        ContextExtractSaveWorker(WikiTable wt , StanfordNLPTokenizer tokenizer,  Integer poolSize) {
            this.wt = wt;
			this.tokenizer = tokenizer;
            this.poolSize = poolSize;
		}

        @Override
        public void run() {
            System.out.println("\nTABLECHECK START:\t" + wt.getPgId() + "\t" + wt.getTableId());
            try {
                // Every task passes its pool size to getInstance. An IOException from here or from
                // a save is caught below, which stops saving for this table but still prints the
                // END line.
                TableContextAdapter contextAdapter = TableContextAdapter.getInstance(poolSize);
                int numRows = wt.getNumDataRows();
                int numCols = wt.getNumCols();
                WtTable wtTable = new WtTable(wt);
                // This locks on the tokenizer object, because another task may be using the same
                // instance at this moment.
                synchronized (tokenizer){
                    wtTable.setPerColumnPerRowTokens(tokenizer);
                }

                // save Row context
                for (int i = 0; i < numRows; i++) {

                    //if there are any links, save the contexts of the rows
                    if (wtTable.getRowsWithALink().contains(i)) {
                        // A row with no link gets no document at all. A saved document pairs all
                        // tokens of the row with the tokens of its links.
                        TableRowContextDoc contextDoc = new TableRowContextDoc();
                        contextDoc.setPgId(wtTable.getPgId());
                        contextDoc.setTableId(wtTable.getTableId());
                        contextDoc.setRowId(i);
                        contextDoc.setTextTokensContext(wtTable.getRowAllTokens(i));
                        contextDoc.setLinkTokensContext(wtTable.getRowLinkTokens(i));
                        contextAdapter.save(contextDoc);
                    }

                }

                // save Col context
                for (int colIdx = 0; colIdx < numCols; colIdx++) {
                    // The numeric check reads the raw table rather than the wrapper and runs
                    // before the link check, so a numeric column gets no document even if it has
                    // links.
                    if (wt.getNumericColumns().contains(colIdx)) {
                        continue; // we don't save contexts for numeric columns
                    }

                    //if there are any links, save the contexts of the cols
                    if (wtTable.getColsWithALink().contains(colIdx)) {
                        TableColContextDoc contextDoc = new TableColContextDoc();
                        contextDoc.setPgId(wtTable.getPgId());
                        contextDoc.setTableId(wtTable.getTableId());
                        contextDoc.setColId(colIdx);
                        contextDoc.setTextTokensContext(wtTable.getColAllTokens(colIdx));
                        contextDoc.setLinkTokensContext(wtTable.getColLinkTokens(colIdx));
                        contextAdapter.save(contextDoc);
                    }

                }
            } catch (IOException e) {
                // Only the page id is printed here; the table id appears in the START and END
                // lines.
                System.out.println("DEBUG: " + wt.getPgId());
                e.printStackTrace();
            }

            System.out.println("\nTABLECHECK END:\t" + wt.getPgId() + "\t" + wt.getTableId());
        }
    }
}
