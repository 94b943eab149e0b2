package edu.melvatix.websail.el.wikifier.text.summary;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

/**
 * Random access file summary manager over the sketch-and-metadata files of
 * GlobalSystemConfig.titleSketchMetaRAFDirectory and contextSktechMetaRAFDirectory. Those files
 * are what CSketchRAFSummaryManager.createSketchRAF writes, so the reads go through a
 * CSketchRAFSummaryManager opened on them.
 */
public class SketchRAFSummaryManager extends SketchSummaryManager implements Closeable {

	private final CSketchRAFSummaryManager raf;

	/**
	 * Maps each id to the offset of its record, one map per sketch type.
	 */
	protected final HashMap<String, Long> titleSketchMetaPos;
	protected final HashMap<String, Long> contextSketchMetaPos;
	protected final HashMap<String, Long> titleOntoSketchMetaPos;
	protected final HashMap<String, Long> contextOntoSketchMetaPos;

	/**
	 * Every prefix needs a .pos and a .raf file; poolSize handles are opened on each .raf file.
	 */
	public SketchRAFSummaryManager(int poolSize, String titleSketchMetaPrefix, String contextSketchMetaPrefix,
			String titleOntoSketchMetaPrefix, String contextOntoSketchMetaPrefix) throws IOException {
		raf = new CSketchRAFSummaryManager(poolSize, titleSketchMetaPrefix, contextSketchMetaPrefix,
				titleOntoSketchMetaPrefix, contextOntoSketchMetaPrefix);
		titleSketchMetaPos = raf.getTitleSketchPos();
		contextSketchMetaPos = raf.getContextSketchPos();
		titleOntoSketchMetaPos = raf.getTitleOntoSketchPos();
		contextOntoSketchMetaPos = raf.getContextOntoSketchPos();
	}

	/**
	 * Returns NOT_FOUND_SKETCH for an id the files don't hold.
	 */
	@Override
	protected MaxTFSketch loadSketch(String lang, String titleId, SketchType type, boolean compressedJSON) {
		return raf.loadSketch(lang, titleId, type, compressedJSON);
	}

	/**
	 * Returns NOT_FOUND_METADATA for an id the files don't hold.
	 */
	@Override
	protected SketchMetadata loadSketchMeta(String lang, String titleId, SketchType type) {
		return raf.loadSketchMeta(lang, titleId, type);
	}

	@Override
	public void close() throws IOException {
		raf.close();
	}

	/**
	 * Prefixes are &lt;dir&gt;/&lt;lang&gt; and &lt;dir&gt;/&lt;lang&gt;_onto.
	 */
	public static SketchRAFSummaryManager create(int poolSize, String lang) throws IOException {
		return new SketchRAFSummaryManager(poolSize, GlobalSystemConfig.titleSketchMetaRAFDirectory + "/" + lang,
				GlobalSystemConfig.contextSktechMetaRAFDirectory + "/" + lang,
				GlobalSystemConfig.titleSketchMetaRAFDirectory + "/" + lang + "_onto",
				GlobalSystemConfig.contextSktechMetaRAFDirectory + "/" + lang + "_onto");
	}
}
