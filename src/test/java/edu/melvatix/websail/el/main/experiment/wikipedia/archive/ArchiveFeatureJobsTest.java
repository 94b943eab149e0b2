package edu.melvatix.websail.el.main.experiment.wikipedia.archive;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.ArrayList;

import mongostandin.MongoStandIn;

import org.junit.Test;

/**
 * The archived candidate and feature jobs, run in their order from their mains on the skip-list
 * links of page 9480758 (src/test/resources/mongo) beside the me mentions of data/me/mongo in the
 * MongoDB stand-in, with the trie of bin/mysql-setup and the fixed paths of bin/sample-data --links
 * (run with -Djdk.net.hosts.file=stubs/hosts).
 */
public class ArchiveFeatureJobsTest {

	@Test
	public void skipListLinksGetCandidatesThenFeatureSetsInEachCollection() throws Exception {
		MongoStandIn.serve(27017, "src/test/resources/mongo", "data/me/mongo");
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		try {
			DB db = client.getDB("enwiki");
			BuildCandidates.main(new String[0]);
			// the two links of data/wiki_article/test_skiplist.txt (Illinois, United States)
			ArrayList<Object> keys = new ArrayList<Object>();
			for (DBObject m : db.getCollection("mention").find(new BasicDBObject("article.sourceId", "9480758"))) {
				keys.add(m.get("_id").toString());
			}
			assertEquals(2, keys.size());
			BasicDBObject ofKeys = new BasicDBObject("mentionKey", new BasicDBObject("$in", keys));

			// the mentions of page 96 (data/me/mongo) have no article in the stand-in and are skipped
			ExtractFeatures.main(new String[0]);
			assertEquals(2, db.getCollection("feature").count(ofKeys));
			ExtractSmallSetFeatures.main(new String[0]);
			assertEquals(2, db.getCollection("me_link_feature").count(ofKeys));
			UpdateFeatures.main(new String[0]);
			assertEquals(2, db.getCollection("re_feature").count(ofKeys));
		} finally {
			client.close();
		}
	}
}
