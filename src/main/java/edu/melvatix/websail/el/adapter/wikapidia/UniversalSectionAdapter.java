/*
 * Reads the section rows of one wiki article from a SQL table joined with a per-language page
 * table, and cuts each section's text out of the article's plain text, which it gets through
 * UniversalArticleAdapter. initializeArticle loads every section of a page into a list with a
 * cursor, and increment, getCurrentSection and getCurrentSubsection then walk that list.
 * getSection and getSubsections instead query the database on each call. In each loading path a
 * section is flagged as a container when the row read right after it is deeper. Language names map
 * to numeric codes through a properties file, and the name also picks the page table.
 */
package edu.melvatix.websail.el.adapter.wikapidia;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

@Deprecated
public class UniversalSectionAdapter {
    /**
     * Supplies the plain article text that each WikiSection's start and end offsets index into.
     */
    private UniversalArticleAdapter uaa;
    /**
     * Maps keys of the form "code_<language>" to the numeric language code stored in the sections
     * table; a missing key gives null, and Integer.parseInt then throws NumberFormatException in
     * each query method.
     */
    private Properties langCodes;
    private Connection conn;

    /**
     * The TABLELANG placeholder in this and the other queries is replaced with the language name
     * before preparing, so "en" joins en_page; only namespace-0 pages are joined.
     */
    private final String getSectionsQuery = "" +
            "select * from wapi_article_sections s join TABLELANG_page p on s.local_id = p.page_id and p.page_namespace = 0 " +
            "where lang=? and local_id=?";

    /**
     * Fetches the requested section and the one numbered right after it, in number order, so the
     * caller can tell from the second row whether the first has deeper children.
     */
    private final String getSectionQuery = "" +
            "select * from wapi_article_sections s join TABLELANG_page p on s.local_id = p.page_id and p.page_namespace = 0 " +
            "where lang=? and local_id=? and (number = ? or number = ?) order by number";

    /**
     * Selects rows after the given section that are deeper than it, up to the next section at the
     * given depth or shallower, or to the end of the article if there is none.
     */
    private final String getSubSectionsQuery = "" +
            "select * " +
            "from wapi_article_sections s join TABLELANG_page p on s.local_id = p.page_id and p.page_namespace = 0 " +
            "where " +
            "lang=? and local_id=? and number > ? and depth > ? " +
            "and not exists (" +
            "\tselect s2.number " +
            "\tfrom wapi_article_sections s2 join TABLELANG_page p2 on s2.local_id = p2.page_id and p2.page_namespace = 0 " +
            "\twhere lang=? and local_id=? and number > ? and depth <= ? and s2.number < s.number);";

    /**
     * Cursor into currentSections; initializeArticle sets it to -1 so that the first increment()
     * lands on index 0.
     */
    private int currentSectioNumber;
    private ArrayList<WikiSection> currentSections;

    /**
     * Opens the language code file itself and closes it in the finally block even if loading
     * fails.
     */
    public UniversalSectionAdapter(Connection conn, String langCodeFile, String indexConfigFile) throws FileNotFoundException, IOException {
        langCodes = new Properties();
        FileInputStream langIn = new FileInputStream(langCodeFile);
        try {
            langCodes.load(langIn);
        } finally {
            langIn.close();
        }

        this.conn = conn;
        uaa = new UniversalArticleAdapter(indexConfigFile);
    }

    /**
     * The given streams are read but not closed here, so the caller keeps ownership of them.
     */
    public UniversalSectionAdapter(Connection conn, InputStream langCodeFile, InputStream indexConfigFile) throws FileNotFoundException, IOException {
        langCodes = new Properties();
        langCodes.load(langCodeFile);

        this.conn = conn;
        uaa = new UniversalArticleAdapter(indexConfigFile);
    }

    public UniversalSectionAdapter(Connection conn, InputStream langCodeFile, UniversalArticleAdapter uaa) throws FileNotFoundException, IOException {
        langCodes = new Properties();
        langCodes.load(langCodeFile);

        this.conn = conn;
        this.uaa = uaa;
    }

    public UniversalSectionAdapter(Connection conn, String langCodeFile, UniversalArticleAdapter uaa) throws FileNotFoundException, IOException {
        langCodes = new Properties();
        FileInputStream langIn = new FileInputStream(langCodeFile);
        try {
            langCodes.load(langIn);
        } finally {
            langIn.close();
        }

        this.conn = conn;
        this.uaa = uaa;
    }

    /**
     * A new list is built on each call, so a list returned earlier by getAllCurrentSections keeps
     * the old article's sections while the cursor restarts at -1.
     */
    public void initializeArticle(String language, int pageId) throws IOException, SQLException {
        String currentPlainArticle = uaa.getPlainTextArticle(language, pageId);

        PreparedStatement ps = conn.prepareStatement(
                joinPageTableSQL(language, getSectionsQuery));
        try {

        int langCode = Integer.parseInt(langCodes.getProperty(
                "code_" + language));

        ps.setInt(1, langCode);
        ps.setInt(2, pageId);

        ResultSet result = ps.executeQuery();

        this.currentSectioNumber = -1;
        this.currentSections = new ArrayList<WikiSection>();

        WikiSection prevSection = null;
        while (result.next()) {
            WikiSection s = new WikiSection(result,
                    language,
                    langCode,
                    pageId,
                    currentPlainArticle);

            // A section is a container when the row right after it is deeper; depths 1, 2, 2 mark
            // only the first row, and the last row is never marked here.
            if (prevSection != null && prevSection.depth < s.depth) {
                prevSection.isContainer = true;
            }

            this.currentSections.add(s);
            prevSection = s;
        }

        result.close();
        } finally {
            ps.close();
        }
    }


    /**
     * Advances the cursor and reports whether it still points at a loaded section; false means the
     * list is exhausted and getCurrentSection would throw.
     */
    public boolean increment() {
        this.currentSectioNumber++;
        if (this.currentSectioNumber < this.currentSections.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the cursor forward past sections that are not containers, stopping at the next
     * container or at the end of the list.
     */
    public boolean increment(boolean noContainer) {
        this.currentSectioNumber++;
        while (this.currentSectioNumber < this.currentSections.size()
                && !currentSections.get(currentSectioNumber).isContainer) {
            this.currentSectioNumber++;
        }
        return false;
    }

    public int getNumSections() {
        return currentSections.size();
    }

    /**
     * Returns the internal list itself, so changes the caller makes are seen by later cursor
     * calls.
     */
    public ArrayList<WikiSection> getAllCurrentSections() {
        return this.currentSections;
    }

    public WikiSection getCurrentSection() {
        return this.getCurrentSection(this.currentSectioNumber);
    }

    /**
     * sectionNum is a list index, not the number column; indexes out of range throw
     * IndexOutOfBoundsException, including -1 before the first increment.
     */
    public WikiSection getCurrentSection(int sectionNum) {
        return currentSections.get(sectionNum);
    }

    public ArrayList<WikiSection> getCurrentSubsection() {
        return this.getCurrentSubsection(this.currentSectioNumber);
    }


    public ArrayList<WikiSection> getCurrentSubsection(int sectionNum) {
        WikiSection currentSection = this.getCurrentSection(sectionNum);
        ArrayList<WikiSection> subsections = new ArrayList<WikiSection>();

        // Non-containers return an empty list without scanning the following sections.
        if (!currentSection.isContainer)
            return subsections; // empty list, not a container thus no subsections

        // Walks forward from the next index, collecting sections until the break test meets one
        // whose depth is at most this section's depth.
        for (int i = sectionNum+1; i < this.getNumSections(); i++) {
            WikiSection sub = this.getCurrentSection(i);
            if (sub.number > sectionNum && sub.depth <= currentSection.depth)
                break;
            subsections.add(sub);
        }

        return subsections;
    }

    /**
     * Returns null when no section with this number exists, because the first row read is then
     * number+1 or there are no rows; with section 3 at depth 2 and section 4 at depth 3, section 3
     * comes back flagged as a container.
     */
    public WikiSection getSection(String language, int pageId,
                                  int sectionNumber) throws SQLException, IOException {
        String currentPlainArticle = uaa.getPlainTextArticle(language, pageId);

        PreparedStatement ps = conn.prepareStatement(
                joinPageTableSQL(language, getSectionQuery));

        int langCode = Integer.parseInt(langCodes.getProperty(
                "code_" + language));

        ps.setInt(1, langCode);
        ps.setInt(2, pageId);
        ps.setInt(3, sectionNumber);
        // The second number fetches only the following section, which is used just for the
        // container check.
        ps.setInt(4, sectionNumber + 1);

        ResultSet result = ps.executeQuery();

        WikiSection prevSection = null;
        WikiSection outSection = null;
        while (result.next()) {
            WikiSection s = null;
            s = new WikiSection(result, language, langCode, pageId,
                    currentPlainArticle);


            if (prevSection != null) {
                if (prevSection.depth < s.depth) {
                    prevSection.isContainer = true;
                }
            } else if (s.number == sectionNumber) {
                // The requested row, which is read first, is taken as the result.
                outSection = s;
            }

            prevSection = s;
        }

        result.close();
        ps.close();

        return outSection;
    }

    public ArrayList<WikiSection> getSubsections(String language, int pageId,
                                                 int sectionNumber) throws SQLException, IOException {
        // getSection returns null for a missing number, so this overload needs the section to
        // exist before current.depth is read.
        WikiSection current = this.getSection(language, pageId, sectionNumber);
        return this.getSubsections(language, pageId, sectionNumber, current.depth);
    }

    /**
     * The NOT EXISTS clause bounds the range: with sections 1 to 5 at depths 1, 2, 3, 2, 1, asking
     * for section 2 at depth 2 returns only section 3, since section 4 is the first later row at
     * depth 2 or less.
     */
    public ArrayList<WikiSection> getSubsections(String language, int pageId,
                                                 int sectionNumber, int sectionDepth) throws IOException, SQLException {
        String currentPlainArticle = uaa.getPlainTextArticle(language, pageId);

        PreparedStatement ps = conn.prepareStatement(
                joinPageTableSQL(language, this.getSubSectionsQuery));

        int langCode = Integer.parseInt(langCodes.getProperty(
                "code_" + language));

        // Parameters 1 to 4 bind the outer rows and 5 to 8 repeat the same values for the
        // subquery, so both sets must change together.
        ps.setInt(1, langCode);
        ps.setInt(2, pageId);
        ps.setInt(3, sectionNumber);
        ps.setInt(4, sectionDepth);

        ps.setInt(5, langCode);
        ps.setInt(6, pageId);
        ps.setInt(7, sectionNumber);
        ps.setInt(8, sectionDepth);

        ResultSet result = ps.executeQuery();

        ArrayList<WikiSection> subSections = new ArrayList<WikiSection>();

        WikiSection prevSection = null;
        while (result.next()) {
            WikiSection s = new WikiSection(result,
                    language,
                    langCode,
                    pageId,
                    currentPlainArticle);

            if (prevSection != null && prevSection.depth < s.depth) {
                prevSection.isContainer = true;
            }

            subSections.add(s);
            prevSection = s;
        }

        result.close();
        ps.close();

        // The last returned row has no following row in this result to compare with, so the next
        // section is fetched separately; in the example above section 3 (depth 3) meets section 4
        // (depth 2) and stays a non-container.
        if (subSections.size() > 0) {
            WikiSection last = subSections.get(subSections.size() - 1);
            WikiSection next = this.getSection(language, pageId, last.number + 1);
            if (next != null && next.depth > last.depth) {
                last.isContainer = true;
            }
        }

        return subSections;
    }

    /**
     * replaceAll substitutes every TABLELANG occurrence, including both in the subsections query;
     * the language string is a regex replacement, where "$" or "\" have special meaning.
     */
    private String joinPageTableSQL(String lang, String query) {
        return query.replaceAll("TABLELANG", lang);
    }

    /**
     * Non-static inner class, so each instance belongs to an adapter, which reads and sets its
     * private fields such as isContainer directly.
     */
    public class WikiSection {
        private String plainText;
        private int number;
        private int depth;
        private int start;
        private int end;
        private int pageId;
        private String pageTitle;
        private int langId;
        private String lang;
        private String heading;
        /**
         * False after construction; only the adapter's query loops set it to true.
         */
        private boolean isContainer;
        private int sectionId;

        public WikiSection(ResultSet result, String language,
                           int langCode,
                           int pageId,
                           String plaintext) throws SQLException {
            this.lang = language;
            this.langId = langCode;
            this.pageId = pageId;

            this.pageTitle = result.getString("page_title");

            this.number = result.getInt("number");
            this.depth = result.getInt("depth");
            this.heading = result.getString("heading");
            // A null heading becomes an empty string; any other heading is trimmed.
            if (this.heading == null)
                this.heading = "";
            else this.heading = this.heading.trim();
            // location and end_location are character offsets into the plain article text passed
            // to the constructor.
            this.start = result.getInt("location");
            this.end = result.getInt("end_location");

            this.isContainer = false;
            // Requires 0 <= start <= end <= text length, otherwise substring throws
            // StringIndexOutOfBoundsException; start 10 and end 25 give a 15-character section.
            this.plainText = plaintext.substring(this.start, this.end);
            this.sectionId = result.getInt("autoinc_id_num");
        }

        public String getPlainText() {
            return plainText;
        }

        public int getNumber() {
            return number;
        }

        public int getDepth() {
            return depth;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getPageId() {
            return pageId;
        }

        public int getLangId() {
            return langId;
        }

        public String getPageTitle() {
            return pageTitle;
        }

        public String getLang() {
            return lang;
        }

        public String getHeading() {
            return heading;
        }

        public boolean isContainer() {
            return isContainer;
        }

        public int getSectionId() {
            return sectionId;
        }

        @Override
        public String toString() {
            // Printing a section shows only its text.
            return plainText;
        }
    }
}
