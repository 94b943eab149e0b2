/*
 * Answers ontology queries by HTTP GETs against a configured service, decoding each JSON body with
 * Gson into the type its override returns. Path, leaf-class, instance and subclass queries go to
 * the service on every call. The class graph is fetched once into a store by getDbp, and the three
 * class lookups read from that store. The process shares one instance, which holds the base URL
 * and the cached store.
 */
package edu.melvatix.websail.el.adapter.dbpOntology;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.Ontology;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.OntologyClass;
import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Ontology read from the ontology web service at ontology.service.host and ontology.service.port
 * of ./config/ontology.config. It answers JSON: GET /paths?title=T, /leafClasses,
 * /instances?class=C, /subclasses?class=C, and /classes (every class with its sub- and parent
 * classes and leaf instances). The class graph is fetched once, on first need, and kept.
 * Process-wide singleton.
 */
public class WebServiceDbpOntologyAdapter extends DbpOntologyAdapter {
	public static final String CONFIG_FILE = "./config/ontology.config";
	
	/**
	 * Null until the first getInstance call, then shared by all callers.
	 */
	static WebServiceDbpOntologyAdapter adapter;
	
	/** One class as the service sends it. */
	public static class ClassRecord {
		public String name;
		/**
		 * Gson builds records through the implicit no-arg constructor, so a list missing from the
		 * JSON stays empty rather than null.
		 */
		public ArrayList<String> subClasses = new ArrayList<String>();
		public ArrayList<String> parentClasses = new ArrayList<String>();
		public ArrayList<String> leafInstances = new ArrayList<String>();
	}
	
	private final String baseUrl;
	private final Gson gson = new Gson();
	private WebSailDbpStore<OntGenOntologyClass> dbp;
	
	private WebServiceDbpOntologyAdapter() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + CONFIG_FILE, e);
		}
		baseUrl = "http://" + p.getProperty("ontology.service.host", "127.0.0.1") + ":"
				+ p.getProperty("ontology.service.port");
	}
	
	public static WebServiceDbpOntologyAdapter getInstance() {
		// The outer check skips the lock once the instance exists; the inner one keeps two threads
		// that both saw null from building two instances.
		if (adapter == null) {
			synchronized (WebServiceDbpOntologyAdapter.class) {
				if (adapter == null) {
					adapter = new WebServiceDbpOntologyAdapter();
				}
			}
		}
		return adapter;
	}
	
	private <R> R get(String path, Type type) {
		try {
			// Each request opens its own connection, and the disconnect in finally releases it
			// whether decoding succeeds or throws.
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Ontology service answered " + conn.getResponseCode() + " for " + path);
				}
				try (Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
					return gson.fromJson(r, type);
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure or non-200 answer reaches callers unchecked, so the overrides need
			// no throws clause.
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Form-encodes query values in UTF-8, so a title like Albert Einstein is sent as
	 * Albert+Einstein.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
	
	@Override
	public ArrayList<ArrayList<String>> getPaths(String title) {
		return get("/paths?title=" + enc(title), new TypeToken<ArrayList<ArrayList<String>>>(){}.getType());
	}
	
	@Override
	public ArrayList<String> getLeafClasses() {
		return get("/leafClasses", new TypeToken<ArrayList<String>>(){}.getType());
	}
	
	@Override
	public ArrayList<String> getInstancesInClass(String className) {
		return get("/instances?class=" + enc(className), new TypeToken<ArrayList<String>>(){}.getType());
	}
	
	@Override
	public Set<String> getSubclasses(String className) {
		return get("/subclasses?class=" + enc(className), new TypeToken<LinkedHashSet<String>>(){}.getType());
	}
	
	/**
	 * The class graph of the service as a store of its own.
	 */
	@Override
	public synchronized WebSailDbpStore<? extends OntGenOntologyClass> getDbp() {
		if (dbp == null) {
			// The synchronized method lets only one thread build the graph; if the fetch throws,
			// dbp stays null and the next call tries again.
			ArrayList<ClassRecord> records = get("/classes", new TypeToken<ArrayList<ClassRecord>>(){}.getType());
			Ontology<OntGenOntologyClass> ontology = new Ontology<OntGenOntologyClass>();
			for (ClassRecord rec : records) {
				OntGenOntologyClass c = new OntGenOntologyClass();
				c.setName(rec.name);
				c.getSubClasses().addAll(rec.subClasses);
				c.getParentClasses().addAll(rec.parentClasses);
				c.getLeafInstances().addAll(rec.leafInstances);
				// Classes are keyed by name, so a later record with the same name replaces an
				// earlier one.
				ontology.getOntologyClasses().put(rec.name, c);
			}
			WebSailDbpStore<OntGenOntologyClass> store = new WebSailDbpStore<OntGenOntologyClass>();
			store.loadFromOntology(ontology);
			// Assigned only after loading completes, so no caller sees a half-built store.
			dbp = store;
		}
		return dbp;
	}
	
	@Override
	public HashMap<String, ? extends OntologyClass> getOntologyClasses() {
		// Each of these lookups goes through getDbp, so the first one triggers the /classes fetch.
		return getDbp().getOntology().getOntologyClasses();
	}
	
	@Override
	public Set<String> getOntologClassNames() {
		return getDbp().getOntology().getOntologyClasses().keySet();
	}
	
	@Override
	public OntologyClass getOntologyClass(String className) {
		// Null when no class has this name.
		return getDbp().getOntology().getOntologyClasses().get(className);
	}
}
