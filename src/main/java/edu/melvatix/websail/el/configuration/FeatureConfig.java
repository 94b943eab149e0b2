package edu.melvatix.websail.el.configuration;

import ciir.umass.edu.learning.RANKER_TYPE;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Settings of a ranker or linker model: which inference engine to build, which features it reads
 * and how it weighs terms. A model configuration file is a properties file with the same keys as
 * the engine configurations of the pipelines:
 * <pre>
 * engine.className=edu.melvatix.websail.el.wikifier.inference.RankLibInferenceEngine
 * engine.features=prior.internal_none_case,prior.external_none_case
 * engine.rankLibType=LAMBDAMART
 * termWeighting.active=true
 * termWeighting.type=IDF
 * </pre>
 * Missing keys keep the defaults below. {@link #global} is the configuration that engines and
 * feature extractors read when none is handed to them; loadConfiguration replaces it.
 */
public class FeatureConfig {

	public static final String DEFAULT_INFERENCE_ENGINE = "edu.melvatix.websail.el.wikifier.inference.BaselineInferenceEngine";

	public static FeatureConfig global = new FeatureConfig(new Properties());

	/** Fully qualified class name of the inference engine. */
	public String inferenceEngine = DEFAULT_INFERENCE_ENGINE;

	/** RankLib ranker that a RankLib engine trains. */
	public RANKER_TYPE rankLibType = RANKER_TYPE.LAMBDAMART;

	/** Feature names the engine reads from each candidate, in order. */
	public ArrayList<String> features = new ArrayList<String>();

	/** Whether lexical similarities weigh terms by a corpus measure instead of plain tf. */
	public boolean termWeightingActive = false;

	/** Corpus measure used as term weight: IDF, rIDF, IDF2, rIDF2, adapt2, adapt3 or burstiness. */
	public String termWeightingType = "IDF";

	/** The properties this configuration was read from, for engine specific keys. */
	public Properties config;

	public FeatureConfig(Properties config) {
		this.config = config;
		inferenceEngine = config.getProperty("engine.className", inferenceEngine).trim();
		if (config.containsKey("engine.rankLibType")) {
			rankLibType = RANKER_TYPE.valueOf(config.getProperty("engine.rankLibType").trim().toUpperCase());
		}
		String featureList = config.getProperty("engine.features", "");
		for (String feature : featureList.split(",")) {
			if (feature.trim().length() > 0) {
				features.add(feature.trim());
			}
		}
		termWeightingActive = Boolean.parseBoolean(config.getProperty("termWeighting.active", "" + termWeightingActive).trim());
		termWeightingType = config.getProperty("termWeighting.type", termWeightingType).trim();
	}

	/**
	 * Makes the configuration read from config the global one.
	 */
	public static void loadConfiguration(Properties config) {
		global = new FeatureConfig(config);
	}
}
