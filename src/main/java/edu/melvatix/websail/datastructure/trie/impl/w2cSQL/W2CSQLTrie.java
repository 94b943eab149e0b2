package edu.melvatix.websail.datastructure.trie.impl.w2cSQL;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import edu.melvatix.websail.datastructure.trie.ds.Node;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.candidateComparators.W2CSQLTrieComparatorImpl;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLDataAccess;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Words-to-concepts trie. Each edge is the id of a lowercased token (w2ctrie_edge_map), and a
 * node where surface forms end holds a W2CSQLMentionNode with the ids of those surfaces (their
 * case variants). The candidate concepts of the surfaces stay in MySQL and are read through the
 * data access (dba), optionally through a cache of at most cacheSize surfaces that keeps sqlLimit
 * candidates of each source per surface.
 * Limits: eachLimit caps the candidates kept per surface form, a global limit those kept in all;
 * the lookups without an each limit use the one limit for both.
 */
public class W2CSQLTrie implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The node structure; its root has no edge and no endpoint.
	 */
	public static class Tree implements Serializable {
		private static final long serialVersionUID = 1L;
		private Node<Byte, Integer, W2CSQLMentionNode> root = new Node<Byte, Integer, W2CSQLMentionNode>();

		public Node<Byte, Integer, W2CSQLMentionNode> getRoot() {
			return root;
		}
	}

	private Tree trie = new Tree();
	private transient W2CSQLDataAccess dba;
	private transient Connection[] connPool;
	private transient Cache<Integer, ArrayList<W2CSQLCandidate>> candidateCache;
	private int sqlLimit = Integer.MAX_VALUE;
	private int cacheSize;
	private final AtomicInteger nextConn = new AtomicInteger();

	public W2CSQLTrie() {
	}

	public W2CSQLTrie(W2CSQLDataAccess dba) {
		this.dba = dba;
	}

	/**
	 * connPool serves the lookups that are given no connection; a cacheSize above 0 keeps the
	 * candidates of that many surfaces, sqlLimit rows of each source per surface.
	 */
	public W2CSQLTrie(W2CSQLDataAccess dba, Connection[] connPool, int cacheSize, int sqlLimit) {
		this.dba = dba;
		this.connPool = connPool;
		if (sqlLimit > 0) {
			this.sqlLimit = sqlLimit;
		}
		if (cacheSize > 0) {
			this.cacheSize = cacheSize;
			this.candidateCache = CacheBuilder.newBuilder().maximumSize(cacheSize).build();
		}
	}

	public Tree getTrie() {
		return trie;
	}

	public W2CSQLDataAccess getDba() {
		return dba;
	}

	public void setDba(W2CSQLDataAccess dba) {
		this.dba = dba;
	}

	/**
	 * Adds the path of a surface: one edge id per token, with the node values to set along it
	 * (null leaves a value as it is), and records the surface id at the endpoint.
	 */
	public synchronized W2CSQLMentionNode addMentionFromDB(Integer[] edgeIds, Byte[] nodes, Integer surfaceId) {
		Node<Byte, Integer, W2CSQLMentionNode> node = trie.getRoot();
		for (int i = 0; i < edgeIds.length; i++) {
			node = node.addChild(edgeIds[i]);
			if (nodes != null && i < nodes.length && nodes[i] != null) {
				node.setValue(nodes[i]);
			}
		}
		W2CSQLMentionNode endpoint = node.getEndpoint();
		if (endpoint == null) {
			endpoint = new W2CSQLMentionNode();
			node.setEndpoint(endpoint);
		}
		endpoint.addMentionKey(surfaceId);
		return endpoint;
	}

	/**
	 * Adds a surface (its tokens and text) with one candidate concept to the tables and the trie.
	 * The internal pair of probabilities and denominators goes to the internal table and the
	 * external pair to the external one, each only when its probability is given.
	 * @param replace overwrite a stored row of the same surface and concept instead of keeping it
	 * @param lowercase store the surface text lowercased
	 * @param updateCount recount the surface's concepts and links and set them on its endpoint
	 */
	public void addCandidate(String[] tokens, String surface, Integer conceptId,
			Double internalProb, Double internalProbLC, Double externalProb, Double externalProbLC,
			Integer internalDenom, Integer internalDenomLC, Integer externalDenom, Integer externalDenomLC,
			boolean replace, boolean lowercase, boolean updateCount) throws SQLException {
		Connection conn = nextConnection();
		synchronized (conn) {
			Integer[] edgeIds = new Integer[tokens.length];
			for (int i = 0; i < tokens.length; i++) {
				edgeIds[i] = dba.putEdge(tokens[i].toLowerCase(), conn);
			}
			int surfaceId = dba.putSurface(lowercase ? surface.toLowerCase() : surface, conn);
			W2CSQLMentionNode endpoint = addMentionFromDB(edgeIds, null, surfaceId);
			if (internalProb != null || internalProbLC != null) {
				dba.putCandidate(surfaceId, conceptId, true, internalProb, internalProbLC, internalDenom, internalDenomLC, replace, conn);
			}
			if (externalProb != null || externalProbLC != null) {
				dba.putCandidate(surfaceId, conceptId, false, externalProb, externalProbLC, externalDenom, externalDenomLC, replace, conn);
			}
			if (candidateCache != null) {
				candidateCache.invalidate(surfaceId);
			}
			if (updateCount) {
				dba.updateSurfaceCount(surfaceId, conn);
				HashMap<Integer, long[]> counts = new HashMap<Integer, long[]>();
				for (Integer id : endpoint.getMentionKeys()) {
					counts.put(id, dba.updateSurfaceCount(id, conn));
				}
				setCounts(endpoint, counts);
			}
		}
	}

	/**
	 * Sets the endpoint's counts to the sums over its surfaces.
	 */
	public static void setCounts(W2CSQLMentionNode endpoint, HashMap<Integer, long[]> counts) {
		long concepts = 0;
		long links = 0;
		for (Integer id : endpoint.getMentionKeys()) {
			long[] c = counts.get(id);
			if (c != null) {
				concepts += c[0];
				links += c[1];
			}
		}
		endpoint.setNumberOfConcepts((int) concepts);
		endpoint.setNumberOfLinks(links);
	}

	/**
	 * The endpoint reached by the words (lowercased), or null when they are no surface.
	 */
	public W2CSQLMentionNode getEndpoint(String[] words, Connection conn) throws SQLException {
		Node<Byte, Integer, W2CSQLMentionNode> node = trie.getRoot();
		for (String w : words) {
			Integer edgeId = dba.mapEdge(w.toLowerCase(), conn);
			synchronized (this) {
				node = (edgeId == null || edgeId == -1) ? null : node.getChild(edgeId);
			}
			if (node == null) {
				return null;
			}
		}
		return node == trie.getRoot() ? null : node.getEndpoint();
	}

	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates(String words[], int limit) throws SQLException {
		Connection conn = nextConnection();
		synchronized (conn) {
			return getAllCandidates(words, limit, conn);
		}
	}

	/**
	 * The best candidates of the surface the words spell, at most limit in all, keyed by surface
	 * form; empty when the words are no surface.
	 */
	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates(String words[], int limit, Connection conn) throws SQLException {
		W2CSQLMentionNode endpoint = getEndpoint(words, conn);
		if (endpoint == null) {
			return new HashMap<String, TreeSet<W2CSQLCandidate>>();
		}
		return getCandidates(endpoint.getMentionKeys(), null, limit, limit, conn);
	}

	/**
	 * The best candidates of the given surface ids, at most limit in all, keyed by surface form.
	 */
	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates(Integer surfaceIds[], int limit, Connection conn) throws SQLException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Collections.addAll(ids, surfaceIds);
		return getCandidates(ids, null, limit, limit, conn);
	}

	/**
	 * The best candidates (at most limit) of the one surface form, with its case, that the tokens
	 * spell; null when the trie has no such surface.
	 */
	public TreeSet<W2CSQLCandidate> getCandidateSet(String[] surfaceFormTokens, String surfaceForm, int limit) throws SQLException {
		Connection conn = nextConnection();
		synchronized (conn) {
			W2CSQLMentionNode endpoint = getEndpoint(surfaceFormTokens, conn);
			if (endpoint == null) {
				return null;
			}
			for (Integer id : endpoint.getMentionKeys()) {
				if (surfaceForm.equals(dba.getSurface(id, conn))) {
					return getCandidates(Collections.singletonList(id), null, limit, limit, conn)
							.getOrDefault(surfaceForm, new TreeSet<W2CSQLCandidate>());
				}
			}
			return null;
		}
	}

	public ArrayList<W2CSQLTrieMaximalMatch> getMaximalMatchingCandidates(String words[], W2CSQLTrieComparatorImpl comparator,
			int limit, int gLimit) throws SQLException {
		Connection conn = nextConnection();
		synchronized (conn) {
			return getMaximalMatchingCandidates(words, comparator, limit, gLimit, conn);
		}
	}

	/**
	 * Scans the words left to right and takes, at each position, the longest run that is a
	 * surface; the scan goes on after it, or one word further when none starts there. Each match
	 * keeps at most limit candidates per surface form and gLimit in all, ranked by the comparator
	 * (the default ranking when it is null).
	 */
	public ArrayList<W2CSQLTrieMaximalMatch> getMaximalMatchingCandidates(String words[], W2CSQLTrieComparatorImpl comparator,
			int limit, int gLimit, Connection conn) throws SQLException {
		ArrayList<W2CSQLTrieMaximalMatch> matches = new ArrayList<W2CSQLTrieMaximalMatch>();
		Integer[] edgeIds = new Integer[words.length];
		for (int i = 0; i < words.length; i++) {
			edgeIds[i] = dba.mapEdge(words[i].toLowerCase(), conn);
		}
		int start = 0;
		while (start < words.length) {
			Node<Byte, Integer, W2CSQLMentionNode> node = trie.getRoot();
			W2CSQLMentionNode longest = null;
			int end = -1;
			for (int i = start; i < words.length; i++) {
				synchronized (this) {
					node = (edgeIds[i] == null || edgeIds[i] == -1) ? null : node.getChild(edgeIds[i]);
				}
				if (node == null) {
					break;
				}
				if (node.getEndpoint() != null) {
					longest = node.getEndpoint();
					end = i + 1;
				}
			}
			if (longest == null) {
				start++;
				continue;
			}
			matches.add(new W2CSQLTrieMaximalMatch(start, end, getCandidates(longest.getMentionKeys(), comparator, limit, gLimit, conn)));
			start = end;
		}
		return matches;
	}

	/**
	 * Ranks the candidates of each surface, keeps the best eachLimit of each and then the best
	 * globalLimit of those, and groups them by surface text.
	 */
	protected HashMap<String, TreeSet<W2CSQLCandidate>> getCandidates(List<Integer> surfaceIds, Comparator<W2CSQLCandidate> comparator,
			int eachLimit, int globalLimit, Connection conn) throws SQLException {
		final Comparator<W2CSQLCandidate> order = comparator != null ? comparator : new W2CSQLTrieComparatorImpl();
		ArrayList<W2CSQLCandidate> kept = new ArrayList<W2CSQLCandidate>();
		for (Integer id : surfaceIds) {
			ArrayList<W2CSQLCandidate> candidates = new ArrayList<W2CSQLCandidate>(loadCandidates(id, conn));
			Collections.sort(candidates, order);
			kept.addAll(candidates.subList(0, Math.max(0, Math.min(eachLimit, candidates.size()))));
		}
		Collections.sort(kept, order);
		HashMap<String, TreeSet<W2CSQLCandidate>> result = new HashMap<String, TreeSet<W2CSQLCandidate>>();
		for (int i = 0; i < kept.size() && i < globalLimit; i++) {
			W2CSQLCandidate c = kept.get(i);
			TreeSet<W2CSQLCandidate> set = result.get(c.getSurface());
			if (set == null) {
				set = new TreeSet<W2CSQLCandidate>(order);
				result.put(c.getSurface(), set);
			}
			set.add(c);
		}
		return result;
	}

	/**
	 * Reads the candidates of a surface into the cache; false when there is no cache or it is
	 * full.
	 */
	public boolean cacheCandidates(Integer surfaceId, Connection conn) throws SQLException {
		if (candidateCache == null || candidateCache.size() >= cacheSize) {
			return false;
		}
		loadCandidates(surfaceId, conn);
		return true;
	}

	private ArrayList<W2CSQLCandidate> loadCandidates(final Integer surfaceId, final Connection conn) throws SQLException {
		if (candidateCache == null) {
			return dba.getCandidates(surfaceId, sqlLimit, conn);
		}
		try {
			return candidateCache.get(surfaceId, () -> dba.getCandidates(surfaceId, sqlLimit, conn));
		} catch (ExecutionException e) {
			throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e.getCause());
		}
	}

	/**
	 * A connection of the pool, taken in turn, or the data access's own one. Callers lock it while
	 * they use it.
	 */
	private Connection nextConnection() throws SQLException {
		if (connPool != null && connPool.length > 0) {
			return connPool[Math.floorMod(nextConn.getAndIncrement(), connPool.length)];
		}
		Connection conn = dba == null ? null : dba.getConnection();
		if (conn == null) {
			throw new SQLException("The trie has no database connection.");
		}
		return conn;
	}
}
