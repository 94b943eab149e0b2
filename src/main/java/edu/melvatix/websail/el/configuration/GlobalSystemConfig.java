package edu.melvatix.websail.el.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * System-wide settings shared by the whole wikifier: data directories, trie limits and window
 * sizes. Each field starts at its default and is replaced, when the class is first used, by the
 * property of the same name in ./config/global.config (relative to the working directory) if that
 * file has it. Jobs may still assign the fields directly.
 */
public class GlobalSystemConfig {

	private static final Logger logger = Logger.getLogger(GlobalSystemConfig.class.getName());

	public static final String CONFIG_FILE = "./config/global.config";

	/** Root of the corpus statistics, laid out as &lt;dir&gt;/&lt;language&gt;/... */
	public static String wdaStatDirectory = "data/wda/stat";

	/** Root of the WDA indexes (articles/, contexts/). */
	public static String wdaDictDirectory = "data/wda/dict";

	/** Sub-directory of a language's statistics that holds one .stat file per ontology class. */
	public static String ontologyClassSubDir = "ontology";

	/** Directory of the stop word lists read by the tokenizers. */
	public static String stopWordDirectory = "data/stopwords";

	/** Root of the n-gram models; the language is appended with no separator. */
	public static String ngramRootDir = "data/ngram/";

	public static String serializedTrieDataFile = "data/trie/serializedTrie";

	/** Candidates kept per surface form. */
	public static int trieEachLimit = 10;

	/** Candidates kept per mention over all surface forms. */
	public static int trieGlobalLimit = 20;

	/** Whether maximal matches of the trie carry their candidate documents. */
	public static boolean includedCandidateDocForTrieMM = false;

	public static String titleSketchMetaRAFDirectory = "data/sketch/title_meta";
	public static String contextSktechMetaRAFDirectory = "data/sketch/context_meta";
	public static String titleCSketchSummaryRAFDirectory = "data/sketch/title_csketch";
	public static String contextCSketchSummaryRAFDirectory = "data/sketch/context_csketch";

	/** Seed of the count-min sketches; sketches compared with each other must share it. */
	public static Long sketchSeed = 110886L;

	/** Number of top terms a TermMapper holds. */
	public static int numberTopTerms = 100000;

	/** Tokens around a mention read as its context, half on each side. */
	public static int contextWindow = 100;

	/** Tokens around a mention read for its n-gram features, half on each side. */
	public static int immediateContextWindows = 4;

	/** Number of internal and external link n-grams of 1, 2 and 3 tokens in the corpus. */
	public static int[] linkGramCountsInternal = { 1, 1, 1 };
	public static int[] linkGramCountsExternal = { 1, 1, 1 };

	static {
		File file = new File(CONFIG_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				Properties config = new Properties();
				config.load(in);
				load(config);
			} catch (IOException e) {
				logger.severe("Cannot read " + CONFIG_FILE + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Sets every field named by a key of config; fields without a key keep their value. Counts
	 * are comma-separated lists.
	 */
	public static void load(Properties config) {
		wdaStatDirectory = config.getProperty("wdaStatDirectory", wdaStatDirectory);
		wdaDictDirectory = config.getProperty("wdaDictDirectory", wdaDictDirectory);
		ontologyClassSubDir = config.getProperty("ontologyClassSubDir", ontologyClassSubDir);
		stopWordDirectory = config.getProperty("stopWordDirectory", stopWordDirectory);
		ngramRootDir = config.getProperty("ngramRootDir", ngramRootDir);
		serializedTrieDataFile = config.getProperty("serializedTrieDataFile", serializedTrieDataFile);
		trieEachLimit = Integer.parseInt(config.getProperty("trieEachLimit", "" + trieEachLimit).trim());
		trieGlobalLimit = Integer.parseInt(config.getProperty("trieGlobalLimit", "" + trieGlobalLimit).trim());
		includedCandidateDocForTrieMM = Boolean.parseBoolean(config.getProperty(
				"includedCandidateDocForTrieMM", "" + includedCandidateDocForTrieMM).trim());
		titleSketchMetaRAFDirectory = config.getProperty("titleSketchMetaRAFDirectory", titleSketchMetaRAFDirectory);
		contextSktechMetaRAFDirectory = config.getProperty("contextSktechMetaRAFDirectory", contextSktechMetaRAFDirectory);
		titleCSketchSummaryRAFDirectory = config.getProperty("titleCSketchSummaryRAFDirectory",
				titleCSketchSummaryRAFDirectory);
		contextCSketchSummaryRAFDirectory = config.getProperty("contextCSketchSummaryRAFDirectory",
				contextCSketchSummaryRAFDirectory);
		sketchSeed = Long.valueOf(config.getProperty("sketchSeed", "" + sketchSeed).trim());
		numberTopTerms = Integer.parseInt(config.getProperty("numberTopTerms", "" + numberTopTerms).trim());
		contextWindow = Integer.parseInt(config.getProperty("contextWindow", "" + contextWindow).trim());
		immediateContextWindows = Integer.parseInt(config.getProperty("immediateContextWindows",
				"" + immediateContextWindows).trim());
		if (config.containsKey("linkGramCountsInternal")) {
			linkGramCountsInternal = parseCounts(config.getProperty("linkGramCountsInternal"));
		}
		if (config.containsKey("linkGramCountsExternal")) {
			linkGramCountsExternal = parseCounts(config.getProperty("linkGramCountsExternal"));
		}
	}

	/**
	 * "12, 5,3" gives {12, 5, 3}.
	 */
	static int[] parseCounts(String list) {
		String[] parts = list.split(",");
		int[] counts = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			counts[i] = Integer.parseInt(parts[i].trim());
		}
		return counts;
	}
}
