/*
 * Loads two properties files for a table-oriented candidate setup and reads two settings from
 * them: whether a language model is enabled, and the size of a trie candidate cache. Corpus-stat
 * and model paths are built when the object is created, from a shared stat directory plus the
 * language name, so initResources must run before those two settings hold loaded values.
 */
package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.wda.model.CorpusStat;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class TableWikifierCandidateFactory {
	private Properties feConfig;
	private Properties twConfig;
	private Boolean enableLM = true; 
	
	private String language = "enTables";
	/**
	 * Field initializers run in declaration order, so these final names see language already set;
	 * reassigning language later leaves them unchanged.
	 */
	private final String textDirName =language;
	private final String entityDirName =language+"Entities";
	private String twConfigFile = "config/twConfig.config";
	private String tableTextCorpusStatRAFDir = GlobalSystemConfig.wdaStatDirectory+"/"+textDirName+"/raf";
	private String tableEntitiesCorpusStatRAFDir = GlobalSystemConfig.wdaStatDirectory+"/"+entityDirName+"/raf"; 

	private String feConfigFile = "config/twFe.config";
	private String redirectFile = "/websail/common/wikification/data/en/redirect.map";
	private String trieDBConfigFile = "config/mysql.config";
	private String serializedTrie =  GlobalSystemConfig.serializedTrieDataFile;
	private Integer trieCacheSize;
	private W2CSQLTrie trie;
	private TrieSurface2CandidateCache trieCache;
	private String modelDirectory = "/websail/common/wikification/data/system/models/" + language + "/";
	
	CorpusStat tablesTextStat;
	CorpusStat tablesEntitiesStat;
	CorpusStat articleStat;
	

	public void initResources() throws IOException {
		feConfig = new Properties();
		try (FileInputStream feIn = new FileInputStream(feConfigFile)) {
			feConfig.load(feIn);
		}
		twConfig = new Properties();
		try (FileInputStream twIn = new FileInputStream(twConfigFile)) {
			twConfig.load(twIn);
		}
		// Boolean.valueOf gives false for a missing key or any text other than "true", so an
		// absent setting turns the language model off.
		enableLM = Boolean.valueOf(twConfig.getProperty("enableLM")); 

		// Integer.valueOf throws NumberFormatException when trieCacheSize is missing or not a
		// number, so initTrie is never reached in that case.
		trieCacheSize = Integer.valueOf(twConfig.getProperty("trieCacheSize"));
		initTrie();
	}


	private void initTrie() {
		if (enableLM) {
		}
	}

	private void loadTrieCache() {

	}

}
