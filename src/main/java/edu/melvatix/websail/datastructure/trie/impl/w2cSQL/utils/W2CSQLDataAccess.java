package edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * Reads and writes the trie's MySQL tables (schema: resources/sql/w2ctrie.sql): the token (edge)
 * ids, the surface forms, the candidate concepts of each surface from internal and external links,
 * and the per-surface counts. Texts are stored as UTF-8 bytes, so matches are case sensitive.
 * Every method takes the connection to use; a null connection means the one given at
 * construction. Edges and surfaces are read from the in-memory maps when these were handed in.
 */
public class W2CSQLDataAccess implements Serializable {

	private static final long serialVersionUID = 1L;

	public static Logger logger = Logger.getLogger(W2CSQLDataAccess.class.getName());

	public static final String EDGE_TABLE = "w2ctrie_edge_map";
	public static final String SURFACE_TABLE = "w2ctrie_surface_forms_map";
	public static final String SURFACE_COUNT_TABLE = "w2ctrie_surface_count";
	public static final String INTERNAL_TABLE = "w2ctrie_internal_url_candidate";
	public static final String EXTERNAL_TABLE = "w2ctrie_external_url_candidate";

	private static final String EDGE_SELECT = "SELECT id FROM " + EDGE_TABLE + " WHERE value = ?";
	private static final String EDGE_INSERT = "INSERT IGNORE INTO " + EDGE_TABLE + " (value) VALUES (?)";
	private static final String SURFACE_SELECT = "SELECT value FROM %s WHERE id = ?";
	private static final String SURFACE_ID_SELECT = "SELECT id FROM %s WHERE value = ?";
	private static final String SURFACE_INSERT = "INSERT IGNORE INTO %s (value) VALUES (?)";
	private static final String CANDIDATE_SELECT = "SELECT c.concept_id, c.prob_c, c.prob_nc, c.denom_c, c.denom_nc, p.page_title FROM %s c "
			+ "LEFT JOIN page p ON p.page_id = c.concept_id AND p.page_namespace = 0 "
			+ "WHERE c.surface_id = ? ORDER BY c.prob_c DESC, c.prob_nc DESC, c.concept_id LIMIT ?";
	private static final String CANDIDATE_INSERT = "%s INTO %s (surface_id, concept_id, prob_c, prob_nc, denom_c, denom_nc) VALUES (?, ?, ?, ?, ?, ?)";
	private static final String COUNT_UPDATE = "REPLACE INTO " + SURFACE_COUNT_TABLE + " (surface_id, num_concepts, num_links) "
			+ "SELECT ?, (SELECT COUNT(DISTINCT u.concept_id) FROM (SELECT concept_id FROM " + INTERNAL_TABLE + " WHERE surface_id = ? "
			+ "UNION SELECT concept_id FROM " + EXTERNAL_TABLE + " WHERE surface_id = ?) u), "
			+ "(SELECT COALESCE(MAX(denom_c), 0) FROM " + INTERNAL_TABLE + " WHERE surface_id = ?)";
	private static final String COUNT_SELECT = "SELECT surface_id, num_concepts, num_links FROM " + SURFACE_COUNT_TABLE;
	private static final String COUNT_SELECT_ONE = COUNT_SELECT + " WHERE surface_id = ?";

	private transient Connection conn;
	private HashMap<String, Integer> edgeCache;
	private String[] surfaceCache;
	private String surfaceTable = SURFACE_TABLE;

	public W2CSQLDataAccess(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Reads the surface texts from surfaceTable, a table or view of (id, value) rows.
	 */
	public W2CSQLDataAccess(Connection conn, String surfaceTable) {
		this.conn = conn;
		this.surfaceTable = surfaceTable;
	}

	/**
	 * edges maps each lowercased token to its edge id and surfaces holds each surface text at the
	 * index of its id; either may be null to read that table instead.
	 */
	public W2CSQLDataAccess(Connection conn, HashMap<String, Integer> edges, String[] surfaces) {
		this.conn = conn;
		this.edgeCache = edges;
		this.surfaceCache = surfaces;
	}

	public Connection getConnection() {
		return conn;
	}

	private Connection use(Connection c) throws SQLException {
		Connection r = c != null ? c : conn;
		if (r == null) {
			throw new SQLException("The trie has no database connection.");
		}
		return r;
	}

	/**
	 * Edge id of a token, or -1 when the token is no edge of the trie.
	 */
	public Integer mapEdge(String edge, Connection c) throws SQLException {
		if (edgeCache != null) {
			Integer id = edgeCache.get(edge);
			return id == null ? -1 : id;
		}
		PreparedStatement ps = use(c).prepareStatement(EDGE_SELECT);
		try {
			return selectId(ps, edge);
		} finally {
			ps.close();
		}
	}

	/**
	 * Edge id of a token, inserted first when it is new.
	 */
	public int putEdge(String edge, Connection c) throws SQLException {
		int id = putText(edge, EDGE_INSERT, EDGE_SELECT, use(c));
		if (edgeCache != null) {
			edgeCache.put(edge, id);
		}
		return id;
	}

	/**
	 * Id of a surface text, inserted first when it is new.
	 */
	public int putSurface(String surface, Connection c) throws SQLException {
		int id = putText(surface, String.format(SURFACE_INSERT, surfaceTable), String.format(SURFACE_ID_SELECT, surfaceTable), use(c));
		if (surfaceCache != null && id < surfaceCache.length) {
			surfaceCache[id] = surface;
		}
		return id;
	}

	/**
	 * Text of a surface id, or null when there is no such surface.
	 */
	public String getSurface(int surfaceId, Connection c) throws SQLException {
		if (surfaceCache != null && surfaceId >= 0 && surfaceId < surfaceCache.length && surfaceCache[surfaceId] != null) {
			return surfaceCache[surfaceId];
		}
		PreparedStatement ps = use(c).prepareStatement(String.format(SURFACE_SELECT, surfaceTable));
		try {
			ps.setInt(1, surfaceId);
			ResultSet rs = ps.executeQuery();
			String value = rs.next() ? text(rs.getBytes(1)) : null;
			rs.close();
			return value;
		} finally {
			ps.close();
		}
	}

	/**
	 * The candidate concepts of one surface: at most limit rows from the internal links and at
	 * most limit from the external ones (each by probability with case), joined by concept.
	 * Concepts come in the order they were first read. An unknown surface gives an empty list.
	 */
	public ArrayList<W2CSQLCandidate> getCandidates(int surfaceId, int limit, Connection c) throws SQLException {
		Connection cn = use(c);
		String surface = getSurface(surfaceId, cn);
		LinkedHashMap<Integer, W2CSQLCandidate> byConcept = new LinkedHashMap<Integer, W2CSQLCandidate>();
		if (surface == null) {
			return new ArrayList<W2CSQLCandidate>();
		}
		for (int source = 0; source < 2; source++) {
			boolean internal = source == 0;
			PreparedStatement ps = cn.prepareStatement(String.format(CANDIDATE_SELECT, internal ? INTERNAL_TABLE : EXTERNAL_TABLE));
			try {
			ps.setInt(1, surfaceId);
			ps.setInt(2, limit);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int conceptId = rs.getInt("concept_id");
				W2CSQLCandidate cand = byConcept.get(conceptId);
				if (cand == null) {
					cand = new W2CSQLCandidate(surfaceId, surface, conceptId, text(rs.getBytes("page_title")));
					byConcept.put(conceptId, cand);
				}
				Double prob = rs.getObject("prob_c", Double.class);
				Double probLC = rs.getObject("prob_nc", Double.class);
				Integer denom = rs.getObject("denom_c", Integer.class);
				Integer denomLC = rs.getObject("denom_nc", Integer.class);
				if (internal) {
					cand.setInternalProb(prob);
					cand.setInternalProbLC(probLC);
					cand.setInternalDenom(denom);
					cand.setInternalDenomLC(denomLC);
				} else {
					cand.setExternalProb(prob);
					cand.setExternalProbLC(probLC);
					cand.setExternalDenom(denom);
					cand.setExternalDenomLC(denomLC);
				}
			}
			rs.close();
			} finally {
				ps.close();
			}
		}
		return new ArrayList<W2CSQLCandidate>(byConcept.values());
	}

	/**
	 * Stores the link probabilities of a surface to a concept in the internal or external table.
	 * With replace an existing row of the pair is overwritten, otherwise it is kept.
	 */
	public void putCandidate(int surfaceId, int conceptId, boolean internal, Double prob, Double probLC,
			Integer denom, Integer denomLC, boolean replace, Connection c) throws SQLException {
		PreparedStatement ps = use(c).prepareStatement(String.format(CANDIDATE_INSERT,
				replace ? "REPLACE" : "INSERT IGNORE", internal ? INTERNAL_TABLE : EXTERNAL_TABLE));
		try {
			ps.setInt(1, surfaceId);
			ps.setInt(2, conceptId);
			ps.setObject(3, prob, java.sql.Types.DOUBLE);
			ps.setObject(4, probLC, java.sql.Types.DOUBLE);
			ps.setObject(5, denom, java.sql.Types.INTEGER);
			ps.setObject(6, denomLC, java.sql.Types.INTEGER);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Recounts a surface from the candidate tables: its distinct concepts (internal or external)
	 * and its internal links (the denominator with case). Returns {concepts, links}.
	 */
	public long[] updateSurfaceCount(int surfaceId, Connection c) throws SQLException {
		Connection cn = use(c);
		PreparedStatement ps = cn.prepareStatement(COUNT_UPDATE);
		try {
			for (int i = 1; i <= 4; i++) {
				ps.setInt(i, surfaceId);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		ps = cn.prepareStatement(COUNT_SELECT_ONE);
		try {
			ps.setInt(1, surfaceId);
			ResultSet rs = ps.executeQuery();
			long[] counts = rs.next() ? new long[] { rs.getLong(2), rs.getLong(3) } : new long[2];
			rs.close();
			return counts;
		} finally {
			ps.close();
		}
	}

	/**
	 * All rows of the count table: surface id to {concepts, links}.
	 */
	public HashMap<Integer, long[]> loadSurfaceCounts(Connection c) throws SQLException {
		HashMap<Integer, long[]> counts = new HashMap<Integer, long[]>();
		PreparedStatement ps = use(c).prepareStatement(COUNT_SELECT);
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				counts.put(rs.getInt(1), new long[] { rs.getLong(2), rs.getLong(3) });
			}
			rs.close();
		} finally {
			ps.close();
		}
		return counts;
	}

	private static int selectId(PreparedStatement ps, String value) throws SQLException {
		ps.setBytes(1, value.getBytes(StandardCharsets.UTF_8));
		ResultSet rs = ps.executeQuery();
		int id = rs.next() ? rs.getInt(1) : -1;
		rs.close();
		return id;
	}

	private static int putText(String value, String insert, String select, Connection c) throws SQLException {
		PreparedStatement sel = c.prepareStatement(select);
		try {
			int id = selectId(sel, value);
			if (id != -1) {
				return id;
			}
			PreparedStatement ins = c.prepareStatement(insert);
			try {
				ins.setBytes(1, value.getBytes(StandardCharsets.UTF_8));
				ins.executeUpdate();
			} finally {
				ins.close();
			}
			return selectId(sel, value);
		} finally {
			sel.close();
		}
	}

	private static String text(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
