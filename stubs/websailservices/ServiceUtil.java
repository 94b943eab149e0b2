/*
 * Part of the stand-ins for the project's SR and ontology web services (see SRService and
 * OntologyService): query parsing and replies.
 */
package websailservices;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Decodes query pairs, skipping any without '=' and keeping the last of repeated keys, and sends
 * UTF-8 bodies with their byte length.
 */
class ServiceUtil {

	static HashMap<String, String> query(HttpExchange exchange) {
		HashMap<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq < 0) continue;
			q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
