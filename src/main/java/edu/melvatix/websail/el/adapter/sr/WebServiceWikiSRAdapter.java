package edu.melvatix.websail.el.adapter.sr;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import pulse.util.SemanticRelatedness;

/**
 * Relatedness asked from the SR web service whose host and port are sr.service.host and
 * sr.service.port of ./config/sr.config. GET /sr?lang=L&id=P answers one "id TAB relatedness"
 * line per related concept, ids ascending, or 404 for an unknown concept; with &targets=a,b,c
 * only those ids are sent back.
 */
public class WebServiceWikiSRAdapter extends WikiSRAdapter {
	public static final String CONFIG_FILE = "./config/sr.config";
	
	private String baseUrl;
	private int timeoutMillis = 10000;
	
	public WebServiceWikiSRAdapter() {
		init();
	}
	
	/**
	 * (Re)reads the service address from the settings.
	 */
	@Override
	public void init() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + CONFIG_FILE, e);
		}
		baseUrl = "http://" + p.getProperty("sr.service.host", "127.0.0.1") + ":"
				+ p.getProperty("sr.service.port") + "/sr";
		timeoutMillis = Integer.parseInt(p.getProperty("sr.service.timeoutMillis", "10000"));
	}
	
	@Override
	public SemanticRelatedness.Postings getSRPostings(int langId, int pageId) throws IOException {
		return query(baseUrl + "?lang=" + langId + "&id=" + pageId);
	}
	
	/**
	 * Only the targets' relatedness comes over the wire.
	 */
	@Override
	public SemanticRelatedness.Postings getSRPostings(int langId, int pageId, int[] sortedTargets) throws IOException {
		if (sortedTargets == null) {
			return getSRPostings(langId, pageId);
		}
		StringBuilder sb = new StringBuilder(baseUrl + "?lang=" + langId + "&id=" + pageId + "&targets=");
		for (int i = 0; i < sortedTargets.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(sortedTargets[i]);
		}
		return query(sb.toString());
	}
	
	/**
	 * Null for an unknown concept.
	 */
	private SemanticRelatedness.Postings query(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMillis);
		conn.setReadTimeout(timeoutMillis);
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("SR service answered " + code + " for " + url);
			}
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) lines.add(line);
			}
			br.close();
			SemanticRelatedness.Postings p = new SemanticRelatedness.Postings();
			p.ids = new int[lines.size()];
			p.rels = new double[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				String[] f = lines.get(i).split("\t");
				p.ids[i] = Integer.parseInt(f[0]);
				p.rels[i] = Double.parseDouble(f[1]);
			}
			return p;
		} finally {
			conn.disconnect();
		}
	}
	
	@Override
	public HashMap<Integer, Double> getSRs(int langId, int pageId) throws IOException {
		return toSRMap(getSRPostings(langId, pageId));
	}
	
	/**
	 * Each request has its own connection, so nothing stays open.
	 */
	@Override
	public void close() throws IOException {
		baseUrl = null;
	}
}
