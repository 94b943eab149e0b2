/*
 * Checks that FeatureConfig.loadConfiguration parses engine and term-weighting keys from
 * Properties into the FeatureConfig.global it replaces, and falls back to defaults when keys are
 * absent. It also checks that GlobalSystemConfig.load changes only the static fields whose keys
 * are given.
 */
package edu.melvatix.websail.el.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import ciir.umass.edu.learning.RANKER_TYPE;

public class FeatureConfigTest {

	@Test
	public void modelConfigIsParsedAndLoadConfigurationMakesItGlobal() {
		Properties p = new Properties();
		p.setProperty("engine.className", "x.RankLibInferenceEngine");
		p.setProperty("engine.rankLibType", "mart");
		// The feature list is split on commas, entries are trimmed, and blank entries are dropped,
		// which leaves two names.
		p.setProperty("engine.features", "prior.internal_case, ,sr.candidate2page");
		p.setProperty("termWeighting.active", "true");
		FeatureConfig.loadConfiguration(p);
		FeatureConfig fc = FeatureConfig.global;
		assertEquals("x.RankLibInferenceEngine", fc.inferenceEngine);
		assertSame(RANKER_TYPE.MART, fc.rankLibType);
		assertEquals(Arrays.asList("prior.internal_case", "sr.candidate2page"), fc.features);
		assertTrue(fc.termWeightingActive);
		// termWeighting.type is not set, so the type defaults to IDF.
		assertEquals("IDF", fc.termWeightingType);

		FeatureConfig.loadConfiguration(new Properties());
		assertEquals(FeatureConfig.DEFAULT_INFERENCE_ENGINE, FeatureConfig.global.inferenceEngine);
		assertTrue(FeatureConfig.global.features.isEmpty());
	}

	@Test
	public void globalSystemConfigOverridesOnlyTheKeysGiven() {
		int each = GlobalSystemConfig.trieEachLimit;
		Properties p = new Properties();
		// Values are trimmed before parsing, so " 7" reads as 7, and integer lists are split on
		// commas with spaces ignored.
		p.setProperty("trieGlobalLimit", " 7");
		p.setProperty("linkGramCountsInternal", "12, 5,3");
		GlobalSystemConfig.load(p);
		assertEquals(7, GlobalSystemConfig.trieGlobalLimit);
		assertEquals(each, GlobalSystemConfig.trieEachLimit);
		assertArrayEquals(new int[] { 12, 5, 3 }, GlobalSystemConfig.linkGramCountsInternal);
	}
}
