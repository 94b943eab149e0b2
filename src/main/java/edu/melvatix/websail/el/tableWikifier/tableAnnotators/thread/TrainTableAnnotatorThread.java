/*
 * Builds training mentions for one table cell. run turns each non-null surface link in cell
 * (rowIdx, colIdx) into an ArticleMention that spans the whole link surface, with the link's
 * target as its gold title. It asks TableWikifierUtils to load candidates for that mention and
 * appends the mention to the caller-supplied list. Each instance owns its two tokenizers, and the
 * list is shared from outside and added to directly.
 */
package edu.melvatix.websail.el.tableWikifier.tableAnnotators.thread;

import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.CandidateFactory;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.exception.FactoryInvalidInputException;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.tableWikifier.model.WtTable;
import edu.melvatix.websail.el.tableWikifier.utils.TableWikifierUtils;
import edu.melvatix.websail.el.wikifier.text.tokenizer.BaseLuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

public class TrainTableAnnotatorThread implements Runnable {
    LuceneStandardTokenizer mentionTokenizer;
    BaseLuceneStandardTokenizer tokenizer;

    Logger log = Logger.getLogger(TrainTableAnnotatorThread.class.getName());
    WtTable wt;
    CandidateFactory cf;
    List<Mention> allTrainingMentions;
    Random random;

    Integer rowIdx, colIdx;

    public TrainTableAnnotatorThread(WtTable wt, Integer rowIdx, Integer colIdx, CandidateFactory cf,
            List<Mention> allTrainingMentions, Random random) throws IOException {
        this.wt = wt;
        this.allTrainingMentions = allTrainingMentions;
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
        this.random = random;
        this.cf = cf;

        mentionTokenizer = new LuceneStandardTokenizer();
        // Both tokenizers are created once per instance, which is why the constructor can throw
        // IOException.
        tokenizer = new BaseLuceneStandardTokenizer("", GlobalSystemConfig.stopWordDirectory);
    }

    @Override
    public void run() {
        WikiCell[][] td = wt.getTableData();
        // The grid is indexed directly, so rowIdx and colIdx must lie within it or run throws
        // before any mention is built.
        ArrayList<WikiLink> surfaceLinks = td[rowIdx][colIdx].getSurfaceLinks();

        for (WikiLink surfaceLinkInCell : surfaceLinks) {
            // Null entries in the cell's link list are skipped rather than failing the whole cell.
            if (surfaceLinkInCell == null)
                continue;
            String cellText = surfaceLinkInCell.getSurface();
            // Offsets 0 and the surface length make the mention cover the whole link surface; for
            // example, surface "Paris" gives the span 0 to 5.
            ArticleMention m = new ArticleMention(cellText, 0, cellText.length());

            // set gold title
            WikiTitle goldAnnotation = new WikiTitle(surfaceLinkInCell.getTarget().getId(), surfaceLinkInCell
                    .getTarget().getTitle());

            // set context tokens, that is the row and the column contents
            ArrayList<Token> context = (ArrayList<Token>) wt.getRowAllTokens(rowIdx).clone();
            // The row tokens are cloned first, so appending the column and link tokens extends a
            // copy and leaves the table's own row list unchanged.
            context.addAll(wt.getColAllTokens(colIdx));
            context.addAll(wt.getColLinkTokens(colIdx));
            context.addAll(wt.getRowLinkTokens(rowIdx));
            // set mention gold annotation
            m.setGoldAnnotation(goldAnnotation);
            try {

                // Both tokenizers are cleared before loading so that tokens left by the previous
                // link do not leak into this mention's candidates.
                mentionTokenizer.clear();
                tokenizer.clear();
                TableWikifierUtils.loadCandidatesInMention(this.cf, m, this.wt, this.wt.getArticleText(),
                        this.mentionTokenizer, this.tokenizer, this.rowIdx, this.colIdx);
                // A mention is added only if candidate loading returns normally. If loading
                // throws, the mention is dropped, the error is logged, and the loop moves on to
                // the next link.
                allTrainingMentions.add(m);
                mentionTokenizer.clear();
                tokenizer.clear();

            } catch (FactoryInvalidInputException e) {
                log.severe(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                log.severe(e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
