package edu.melvatix.websail.el.main.experiment.me;

import static org.junit.Assert.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.main.experiment.me.archive.ExtractHPMentions;
import edu.melvatix.websail.el.main.experiment.me.archive.ExtractMentions;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import mongostandin.MongoStandIn;

import org.junit.Test;

/**
 * The mention extraction and HPME jobs, run from their mains on page 96 of data/me/extract/mongo
 * (and the gold mentions of data/me/mongo) in the MongoDB stand-in, with the trie of bin/mysql-setup
 * (run with -Djdk.net.hosts.file=stubs/hosts, after bin/sample-data --links for the fixed
 * ../wikifier_data paths the mains read).
 */
public class MEJobsTest {

	private static TreeSet<String> newMentions(String collection) throws Exception {
		MongoClient client = new MongoClient("127.0.0.1", 27017);
		try {
			DBCollection mentions = client.getDB("enwiki").getCollection(collection);
			TreeSet<String> surfaces = new TreeSet<String>();
			for (DBObject m : mentions.find(new BasicDBObject("gold", null))) {
				assertEquals("96", ((DBObject) m.get("article")).get("sourceId"));
				surfaces.add((String) m.get("surface"));
			}
			return surfaces;
		} finally {
			client.close();
		}
	}

	@Test
	public void unlinkedMentionsOutsideHeadingsAreSavedWhenLinkedOftenEnough() throws Exception {
		MongoStandIn.serve(27017, "data/me/extract/mongo");
		ExtractMentions.main(new String[0]);
		// Lake Michigan is a link of the page; Chicago, Paris and the others are unigrams or bigrams
		// the language model finds too common for their link counts
		assertEquals("[New York City, United States]", newMentions("me_mention").toString());
	}

	@Test
	public void highPrecisionMentionsUseTheTrieOfTheArgumentsAndTheNgramLimits() throws Exception {
		MongoStandIn.serve(27017, "data/me/mongo", "data/me/extract/mongo");
		ExtractHPMentions.main(new String[] { "data/trie/serializedTrie", "ngram", "2", "0.05", "0.05", "false",
				"1000", "2" });
		assertEquals("[New York City]", newMentions("me_mention_test").toString());
	}

	@Test
	public void crossValidatedLinksAreWrittenWithTheirConfidence() throws Exception {
		MongoStandIn.serve(27017, "data/me/mongo", "data/me/extract/mongo");
		RunHPMEExperiment.main(new String[0]);
		// the 12 gold mentions of page 96 in 2 folds; one has no correct candidate
		int correct = 0;
		for (String line : Files.readAllLines(new File("hpme.out").toPath())) {
			correct += line.split("\t")[1].equals("true") ? 1 : 0;
		}
		assertEquals(11, correct);
		assertEquals(12, Files.readAllLines(new File("add_hp_link.3W.links").toPath()).size());
	}
}
