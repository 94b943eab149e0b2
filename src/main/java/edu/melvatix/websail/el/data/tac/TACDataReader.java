package edu.melvatix.websail.el.data.tac;

import com.google.gson.Gson;

import edu.melvatix.cs.websail.tac.dataReader.dao.TACDocument;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACForumDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACNewswireDoc;
import edu.melvatix.cs.websail.tac.dataReader.dao.TACWebDoc;
import edu.melvatix.websail.el.generalUtils.FileReadUtils;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads TAC entity-linking queries with their gold links, and the TAC documents that
 * PreprocessDocs stored as JSON objects (one file per document id, under the newswire, forum and
 * web subfolders of the document directory).
 */
public class TACDataReader {

	private static final String[] DOC_SUB_DIRS = { "newswire", "forum", "web" };
	private static final Class<?>[] DOC_CLASSES = { TACNewswireDoc.class, TACForumDoc.class, TACWebDoc.class };

	/**
	 * The queries of a query file, in file order:
	 * <pre>
	 * &lt;kbpentlink&gt;
	 *   &lt;query id="EL13_ENG_0001"&gt;&lt;name&gt;Obama&lt;/name&gt;&lt;docid&gt;...&lt;/docid&gt;&lt;beg&gt;120&lt;/beg&gt;&lt;end&gt;124&lt;/end&gt;&lt;/query&gt;
	 * &lt;/kbpentlink&gt;
	 * </pre>
	 * end is the offset of the name's last character; the query holds end + 1. A query without
	 * beg and end gets -1 for both. The gold file (tab-separated lines: query id, entity id, then
	 * further columns) sets each listed query's entity id; a null gold file sets none.
	 */
	public static ArrayList<TACQuery> loadEvaluationQueries(String queryFile, String goldFile)
			throws IOException, SAXException, ParserConfigurationException {
		HashMap<String, String> gold = new HashMap<String, String>();
		if (goldFile != null) {
			for (String line : FileReadUtils.getFileLinesAsList(goldFile)) {
				String[] cols = line.split("\t");
				if (cols.length >= 2) {
					gold.put(cols[0].trim(), cols[1].trim());
				}
			}
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(queryFile));
		NodeList nl = doc.getElementsByTagName("query");
		ArrayList<TACQuery> queries = new ArrayList<TACQuery>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element q = (Element) nl.item(i);
			String queryId = q.getAttribute("id");
			String begin = childText(q, "beg");
			String end = childText(q, "end");
			TACQuery query = new TACQuery(queryId, childText(q, "name"), childText(q, "docid"),
					begin == null ? -1 : Integer.parseInt(begin),
					end == null ? -1 : Integer.parseInt(end) + 1);
			query.setEntityId(gold.get(queryId));
			queries.add(query);
		}
		return queries;
	}

	private static String childText(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		if (nl.getLength() == 0) {
			return null;
		}
		return nl.item(0).getTextContent().trim();
	}

	/**
	 * The stored document with this id, looked up under the newswire, forum and web subfolders in
	 * that order, or null when none holds it.
	 */
	public static TACDocument loadTACDocument(String docId, String tacDocDirectory) {
		Gson gson = new Gson();
		for (int i = 0; i < DOC_SUB_DIRS.length; i++) {
			File f = new File(tacDocDirectory + "/" + DOC_SUB_DIRS[i], docId);
			if (!f.isFile()) {
				continue;
			}
			try {
				return (TACDocument) gson.fromJson(InputFileManager.readFileText(f.getPath(), "UTF8"),
						DOC_CLASSES[i]);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return null;
	}
}
