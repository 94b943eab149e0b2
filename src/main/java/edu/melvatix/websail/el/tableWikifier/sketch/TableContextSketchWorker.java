/*
 * Builds per-entity context sketches from Wikipedia tables. Each worker thread takes a slice of
 * link reverse-index documents, which name a source cell (page, table, row, column) and the page
 * that cell links to. For each document it loads the source table, gathers tokens from that cell's
 * row and column context, and feeds them into the linked entity's MaxTFSketch and the
 * IndexAggregator. The sketch cache, aggregator and tokenizer are shared between threads, so
 * sketch updates and tokenizer use are done under locks on those objects.
 */
package edu.melvatix.websail.el.tableWikifier.sketch;

import edu.melvatix.websail.el.adapter.dbpOntology.DbpOntologyAdapter;
import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.tableWikifier.adapter.model.LinkRevIdxDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableColContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.model.TableRowContextDoc;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapter;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableAdapterSingleton;
import edu.melvatix.websail.el.tableWikifier.adapter.mongo.TableContextAdapter;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.data.index.IndexAggregator;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * A Runnable that does work only when built by one of the partition-wise constructors, since only
 * they set partitionWise.
 */
public class TableContextSketchWorker implements Runnable {
	
	final IndexAggregator agg;
	
	static Logger log = Logger.getLogger(TableContextSketchWorker.class.getName());
	/**
	 * Table given to the single-table constructor; the per-document loop uses its own local
	 * WtTable instead.
	 */
	WtTable wt;
	
	HashSet<Integer> iterationPageIds;
	SketchCache skCache;
	DbpOntologyAdapter ontologyAdapter;
	StanfordNLPTokenizer tokenizer;
	
	/* Thread specific */
	boolean partitionWise = false;
	/**
	 * The link documents this thread processes, in order; set only by the partition-wise
	 * constructors.
	 */
	ArrayList<LinkRevIdxDoc> linkRevIdxDocs;
	Integer threadId = 0;
	
	/**
	 * When true (its initial value), only tokens from linked entities in the row and column
	 * context are sketched; when false, plain text tokens are used with the cell's own tokens
	 * taken out.
	 */
	Boolean entitiesOnly = true;
		
	/**
	 * Single-table constructor: it leaves partitionWise false and linkRevIdxDocs null, so run()
	 * returns without doing anything.
	 */
	public TableContextSketchWorker(DbpOntologyAdapter ontologyAdapter, WtTable wt, HashSet<Integer> iterationPageIds, SketchCache skCache, IndexAggregator agg, HashSet<String> testCells, StanfordNLPTokenizer tokenizer) 
	{
		this.ontologyAdapter = ontologyAdapter;
		this.wt = wt;
		this.iterationPageIds = iterationPageIds;
		this.skCache = skCache;
		this.agg = agg;
		this.tokenizer = tokenizer;		
	}
	
	public TableContextSketchWorker(Integer threadId, DbpOntologyAdapter ontologyAdapter, ImmutablePair<Integer, Integer> pair, HashSet<Integer> iterationPageIds, SketchCache skCache, IndexAggregator agg, HashSet<String> testCells, StanfordNLPTokenizer tokenizer) { /* Partition Wise */
		this.ontologyAdapter = ontologyAdapter;
		this.iterationPageIds = iterationPageIds;
		this.skCache = skCache;
		this.agg = agg;
		this.tokenizer = tokenizer;
		
		// The pair is the [left, right) slice of the link documents of iterationPageIds that are
		// not test cells, as ParBuildTableContextSummarySketch partitions them.
		ArrayList<LinkRevIdxDoc> docs = nonTestLinkDocs(TableAdapterSingleton.getInstance(), iterationPageIds, testCells);
		// Bounds are clamped to the list size, so an out-of-range pair gives a short or empty
		// slice instead of an exception: with 5 docs, pair (4, 8) keeps one doc (4..5) and (6, 8)
		// keeps none. The slice is copied into a new list.
		this.linkRevIdxDocs = new ArrayList<LinkRevIdxDoc>(docs.subList(Math.min(pair.getLeft(), docs.size()), Math.min(pair.getRight(), docs.size())));
		this.partitionWise = true;
		this.threadId = threadId;
	}

	/**
	 * Partition-wise constructor for a list that has already been filtered and sliced;
	 * ontologyAdapter stays null here.
	 */
	public TableContextSketchWorker(Integer threadId, ArrayList<LinkRevIdxDoc> linkRevIdxDocs, HashSet<Integer> iterationPageIds, SketchCache skCache, IndexAggregator agg, StanfordNLPTokenizer tokenizer) { /* Partition Wise */
		this.iterationPageIds = iterationPageIds;
		this.skCache = skCache;
		this.agg = agg;
		this.tokenizer = tokenizer;
		
		this.linkRevIdxDocs = linkRevIdxDocs;
		this.partitionWise = true;
		this.threadId = threadId;
	}
	
	/**
	 * The link documents of the given pages, in the adapter's order, without those whose source
	 * cell (pgId, tableId, row, col joined by tabs) is one of the test cells.
	 */
	public static ArrayList<LinkRevIdxDoc> nonTestLinkDocs(TableAdapter tableAdapter, HashSet<Integer> iterationPageIds, HashSet<String> testCells) {
		ArrayList<LinkRevIdxDoc> docs = new ArrayList<LinkRevIdxDoc>();
		Iterator<LinkRevIdxDoc> linkDoc = tableAdapter.linksRevIdxIterator(iterationPageIds);
		while (linkDoc.hasNext()) {
			LinkRevIdxDoc doc = linkDoc.next();
			// Cell key in the same tab-joined form as testCells, e.g. page 12, table 3, row 4,
			// column 1 gives "12\t3\t4\t1".
			String key = doc.getSourcePgId() + "\t" + doc.getSourceTableId() + "\t" + doc.getSourceRowId() + "\t" + doc.getSourceColId();
			if (!testCells.contains(key)) docs.add(doc);
		}
		return docs;
	}

	@Override
	public void run() {
		if (partitionWise) {
			runForTableRange();
		}
	}

	private void runForTableRange() {
		
		System.out.println("\nThread: " + threadId + " Running for " + linkRevIdxDocs.size() + " tables  - START ");
		
		TableAdapter tableAdapter = TableAdapterSingleton.getInstance();
		
		// Counts only tables that were found; documents whose table is null skip both this count
		// and the progress call.
		int idx = 0; 
		for (LinkRevIdxDoc linkRevIdxDoc : linkRevIdxDocs) {
			try {
				WikiTable table = tableAdapter.getTable(linkRevIdxDoc.getSourcePgId(), linkRevIdxDoc.getSourceTableId());
				if (table == null) {
					continue;
				}
				WtTable wt = new WtTable(table);
				idx++;

				// Errors other than IOException and InterruptedException thrown here (for example
				// a bad row or column index) reach the catch below, which logs the failure and
				// moves on to the next document.
				runForOneTable(wt, linkRevIdxDoc);
				
			} catch (Exception e) {
				e.printStackTrace();
				log.warning("Thread# " + threadId + " -  Page:" + linkRevIdxDoc.getSourcePgId() + " , " +
						"" + "TableId:" + linkRevIdxDoc.getSourceTableId() + " - FAILED");
			}
			ProgressMonitor.loopInfo(idx, 1000, "Thread # " + threadId);
		}
		System.out.println("\nThread: " + threadId + " #tables:" + idx + " - DONE");
	}

	private void runForOneTable(WtTable wt, LinkRevIdxDoc revIdxDoc) {
		
		/*
		 * Don't sketch for numeric columns
		 */
		if (wt.getNumericColumns().contains(revIdxDoc.getSourceColId())) {
			return;
		}

		try {			
			WikiCell[][] td = wt.getTableData();
			
			TableContextAdapter contextAdapter = TableContextAdapter.getInstance(10);
			TableRowContextDoc rowContextDoc = contextAdapter.getRowContext(revIdxDoc.getSourcePgId(), revIdxDoc.getSourceTableId(), revIdxDoc.getSourceRowId());
			TableColContextDoc colContextDoc = contextAdapter.getColContext(revIdxDoc.getSourcePgId(), revIdxDoc.getSourceTableId(), revIdxDoc.getSourceColId());
			
			// Source cell of the link; it is read only in the text-token branch.
			WikiCell c = td[revIdxDoc.getSourceRowId()][revIdxDoc.getSourceColId()];
			/* 
			 * Add row and column context to sketch 
			 */

			ArrayList<Token> allTokens = new ArrayList<Token>();
			
			if (entitiesOnly) {
				if (rowContextDoc != null) {
					allTokens.addAll(rowContextDoc.getLinkTokensContext());
				}
				if (colContextDoc != null) {
					allTokens.addAll(colContextDoc.getLinkTokensContext());
				}
			} else {
				
				ArrayList<Token> cellTokens ;
				/*
				 * Synchronize on tokenizer so that other threads do not use simultaneously
				 */				
				synchronized (tokenizer) {
					tokenizer.initialize(c.getText());
					cellTokens = (ArrayList<Token>) tokenizer.getAllTokens();
				}

				if (rowContextDoc != null) {
					ArrayList<Token> rowTokens = rowContextDoc.getTextTokensContext();
					// Removes every context token equal to one of the cell's tokens, so the cell's
					// own words do not count as its context.
					rowTokens.removeAll(cellTokens);
					allTokens.addAll(rowTokens);
				}
				
				if (colContextDoc != null) {
					ArrayList<Token> colTokens = colContextDoc.getTextTokensContext();
					colTokens.removeAll(cellTokens);
					allTokens.addAll(colTokens);
				}
				
			}
			
			// An empty context leaves the sketch and the aggregator unchanged.
			if (allTokens.size() > 0) {
				/*
				 * Context sketch for the referred link.
				 */
				sketchAllEntityContexts(wt, revIdxDoc.getLinkPgId(), allTokens); 
			}


		} catch (IOException e) {
			log.warning("FAILED: Referred=" + revIdxDoc.getLinkPgId() + " Source=" + revIdxDoc.getSourcePgId() + "-" + revIdxDoc.getSourceTableId() + "-" + revIdxDoc.getSourceRowId() + "-" + revIdxDoc.getSourceColId());
			e.printStackTrace();
		} catch (InterruptedException e) {
			log.warning("FAILED: Referred=" + revIdxDoc.getLinkPgId() + " Source=" + revIdxDoc.getSourcePgId() + "-" + revIdxDoc.getSourceTableId() + "-" + revIdxDoc.getSourceRowId() + "-" + revIdxDoc.getSourceColId());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the tokens to the referred entity's sketch, then indexes the same tokens as a
	 * plain-text document for that entity, with the source table's page id as the document label.
	 */
	private void sketchAllEntityContexts(WtTable wt, Integer referredEntity, List<Token> tokensList) throws IOException, InterruptedException {		
		
		SketchSummaryManager skManager = skCache.getSketchSummaryManager();
				
		MaxTFSketch sk = skCache.get(referredEntity);
		// skCache.get can return the same sketch object to several threads, so each update is
		// serialized on that object.
		synchronized (sk) {
			skManager.sketch(sk, tokensList );
		}
		
		agg.addPlaintextDocument(referredEntity, String.valueOf(wt.getPgId()), Tokenizer.convertTokensToString(tokensList));
		
	}

	/**
	 * Same as the single-entity overload, but applied to the target of every given link, with the
	 * same tokens each time.
	 */
	private void sketchAllEntityContexts(WtTable wt, ArrayList<WikiLink> entitiesReferred, List<Token> tokensList) throws IOException, InterruptedException {		
		
		SketchSummaryManager skManager = skCache.getSketchSummaryManager();
		
		for (WikiLink wl : entitiesReferred) {
			
			MaxTFSketch sk = skCache.get(wl.getTarget().getId());
			synchronized (sk) {
				skManager.sketch(sk, tokensList );
			}
			
			agg.addPlaintextDocument(wl.getTarget().getId(), String.valueOf(wt.getPgId()), Tokenizer.convertTokensToString(tokensList));
		}
			
	}	
}
