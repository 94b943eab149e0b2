/*
 * Links the surface links in table cells to entities using the baseline inference engine. For each
 * cell, each surface link's text becomes a mention, candidates are loaded through the
 * CandidateFactory, and the top-ranked candidate is printed next to the link's real target. The
 * trie, putDataInMemory flag and candidate factory come from setters and should be set before
 * processTable is called. The two tokenizers are reused for every mention and are cleared after
 * each one.
 */
package edu.melvatix.websail.el.tableWikifier.tableAnnotators;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.utils.TableWikifierUtils;
import edu.melvatix.websail.el.wikifier.inference.BaselineInferenceEngine;
import edu.melvatix.websail.el.wikifier.text.tokenizer.BaseLuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.WikiTitle;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiPageLocationType;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class BaselineTableAnnotator implements TableAnnotator {

  BaselineInferenceEngine engine = new BaselineInferenceEngine();
  Logger log = Logger.getLogger(BaselineTableAnnotator.class.getName());
  BaseLuceneStandardTokenizer tokenizer = new BaseLuceneStandardTokenizer();
  LuceneStandardTokenizer mentionTokenizer = new LuceneStandardTokenizer();

  W2CSQLTrie trie;

  public W2CSQLTrie getTrie() {
    return trie;
  }

  public void setTrie(W2CSQLTrie trie) {
    this.trie = trie;
  }


  Boolean putDataInMemory;

  public Boolean getPutDataInMemory() {
    return putDataInMemory;
  }

  public void setPutDataInMemory(Boolean putDataInMemory) {
    this.putDataInMemory = putDataInMemory;
  }

  @Override
  public void processTable(WtTable wtTable) {
    // A missing trie or flag is only logged; processing carries on anyway.
    if (trie == null || putDataInMemory == null) {
      log.severe("Trie not set");
    }

    int maxRows = wtTable.getNumDataRows();
    int maxCols = wtTable.getNumCols();

    // Visits cells in row-major order, over data rows only.
    for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
      for (int colIdx = 0; colIdx < maxCols; colIdx++) {
        processTableCell(wtTable, rowIdx, colIdx);
      }
    }
  }

  @Override
  public void processTableCell(WtTable wtTable, Integer rowIdx, Integer colIdx) {

    // Any exception ends this cell: the catches below print it, and the remaining links in the
    // cell are not processed.
    try {
      // Clear Article Text
      wtTable.setArticleText("");

      WikiCell[][] td = wtTable.getTableData();
      log.info("Surface links size ... \t"
          + td[rowIdx][colIdx].getSurfaceLinks().size());

      for (WikiLink e : td[rowIdx][colIdx].getSurfaceLinks()) {
        String cellText = e.getSurface();
        // The mention is built from the link's surface text alone, not the whole cell text.
        ArticleMention m = TableWikifierUtils.cellTextToMention(cellText);

        // Load candidates in mention
        TableWikifierUtils.loadCandidatesInMention(cf,m,wtTable,
            wtTable.getArticleText(), mentionTokenizer,
            tokenizer, rowIdx, colIdx);

        ArrayList<Candidate> candidates = m.getCandidates();

        // A link with no candidates is skipped: the tokenizers are cleared and the next link in the
        // cell is processed.
        if (candidates == null || candidates.size() == 0) {
          log.warning("DEBUG: No candidates found for: " + cellText);
          mentionTokenizer.clear();
          tokenizer.clear();
          continue;
        }

        // Element 0 of the ranked list is taken as the prediction; if the list is empty, get(0)
        // throws and the catch ends this cell.
        ArrayList<Candidate> sortedCandidates = engine.inference(m)
                                                      .getRankCandidates();

        // The link is built only to carry the predicted title id into the output line.
        WikiLink wl = new WikiLink(0,
            1,
            WikiPageLocationType.MAIN_TABLE,
            cellText,
            new WikiTitle("en",
                sortedCandidates.get(0).getTitleId(),
                sortedCandidates.get(0).getTitle()));

        // Writes one line per link that had candidates: the surface text, the gold target id and
        // the predicted id, separated by tabs.
        System.out.println("OUTPUT\tText:" + cellText + "\tReal:\t"
            + e.getTarget().getId() + "\tPredicted:\t"
            +wl.getTarget().getId());

        // Clearing here keeps one mention's tokens out of the next mention's context.
        mentionTokenizer.clear();
        tokenizer.clear();
    }
} catch (ClassNotFoundException e) {
  e.printStackTrace();
} catch (SQLException e) {
e.printStackTrace();
} catch (IOException e) {
e.printStackTrace();
} catch (Exception e) {
e.printStackTrace();
}

}

/**
 * Candidate source handed to loadCandidatesInMention; it must be set through setCf before cells
 * are processed.
 */
private CandidateFactory cf;

public void setCf(CandidateFactory cf) {
  this.cf = cf;
}

}
