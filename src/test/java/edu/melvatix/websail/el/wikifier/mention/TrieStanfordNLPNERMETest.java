/*
 * Loads the serialized trie from a file, resolving it against a local MySQL database, and pairs it
 * with a CoreNLP NER pipeline in TrieStanfordNLPNERME. Extracting from one sentence must give its
 * two entities, each with trie candidates ranked first as expected. After setTokenOffset, the
 * start offsets shift while the surfaces still come from the given text.
 */
package edu.melvatix.websail.el.wikifier.mention;

import static org.junit.Assert.assertEquals;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.utils.W2CSQLTrieSerializer;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/**
 * Named entities of a sentence get their candidates from the trie over the sample tables
 * (bin/mysql-setup); needs the CoreNLP English models.
 */
public class TrieStanfordNLPNERMETest {
	@Test
	public void entitiesGetTrieCandidates() throws Exception {
		// The database must already hold the sample tables; the same connection serves trie
		// loading and the extractor.
		Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/websail", "websail", "websail");
		BufferedReader in = new BufferedReader(new FileReader("data/trie/serializedTrie"));
		W2CSQLTrie trie = W2CSQLTrieSerializer.readFromFile(in, conn);
		in.close();
		Properties props = new Properties();
		// Numeric classifiers, SUTime and fine-grained NER are disabled, leaving only the base NER
		// annotators in the pipeline.
		props.put("annotators", "tokenize, ssplit, pos, lemma, ner");
		props.put("ner.applyNumericClassifiers", "false");
		props.put("ner.useSUTime", "false");
		props.put("ner.applyFineGrained", "false");
		TrieStanfordNLPNERME me = new TrieStanfordNLPNERME(trie, new StanfordCoreNLP(props), conn);

		// Two mentions come out in text order; "Chicago" has two candidates in the sample trie.
		ArrayList<Mention> mentions = me.extractMention("Barack Obama visited Chicago yesterday.");
		assertEquals(2, mentions.size());
		assertEquals("Barack Obama", mentions.get(0).getSurfaceForm());
		assertEquals("Barack_Obama", mentions.get(0).getCandidates().get(0).getTitle());
		assertEquals("Chicago", mentions.get(1).getCandidates().get(0).getTitle());
		assertEquals(2, mentions.get(1).getCandidates().size());
		// a later section of a document: offsets are global, the surface comes from the section
		me.setTokenOffset(100);
		mentions = me.extractMention("Barack Obama visited Chicago yesterday.");
		assertEquals("Barack Obama", mentions.get(0).getSurfaceForm());
		assertEquals(100, mentions.get(0).getStartOffset());
		conn.close();
	}
}
