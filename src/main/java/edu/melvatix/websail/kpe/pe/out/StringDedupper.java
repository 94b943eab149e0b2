/*
 * Reads the linked phrase mentions of each Buck, merges entries whose normalized phrase is exactly
 * equal, and writes one tab-separated line per phrase with its term statistics to a per-thread
 * file. init opens the writer, execute fills it once per Buck, and close releases it.
 */
package edu.melvatix.websail.kpe.pe.out;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.SurfaceLinkResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;
import edu.melvatix.websail.kpe.model.KeyPhrase;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Merges key phrases with the same normalized form and writes them out.
 */
public class StringDedupper implements PipelineExecutable {

  public static final Logger logger = Logger.getLogger(StringDedupper.class
          .getName());

  private String outFile;

  OutputFileManager out;

  int threadId = 0;
  HashMap<String, HashSet<Integer>> searchCache;

  @Override
  public boolean init(PipelineEnvironment env, Properties config) {

    // The file name gets the threadId held at init time as a suffix, so setThreadId has to come
    // first.
    if (config.containsKey("kpe.keys.outFile")) {
      outFile = config.getProperty("kpe.keys.outFile");
    } else {
      logger.warning("kpe.outFile is not defined. Set output file to kpe.out");
      outFile = "kpe.out";
    }
    outFile += "." + threadId;
    logger.info("Write output to " + outFile);
    out = new OutputFileManager(outFile);

    return true;
  }

  @Override
  public boolean execute(PipelineEnvironment env, Buck prev) {

    String source = prev.getSource();
    ArrayList<KeyPhrase> keys = getKeyPhrases(prev);

    // The key is the exact normalized phrase, with no trailing-s folding, so "network" and
    // "networks" stay separate.
    HashMap<String, KeyPhrase> keySet = new HashMap<>();

    // Merge dups.
    for (KeyPhrase key : keys) {

      if (!keySet.containsKey(key.getNormalizedPhrase())) {
        keySet.put(key.getNormalizedPhrase(), key);
      } else {

        // The first occurrence stays the entry, and its phrase text is the one written out.
        KeyPhrase ks = keySet.get(key.getNormalizedPhrase());
        double ksTF = Math.pow(10, ks.logTF());
        double keyTF = Math.pow(10, key.logTF());
        // The raw TFs are averaged before going back to log scale. Example: logTF 1 and 2 give TF
        // 10 and 100, with a mean of 55, so the new logTF is about 1.74.
        ks.logTF(Math.log10((ksTF + keyTF) / 2));
        // Each duplicate is averaged with the running value, so idf values 1, 2 and 4 give 1.5 and
        // then 2.75.
        ks.idf((ks.idf() + key.idf()) / 2);
      }
    }

    // Output key-values.
    for (KeyPhrase key : keySet.values()) {
      // Writes source, phrase, logTF and idf separated by tabs. The line order follows the HashMap
      // and is not fixed.
      out.println(source + "\t" + key.getPhrase() + "\t" + key.logTF() + "\t" + key.idf());
    }
    return true;
  }

  /**
   * Convert a Buck to a list of KeyPhrase objects.
   */
  private ArrayList<KeyPhrase> getKeyPhrases(Buck prev) {

    ArrayList<KeyPhrase> keys = new ArrayList<KeyPhrase>();
    String source = prev.getSource();

    for (BuckUnit unit : prev.units()) {
      if (!unit.isOkay()) continue;
      try {
        // An exception partway through a unit drops that unit's remaining results, but later units
        // are still processed.
        for (SurfaceLinkResult sl : unit.get(BuckUnitTypes.LinkSurfacesBUT.class)) {

          if(!sl.isLink()) continue;

          Mention m = sl.getMention();
          List<Token> tokens = null;

          // Tokens come from the span of either mention type, and any other type is logged and
          // skipped.
          if(m instanceof PhraseMention){

            PhraseMention pm = (PhraseMention) m;
            tokens = pm.getSpan().getTokens();

          } else if(m instanceof ArticleMention){

            ArticleMention am = (ArticleMention) m;
            tokens = am.getSourceSpan().getTokens();
          }

          if(tokens == null) {
            logger.warning("Cannot get tokens from a mention: " + m);
            continue;
          }

          KeyPhrase kp = new KeyPhrase(source, m.getSurfaceForm(), tokens);
          kp.logTF(m.getFeatureValue("index_stat.log_tf").getValue());
          kp.idf(m.getFeatureValue("index_stat.idf").getValue());
          keys.add(kp);
        }
      } catch (Exception e) {
        logger.severe("Error while filtering mention.");
        e.printStackTrace();
      }
    }

    return keys;
  }

  @Override
  public boolean close(PipelineEnvironment env, Properties config) {
    out.close();
    return true;
  }

  @Override
  public int getThreadId() {
    return threadId;
  }

  @Override
  public void setThreadId(int id) {
    this.threadId = id;
  }
}
