/*
 * Stores feature sets and mention documents in an in-memory MongoDB server, started once for the
 * class and shut down afterwards, and reads them back through FeatureSetDocAdapter and
 * MentionDocAdapter. One test checks that two saves with update on merge into a single stored set
 * per mention key, grouped per concept. The other checks that a mention's article source keeps its
 * concrete subclass when read back.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.FeatureValue;

import java.util.ArrayList;
import java.util.HashMap;

import mongostandin.MongoStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Feature sets and mentions stored in the MongoDB stand-in and read back.
 */
public class FeatureSetDocAdapterTest {
	private static MongoServer server;
	private static MongoClient client;

	@BeforeClass
	public static void start() throws Exception {
		server = MongoStandIn.start(0);
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
	}

	@AfterClass
	public static void stop() {
		client.close();
		server.shutdownNow();
	}

	/**
	 * Builds one concept holding a single group, which holds a single named FeatureValue.
	 */
	private static FeatureDoc featureDoc(int conceptId, String group, String name, double value) {
		FeatureDoc fd = new FeatureDoc();
		fd.setConceptId(conceptId);
		HashMap<String, HashMap<String, FeatureValue>> groups = new HashMap<String, HashMap<String, FeatureValue>>();
		groups.put(group, new HashMap<String, FeatureValue>());
		groups.get(group).put(name, new FeatureValue(value));
		fd.setFeatureGroups(groups);
		return fd;
	}

	private static FeatureSetDoc featureSet(String mentionKey, FeatureDoc... docs) {
		// Every set is built with 0.5 passed to the constructor, and the tests never read that
		// value back.
		FeatureSetDoc fsd = new FeatureSetDoc(0.5);
		fsd.setMentionKey(mentionKey);
		ArrayList<FeatureDoc> list = new ArrayList<FeatureDoc>();
		for (FeatureDoc d : docs) list.add(d);
		fsd.setFeatureDocs(list);
		return fsd;
	}

	@Test
	public void savingWithUpdateMergesFeaturesOfTheSameMention() {
		FeatureSetDocAdapter fsa = new FeatureSetDocAdapter(client.getDB("enwikiExpTemplates"), "mergeTest");
		fsa.save(featureSet("m1", featureDoc(7, "prior", "internal_case", 0.5)), true);
		fsa.save(featureSet("m1", featureDoc(7, "sr", "avg", 0.25), featureDoc(8, "prior", "internal_case", 0.1)), true);

		// Two saves for mention key m1 leave a single document, so the second save merged into the
		// first instead of adding a copy.
		assertEquals(1, fsa.getFeatureSet().count());
		HashMap<Integer, FeatureDoc> map = fsa.getFeatureSetWithMentionKey("m1").getFeatureMap();
		// Feature values are looked up as "group.name", and concept 7 holds both its prior feature
		// from the first save and its sr feature from the second.
		assertEquals(0.5, map.get(7).getFeatureValue("prior.internal_case").getValue(), 0);
		assertEquals(0.25, map.get(7).getFeatureValue("sr.avg").getValue(), 0);
		assertEquals(0.1, map.get(8).getFeatureValue("prior.internal_case").getValue(), 0);
		assertNull(map.get(8).getFeatureValue("sr.avg"));
		// A missing group, or a name given without a group, returns null rather than throwing.
		assertNull(map.get(8).getFeatureValue("nogroup"));
	}

	@Test
	public void mentionArticleSourceIsReadBackAsItsSubclass() {
		MentionDocAdapter mda = new MentionDocAdapter(client.getDB("enwiki"), "articleTest");
		MentionDoc m = new MentionDoc("in Springfield today", "Springfield", 3, 14, 103, 114);
		m.setArticle(new ArticleSource.EmptyAS("42", "Illinois"));
		mda.save(m);

		MentionDoc back = mda.getMentionDocs("42").iterator().next();
		assertTrue(back.getArticle() instanceof ArticleSource.EmptyAS);
		assertEquals("Illinois", back.getArticle().getSourceName());
		assertEquals(103, back.getStartOffset());
	}
}
