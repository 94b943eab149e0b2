/*
 * Stand-in for the project's trie web service, which is not part of this code base: a small HTTP
 * server on 127.0.0.1 (port 8080 unless given; the code's host trie-service.example points here
 * through stubs/hosts) that answers W2CSQLWebServiceTrie's two requests from the local trie of
 * ./config/pipeline/trie.config (the serialized trie and its MariaDB tables), as JSON:
 *   /websailtrie/trie/maximalMatching/{words}/limit/{l}/glimit/{g}  -> list of maximal matches
 *   /websailtrie/trie/getCandidates/{words}/topCandidatesLimit/{l}  -> candidates by surface
 * Runs until the process is ended: java websailservices.TrieService [port] [trie config]
 */
package websailservices;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourceLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Properties;

public class TrieService {

	public static HttpServer start(int port, String trieConfigFile) throws Exception {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(trieConfigFile)) {
			config.load(in);
		}
		final Connection conn = PipelineEnvResourceLoader.connectTrieDB(config);
		final W2CSQLTrie trie = PipelineEnvResourceLoader.loadTrie(conn, config);
		final Gson gson = new Gson();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/websailtrie/trie/", exchange -> {
			// path: /websailtrie/trie/{request}/{words}/{name}/{value}[/{name}/{value}]
			String[] parts = exchange.getRequestURI().getRawPath().split("/");
			try {
				if (parts.length < 7) {
					ServiceUtil.send(exchange, 404, "unknown request");
					return;
				}
				// the client encodes the words as ISO-8859-1 after writing '+' as "%2B"
				String text = URLDecoder.decode(parts[4], "ISO-8859-1").replace("%2B", "+");
				String[] words = text.split(" ");
				int limit = Integer.parseInt(parts[6]);
				String body;
				synchronized (conn) {
					if (parts[3].equals("maximalMatching") && parts.length >= 9) {
						body = gson.toJson(trie.getMaximalMatchingCandidates(words, null, limit,
								Integer.parseInt(parts[8]), conn));
					} else if (parts[3].equals("getCandidates")) {
						body = gson.toJson(trie.getAllCandidates(words, limit, conn));
					} else {
						ServiceUtil.send(exchange, 404, "unknown request");
						return;
					}
				}
				ServiceUtil.send(exchange, 200, body);
			} catch (Exception e) {
				ServiceUtil.send(exchange, 500, String.valueOf(e));
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String config = args.length > 1 ? args[1] : "./config/pipeline/trie.config";
		start(port, config);
		System.out.println("Trie service on 127.0.0.1:" + port);
	}
}
