package edu.melvatix.websail.el.generalUtils;

import edu.melvatix.websail.context.collection.HashIndexer;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.W2CSQLWebServiceTrie;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.utils.ds.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Loads the Wikipedia title and id maps, from the tab-separated map files or from the MediaWiki
 * tables page(page_id, page_namespace, page_title, page_is_redirect) and redirect(rd_from,
 * rd_namespace, rd_title) of the MySQL database. Titles are kept as stored (with underscores).
 */
public class GeneralUtils {

	private static final String PAGE_SQL =
			"SELECT page_title, page_is_redirect FROM page WHERE page_id = ? AND page_namespace = 0";
	private static final String REDIRECT_TARGET_SQL =
			"SELECT p.page_id FROM redirect r JOIN page p ON p.page_namespace = r.rd_namespace "
			+ "AND p.page_title = r.rd_title WHERE r.rd_from = ?";
	private static final String ALL_PAGES_SQL =
			"SELECT page_id, page_title, page_is_redirect FROM page WHERE page_namespace = 0";

	/**
	 * Map from every title of the redirect map file ("title\tid" lines) to the id of the article
	 * it leads to.
	 */
	public static HashMap<String, Integer> getTitleRedirectsIDMapsFromFile(String fileName) throws IOException {
		return FileReadUtils.getMapStringToInt(fileName);
	}

	/**
	 * As getTitleRedirectsIDMapsFromFile(fileName), with every title replaced by the instance the
	 * indexer holds for it, so equal titles of several maps share one string.
	 */
	public static HashMap<String, Integer> getTitleRedirectsIDMapsFromFile(String fileName,
			HashIndexer<String> indexer) throws IOException {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> e : FileReadUtils.getMapStringToInt(fileName).entrySet()) {
			map.put(intern(e.getKey(), indexer), e.getValue());
		}
		return map;
	}

	/**
	 * Map from page id to title read from "id\ttitle" lines.
	 */
	public static HashMap<Integer, String> getIDToTitleMapFromFile(String fileName) throws IOException {
		return FileReadUtils.getMapIntToString(fileName);
	}

	public static HashMap<Integer, String> getIDToTitleMapFromFile(String fileName, HashIndexer<String> indexer)
			throws IOException {
		HashMap<Integer, String> map = FileReadUtils.getMapIntToString(fileName);
		for (Map.Entry<Integer, String> e : map.entrySet()) {
			e.setValue(intern(e.getValue(), indexer));
		}
		return map;
	}

	/**
	 * The id to title map of titleMapFile restricted to the ids listed in nonRedirectIdFile (one
	 * id per line), so redirect pages are left out.
	 */
	public static HashMap<Integer, String> getIDToTitleMapFromFiles(String titleMapFile, String nonRedirectIdFile)
			throws IOException {
		HashSet<Integer> ids = readIds(nonRedirectIdFile);
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (Map.Entry<Integer, String> e : FileReadUtils.getMapIntToString(titleMapFile).entrySet()) {
			if (ids.contains(e.getKey())) {
				map.put(e.getKey(), e.getValue());
			}
		}
		return map;
	}

	/**
	 * Ids of disambiguation pages, one per line (text after a tab is ignored).
	 */
	public static HashSet<Integer> loadDisamIds(String fileName) throws IOException {
		return readIds(fileName);
	}

	/**
	 * Ids of the pages that may be candidates, one per line (text after a tab is ignored).
	 */
	public static HashSet<Integer> loadValidCandidateIds(String fileName) throws IOException {
		return readIds(fileName);
	}

	/**
	 * Map from the title of every article and redirect (namespace 0) to the id of the article it
	 * finally leads to. Pages are streamed from streamConn while redirects are followed on conn;
	 * redirects that lead nowhere are left out.
	 */
	public static HashMap<String, Integer> getTitleRedirectsIDMapsFromDB(Connection streamConn, Connection conn)
			throws SQLException {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		PreparedStatement ps = streamConn.prepareStatement(ALL_PAGES_SQL, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		ps.setFetchSize(Integer.MIN_VALUE);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			int id = rs.getInt("page_id");
			String title = new String(rs.getBytes("page_title"), java.nio.charset.StandardCharsets.UTF_8);
			if (!rs.getBoolean("page_is_redirect")) {
				map.put(title, id);
			} else {
				int target = getFinalRedirectId(conn, id);
				if (target != -1) {
					map.put(title, target);
				}
			}
		}
		rs.close();
		ps.close();
		return map;
	}

	/**
	 * Map from the id of every page of namespace 0, redirects included, to its title.
	 */
	public static HashMap<Integer, String> getIDToTitleMap(Connection streamConn) throws SQLException {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		PreparedStatement ps = streamConn.prepareStatement(ALL_PAGES_SQL, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		ps.setFetchSize(Integer.MIN_VALUE);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			map.put(rs.getInt("page_id"),
					new String(rs.getBytes("page_title"), java.nio.charset.StandardCharsets.UTF_8));
		}
		rs.close();
		ps.close();
		return map;
	}

	/**
	 * Follows redirects from pageId to the article they end at and returns its id; an article
	 * gives its own id. Returns -1 when the page does not exist, a redirect's target is missing or
	 * the redirects run in a loop.
	 */
	public static Integer getFinalRedirectId(Connection conn, Integer pageId) throws SQLException {
		HashSet<Integer> seen = new HashSet<Integer>();
		PreparedStatement pagePS = conn.prepareStatement(PAGE_SQL);
		PreparedStatement redirectPS = conn.prepareStatement(REDIRECT_TARGET_SQL);
		Integer id = pageId;
		int result = -1;
		try {
			while (seen.add(id)) {
				pagePS.setInt(1, id);
				ResultSet rs = pagePS.executeQuery();
				boolean exists = rs.next();
				boolean isRedirect = exists && rs.getBoolean("page_is_redirect");
				rs.close();
				if (!exists) {
					break;
				}
				if (!isRedirect) {
					result = id;
					break;
				}
				redirectPS.setInt(1, id);
				rs = redirectPS.executeQuery();
				Integer target = rs.next() ? rs.getInt("page_id") : null;
				rs.close();
				if (target == null) {
					break;
				}
				id = target;
			}
		} finally {
			pagePS.close();
			redirectPS.close();
		}
		return result;
	}

	/**
	 * The Wikipedia article that the page id of the local tables stands for: the id of the article
	 * its redirects lead to and that article's title. A page that leads to no article gives
	 * (-1, "").
	 */
	public static Pair<Integer, String> translateInternalIdToWikipediaId(Connection conn, Integer pgId)
			throws SQLException {
		Integer wikiId = getFinalRedirectId(conn, pgId);
		String title = "";
		if (wikiId != -1) {
			PreparedStatement ps = conn.prepareStatement(PAGE_SQL);
			ps.setInt(1, wikiId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				title = new String(rs.getBytes("page_title"), java.nio.charset.StandardCharsets.UTF_8);
			}
			rs.close();
			ps.close();
		}
		return new Pair<Integer, String>(wikiId, title);
	}

	/**
	 * Maximal matches of the lowercased text in the trie web service, with at most limit
	 * candidates in all and GlobalSystemConfig.trieEachLimit per surface form.
	 */
	public static ArrayList<W2CSQLTrieMaximalMatch> getMaximalMatchFromTrieWebService(String text, int limit)
			throws SQLException {
		return new W2CSQLWebServiceTrie().getMaximalMatchingCandidates(text.split(" "), null,
				GlobalSystemConfig.trieEachLimit, limit);
	}

	private static String intern(String s, HashIndexer<String> indexer) {
		return indexer.get(indexer.gadIndexOf(s));
	}

	private static HashSet<Integer> readIds(String fileName) throws IOException {
		HashSet<Integer> ids = new HashSet<Integer>();
		BufferedReader in = FileReadUtils.open(fileName);
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String field = line.split("\t", 2)[0].trim();
				if (field.length() > 0) {
					ids.add(Integer.valueOf(field));
				}
			}
		} finally {
			in.close();
		}
		return ids;
	}
}
