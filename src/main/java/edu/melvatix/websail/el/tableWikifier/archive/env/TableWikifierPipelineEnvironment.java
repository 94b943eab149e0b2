/*
 * Builds the shared resource map for a table pipeline while it is being constructed. It first
 * collects the prerequisite resource types of every pipeline unit that has a config, then loads
 * each requested type into globalResources. The enableLM flag from the global config chooses
 * between a web-service trie and a local W2CSQLTrie. For the sketch caches it also chooses between
 * a plain SketchSummaryManager and a RAF-backed one. Because loading happens in the constructor,
 * the pipeline config set by super must already hold the global config and the unit list.
 */
package edu.melvatix.websail.el.tableWikifier.archive.env;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.el.adapter.trie.w2cTrieUtils.W2CSQLWebServiceTrie;
import edu.melvatix.websail.el.pipeline.config.PipelineConfig;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.config.PipelineUnit;
import edu.melvatix.websail.el.wikifier.text.summary.SketchCache;
import edu.melvatix.websail.el.wikifier.text.summary.SketchRAFSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * Loads the resources required by the pipeline units.
 *    Resources, not all used:
 *      - W2C sql trie
 *      - sketch cache
 *
 * @see PipelineEnvironment
 */

@Deprecated
public class TableWikifierPipelineEnvironment extends PipelineEnvironment {
  /**
   * Parsed with Boolean.parseBoolean, so a missing key or any value other than "true" (ignoring
   * case) means false.
   */
  boolean enableLM;

  Properties globalConfig;

  public TableWikifierPipelineEnvironment(PipelineConfig pipelineConfig) {
    super(pipelineConfig);
    loadResources();
  }

  private void loadResources() {
    this.globalConfig = this.getPipelineConfig().getGlobalConfig();

    this.enableLM = Boolean.parseBoolean(this.globalConfig.getProperty("enableLM"));

    // figure out types of external resources (e.g., trie and/or SK manager) to load
    PipelineUnit[] pl = this.getPipelineConfig().getPipeline();
    HashMap<PipelineEnvResourcesType, Object> resources = globalResources;
    // using this to locate necessary pre-loading resources, like SKSummaryManagers and tries
    HashSet<PipelineEnvResourcesType> resourcesToPopulate = new HashSet<>();
    for (PipelineUnit unit : pl) {
      // Units without a config contribute no prerequisite resources.
      if (unit.getUnitConfig() != null) {
        unit.getUnitConfig();
        resourcesToPopulate.addAll(unit.getPreRequisiteResources());
      }
    }

    // Types other than the three handled cases are skipped by the switch, and the set's iteration
    // order is unspecified.
    for (PipelineEnvResourcesType resourcesType : resourcesToPopulate) {
      switch (resourcesType) {
        case TRIE:
          this.loadTrie();
          break;
        case CONTEXT_SKETCH_MANAGER:
          loadSketchCache(PipelineEnvResourcesType.CONTEXT_SKETCH_MANAGER, this.globalConfig.getProperty("context.sk.lang"));
          break;
        case ENTITY_SKETCH_MANAGER:
          // The entity cache reads its language from a different key than the context cache.
          loadSketchCache(PipelineEnvResourcesType.ENTITY_SKETCH_MANAGER, this.globalConfig.getProperty("context.ek.entity.lang"));
          break;
      }
    }
  }

  private void loadSketchCache(PipelineEnvResourcesType skType, String language) {
    try {
      SketchSummaryManager skMgr;
      if (enableLM) {
        skMgr = new SketchSummaryManager();
      } else {
        // When enableLM is false, sk.rafPool must be present and numeric, or Integer.valueOf
        // throws a NumberFormatException that is not caught here.
        skMgr = SketchRAFSummaryManager.create(Integer.valueOf(globalConfig.getProperty("sk.rafPool")), language);
      }
      // Falls back to 50 entries when sk.cacheSize is absent.
      Integer cacheSize = Integer.valueOf(globalConfig.getProperty("sk.cacheSize", "50"));
      SketchCache skCache = new SketchCache(language, SketchSummaryManager.SketchType.CONTEXT, skMgr, cacheSize);
      globalResources.put(skType, skCache);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * First writer wins: an existing entry is left untouched and false is returned, unlike loadTrie
   * and loadSketchCache, which overwrite.
   */
  public boolean setResource(PipelineEnvResourcesType resourcesType, Object resource) {
    if (globalResources.containsKey(resourcesType)) {
      return false;
    }
    globalResources.put(resourcesType, resource);
    return true;
  }

  /**
   * Replaces any trie already stored; calling it again installs a fresh instance.
   */
  public void loadTrie() {
    W2CSQLTrie wsTrie;
    if (this.enableLM) {
      wsTrie = new W2CSQLWebServiceTrie(); // one trie for one pipeline
    } else {
      wsTrie = new W2CSQLTrie();
    }
    globalResources.put(PipelineEnvResourcesType.TRIE, wsTrie);
  }

}
