/*
 * Stand-in for the project's relatedness (SR) web service, which is not part of this code base:
 * a small HTTP server on 127.0.0.1 at sr.service.port of ./config/sr.config that answers
 * WebServiceWikiSRAdapter's requests from the local SemanticRelatedness files (mwsr.dat and
 * mwsrQuantiles.txt) in sr.service.dataDirectory, read through DiskWikiSRAdapter.
 * GET /sr?lang=L&id=P[&targets=a,b,c] gives "id TAB relatedness" lines, or 404 for an unknown
 * concept. Runs until the process is ended.
 */
package websailservices;

import com.sun.net.httpserver.HttpServer;

import edu.melvatix.websail.el.adapter.sr.DiskWikiSRAdapter;
import edu.melvatix.websail.el.adapter.sr.WebServiceWikiSRAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import pulse.util.SemanticRelatedness;

public class SRService {

	public static HttpServer start(int port, String dataDirectory) throws IOException {
		final DiskWikiSRAdapter sr = new DiskWikiSRAdapter(dataDirectory);
		sr.init();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sr", exchange -> {
			try {
				HashMap<String, String> q = ServiceUtil.query(exchange);
				SemanticRelatedness.Postings p = sr.getSRPostings(Integer.parseInt(q.get("lang")),
						Integer.parseInt(q.get("id")));
				if (p == null) {
					ServiceUtil.send(exchange, 404, "unknown concept\n");
					return;
				}
				int[] targets = null;
				if (q.containsKey("targets") && q.get("targets").length() > 0) {
					targets = Arrays.stream(q.get("targets").split(",")).mapToInt(Integer::parseInt).sorted().toArray();
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < p.ids.length; i++) {
					if (targets == null || Arrays.binarySearch(targets, p.ids[i]) >= 0) {
						sb.append(p.ids[i]).append('\t').append(p.rels[i]).append('\n');
					}
				}
				ServiceUtil.send(exchange, 200, sb.toString());
			} catch (RuntimeException e) {
				ServiceUtil.send(exchange, 400, e + "\n");
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(WebServiceWikiSRAdapter.CONFIG_FILE)) {
			p.load(in);
		}
		int port = Integer.parseInt(p.getProperty("sr.service.port"));
		start(port, p.getProperty("sr.service.dataDirectory"));
		System.out.println("SR service on 127.0.0.1:" + port);
	}
}
