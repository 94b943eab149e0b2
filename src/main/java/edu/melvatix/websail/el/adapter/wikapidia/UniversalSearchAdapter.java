package edu.melvatix.websail.el.adapter.wikapidia;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLCandidateExternalProbComparator;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.WikiTitleSummary;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * This class is used to search titles and index and provide search services for
 * Wikipedia or Simple Wikipedia. This class is highly customizable, assuming
 * that Wikapidia's prefixing is in place for the databases.
 */
@Deprecated
public class UniversalSearchAdapter {

  /**
   * Search types
   */
  public static final byte TITLE_SEARCH = 0x01;
  /**
   * The source flags are distinct powers of two: 1, 2 and 4.
   */
  public static final byte LUCENE_SEARCH = 0x02;
  public static final byte TRIE_SEARCH = 0x04;

  /**
   * Instance variables
   */
  private Properties config;
  private java.sql.Connection conn;
  /**
   * Opened once in the constructor, reused by every search and released by close().
   */
  private DirectoryReader reader;
  private Analyzer analyzer;
  private W2CSQLTrie trie;
  /**
   * Concatenated into SQL as a table prefix (language + "_page") and used as the index
   * subdirectory. It is not bound as a parameter.
   */
  private String language;

  /**
   * Constructor; uses the given database connection and opens the index.
   * 
   * @param configFile
   *          Full path to the config file
   * @throws java.io.IOException
   *           Thrown when config file is not found
   */
  public UniversalSearchAdapter(Connection conn, String configFile, String language, W2CSQLTrie trie)
      throws java.io.IOException {
    config = new Properties();
    InputStream in = new FileInputStream(configFile);
    try {
      config.load(in);
    } finally {
      in.close();
    }

    this.conn = conn;
    // The language is passed as an argument because this.language is not yet assigned at this
    // point.
    initializeIndexReader(language);

    this.trie = trie;
    this.language = language;
  }

  public UniversalSearchAdapter(Connection conn, InputStream configFile, String language,
      W2CSQLTrie trie) throws java.io.IOException {
    config = new Properties();
    config.load(configFile);

    this.conn = conn;
    initializeIndexReader(language);

    this.trie = trie;
    this.language = language;
  }

  /**
   * Start up an IndexReader (and Analyzers)
   * 
   * @param language
   */
  private void initializeIndexReader(String language) throws IOException {
    // For example, wikapidia_index_file "/idx" with language "en" gives "/idx/en/".
    String indexDirectory = config.getProperty("wikapidia_index_file") + "/" + language + "/";
    Directory dir = FSDirectory.open(new File(indexDirectory));
    reader = DirectoryReader.open(dir);
    analyzer = new StandardAnalyzer(Version.LUCENE_40, StandardAnalyzer.STOP_WORDS_SET);
  }

  /**
   * queryString and surface must be non-null, since searchTitle calls trim on both before anything
   * else runs.
   */
  public ArrayList<WikiTitleSummary> search(String queryString, String surface, int limit)
      throws java.io.IOException, ParseException, SQLException {
    // 1. search title
    ArrayList<WikiTitleSummary> titleResult = searchTitle(queryString, surface, limit);

    // 2. search index
    ArrayList<WikiTitleSummary> indexResult = null;
    if (queryString != null && !queryString.equals("")) {
      indexResult = searchIndex(queryString, limit);
    } else {
      indexResult = searchIndex(surface, limit);
    }

    // 3. search trie
    LuceneStandardTokenizer tokenizer = new LuceneStandardTokenizer();
    ArrayList<WikiTitleSummary> trieResult = searchTrie(surface, limit, tokenizer);

    // 4. merge trie into title
    ArrayList<WikiTitleSummary> result = (ArrayList<WikiTitleSummary>) titleResult.clone();
    result.retainAll(trieResult);
    for (WikiTitleSummary wts : result) {
      wts.addSource(TRIE_SEARCH);
    }

    // Worked example: limit 20 with 4 shared results gives rest 16, so up to 4 come from title
    // search and up to 4 from the index. With rest 10, the bound is 2.5, so 3 are taken.
    int rest = limit - result.size();
    // put up to 25% of the remaining slots from title search
    int i = 0;
    int j = 0;
    while (i < rest * 0.25 && j < titleResult.size()) {
      if (!result.contains(titleResult.get(j))) {
        result.add(titleResult.get(j));
        i++;
      }
      j++;
    }

    // put next 25% from index
    i = 0;
    j = 0;
    while (i < rest * 0.25 && j < indexResult.size()) {
      if (!result.contains(indexResult.get(j))) {
        result.add(indexResult.get(j));
        i++;
      }
      j++;
    }

    // put the rest from trie
    rest = limit - result.size();
    i = 0;
    j = 0;
    while (i < rest && j < trieResult.size()) {
      if (!result.contains(trieResult.get(j))) {
        result.add(trieResult.get(j));
        i++;
      }
      j++;
    }

    return result;
  }

  /**
   * Search the index of the Wikipedia language passed in.
   * 
   * @param queryString
   * @return
   */
  public ArrayList<WikiTitleSummary> searchIndex(String queryString, int limit)
      throws java.io.IOException, ParseException, SQLException {
    queryString = queryString.trim();

    ArrayList<WikiTitleSummary> result = new ArrayList<WikiTitleSummary>();
    if (queryString.equals("")) // empty search
      return result;

    IndexSearcher searcher = new IndexSearcher(reader);
    QueryParser parser = new QueryParser(Version.LUCENE_40, "plaintext", analyzer);
    Query query = parser.parse(queryString);
    // limit + 1 hits are requested. Disambiguation pages are skipped afterwards, so up to limit +
    // 1 results can come back.
    TopDocs hits = searcher.search(query, limit + 1);

    for (ScoreDoc doc : hits.scoreDocs) {
      Document d = reader.document(doc.doc);
      int pageId = Integer.parseInt(d.get("local_id"));
      String plaintext = d.get("plaintext");

      // The title is null when no non-redirect page in namespace 0 has this id; such hits are
      // skipped.
      String title = getPageTitle(language, pageId);
      if (title == null || title.indexOf("(disambiguation)") != -1)
        continue;

      String summary = getSummary(plaintext);

      WikiTitleSummary wikiTitle = new WikiTitleSummary(pageId, title, summary, LUCENE_SEARCH);
      result.add(wikiTitle);
    }

    return result;
  }

  /**
   * Search Trie. Return Wikipedia titles from the language passed into the
   * class.
   * 
   * @param surface
   * @return
   * @throws java.io.IOException
   * @throws SQLException
   */
  public ArrayList<WikiTitleSummary> searchTrie(String surface, int limit, Tokenizer tokenizer)
      throws java.io.IOException, SQLException {

    ArrayList<WikiTitleSummary> result = new ArrayList<WikiTitleSummary>();

    // 1. tokenize query
    tokenizer.initialize(surface);
    String[] words = Tokenizer.convertTokensToStringArray(tokenizer.getAllTokens());

    // 2. get maximal title matches from trie
    ArrayList<W2CSQLTrieMaximalMatch> match = trie.getMaximalMatchingCandidates(words,
        null, limit, GlobalSystemConfig.trieGlobalLimit);

    // 3. set up list
    TreeSet<W2CSQLCandidate> set = new TreeSet<W2CSQLCandidate>(
        new W2CSQLCandidateExternalProbComparator());
    ArrayList<Integer> pageIds = new ArrayList<Integer>();

    // 4. add candidates of matches spanning the whole surface
    for (W2CSQLTrieMaximalMatch m : match) {
      // Only matches covering every token are used. For 3 words, that means start 0 and end 3.
      if (m.getStartIdx() == 0 && m.getEndIdx() == words.length) {
        HashMap<String, TreeSet<W2CSQLCandidate>> candidates = m.getAllCandidates();
        for (TreeSet<W2CSQLCandidate> candidateSet : candidates.values()) {
          for (W2CSQLCandidate c : candidateSet) {
            set.add(c);
          }
        }
      }
    }

    // i counts distinct page ids, and the loop stops once i exceeds limit, so up to limit + 1 ids
    // are kept. For example, limit 5 keeps 6.
    int i = 0;
    for (W2CSQLCandidate c : set) {
      if (!pageIds.contains(c.getConceptId())) {
        pageIds.add(c.getConceptId());
        i++;
      }
      if (i > limit)
        break;
    }

    for (Integer pageId : pageIds) {
      // For "simple", concept ids are treated as en page ids and mapped to the simple page with
      // the identical title.
      if (this.language.equalsIgnoreCase("simple")) {
        WikiTitle t = resolveSimplePageId(pageId);
        // -1 means no simple page shares the title.
        if (t.getTitleId() == -1)
          continue;
        WikiTitleSummary tS = getWikiTitleSummary(t.getTitleId(), t.getTitle(), TRIE_SEARCH);
        if (tS == null)
          continue;
        result.add(tS);
      } else {
        // directly get article in target language
        WikiTitleSummary tS = getWikiTitleSummary(pageId, TRIE_SEARCH);
        if (tS == null)
          continue;
        result.add(tS);
      }
    }

    tokenizer.clear();
    // don't need to clean up the trie
    return result;
  }

  /**
   * Search titles in the DB of the Wikipedia language passed during the
   * instantiation of this object.
   * 
   * @param queryString
   *          String to search
   * @return
   */
  public ArrayList<WikiTitleSummary> searchTitle(String queryString, String surface, int limit)
      throws SQLException, java.io.IOException {
    ArrayList<WikiTitleSummary> searchResult = new ArrayList<WikiTitleSummary>();

    queryString = queryString.trim();
    surface = surface.trim();

    if (surface.equals("")) // empty search
      return searchResult;

    // Redirects are filtered after the inner LIMIT, so fewer than limit rows can come back.
    String query = "select * from (select * from " + this.language + "_page where "
        + " (page_title like ? or page_title like ?)"
        + " and  page_namespace = 0 limit ?) r where page_is_redirect = 0;";

    if (!queryString.equals("")) {
      query = "select * from (select * from " + this.language + "_page where "
          + " (page_title like ? or page_title like ? or page_title like ? or page_title like ?)"
          + " and  page_namespace = 0 limit ? ) r where page_is_redirect = 0;";
    }

    PreparedStatement ps = conn.prepareStatement(query);

    // capitalize every word of the surface
    String surfaceCap = "";
    // Example: "new york city" gives surfaceCap "New_York_City" and surface "New_york_city". Both
    // are used as prefix patterns. In LIKE, "_" also matches any single character.
    String[] parts = surface.split(" ");
    for (String p : parts) {
      if (p.isEmpty())
        continue;
      surfaceCap += Character.toUpperCase(p.charAt(0)) + p.substring(1) + " ";
    }
    surfaceCap = surfaceCap.trim();

    surface = surface.replaceAll(" ", "_");
    surfaceCap = surfaceCap.replaceAll(" ", "_");

    // surface is non-empty here because of the check above, so charAt(0) cannot throw.
    surface = Character.toUpperCase(surface.charAt(0)) + surface.substring(1);
    ps.setString(1, surface + "%");
    ps.setString(2, surfaceCap + "%");

    if (!queryString.equals("")) {
      String queryStringCap = "";
      parts = queryString.split(" ");
      for (String p : parts) {
        if (p.isEmpty())
          continue;
        queryStringCap += Character.toUpperCase(p.charAt(0)) + p.substring(1) + " ";
      }
      queryStringCap = queryStringCap.trim();

      queryString = queryString.replaceAll(" ", "_");
      queryStringCap = queryStringCap.replaceAll(" ", "_");

      queryString = Character.toUpperCase(queryString.charAt(0)) + queryString.substring(1);
      ps.setString(3, queryString + "%");
      ps.setString(4, queryStringCap + "%");
    }
    // The LIMIT placeholder is the 3rd with two patterns and the 5th with four.
    ps.setInt(queryString.equals("") ? 3 : 5, limit);

    ResultSet result = ps.executeQuery();

    while (result.next()) {
      int pageId = result.getInt("page_id");
      String title = result.getString("page_title");
      if (title.indexOf("(disambiguation)") != -1)
        continue;
      WikiTitleSummary tS = getWikiTitleSummary(pageId, title, TITLE_SEARCH);
      if (tS != null)
        searchResult.add(tS);
    }

    result.close();
    ps.close();
    return searchResult;
  }

  /**
   * Get a WikiTitleSummary with JUST a Wikipedia page id (the title is looked
   * up in the database).
   * 
   * @param pageId
   * @return
   */
  public WikiTitleSummary getWikiTitleSummary(int pageId, byte source) throws IOException,
      SQLException {
    IndexSearcher searcher = new IndexSearcher(reader);
    // An inclusive range [pageId, pageId] is an exact match. local_id must be indexed as a numeric
    // int field.
    Query q = NumericRangeQuery.newIntRange("local_id", pageId, pageId, true, true);

    TopDocs hits = searcher.search(q, 1);

    // Returns null when the page is not in the index, and callers skip it.
    if (hits.scoreDocs.length == 0)
      return null;
    String article = reader.document(hits.scoreDocs[0].doc).get("plaintext");

    String summary = getSummary(article);
    // May be null for redirects or pages outside namespace 0.
    String title = getPageTitle(this.language, pageId);

    return new WikiTitleSummary(pageId, title, summary, source);
  }

  /**
   * Get a WikiTitleSummary with both page id and title specified.
   * 
   * @param pageId
   * @param title
   * @return
   */
  public WikiTitleSummary getWikiTitleSummary(int pageId, String title, byte source)
      throws IOException, SQLException {
    IndexSearcher searcher = new IndexSearcher(reader);
    Query q = NumericRangeQuery.newIntRange("local_id", pageId, pageId, true, true);

    TopDocs hits = searcher.search(q, 1);

    if (hits.scoreDocs.length == 0)
      return null;
    String article = reader.document(hits.scoreDocs[0].doc).get("plaintext");

    String summary = getSummary(article);

    return new WikiTitleSummary(pageId, title, summary, source);
  }

  private WikiTitle resolveSimplePageId(int enPageId) throws SQLException {

    // A simple page matches an en page only by identical title, with both pages in namespace 0 and
    // neither a redirect.
    String query = "select simple.page_id, simple.page_title from simple_page simple join en_page en "
        + "on simple.page_title = en.page_title where simple.page_namespace = 0 and en.page_namespace = 0 "
        + "and simple.page_is_redirect = 0 and en.page_is_redirect = 0 and en.page_id = ? limit 1;";

    PreparedStatement ps = conn.prepareStatement(query);
    ps.setInt(1, enPageId);

    ResultSet result = ps.executeQuery();

    String title = null;
    int pageId = -1;
    // Because of LIMIT 1, this runs at most once. If no row matches, the result is (-1, null).
    while (result.next()) {
      title = result.getString("page_title");
      pageId = result.getInt("page_id");
    }

    result.close();
    ps.close();

    return new WikiTitle(pageId, title);
  }

  /**
   * Get correctly formatted title from a page Id.
   * 
   * @param pageId
   * @return
   */
  private String getPageTitle(String lang, int pageId) throws SQLException {
    String query = "select page_title from " + lang
        + "_page where page_id = ? and  page_namespace = 0 and page_is_redirect = 0 limit 1;";

    PreparedStatement ps = conn.prepareStatement(query);
    ps.setInt(1, pageId);

    ResultSet result = ps.executeQuery();

    String title = null;
    while (result.next()) {
      title = result.getString("page_title");
    }

    result.close();
    ps.close();

    return title;
  }

  /**
   * Get a quick "summary" of the WikiTitleSummary
   * 
   * @param plaintext
   * @return
   */
  private String getSummary(String plaintext) {
    // 136 characters plus " ..." gives at most 140.
    return getFirstNChar(plaintext, 136);
  }

  /**
   * Get first N characters
   * 
   * @param text
   *          String of text to take substring from
   * @param num
   * @return
   */
  private String getFirstNChar(String text, int num) {
    // Newlines are removed without inserting a space, so words on adjacent lines join. "\r" is
    // kept. " ..." is appended even when the text is shorter than num.
    text = text.trim();
    text = text.replaceAll("\n", "");

    if (num > text.length())
      num = text.length();
    return text.substring(0, num) + " ...";
  }

  /**
   * Method to call when finished using instance of this adapter
   * 
   * @throws java.io.IOException
   */
  public void close() throws java.io.IOException {
    // The trie and the connection are not closed here.
    reader.close();
    analyzer.close();
  }

}
