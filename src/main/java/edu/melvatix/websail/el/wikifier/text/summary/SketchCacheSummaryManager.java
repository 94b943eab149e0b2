/*
 * Memoizes the base SketchSummaryManager's sketch and metadata loading behind two size-bounded
 * Guava caches. The overridden loaders pack language, title id and type into a tab-separated key.
 * On a miss, the cache loader splits that key apart again and calls the superclass implementation
 * directly, which skips this class's override and so cannot re-enter the cache.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;

import java.io.Closeable;
import java.io.IOException;

public class SketchCacheSummaryManager extends SketchSummaryManager
		implements Closeable {

	private final LoadingCache<String, MaxTFSketch> sketchCache;
	private final LoadingCache<String, SketchMetadata> sketchMetaCache;

	/**
	 * totalDiskAccess counts misses in both caches and totalRequest counts both kinds of request,
	 * so a log line of 1200/10000 means 12% of requests reached the superclass loader.
	 */
	long totalDiskAccess = 0;
	long totalRequest = 0;

	public SketchCacheSummaryManager(int maxCacheSize) {

		sketchCache = CacheBuilder.newBuilder().maximumSize(maxCacheSize)
				.build(new CacheLoader<String, MaxTFSketch>() {
					@Override
					public MaxTFSketch load(String key) throws Exception {
						return loadSketch(key);
					}
				});
		sketchMetaCache = CacheBuilder.newBuilder().maximumSize(maxCacheSize)
				.build(new CacheLoader<String, SketchMetadata>() {
					@Override
					public SketchMetadata load(String key) throws Exception {
						return loadMeta(key);
					}
				});
	}

	@Override
	protected MaxTFSketch loadSketch(String lang, String titleId,
			SketchType type, boolean compressedJSON) {
		totalRequest++;
		if (totalRequest % 10000 == 0)
			logger.info("Sketch/Metadata cache statistics: " + totalDiskAccess
					+ "/" + totalRequest);
		// The key assumes lang and titleId contain no tab, since the loader splits on it.
		// compressedJSON is not part of the key, and false is always used on a miss.
		return sketchCache.getUnchecked(lang + "\t" + titleId + "\t" + type);
	}

	@Override
	protected SketchMetadata loadSketchMeta(String lang, String titleId,
			SketchType type) throws ClassNotFoundException {

		totalRequest++;
		// Only loadSketch checks the counter for logging, so a multiple of 10000 reached here
		// produces no log line.
		return sketchMetaCache.getUnchecked(lang + "\t" + titleId + "\t" + type);
	}

	private MaxTFSketch loadSketch(String signature) throws IOException,
			ClassNotFoundException {
		String[] parts = signature.split("\t");
		String language = parts[0];
		String title = parts[1];
		SketchType type = SketchType.valueOf(parts[2]);
		totalDiskAccess++;
		return super.loadSketch(language, title, type, false);
	}

	private SketchMetadata loadMeta(String signature)
			throws ClassNotFoundException {
		String[] parts = signature.split("\t");
		String language = parts[0];
		String title = parts[1];
		SketchType type = SketchType.valueOf(parts[2]);
		totalDiskAccess++;
		return super.loadSketchMeta(language, title, type);
	}

	@Override
	public void close() throws IOException {
		// cleanUp only runs pending cache maintenance; cached entries remain usable after close.
		sketchCache.cleanUp();
		sketchMetaCache.cleanUp();
	}

}
