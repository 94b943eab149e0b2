package edu.melvatix.websail.el.wikifier.text.summary;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import edu.melvatix.websail.datastructure.sketch.CountMinSketch;
import edu.melvatix.websail.datastructure.sketch.Sketch;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.models.Token;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * Builds count-min sketches of token lists and keeps one sketch (and its metadata) per title in
 * files: &lt;title or context directory&gt;/&lt;language&gt;/&lt;id&gt;.sketch and .meta, written with Kryo.
 * Ontology class sketches sit beside them under &lt;language&gt;_onto. A missing file loads as null.
 * Subclasses keep the summaries elsewhere by overriding loadSketch and loadSketchMeta.
 */
public class SketchSummaryManager {

	public static final Logger logger = Logger.getLogger(SketchSummaryManager.class.getName());

	public enum SketchType {
		TITLE, CONTEXT, ONTOLOGY_TITLE, ONTOLOGY_CONTEXT
	}

	/** Directory of the title (article text) sketch files, one sub-directory per language. */
	public static String titleSketchDirectory = "data/sketch/title";
	/** Directory of the context sketch files, one sub-directory per language. */
	public static String contextSketchDirectory = "data/sketch/context";
	/** Rows and columns of every new sketch. */
	public static int sketchDepth = 8;
	public static int sketchWidth = 4096;

	public static final String SKETCH_SUFFIX = ".sketch";
	public static final String META_SUFFIX = ".meta";

	/** Returned by managers that keep all summaries in one store, for an id they don't hold. */
	public static final MaxTFSketch NOT_FOUND_SKETCH = new MaxTFSketch(new CountMinSketch(1, 1, 0L));
	public static final SketchMetadata NOT_FOUND_METADATA = new SketchMetadata(-1);

	private static final ThreadLocal<Kryo> kryo = new ThreadLocal<Kryo>() {
		@Override
		protected Kryo initialValue() {
			return CSketchRAFSummaryManager.createKryoForSketch();
		}
	};

	public SketchSummaryManager() {
	}

	/**
	 * A new, empty sketch.
	 */
	public MaxTFSketch sketch() {
		return new MaxTFSketch(new CountMinSketch(sketchDepth, sketchWidth, GlobalSystemConfig.sketchSeed));
	}

	public MaxTFSketch sketch(List<Token> tokens) {
		return sketch(sketch(), tokens);
	}

	/**
	 * Adds one count per token text to s and returns s.
	 */
	public MaxTFSketch sketch(MaxTFSketch s, List<Token> tokens) {
		for (Token token : tokens) {
			s.update(token.getText(), 1);
		}
		return s;
	}

	public MaxTFSketch loadTitleSketch(String lang, Integer id) throws IOException, ClassNotFoundException {
		return loadSketch(lang, id.toString(), SketchType.TITLE, false);
	}

	public MaxTFSketch loadTitleSketch(String lang, String id) throws IOException, ClassNotFoundException {
		return loadSketch(lang, id, SketchType.TITLE, false);
	}

	public MaxTFSketch loadContextSketch(String lang, Integer id) throws IOException, ClassNotFoundException {
		return loadSketch(lang, id.toString(), SketchType.CONTEXT, false);
	}

	public MaxTFSketch loadContextSketch(String lang, String id) throws IOException, ClassNotFoundException {
		return loadSketch(lang, id, SketchType.CONTEXT, false);
	}

	public MaxTFSketch loadOntologyClassTitleSketch(String lang, String ontologyClass)
			throws IOException, ClassNotFoundException {
		return loadSketch(lang, ontologyClass, SketchType.ONTOLOGY_TITLE, false);
	}

	public MaxTFSketch loadOntologyClassContextSketch(String lang, String ontologyClass)
			throws IOException, ClassNotFoundException {
		return loadSketch(lang, ontologyClass, SketchType.ONTOLOGY_CONTEXT, false);
	}

	public SketchMetadata loadTitleMeta(String lang, int id) throws ClassNotFoundException {
		return loadSketchMeta(lang, String.valueOf(id), SketchType.TITLE);
	}

	public SketchMetadata loadContextMeta(String lang, int id) throws ClassNotFoundException {
		return loadSketchMeta(lang, String.valueOf(id), SketchType.CONTEXT);
	}

	public SketchMetadata loadOntologyTitleMeta(String lang, String ontologyClass) throws ClassNotFoundException {
		return loadSketchMeta(lang, ontologyClass, SketchType.ONTOLOGY_TITLE);
	}

	public SketchMetadata loadOntologyContextMeta(String lang, String ontologyClass) throws ClassNotFoundException {
		return loadSketchMeta(lang, ontologyClass, SketchType.ONTOLOGY_CONTEXT);
	}

	public void saveTitleSketch(String lang, String id, MaxTFSketch sketch) throws IOException {
		save(file(lang, id, SketchType.TITLE, SKETCH_SUFFIX), sketch);
	}

	public void saveContextSketch(String lang, String id, MaxTFSketch sketch) throws IOException {
		save(file(lang, id, SketchType.CONTEXT, SKETCH_SUFFIX), sketch);
	}

	public void saveOntologyClassTitleSketch(String lang, String ontologyClass, MaxTFSketch sketch)
			throws IOException {
		save(file(lang, ontologyClass, SketchType.ONTOLOGY_TITLE, SKETCH_SUFFIX), sketch);
	}

	public void saveOntologyClassContextSketch(String lang, String ontologyClass, MaxTFSketch sketch)
			throws IOException {
		save(file(lang, ontologyClass, SketchType.ONTOLOGY_CONTEXT, SKETCH_SUFFIX), sketch);
	}

	public void saveOntologyTitleMeta(String lang, String ontologyClass, SketchMetadata meta) throws IOException {
		save(file(lang, ontologyClass, SketchType.ONTOLOGY_TITLE, META_SUFFIX), meta);
	}

	public void saveOntologyContextMeta(String lang, String ontologyClass, SketchMetadata meta) throws IOException {
		save(file(lang, ontologyClass, SketchType.ONTOLOGY_CONTEXT, META_SUFFIX), meta);
	}

	/**
	 * Reads the sketch file of titleId, or null if there is none. With compressedJSON the file
	 * holds the sketch as gzip-compressed JSON instead of Kryo binary.
	 */
	protected MaxTFSketch loadSketch(String lang, String titleId, SketchType type, boolean compressedJSON)
			throws IOException, ClassNotFoundException {
		File f = file(lang, titleId, type, SKETCH_SUFFIX);
		if (!f.isFile()) {
			return null;
		}
		if (compressedJSON) {
			InputStreamReader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), "UTF-8");
			try {
				return JSON.fromJson(in, MaxTFSketch.class);
			} finally {
				in.close();
			}
		}
		return read(f, MaxTFSketch.class);
	}

	/**
	 * Reads the metadata file of titleId, or null if there is none or it can't be read.
	 */
	protected SketchMetadata loadSketchMeta(String lang, String titleId, SketchType type)
			throws ClassNotFoundException {
		File f = file(lang, titleId, type, META_SUFFIX);
		if (!f.isFile()) {
			return null;
		}
		try {
			return read(f, SketchMetadata.class);
		} catch (IOException e) {
			logger.severe("Cannot read " + f + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The directory that holds the files of one type and language.
	 */
	public static File directory(String lang, SketchType type) {
		switch (type) {
		case TITLE:
			return new File(titleSketchDirectory, lang);
		case CONTEXT:
			return new File(contextSketchDirectory, lang);
		case ONTOLOGY_TITLE:
			return new File(titleSketchDirectory, lang + "_onto");
		default:
			return new File(contextSketchDirectory, lang + "_onto");
		}
	}

	private static File file(String lang, String id, SketchType type, String suffix) {
		return new File(directory(lang, type), id + suffix);
	}

	private static <T> T read(File f, Class<T> type) throws IOException {
		Input input = new Input(new BufferedInputStream(new FileInputStream(f)));
		try {
			return kryo.get().readObject(input, type);
		} finally {
			input.close();
		}
	}

	private static void save(File f, Object object) throws IOException {
		f.getParentFile().mkdirs();
		Output output = new Output(new BufferedOutputStream(new FileOutputStream(f)));
		try {
			kryo.get().writeObject(output, object);
		} finally {
			output.close();
		}
	}

	// Sketches in JSON are count-min sketches
	private static final Gson JSON = new GsonBuilder().registerTypeAdapter(Sketch.class,
			new JsonDeserializer<Sketch>() {
				@Override
				public Sketch deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
					return context.deserialize(json, CountMinSketch.class);
				}
			}).create();
}
