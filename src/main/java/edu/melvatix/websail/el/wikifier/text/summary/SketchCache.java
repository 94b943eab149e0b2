/*
 * Keeps up to maxSize sketches of one language and one SketchType in memory. Missing sketches are
 * loaded from a SketchSummaryManager, and each entry is written back through the same manager when
 * it leaves the cache. The Guava loader calls loadSketch and the removal listener calls
 * saveSketch, and both dispatch on the type fixed at construction. Changes made to a cached
 * MaxTFSketch therefore reach storage only when its entry is evicted, replaced or invalidated.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager.SketchType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class SketchCache {
	private final LoadingCache<String, MaxTFSketch> cache;
	private SketchSummaryManager skMgr;
	private String language;
	private SketchType type;

	public SketchCache(String language, SketchType type,
			SketchSummaryManager skMgr, int maxSize) {
		this.language = language;
		this.type = type;
		this.skMgr = skMgr;
		// No expiry is set, so entries leave only through size eviction, explicit removal or
		// replacement, and each of these triggers saveSketch.
		this.cache = CacheBuilder.newBuilder()
				.maximumSize(maxSize)
				.removalListener(
						new RemovalListener<String, MaxTFSketch>() {
							@Override
							public void onRemoval(
									RemovalNotification<String, MaxTFSketch> removal) {
								saveSketch(removal);
							}
						})
				.build(new CacheLoader<String, MaxTFSketch>() {
					@Override
					public MaxTFSketch load(String key) throws Exception {
						return loadSketch(key);
					}
				});
	}

	public MaxTFSketch get(String finalId) {

		return cache.getUnchecked(finalId);
	}

	/**
	 * Integer ids share the string-keyed entries, so get(42) and get("42") return the same cached
	 * sketch.
	 */
	public MaxTFSketch get(Integer finalId) {

		return get(finalId.toString());
	}

	/**
	 * Returns Guava's live map view rather than a copy; removing an entry through it also fires
	 * the write-back listener.
	 */
	public Map<String, MaxTFSketch> getAll() {
		return cache.asMap();
	}

	public void saveSketch(
			RemovalNotification<String, MaxTFSketch> removal) {
		// Ontology types need skMgr to be an OntologySketchSummaryManager, or the cast throws
		// ClassCastException. An IOException while saving is only printed, so that entry's changes
		// are lost.
		try {
			if (type == SketchType.CONTEXT) {
				skMgr.saveContextSketch(language,
						removal.getKey(), removal.getValue());
			} else if (type == SketchType.TITLE) {
				skMgr.saveTitleSketch(language,
						removal.getKey(), removal.getValue());
			} else if (type == SketchType.ONTOLOGY_CONTEXT) {
				((OntologySketchSummaryManager) skMgr)
						.saveOntologyOrTitleSketch(language,
								removal.getKey(), removal.getValue(),
								type);
			} else if (type == SketchType.ONTOLOGY_TITLE) {
				((OntologySketchSummaryManager) skMgr)
						.saveOntologyOrTitleSketch(language,
								removal.getKey(), removal.getValue(),
								type);

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public MaxTFSketch loadSketch(String sketchName) {
		MaxTFSketch sk = null;
		try {
			if (type == SketchType.CONTEXT) {
				sk = skMgr.loadContextSketch(language, sketchName);
			} else if (type == SketchType.TITLE) {
				sk = skMgr.loadTitleSketch(language, sketchName);
			} else if (type == SketchType.ONTOLOGY_CONTEXT) {
				sk = ((OntologySketchSummaryManager) skMgr)
						.loadOntologyOrTitleSketch(language, sketchName,
								type);
			} else if (type == SketchType.ONTOLOGY_TITLE) {
				sk = ((OntologySketchSummaryManager) skMgr)
						.loadOntologyOrTitleSketch(language, sketchName,
								type);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException has to be caught before its superclass IOException. A missing
			// file is only printed and falls through to the fallback sketch below. Other I/O or
			// class errors become RuntimeException and surface from get as Guava's
			// UncheckedExecutionException.
			e.printStackTrace();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// A Guava loader may not return null, so a missing sketch is replaced by skMgr.sketch().
		// That replacement is cached and saved on removal like any other entry.
		if (sk == null)
			sk = skMgr.sketch();
		return sk;
	}

	public SketchSummaryManager getSketchSummaryManager() {
		return this.skMgr;
	}
}
