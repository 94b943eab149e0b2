package edu.melvatix.websail.el.adapter.wikapidia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Reads the plain text of articles from the per-language Lucene index that UniversalSearchAdapter
 * searches: a document per article, with the page id in the numeric field "local_id" and the text
 * in the stored field "plaintext". The index of a language lies in the directory
 * wikapidia_index_file + "/" + language + "/", and is opened on first use.
 */
@Deprecated
public class UniversalArticleAdapter {
    /**
     * The language of getPlainTextArticle(int).
     */
    public static final String DEFAULT_LANGUAGE = "en";

    private Properties config;
    private HashMap<String, DirectoryReader> readers = new HashMap<String, DirectoryReader>();

    /**
     * @param indexConfigFile path to a properties file with the key wikapidia_index_file
     */
    public UniversalArticleAdapter(String indexConfigFile) throws IOException {
        config = new Properties();
        InputStream in = new FileInputStream(indexConfigFile);
        try {
            config.load(in);
        } finally {
            in.close();
        }
    }

    public UniversalArticleAdapter(InputStream indexConfigFile) throws IOException {
        config = new Properties();
        config.load(indexConfigFile);
    }

    /**
     * The plain text of page pageId of the English Wikipedia.
     */
    public String getPlainTextArticle(int pageId) throws IOException {
        return getPlainTextArticle(DEFAULT_LANGUAGE, pageId);
    }

    /**
     * The plain text of page pageId of the Wikipedia of this language, or null when the index has
     * no such page.
     */
    public String getPlainTextArticle(String language, int pageId) throws IOException {
        DirectoryReader reader = getReader(language);
        IndexSearcher searcher = new IndexSearcher(reader);
        Query q = NumericRangeQuery.newIntRange("local_id", pageId, pageId, true, true);
        TopDocs hits = searcher.search(q, 1);
        if (hits.scoreDocs.length == 0)
            return null;
        return reader.document(hits.scoreDocs[0].doc).get("plaintext");
    }

    private synchronized DirectoryReader getReader(String language) throws IOException {
        DirectoryReader reader = readers.get(language);
        if (reader == null) {
            String indexDirectory = config.getProperty("wikapidia_index_file") + "/" + language + "/";
            reader = DirectoryReader.open(FSDirectory.open(new File(indexDirectory)));
            readers.put(language, reader);
        }
        return reader;
    }
}
