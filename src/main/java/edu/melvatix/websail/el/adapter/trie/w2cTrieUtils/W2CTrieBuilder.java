/*
 * Fills a W2CSQLTrie from one of two sources. loadTrieWithDataFromDB streams surface forms joined
 * with the internal candidate table, maps each lowercased space-separated word to a numeric edge
 * id kept in the edge table and in the caller's map, and adds each mention as a path of edge ids.
 * loadTrieWithNormalizedGoogleResource reads a tab-separated anchor file, tokenizes each link text
 * and adds a candidate whose probabilities and denominators fill slots chosen by the source. URLs
 * missing from the page map are logged to a local file.
 */
package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.words2concepts.W2CConstants;
import edu.melvatix.websail.el.wikifier.text.tokenizer.LuceneStandardTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class W2CTrieBuilder {
	static final String version = "v2";

	final static String EDGE_MAP_TABLE = "w2ctrie_edge_map";
	final static String SURFACE_FORM_TABLE = "w2ctrie_surface_forms_map";
	final static String SURFACE_COUNT_TABLE = "w2ctrie_surface_count";
	private final static Double CANDIDATE_PROB_THRESHOLD = 0d;
	/**
	 * INSERT IGNORE leaves an existing row untouched and reports no id, so putEdge selects again
	 * to learn it.
	 */
	private final static String EDGE_INSERT_QUERY = "INSERT IGNORE INTO w2ctrie_edge_map (`value`) VALUES (?)";
	private final static String EDGE_SELECT_QUERY = "SELECT * FROM w2ctrie_edge_map WHERE value  = ?";

	public static void loadTrieWithDataFromDB(Connection streamConn, Connection conn,
			W2CSQLTrie root,HashMap<String, Integer> edgeKeyValueMap) throws SQLException, IOException {
		// Prepared once and reused for every new edge; edge writes go on conn because streamConn
		// is busy streaming mentions.
		PreparedStatement edgeInsertPS = conn.prepareStatement(EDGE_INSERT_QUERY);
		PreparedStatement edgeSelectPS = conn.prepareStatement(EDGE_SELECT_QUERY);
		HashMap<Integer, String> uniqueMentions = new HashMap<Integer, String>();
		// Only the internal source is loaded here; loadMentions keeps the first text seen for each
		// id.
		loadMentions("internal", uniqueMentions, streamConn);
		long totalEdges = 0;
		int numMentions = 0;
		for (Map.Entry<Integer, String> e : uniqueMentions.entrySet()) {
			Integer surfaceID = e.getKey();
			String surfaceText = e.getValue();
			String[] edges = surfaceText.split(" ");
			Integer[] edgeIds = new Integer[edges.length];
			for (int i = 0; i < edges.length; i++) {
				// get edge id
				int id;
				// The caller's map persists across calls, so a word seen before skips the database
				// round trip; keys are lowercased, so "Paris" and "paris" share one id.
				if (!edgeKeyValueMap.containsKey(edges[i].toLowerCase())) {
					id = putEdge(edges[i].toLowerCase(), edgeInsertPS, edgeSelectPS);
					edgeKeyValueMap.put(edges[i].toLowerCase(), id);
				} else
					id = edgeKeyValueMap.get(edges[i].toLowerCase());
				edgeIds[i] = id;
			}
			totalEdges += edges.length;
			// One node slot per edge, all null.
			Byte[] nodes = new Byte[edges.length];
			for (int i = 0; i < nodes.length; i++)
				nodes[i] = null;
			root.addMentionFromDB(edgeIds, nodes, surfaceID);

			numMentions++;
			// Progress: every 10,000 mentions prints the count, with a newline every 100,000.
			if (numMentions % 10000 == 0) {
				System.out.print(numMentions + "... ");
				if (numMentions % 100000 == 0)
					System.out.print("\n");
			}
		}
		System.out.println("\nTotal edges = " + totalEdges);
		edgeInsertPS.close();
		edgeSelectPS.close();

	}

	private static void loadMentions(String source,
			HashMap<Integer, String> uniqueMentions, Connection streamConn)
			throws SQLException, UnsupportedEncodingException {
		String q = "SELECT s.id , s.value  from " + SURFACE_FORM_TABLE
				+ " s "
				+ ", w2ctrie_internal_url_candidate internal "
				+ "WHERE s.id = internal.surface_id ";
		// Only "external", in any case, switches to the external table and keeps rows with
		// denom_nc above 10; any other source uses the internal query.
		if (source.equalsIgnoreCase("external"))
			q = "SELECT s.id , s.value  from "
					+ SURFACE_FORM_TABLE
					+ " s "
					+ ", w2ctrie_external_url_candidate external "
					+ "WHERE s.id = external.surface_id AND external.denom_nc > 10";
		PreparedStatement allMentionsPS = streamConn.prepareStatement(q,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		// With a forward-only, read-only statement, Integer.MIN_VALUE is the MySQL Connector/J
		// signal to stream rows one by one instead of loading the whole result; that connection
		// cannot run another query until the result is read.
		allMentionsPS.setFetchSize(Integer.MIN_VALUE);
		ResultSet allMentionsRS = allMentionsPS.executeQuery();

		int numMentions = 0;

		while (allMentionsRS.next()) {
			Integer surfaceID = allMentionsRS.getInt("id");
			// The value column is read as raw bytes and decoded as UTF-8.
			String surfaceText = new String(allMentionsRS.getBytes("value"),"UTF-8");

			if (!uniqueMentions.containsKey(surfaceID))
				uniqueMentions.put(surfaceID, surfaceText);
			numMentions++;
			if (numMentions % 10000 == 0) {
				System.out.print(numMentions + "... ");
				if (numMentions % 100000 == 0)
					System.out.print("\n");

			}
		}
		allMentionsPS.close();
		allMentionsRS.close();

		System.out.println("Num mentions =" + numMentions);
	}

	private static int putEdge(String edgeValue, PreparedStatement edgeInsertPS,
			PreparedStatement edgeSelectPS) throws SQLException, UnsupportedEncodingException {
		// -1 means not found; if the select returns several rows, the last id wins.
		int id = -1;
		edgeSelectPS.setBytes(1,edgeValue.getBytes("UTF-8"));
		ResultSet rs = edgeSelectPS.executeQuery();
		while (rs.next()) {
			id = rs.getInt("id");
		}
		rs.close();
		// After the insert the row is re-selected, and rs.next() is expected to find it.
		if (id == -1) {
			edgeInsertPS.setBytes(1, edgeValue.getBytes("UTF-8"));
			edgeInsertPS.execute();
			edgeSelectPS.setBytes(1, edgeValue.getBytes("UTF-8"));
			rs = edgeSelectPS.executeQuery();
			rs.next();
			id = rs.getInt("id");
			rs.close();
		}

		return id;
	}

	public static void loadTrieWithNormalizedGoogleResource(W2CSQLTrie root,
			Hashtable<String, Integer> wikiPageIdMap,
			String googleAnchorTagResourceFile,Byte source, boolean probThresholdset)
			throws IOException, SQLException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(googleAnchorTagResourceFile), "UTF-8"));
		String line = "";
		LuceneStandardTokenizer tokenizer = new LuceneStandardTokenizer();
		int lineNum = 0;
		BufferedWriter out = new BufferedWriter(new FileWriter(new File(
				"notFoundIDList")));
		int numUpdatesInTransaction = 0;
		try {
		while ((line = in.readLine()) != null) {

			lineNum++;
			if (lineNum % 1000 == 0) {
				System.out.print(lineNum + "...");
			}

			// Fields: 0 lowercased text, 1 link text, 2 lowercase prob, 3 prob, 4 URL, 5 and 6
			// "DENOM:"-prefixed counts. Example: "DENOM:37" splits to ["", "37"], giving 37. A
			// line with fewer than seven fields throws and ends the read.
			String[] parts = line.split("\t");
			String linkTextLC = parts[0];
			String linkText = parts[1];
			Double probLC = Double.valueOf(parts[2]);
			Double prob = Double.valueOf(parts[3]);
			String URL = parts[4];
			Integer denomLC = Integer.valueOf(parts[5].split("DENOM:")[1]);
			Integer denom = Integer.valueOf(parts[6].split("DENOM:")[1]);

			if (linkText.equalsIgnoreCase(""))
				continue;
			prob = Double.valueOf(parts[3]);
			// CANDIDATE_PROB_THRESHOLD is 0, so only negative probabilities are dropped, and only
			// when probThresholdset is true.
			if (probThresholdset && prob < CANDIDATE_PROB_THRESHOLD)
				continue;
			if (wikiPageIdMap.containsKey(URL)) {
				Integer pageID = wikiPageIdMap.get(URL);
				// Link texts of 45 characters or more are skipped without being logged.
				if (linkText.length() < 45) {
					tokenizer.initialize(linkText);
					String sentence = Tokenizer.convertTokensToString(tokenizer
							.getAllTokens());
					if (!sentence.equalsIgnoreCase("")) {
						// INTERNAL_LINKS puts prob/probLC and denom/denomLC in the first pair of
						// slots; any other source puts them in the second pair.
						if (source == W2CConstants.INTERNAL_LINKS){
							root.addCandidate(
									sentence.split(" "), sentence, pageID,
									prob, probLC, null, null,
									denom, denomLC, null, null, false, false, true);
						}
						else {
							root.addCandidate(
									sentence.split(" "), sentence, pageID, null,
									null, prob, probLC, null, null, denom,
									denomLC, false, false,true);
						}
					}
					// Counts every short link text with a known URL, including those whose
					// tokenization came out empty.
					numUpdatesInTransaction++;
					if (numUpdatesInTransaction % 100000 == 0) {
						System.out.println("\nFinish batch .. "
								+ numUpdatesInTransaction);

					}

				}
			} else
				out.write("INFO: Not found page in map :" + URL + "\n");

		}
		} finally {
			// Both the input reader and the not-found log are closed even when a malformed line
			// throws.
			in.close();
			out.close();
		}
		System.out.println("done reading tree.");
	}

}
