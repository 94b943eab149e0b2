/*
 * Reads every sketch metadata record of one language into a HashMap up front, so later metadata
 * lookups never touch the superclass's random-access files. populateMetaCache walks the four
 * id-to-position maps inherited from SketchRAFSummaryManager, loads each record through the
 * superclass loader and stores it under the id plus a type suffix. The overridden loadSketchMeta
 * then answers only from that map. createCache builds the instance and populates it, and the
 * override needs that step first because the map is null until then.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.SketchMetadata;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SketchMetaCache extends SketchRAFSummaryManager {

	private HashMap<String, SketchMetadata> metaCache;

	public SketchMetaCache(int poolSize, String titleSketchMetaPrefix,
			String contextSketchMetaPrefix, String titleOntoSketchMetaPrefix,
			String contextOntoSketchMetaPrefix) throws IOException {
		super(poolSize, titleSketchMetaPrefix, contextSketchMetaPrefix,
				titleOntoSketchMetaPrefix, contextOntoSketchMetaPrefix);
	}

	/**
	 * Each call replaces the map, so only the language of the latest call is served. The super
	 * calls bypass the override below, which would otherwise read the map still being built.
	 */
	public void populateMetaCache(String lang) {
		metaCache = new HashMap<String, SketchMetadata>();

		logger.info("Loading title meta...");
		for (Map.Entry<String, Long> p : titleSketchMetaPos.entrySet()) {
			SketchMetadata meta = super.loadSketchMeta(lang, p.getKey(),
					SketchType.TITLE);
			metaCache.put(p.getKey() + "@TITLE", meta);
		}

		logger.info("Loading context meta...");
		for (Map.Entry<String, Long> p : contextSketchMetaPos.entrySet()) {
			SketchMetadata meta = super.loadSketchMeta(lang, p.getKey(),
					SketchType.CONTEXT);
			metaCache.put(p.getKey() + "@CONTEXT", meta);
		}

		logger.info("Loading ontology title meta...");
		for (Map.Entry<String, Long> p : titleOntoSketchMetaPos.entrySet()) {
			SketchMetadata meta = super.loadSketchMeta(lang, p.getKey(),
					SketchType.ONTOLOGY_TITLE);
			metaCache.put(p.getKey() + "@ONTO_TITLE", meta);
		}

		logger.info("Loading ontology context meta...");
		for (Map.Entry<String, Long> p : contextOntoSketchMetaPos.entrySet()) {
			SketchMetadata meta = super.loadSketchMeta(lang, p.getKey(),
					SketchType.ONTOLOGY_CONTEXT);
			metaCache.put(p.getKey() + "@ONTO_CONTEXT", meta);
		}
	}

	@Override
	protected SketchMetadata loadSketchMeta(String lang, String titleId,
			SketchType type) {
		// Keys match those written by populateMetaCache; for example, id 123 with type TITLE
		// becomes 123@TITLE. The lang argument is ignored.
		String key = titleId;
		if (type == SketchType.TITLE)
			key += "@TITLE";
		else if (type == SketchType.CONTEXT)
			key += "@CONTEXT";
		else if (type == SketchType.ONTOLOGY_TITLE)
			key += "@ONTO_TITLE";
		else if (type == SketchType.ONTOLOGY_CONTEXT)
			key += "@ONTO_CONTEXT";

		if (metaCache.containsKey(key))
			return metaCache.get(key);
		else
			return SketchSummaryManager.NOT_FOUND_METADATA;
	}

	public static SketchMetaCache createCache(int poolSize, String lang)
			throws IOException {
		// Ontology metadata uses the same directories as title and context metadata, with _onto
		// appended to the language part of the path, such as en_onto.
		SketchMetaCache skMgr = new SketchMetaCache(poolSize,
				GlobalSystemConfig.titleSketchMetaRAFDirectory + "/" + lang,
				GlobalSystemConfig.contextSktechMetaRAFDirectory + "/" + lang,
				GlobalSystemConfig.titleSketchMetaRAFDirectory + "/" + lang
						+ "_onto",
				GlobalSystemConfig.contextSktechMetaRAFDirectory + "/" + lang
						+ "_onto");

		skMgr.populateMetaCache(lang);
		return skMgr;
	}

}
