/*
 * Puts Guava loading caches in front of another SketchSummaryManager so that repeated title and
 * context sketch and metadata lookups for one fixed language are served from memory. loadSketch
 * and loadSketchMeta send ontology types straight to the wrapped manager. They send title and
 * context types to one of four caches keyed only by title id. Each cache's loader calls a private
 * method that fetches from the wrapped manager with the language given at construction. Failures
 * are turned into the shared NOT_FOUND_SKETCH or NOT_FOUND_METADATA values instead of being thrown
 * to the caller.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SKCacheWrapper extends SketchSummaryManager {

	/**
	 * Delegate that does the real loading; every cache miss and every ontology request ends up
	 * here.
	 */
	SketchSummaryManager skMgr;
	/**
	 * Language used for all cached lookups; the lang argument of the overrides is used only for
	 * ontology requests, because cache keys hold the title id alone.
	 */
	String language;
	/**
	 * Entry limit applied separately to each of the four caches.
	 */
	int maxSize;

	private LoadingCache<String, MaxTFSketch> skTitleCache;
	private LoadingCache<String, MaxTFSketch> skContextCache;
	private LoadingCache<String, SketchMetadata> metaTitleCache;
	private LoadingCache<String, SketchMetadata> metaContextCache;

	/**
	 * Counts title and context sketch requests only, since ontology requests return before the
	 * increment and metadata lookups are never counted. load counts sketch loader runs, that is
	 * misses, so 2500 loads over 10000 requests logs a ratio of 0.25.
	 */
	public long request = 0;
	public long load = 0;

	public SKCacheWrapper(SketchSummaryManager skMgr, String language,
			int maxSize) {

		this.language = language;
		this.skMgr = skMgr;
		this.maxSize = maxSize;
		initCaches();
	}

	@Override
	protected MaxTFSketch loadSketch(String lang, String titleId,
			SketchType type, boolean compressedJSON) {
		try {
			if (type == SketchType.ONTOLOGY_TITLE) {
				return skMgr.loadOntologyClassTitleSketch(lang, titleId);
			} else if (type == SketchType.ONTOLOGY_CONTEXT) {
				return skMgr.loadOntologyClassContextSketch(lang, titleId);
			}
		} catch (Exception e) {
			return SketchSummaryManager.NOT_FOUND_SKETCH;
		}

		request++;
		if (request % 10000 == 0)
			logger.info("Sketch Cache Stat: " + load + "/" + request + "("
					+ ((double) load / request) + ")");

		// getUnchecked wraps loader failures, including the RuntimeException thrown for an
		// IOException and the error Guava raises when a loader returns null. The empty catch turns
		// these into NOT_FOUND_SKETCH, and because the load failed nothing is cached, so the next
		// request for that id tries again.
		try {
			if (type == SketchType.TITLE) {
				return skTitleCache.getUnchecked(titleId);
			} else if (type == SketchType.CONTEXT) {
				return skContextCache.getUnchecked(titleId);
			}
		} catch (Exception e) {
		}
		return SketchSummaryManager.NOT_FOUND_SKETCH;
	}

	@Override
	protected SketchMetadata loadSketchMeta(String lang, String titleId,
			SketchType type) {
		try {
			if (type == SketchType.ONTOLOGY_TITLE)
				return skMgr.loadOntologyTitleMeta(lang, titleId);
			else if (type == SketchType.ONTOLOGY_CONTEXT)
				return skMgr.loadOntologyContextMeta(lang, titleId);
			else if (type == SketchType.TITLE)
				return metaTitleCache.getUnchecked(titleId);
			else if (type == SketchType.CONTEXT)
				return metaContextCache.getUnchecked(titleId);

		} catch (Exception e) {
		}
		return SketchSummaryManager.NOT_FOUND_METADATA;
	}

	private void initCaches() {

		// Each cache holds at most maxSize entries and drops an entry 24 hours after it was last
		// read or written.
		skTitleCache = CacheBuilder.newBuilder().maximumSize(maxSize)
				.expireAfterAccess(24, TimeUnit.HOURS)
				.build(new CacheLoader<String, MaxTFSketch>() {
					public MaxTFSketch load(String key) throws Exception {
						return loadTitleSketch(key);
					}
				});

		skContextCache = CacheBuilder.newBuilder().maximumSize(maxSize)
				.expireAfterAccess(24, TimeUnit.HOURS)
				.build(new CacheLoader<String, MaxTFSketch>() {
					public MaxTFSketch load(String key) throws Exception {
						return loadContextSketch(key);
					}
				});

		metaTitleCache = CacheBuilder.newBuilder().maximumSize(maxSize)
				.expireAfterAccess(24, TimeUnit.HOURS)
				.build(new CacheLoader<String, SketchMetadata>() {
					public SketchMetadata load(String key) throws Exception {
						return loadTitleMetadata(key);
					}
				});

		metaContextCache = CacheBuilder.newBuilder().maximumSize(maxSize)
				.expireAfterAccess(24, TimeUnit.HOURS)
				.build(new CacheLoader<String, SketchMetadata>() {
					public SketchMetadata load(String key) throws Exception {
						return loadContextMetadata(key);
					}
				});
	}

	/**
	 * Loader for title sketches. A ClassNotFoundException yields NOT_FOUND_SKETCH, which then
	 * stays cached for that id until eviction or expiry. An IOException is rethrown, so that miss
	 * is not cached.
	 */
	private MaxTFSketch loadTitleSketch(String key) {
		try {
			load++;
			return skMgr.loadTitleSketch(language, key);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return SketchSummaryManager.NOT_FOUND_SKETCH;
	}

	private MaxTFSketch loadContextSketch(String key) {
		try {
			load++;
			return skMgr.loadContextSketch(language, key);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return SketchSummaryManager.NOT_FOUND_SKETCH;
	}

	/**
	 * Metadata ids are parsed as integers; a non-numeric key yields NOT_FOUND_METADATA, and that
	 * result is cached like a real entry.
	 */
	private SketchMetadata loadTitleMetadata(String key) {
		try {
			return skMgr.loadTitleMeta(language, Integer.parseInt(key));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return SketchSummaryManager.NOT_FOUND_METADATA;
	}

	private SketchMetadata loadContextMetadata(String key) {
		try {
			return skMgr.loadContextMeta(language, Integer.parseInt(key));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return SketchSummaryManager.NOT_FOUND_METADATA;
	}

}
