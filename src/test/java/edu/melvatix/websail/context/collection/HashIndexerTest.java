/*
 * Checks that HashIndexer numbers items from 0 in the order they first arrive, and that add tells
 * whether an item was new. indexOf returns -1 for an unknown item without adding it. Java
 * serialization keeps the items and their indexes.
 */
package edu.melvatix.websail.context.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class HashIndexerTest {

	@SuppressWarnings("unchecked")
	@Test
	public void indicesAreConsecutiveStableAndSurviveSerialization() throws Exception {
		HashIndexer<String> indexer = new HashIndexer<String>(String.class, null, 1);
		assertTrue(indexer.add("snow"));
		// gadIndexOf adds city, which is missing, and returns 1, the next index after snow at 0.
		assertEquals(1, indexer.gadIndexOf("city"));
		assertFalse(indexer.add("snow"));
		assertEquals(2, indexer.gadIndexOf("rome"));
		// wind is not added here; after the read-back the size is 3 and wind first gets an index
		// at 3.
		assertEquals(-1, indexer.indexOf("wind"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(indexer);
		out.close();
		HashIndexer<String> read = (HashIndexer<String>) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(3, read.size());
		assertEquals("city", read.get(1));
		assertEquals(2, read.indexOf("rome"));
		// The deserialized indexer goes on numbering from the next free index, 3.
		assertEquals(3, read.gadIndexOf("wind"));
	}
}
