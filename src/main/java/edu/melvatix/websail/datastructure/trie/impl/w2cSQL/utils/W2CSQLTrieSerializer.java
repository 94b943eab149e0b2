package edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils;

import edu.melvatix.websail.datastructure.trie.ds.Node;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLMentionNode;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Writes a W2CSQLTrie as text and rebuilds it. One line per node below the root, in depth-first
 * order: depth (the root's children have 1), edge id, node value ("-" for none) and the surface
 * ids ending at the node, comma separated ("-" for none), all tab separated. The counts of each
 * endpoint are not written; they are read again from w2ctrie_surface_count when the trie is
 * rebuilt, and the rebuilt trie reads its candidates through the given connections.
 */
public class W2CSQLTrieSerializer {
	public static Logger logger = Logger.getLogger(W2CSQLTrieSerializer.class.getName());

	private static final String NONE = "-";

	public static void writeToFile(W2CSQLTrie trie, BufferedWriter out) throws IOException {
		write(trie.getTrie().getRoot(), 0, out);
		out.flush();
	}

	private static void write(Node<Byte, Integer, W2CSQLMentionNode> node, int depth, BufferedWriter out) throws IOException {
		for (Map.Entry<Integer, Node<Byte, Integer, W2CSQLMentionNode>> e : node.getChildren().entrySet()) {
			Node<Byte, Integer, W2CSQLMentionNode> child = e.getValue();
			StringBuilder line = new StringBuilder();
			line.append(depth + 1).append('\t').append(e.getKey()).append('\t');
			line.append(child.getValue() == null ? NONE : child.getValue().toString()).append('\t');
			W2CSQLMentionNode endpoint = child.getEndpoint();
			if (endpoint == null || endpoint.getMentionKeys().isEmpty()) {
				line.append(NONE);
			} else {
				for (int i = 0; i < endpoint.getMentionKeys().size(); i++) {
					line.append(i == 0 ? "" : ",").append(endpoint.getMentionKeys().get(i));
				}
			}
			out.write(line.toString());
			out.newLine();
			write(child, depth + 1, out);
		}
	}

	/**
	 * Rebuilds the trie; its candidates are read through conn on every lookup.
	 */
	public static W2CSQLTrie readFromFile(BufferedReader in, Connection conn) throws IOException, SQLException {
		W2CSQLTrie trie = new W2CSQLTrie(new W2CSQLDataAccess(conn));
		read(in, trie, conn);
		return trie;
	}

	/**
	 * Rebuilds the trie reading surface texts from surfaceTable, with a candidate cache of
	 * cacheSize surfaces that is filled while rebuilding, sqlLimit rows of each source per surface
	 * and query. connPool serves the lookups made without a connection.
	 */
	public static W2CSQLTrie readFromFile(BufferedReader in, Connection conn, Connection[] connPool, String surfaceTable,
			int cacheSize, int sqlLimit) throws IOException, SQLException {
		W2CSQLTrie trie = new W2CSQLTrie(new W2CSQLDataAccess(conn, surfaceTable), connPool, cacheSize, sqlLimit);
		fillCache(trie, read(in, trie, conn), conn);
		return trie;
	}

	/**
	 * As above, with the edge ids (lowercased token to id) and the surface texts (by id) held in
	 * memory instead of being read from their tables.
	 */
	public static W2CSQLTrie readFromFile(BufferedReader in, Connection conn, Connection[] connPool, HashMap<String, Integer> edges,
			String[] surfaces, int cacheSize, int sqlLimit) throws IOException, SQLException {
		W2CSQLTrie trie = new W2CSQLTrie(new W2CSQLDataAccess(conn, edges, surfaces), connPool, cacheSize, sqlLimit);
		fillCache(trie, read(in, trie, conn), conn);
		return trie;
	}

	/**
	 * Reads the node lines into the trie, sets the endpoint counts and returns the endpoints in
	 * file order.
	 */
	private static ArrayList<W2CSQLMentionNode> read(BufferedReader in, W2CSQLTrie trie, Connection conn) throws IOException, SQLException {
		ArrayList<Node<Byte, Integer, W2CSQLMentionNode>> path = new ArrayList<Node<Byte, Integer, W2CSQLMentionNode>>();
		ArrayList<W2CSQLMentionNode> endpoints = new ArrayList<W2CSQLMentionNode>();
		path.add(trie.getTrie().getRoot());
		String line;
		int lineNum = 0;
		while ((line = in.readLine()) != null) {
			lineNum++;
			if (line.isEmpty()) {
				continue;
			}
			String[] parts = line.split("\t");
			if (parts.length != 4) {
				throw new IOException("Line " + lineNum + " of the serialized trie has " + parts.length + " fields, not 4.");
			}
			int depth = Integer.parseInt(parts[0]);
			if (depth < 1 || depth > path.size()) {
				throw new IOException("Line " + lineNum + " of the serialized trie has depth " + depth + " without a parent.");
			}
			Node<Byte, Integer, W2CSQLMentionNode> node = path.get(depth - 1).addChild(Integer.valueOf(parts[1]));
			if (!parts[2].equals(NONE)) {
				node.setValue(Byte.valueOf(parts[2]));
			}
			if (!parts[3].equals(NONE)) {
				W2CSQLMentionNode endpoint = new W2CSQLMentionNode();
				for (String id : parts[3].split(",")) {
					endpoint.addMentionKey(Integer.valueOf(id));
				}
				node.setEndpoint(endpoint);
				endpoints.add(endpoint);
			}
			while (path.size() > depth) {
				path.remove(path.size() - 1);
			}
			path.add(node);
		}
		HashMap<Integer, long[]> counts = trie.getDba().loadSurfaceCounts(conn);
		for (W2CSQLMentionNode endpoint : endpoints) {
			W2CSQLTrie.setCounts(endpoint, counts);
		}
		logger.info("Read " + lineNum + " nodes, " + endpoints.size() + " endpoints");
		return endpoints;
	}

	private static void fillCache(W2CSQLTrie trie, ArrayList<W2CSQLMentionNode> endpoints, Connection conn) throws SQLException {
		for (W2CSQLMentionNode endpoint : endpoints) {
			for (Integer id : endpoint.getMentionKeys()) {
				if (!trie.cacheCandidates(id, conn)) {
					return;
				}
			}
		}
	}
}
