package edu.melvatix.websail.el.adapter.wikapidia;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.utils.MySQLQueryHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is used to provide anchor/link functionality for both Wikipedia
 * and Simple Wikipedia. It assumes that Wikapidia's tables are properly
 * installed with the correct prefixes.
 * 
 * Its functionality can be customized by supplying a version of
 * "language codes," which correspond to WP and SWP.
 */
@Deprecated
public class UniversalLinkAdapter {
  /**
   * Only the file-based constructor sets this. The Connection-based constructors leave it null.
   */
  private Properties config;
  private Properties langCodes;

  /**
   * This is either built from the config file or supplied by the caller. close() closes it either
   * way.
   */
  private java.sql.Connection conn;

  // for iterator
  private ResultSet currentResultSet;
  /**
   * This is iterator state. The plain-text cache (currentPlainText keyed by currentPlainTextId) is
   * also reused and overwritten by getWikipediaMention.
   */
  private UniversalArticleAdapter uaa;
  private String currentPlainText;
  private int currentPlainTextId;
  private String currentLang;

  /**
   * Constructor for the universal links adapter
   * 
   * @param configFile
   *          Properties file holding the database settings
   * @param langCodeFile
   *          File mapping language codes to integers
   * @throws java.io.IOException
   *           Throws if either file can't be found or loaded into memory
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws ClassNotFoundException
   */
  @Deprecated
  public UniversalLinkAdapter(String configFile, String langCodeFile)
      throws java.io.IOException, InstantiationException, IllegalAccessException,
      ClassNotFoundException {
    config = new Properties();
    FileInputStream configIn = new FileInputStream(configFile);
    try {
      config.load(configIn);
    } finally {
      configIn.close();
    }

    langCodes = new Properties();
    FileInputStream langIn = new FileInputStream(langCodeFile);
    try {
      langCodes.load(langIn);
    } finally {
      langIn.close();
    }

    MySQLQueryHandler h = new MySQLQueryHandler(config.getProperty("wikapidia_db_host"),
        config.getProperty("wikapidia_db_name"), config.getProperty("wikapidia_db_user"),
        config.getProperty("wikapidia_db_pass"));
    // Unlike the other constructors, this one leaves currentPlainTextId at the int default of 0
    // rather than -1.
    conn = h.getConn();
  }

  public UniversalLinkAdapter(Connection conn, String langCodeFile)
      throws java.io.IOException, InstantiationException, IllegalAccessException,
      ClassNotFoundException {
    langCodes = new Properties();
    FileInputStream langIn = new FileInputStream(langCodeFile);
    try {
      langCodes.load(langIn);
    } finally {
      langIn.close();
    }

    // -1 means no article is cached yet, so the first start id compared against it triggers a
    // fetch.
    currentPlainTextId = -1;

    this.conn = conn;
  }

  public UniversalLinkAdapter(Connection conn, InputStream langCodeFile) throws java.io.IOException,
      InstantiationException, IllegalAccessException, ClassNotFoundException {
    langCodes = new Properties();
    langCodes.load(langCodeFile);

    currentPlainTextId = -1;

    this.conn = conn;
  }

  public int getCurrentPlainTextId() {
    return this.currentPlainTextId;
  }

  public String getCurrentPlainText() {
    return this.currentPlainText;
  }

  /**
   * Get a mention based on its autoincrement id number
   * 
   * @param autoId
   * @param uaa
   * @return
   * @throws SQLException
   * @throws IOException
   */
  public ArticleMention getWikipediaMention(int autoId, UniversalArticleAdapter uaa)
      throws SQLException, IOException {
    // If several rows match, the last one is returned. If no row matches, the result is null.
    ArticleMention m = null;
    // end > -1 drops links with no resolved target. location <> end_location drops zero-length
    // spans. The IS NOT NULL tests matter because getInt returns 0 for SQL NULL, which would look
    // like a real offset. Rows with source 'TABLE' are excluded.
    String query = "SELECT * FROM wapi_links WHERE autoinc_id_num=? AND end > -1 "
        + "AND location <> end_location AND location IS NOT NULL "
        + "AND end_location IS NOT NULL AND source <> 'TABLE';";

    PreparedStatement ps = conn.prepareStatement(query);
    ps.setInt(1, autoId);

    ResultSet result = ps.executeQuery();

    while (result.next()) {
      int targetId = result.getInt("end");
      String targetTitle = result.getString("end_title_rawformat");
      WikiTitle title = new WikiTitle(targetId, targetTitle);

      int startOffset = result.getInt("location");
      int endOffset = result.getInt("end_location");

      int startTitleId = result.getInt("start");
      // The article text is fetched only when the start id changes. Repeated calls for the same
      // article reuse the cached text.
      if (startTitleId != currentPlainTextId) {
        currentPlainText = uaa.getPlainTextArticle(startTitleId);
        currentPlainTextId = startTitleId;
      }
      // Offsets are character indexes into the plain text, with the end exclusive. For example,
      // location 10 and end_location 15 give a 5-character surface form. Offsets outside the text
      // throw StringIndexOutOfBoundsException.
      String surfaceForm = currentPlainText.substring(startOffset, endOffset);

      ArticleMention mention = new ArticleMention(surfaceForm, startOffset, endOffset, title);

      m = mention;
    }

    // close resultset and statement
    result.close();
    ps.close();

    return m;
  }

  /**
   * Method to get all the links to other Wikipedia pages from an article
   * 
   * @param lang
   *          Language code; must be iterateable
   * @param titleId
   *          Page id of article title
   * @param plaintext
   *          Plaintext version of the article - needed in order to grab the
   *          anchor text
   * @return A list of the mentions in this article
   */
  public ArrayList<ArticleMention> getWikipediaMentions(String lang, int titleId, String plaintext)
      throws SQLException {
    ArrayList<ArticleMention> mentions = new ArrayList<ArticleMention>();

    // The key is "code_" + lang; for example, lang "en" reads code_en. A missing key gives null,
    // and parseInt then throws NumberFormatException.
    int langCode = Integer.parseInt(langCodes.getProperty("code_" + lang));

    String query = "SELECT * FROM wapi_links WHERE lang=? AND start=? AND end > -1 "
        + "AND location <> end_location AND location IS NOT NULL "
        + "AND end_location IS NOT NULL AND source <> 'TABLE';";

    PreparedStatement ps = conn.prepareStatement(query);
    ps.setInt(1, langCode);
    ps.setInt(2, titleId);

    ResultSet result = ps.executeQuery();

    while (result.next()) {
      int targetId = result.getInt("end");
      String targetTitle = result.getString("end_title_rawformat");
      WikiTitle title = new WikiTitle(targetId, targetTitle);

      int startOffset = result.getInt("location");
      int endOffset = result.getInt("end_location");
      // plaintext must be the same text the stored offsets were computed against.
      String surfaceForm = plaintext.substring(startOffset, endOffset);

      ArticleMention mention = new ArticleMention(surfaceForm, startOffset, endOffset, title);

      mentions.add(mention);
    }

    // close resultset and statement
    result.close();
    ps.close();

    return mentions;
  }

  /**
   * Method to get all the links to other Wikipedia pages from an article to
   * another specific article.
   * 
   * @param lang
   *          Language code; must be iterateable
   * @param titleId
   *          Page id of article title
   * @param plaintext
   *          Plaintext version of the article - needed in order to grab the
   *          anchor text
   * @param targetTitleId
   *          Page id of target article
   * @return A list of the mentions in this article pointing to target article
   */
  public ArrayList<ArticleMention> getWikipediaMentions(String lang, int titleId, String plaintext,
      int targetTitleId) throws SQLException {
    ArrayList<ArticleMention> mentions = new ArrayList<ArticleMention>();

    int langCode = Integer.parseInt(langCodes.getProperty("code_" + lang));

    // Unlike the overload above, this query does not filter on IS NOT NULL or on source, so NULL
    // offsets are read as 0.
    String query = "SELECT * FROM wapi_links WHERE lang=? AND start=? AND end = ? "
        + "AND location <> end_location;";

    PreparedStatement ps = conn.prepareStatement(query);

    ps.setInt(1, langCode);
    // Parameters are bound by index, so the order of these setInt calls does not matter.
    ps.setInt(3, targetTitleId);
    ps.setInt(2, titleId);

    ResultSet result = ps.executeQuery();

    while (result.next()) {
      int targetId = result.getInt("end");
      String targetTitle = result.getString("end_title_rawformat");
      WikiTitle title = new WikiTitle(targetId, targetTitle);

      int startOffset = result.getInt("location");
      int endOffset = result.getInt("end_location");
      String surfaceForm = plaintext.substring(startOffset, endOffset);

      ArticleMention mention = new ArticleMention(surfaceForm, startOffset, endOffset, title);

      mentions.add(mention);
    }

    // close resultset and statement
    result.close();
    ps.close();

    return mentions;
  }

  /**
   * Get a list of WikiTitles to which links go from a wp article. Spaces in
   * the titles are replaced with underscores.
   * 
   * @param lang
   * @param titleId
   * @return
   * @throws SQLException
   */
  public ArrayList<WikiTitle> getOutLinkWikiTitles(String lang, int titleId) throws SQLException {
    ArrayList<WikiTitle> titles = new ArrayList<WikiTitle>();

    int langCode = Integer.parseInt(langCodes.getProperty("code_" + lang));

    // DISTINCT yields each (end, end_title_rawformat) pair once, however many times the article
    // links to it.
    String query = "SELECT DISTINCT end, end_title_rawformat FROM wapi_links "
        + "WHERE lang=? AND start = ? AND location <> end_location " + "AND end > -1;";

    PreparedStatement ps = conn.prepareStatement(query);
    ps.setInt(1, langCode);
    ps.setInt(2, titleId);

    ResultSet result = ps.executeQuery();

    while (result.next()) {
      int startId = result.getInt("end");
      String startTitle = result.getString("end_title_rawformat").replaceAll(" ", "_");

      WikiTitle title = new WikiTitle(startId, startTitle);

      titles.add(title);
    }

    result.close();
    ps.close();

    return titles;
  }

  /**
   * Get a list of WikiTitles from which links come into a wp article. Spaces
   * in the titles are replaced with underscores.
   * 
   * @param lang
   * @param titleId
   * @return
   * @throws SQLException
   */
  public ArrayList<WikiTitle> getInLinkWikiTitles(String lang, int titleId) throws SQLException {
    ArrayList<WikiTitle> titles = new ArrayList<WikiTitle>();

    int langCode = Integer.parseInt(langCodes.getProperty("code_" + lang));

    // end is bound to titleId here, so no end > -1 test is needed.
    String query = "SELECT DISTINCT start, start_title FROM wapi_links "
        + "WHERE lang=? AND end = ? AND location <> end_location;";

    PreparedStatement ps = conn.prepareStatement(query);
    ps.setInt(1, langCode);
    ps.setInt(2, titleId);

    ResultSet result = ps.executeQuery();

    while (result.next()) {
      int startId = result.getInt("start");
      String startTitle = result.getString("start_title").replaceAll(" ", "_");

      WikiTitle title = new WikiTitle(startId, startTitle);

      titles.add(title);
    }

    result.close();
    ps.close();

    return titles;

  }

  @Deprecated
  public void close() throws SQLException {
    // This closes the connection even when it was passed in by the caller.
    conn.close();
  }

  /**
   * Start up iterateable link set
   * 
   * @param lang
   * @throws SQLException
   */
  public void initializeAllLinks(String lang, UniversalArticleAdapter uaa, int limit)
      throws SQLException {
    int langCode = Integer.parseInt(langCodes.getProperty("code_" + lang));

    String query = null;
    // A limit of -1 means unlimited. Any other value, including 0, is bound to the LIMIT clause.
    if (limit == -1) {
      query = "SELECT * FROM wapi_links WHERE lang=? "
          + "AND end > -1 AND location <> end_location AND location IS NOT NULL "
          + "AND end_location IS NOT NULL  ORDER BY autoinc_id_num;";
    } else {
      query = "SELECT * FROM wapi_links WHERE lang=? "
          + "AND end > -1 AND location <> end_location AND location IS NOT NULL "
          + "AND end_location IS NOT NULL  ORDER BY autoinc_id_num LIMIT ?;";
    }

    // streaming result set (forward only, read only, fetch size MIN_VALUE)
    PreparedStatement ps = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY);
    // With MySQL Connector/J, a forward-only, read-only statement with fetch size
    // Integer.MIN_VALUE streams rows instead of loading the whole table. While it streams, no
    // other statement can run on this connection until the result set is read to the end or
    // closed.
    ps.setFetchSize(Integer.MIN_VALUE);
    ps.setInt(1, langCode);
    if (limit != -1) {
      ps.setInt(2, limit);
    }

    currentResultSet = ps.executeQuery();
    this.uaa = uaa;
    // Resetting the cache makes the first row always load its article.
    currentPlainText = null;
    currentPlainTextId = -1;
    currentLang = lang;
  }

  /**
   * Move the "iterator" to the next position
   * 
   * @return True if next item exists, False if not
   * @throws SQLException
   * @throws IOException
   */
  public boolean next() throws SQLException, IOException {

    // Rows are ordered by autoinc_id_num. The article is refetched whenever start changes, so
    // caching only helps when links from one article are adjacent.
    if (currentResultSet.next()) {
      int id = currentResultSet.getInt("start");
      if (id != currentPlainTextId) {
        // This uses the language-aware lookup, unlike getWikipediaMention.
        currentPlainText = uaa.getPlainTextArticle(currentLang, id);
        currentPlainTextId = id;
      }
      return true;
    }

    return false;
  }

  /**
   * Get the ArticleMention the iterator is currently pointing to
   * 
   * @return The ArticleMention currently pointed to
   */
  public ArticleMention getCurrentMention() throws SQLException {
    // Valid only after next() has returned true. It reads the row the cursor is on.
    ResultSet result = currentResultSet;

    int targetId = result.getInt("end");
    String targetTitle = result.getString("end_title_rawformat");
    WikiTitle title = new WikiTitle(targetId, targetTitle);

    int startOffset = result.getInt("location");
    int endOffset = result.getInt("end_location");
    String surfaceForm = currentPlainText.substring(startOffset, endOffset);

    ArticleMention mention = new ArticleMention(surfaceForm, startOffset, endOffset, title);

    return mention;
  }

  /**
   * Close the result set of the iterator
   * 
   * @throws IOException
   */
  public void cleanAllLinks() throws SQLException, IOException {
    // The result set and its statement are closed here, which frees the streaming connection for
    // other statements.
    java.sql.Statement st = currentResultSet.getStatement();
    currentResultSet.close();
    st.close();
  }
}
