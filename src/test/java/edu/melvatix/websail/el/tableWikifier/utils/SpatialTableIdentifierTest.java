package edu.melvatix.websail.el.tableWikifier.utils;

import static org.junit.Assert.assertEquals;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SpatialTableIdentifier job on the sample tables of data/table/mongo and the tiny ontology of
 * ./config/ontology.config, where Paris and Copenhagen are populated places.
 */
public class SpatialTableIdentifierTest {

	@BeforeClass
	public static void tables() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	@Test
	public void aColumnIsSpatialWhenHalfItsRowsLinkAPopulatedPlace() throws Exception {
		File out = File.createTempFile("spatial", ".tsv");
		SpatialTableIdentifier.main(new String[] { out.getPath() });
		// "Paris and Rouen" in one of the two rivers' rows; Paris in one of the four city rows
		assertEquals("200\t1\t1\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
