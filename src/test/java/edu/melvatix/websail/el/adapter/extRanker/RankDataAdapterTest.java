/*
 * Loads mentions and feature sets from src/test/resources/mongo into an in-memory MongoDB server
 * and rebuilds one ArticleMention from a mention document and its feature set. It then checks the
 * RankLib-format lines that RankDataAdapter.mentionToInstances produces for that mention under a
 * two-feature configuration. FeatureConfig.global is saved before loadConfiguration replaces it,
 * and it is restored in finally, where the client and server are also shut down.
 */
package edu.melvatix.websail.el.adapter.extRanker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.models.mention.ArticleMention;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import mongostandin.MongoData;
import mongostandin.MongoStandIn;

import org.junit.Test;

/**
 * RankDataAdapter's lines for the mentions and feature sets of src/test/resources/mongo
 * (enwiki.mention, enwiki.feature), joined as ExperimentUtil.loadMentionsMongo joins them.
 */
public class RankDataAdapterTest {

	@Test
	public void candidatesBecomeRankLibLinesOfOneQuery() throws Exception {
		MongoServer server = MongoStandIn.start(0);
		MongoClient client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
		FeatureConfig global = FeatureConfig.global;
		try {
			MongoData.load(client, new File("src/test/resources/mongo"));
			DB db = client.getDB("enwiki");
			String key = "53589a33a3103b980521247d";
			ArticleMention illinois = (ArticleMention) WikiDocUtil.toMention(
					new MentionDocAdapter(db, "mention").getMentionDocWithOId(key),
					new FeatureSetDocAdapter(db, "feature").getFeatureSetWithMentionKey(key));
			Properties features = new Properties();
			features.setProperty("engine.features", "prior.internal_case,surface.title_match");
			FeatureConfig.loadConfiguration(features);
			RankDataAdapter adapter = new RankDataAdapter();

			// Each line holds the label, the qid, and the feature index:value pairs in the order
			// of engine.features, followed by a comment with the mention key and the candidate
			// title id; title 14849 gets label 5 and title 14850 gets label 1.
			assertEquals(Arrays.asList("5 qid:3 1:0.91 2:1.0 # idx:" + key + " titleId:14849",
					"1 qid:3 1:0.04 2:0.0 # idx:" + key + " titleId:14850"),
					adapter.mentionToInstances(illinois, 3, false));
			// in testing the label tells nothing
			assertTrue(adapter.mentionToInstances(illinois, 3, true).get(0).startsWith("1 qid:3 "));
			// With one candidate left, no lines come back at all.
			illinois.getCandidates().remove(1);
			assertTrue(adapter.mentionToInstances(illinois, 3, false).isEmpty());
		} finally {
			FeatureConfig.global = global;
			client.close();
			server.shutdownNow();
		}
	}
}
