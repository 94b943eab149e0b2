package wsie.northwestern.edu.wiki.parser;

import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

/**
 * The work done on one parsed page: a subclass gets its page through setPage before it is run
 * (on a thread or an executor) and does its work on that page in run().
 */
public abstract class WikiPageParserThread implements Runnable {
    private WikiExtractedPage page;

    public WikiExtractedPage getPage() {
        return page;
    }

    public void setPage(WikiExtractedPage page) {
        this.page = page;
    }
}
