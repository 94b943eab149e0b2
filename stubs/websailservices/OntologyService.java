/*
 * Stand-in for the project's ontology web service, which is not part of this code base: a small
 * HTTP server on 127.0.0.1 at ontology.service.port of ./config/ontology.config that answers
 * WebServiceDbpOntologyAdapter's requests from the local ontology files (owlFile and
 * instanceFile of the same settings), read through LocalDbpOntologyAdapter. Replies are JSON.
 * Runs until the process is ended.
 */
package websailservices;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.websail.el.adapter.dbpOntology.LocalDbpOntologyAdapter;
import edu.melvatix.websail.el.adapter.dbpOntology.WebServiceDbpOntologyAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.function.Function;

/**
 * Serves ontology lookups over HTTP on the loopback interface: each path hands the request's query
 * parameters to a call on the local ontology adapter and sends the result as JSON, or status 400
 * with the exception text when that call throws. main reads the port from the web-service
 * adapter's config file, then starts the server.
 */
public class OntologyService {

	public static HttpServer start(int port) throws IOException {
		final LocalDbpOntologyAdapter local = LocalDbpOntologyAdapter.getInstance();
		final Gson gson = new Gson();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		context(server, gson, "/paths", q -> local.getPaths(q.get("title")));
		context(server, gson, "/leafClasses", q -> local.getLeafClasses());
		context(server, gson, "/instances", q -> local.getInstancesInClass(q.get("class")));
		context(server, gson, "/subclasses", q -> {
			OntologyClass c = local.getOntologyClass(q.get("class"));
			return c == null ? new LinkedHashSet<String>() : c.getSubClasses();
		});
		context(server, gson, "/classes", q -> {
			ArrayList<WebServiceDbpOntologyAdapter.ClassRecord> records =
					new ArrayList<WebServiceDbpOntologyAdapter.ClassRecord>();
			for (OntologyClass c : local.getOntologyClasses().values()) {
				WebServiceDbpOntologyAdapter.ClassRecord rec = new WebServiceDbpOntologyAdapter.ClassRecord();
				rec.name = c.getName();
				rec.subClasses.addAll(c.getSubClasses());
				rec.parentClasses.addAll(c.getParentClasses());
				rec.leafInstances.addAll(c.getLeafInstances());
				records.add(rec);
			}
			return records;
		});
		server.start();
		return server;
	}

	private static void context(HttpServer server, Gson gson, String path,
			Function<java.util.HashMap<String, String>, Object> answer) {
		server.createContext(path, exchange -> {
			try {
				ServiceUtil.send(exchange, 200, gson.toJson(answer.apply(ServiceUtil.query(exchange))));
			} catch (RuntimeException e) {
				ServiceUtil.send(exchange, 400, gson.toJson(e.toString()));
			}
		});
	}

	public static void main(String[] args) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(WebServiceDbpOntologyAdapter.CONFIG_FILE)) {
			p.load(in);
		}
		int port = Integer.parseInt(p.getProperty("ontology.service.port"));
		start(port);
		System.out.println("Ontology service on 127.0.0.1:" + port);
	}
}
