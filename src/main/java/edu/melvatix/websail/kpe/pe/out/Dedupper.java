/*
 * Collects the linked phrase mentions of each Buck, merges variants that differ only by a trailing
 * s, then groups phrases that are related by text or by shared hits in a Lucene index, and writes
 * each group to a per-thread file. init must succeed before execute, because it takes the index
 * reader from the environment and builds the searcher and the exact-phrase parser that the
 * co-occurrence test needs. execute runs these steps in order: gather, sort by length, merge,
 * build the neighbour graph, keep only fully connected groups, and write. searchCache is rebuilt
 * for every Buck, so each distinct phrase is queried against the index once per Buck.
 */
package edu.melvatix.websail.kpe.pe.out;

import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.SurfaceLinkResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.KeyPhrase;
import edu.melvatix.websail.kpe.model.KeyPhraseGroup;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.Version;

public class Dedupper implements PipelineExecutable {

  public static final Logger logger = Logger.getLogger(Dedupper.class
      .getName());

  private DirectoryReader reader;
  private IndexSearcher searcher;
  /**
   * Parses into the "article" field with whitespace tokens, AND as the default operator and zero
   * slop, so a quoted phrase matches only documents that hold those tokens next to each other and
   * in that order.
   */
  private QueryParser qp;
  private String outFile;

  /**
   * Orders the longest normalized phrase first and breaks ties alphabetically; execute sorts with
   * it before merging.
   */
  public static StringLengthComparator lenComp = new StringLengthComparator();

  OutputFileManager out;
  /**
   * Maps an escaped query phrase to the set of document ids it hit; searchDoc hands out copies so
   * that callers can change them.
   */
  HashMap<String, HashSet<Integer>> searchCache;

  @Override
  public boolean init(PipelineEnvironment env, Properties config) {
    // Without an index reader init returns false, and execute cannot run because searcher and qp
    // stay null.
    reader = (DirectoryReader) env
            .getResource(PipelineEnvResourcesType.INDEX_READER);
    if (reader == null) {
      logger.severe(PipelineEnvResourcesType.INDEX_READER
              + " is not in the environment.");
      return false;
    }
    searcher = new IndexSearcher(reader);
    WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer(Version.LUCENE_40);

    qp = new QueryParser(Version.LUCENE_40, "article", analyzer);
    qp.setDefaultOperator(QueryParser.Operator.AND);
    qp.setPhraseSlop(0);

    if (config.containsKey("kpe.keys.dedup.outFile")) {
      outFile = config.getProperty("kpe.keys.dedup.outFile");
    } else {
      logger.warning("kpe.dedup.outFile is not defined. Set output file to kpe.dedup.out");
      outFile = "kpe.dedup.out";
    }
    // The suffix is the threadId held when init runs, so setThreadId has to be called before init
    // for each thread to get its own file.
    outFile += "." + threadId;
    logger.info("Write output to " + outFile);
    out = new OutputFileManager(outFile);

    return true;
  }

  int threadId = 0;

  @Override
  public boolean execute(PipelineEnvironment env, Buck prev) {

    String source = prev.getSource();

    ArrayList<KeyPhrase> keys = getKeyPhrases(prev);
    // dedupCasing keeps the first key it saw when logTF values are equal, so this sort order
    // decides which key survives a tie.
    Collections.sort(keys, lenComp);
    keys = dedupCasing(keys);

    // Cached hit sets belong to a single Buck and are discarded here.
    searchCache = new HashMap<>();

    HashSet<KeyPhraseGroup> sets = null;
    try {
      // Any exception from the index search or the query parser ends this Buck with false, and
      // nothing is written.
      sets = groupKPs(source, keys);
    } catch (Exception e1) {
      logger.severe("Unexpected error while grouping key phrases");
      e1.printStackTrace();
      return false;
    }

    try {
      output(sets);
    } catch (IOException e) {
      logger.severe("Unexpected error while output keyphrases");
      e.printStackTrace();
      return false;
    }
    return true;
  }

  private ArrayList<KeyPhrase> getKeyPhrases(Buck prev) {

    ArrayList<KeyPhrase> keys = new ArrayList<KeyPhrase>();
    String source = prev.getSource();

    for (BuckUnit unit : prev.units()) {
      if (!unit.isOkay()) continue;
      try {
        // An exception partway through a unit drops that unit's remaining results, but later units
        // are still read.
        for (SurfaceLinkResult sl : unit.get(BuckUnitTypes.LinkSurfacesBUT.class)) {

          if(!sl.isLink()) continue;

          Mention m = sl.getMention();
          List<Token> tokens = null;

          // Only these two mention types expose tokens, and any other type is logged and skipped.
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
          // Both statistics come from the mention's index_stat features and are later used to
          // choose between merged duplicates.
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

  /**
   * Merges key phrases whose normalized forms are equal once a trailing "s" is dropped.
   *
   * @param lenSortedKPs key phrases sorted by length
   * @return a list of dedupped key phrases.
   * The return might not be sorted.
   */
  private ArrayList<KeyPhrase> dedupCasing(ArrayList<KeyPhrase> lenSortedKPs) {

    HashMap<String, KeyPhrase> set = new HashMap<>();

    for (KeyPhrase key : lenSortedKPs) {
      // Only one final s is removed, whatever its case: "Networks" and "Network" both give the
      // signature "Network".
      String sig = removeLastS(key.getNormalizedPhrase());
      // Merge with other items.
      if (!set.containsKey(sig)) {
        set.put(sig, key);
      } else {
        KeyPhrase exist = set.get(sig);
        // Take the one with higher TF
        if (key.logTF() > exist.logTF()) {
          key.merge(exist);
          set.put(sig, key);
        } else {
          exist.merge(key);
        }
      }
    }
    return new ArrayList<>(set.values());
  }

  /**
   * Builds a neighbour set for every phrase and returns only those sets in which every member is a
   * neighbour of every other member.
   */
  private HashSet<KeyPhraseGroup> groupKPs(String source,
                                           ArrayList<KeyPhrase> kps) throws ParseException,
          IOException {

    HashSet<KeyPhraseGroup> outSets = new HashSet<KeyPhraseGroup>();

    // First find neighbors for key phrases.
    HashMap<KeyPhrase, KeyPhraseGroup> group = new HashMap<>();

    for (KeyPhrase key : kps) {
      KeyPhraseGroup set = new KeyPhraseGroup(source);
      set.add(key);
      group.put(key, set);
    }

    // Each ordered pair is checked, and all three tests give the same answer in either direction,
    // so the neighbour relation is symmetric.
    for (KeyPhrase key1 : kps) {

      for (KeyPhrase key2 : kps) {
        if (key1.equals(key2))
          continue;

        boolean contain = contain(key1, key2);
        boolean overlap = overlap(key1, key2);
        // The index is searched even when a text test already matched; searchCache keeps this to
        // one query per distinct phrase.
        double[] hr = hitsRatio(key1, key2);

        // Co-occurrence needs a hit-set Jaccard ratio above 0.6 and more than 5 documents in the
        // union. If neither phrase hits anything, the ratio is 0/0, which is NaN, and the
        // comparison is false.
        if(contain || overlap || (hr[2] > 0.6 && hr[1] > 5))
          group.get(key1).add(key2);
      }
    }

    // A group is kept only if each of its members, other than the key, has every member of the
    // key's group among its own neighbours.
    for (KeyPhrase key : kps) {

      boolean allConnect = true;
      KeyPhraseGroup keyNeighbors = group.get(key);

      for (KeyPhrase v : keyNeighbors.getKps()) {
        if (v.equals(key))
          continue;

        KeyPhraseGroup vNeighbors = group.get(v);

        // Everyone else must be a neighbor of this node.
        for (KeyPhrase v2 : keyNeighbors.getKps()) {
          if (!vNeighbors.getKps().contains(v2)) {
            allConnect = false;
            break;
          }
        }

        if (!allConnect)
          break;
      }

      // A phrase with no neighbours passes trivially and is written as a one-phrase group.
      if (allConnect) {
        outSets.add(keyNeighbors);
      }
    }

    return outSets;
  }

  /**
   * Joins each group's string form with newlines and writes them with one println.
   */
  private void output(Collection<KeyPhraseGroup> keys) throws IOException {

    StringBuilder sb = new StringBuilder();
    for (KeyPhraseGroup group : keys) {

      sb.append(group + "\n");
    }
    out.println(sb.toString());
  }

  /**
   * The lower-case check catches both "s" and "S", for example "TABLES" gives "TABLE".
   */
  private String removeLastS(String s) {

    if (s.toLowerCase().endsWith("s"))
      return s.substring(0, s.length() - 1);
    else
      return s;

  }

  public static class StringLengthComparator implements
          Comparator<KeyPhrase> {

    @Override
    public int compare(KeyPhrase o1, KeyPhrase o2) {

      if (o1.getNormalizedPhrase().length() < o2.getNormalizedPhrase()
              .length())
        return 1;
      if (o1.getNormalizedPhrase().length() > o2.getNormalizedPhrase()
              .length())
        return -1;
      else
        return o1.getNormalizedPhrase().compareTo(o2.getNormalizedPhrase());
    }

  }

  @Override
  public boolean close(PipelineEnvironment env, Properties config) {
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

  // === Helping functions.===

  /**
   * Compares the documents hit by the two key phrases.
   *
   * @return a double[] where res[0] is the number of common docs, res[1] = union of docs, res[2] = res[0] / res[1].
   */
  private double[] hitsRatio(KeyPhrase k1, KeyPhrase k2) throws ParseException, IOException {

    // searchDoc returns fresh copies, so the retainAll and removeAll calls below leave the cache
    // unchanged.
    HashSet<Integer> q1Docs = searchDoc(k1);
    HashSet<Integer> q2Docs = searchDoc(k2);

    int size1 = q1Docs.size();

    q1Docs.retainAll(q2Docs);

    q2Docs.removeAll(q1Docs);

    // Example: hits {1,2,3,4} and {3,4,5} give size1 4, an intersection {3,4} and a leftover {5},
    // so union 5, intersect 2 and ratio 0.4.
    int union = size1 + q2Docs.size();
    int intersect = q1Docs.size();
    double[] res = {intersect, union, intersect / (double) union};

    return res;

  }

  /**
   * Search the phrase against the index and return a set of document ids as the results.
   */
  private HashSet<Integer> searchDoc(KeyPhrase k) throws ParseException, IOException{

    String searchTerms = Tokenizer.convertTokensToString(k.getTokens());
    // Escaping keeps parser syntax characters in the phrase from being read as operators inside
    // the quoted query.
    String phrase = QueryParser.escape(searchTerms);

    if(searchCache.containsKey(phrase))
      return new HashSet<>(searchCache.get(phrase));

    Query q = qp.parse("\"" + phrase + "\"");
    // At most 30000 top hits are kept, so both the hit sets and the ratio are computed over that
    // capped list.
    ScoreDoc[] qHits = searcher.search(q, null, 30000).scoreDocs;
    HashSet<Integer> qDocs = new HashSet<Integer>();
    for (ScoreDoc d : qHits) {
      qDocs.add(d.doc);
    }

    searchCache.put(phrase, qDocs);

    return new HashSet<Integer>(qDocs);
  }


  /**
   * A plain substring test on normalized phrases: "network" is contained in "neural network", and
   * so is "net".
   */
  private boolean contain(KeyPhrase k1, KeyPhrase k2){
    return k1.getNormalizedPhrase().contains(k2.getNormalizedPhrase()) || k2.getNormalizedPhrase().contains(k1.getNormalizedPhrase());
  }

  /**
   * True when one phrase's tokens, from its first match with the other phrase onward, line up one
   * after another with the other phrase's leading tokens, compared without case. Example: [deep,
   * neural, network] and [neural, network, model] first match at index 1, then match twice in a
   * row, so j=2, k=1 and i=3.
   */
  private boolean overlap(KeyPhrase k1, KeyPhrase k2){
    ArrayList<String> h1 = new ArrayList<String>();
    ArrayList<String> h2 = new ArrayList<String>();
    for(Token s : k1.getTokens())
      h1.add(s.getText().toLowerCase());
    for(Token s : k2.getTokens())
      h2.add(s.getText().toLowerCase());

    int i = 0;
    int j = 0;
    int k = -1;
    // j counts how many of h2's leading tokens have matched so far, and k is the h1 index of the
    // first match.
    while(i < h1.size() && j < h2.size()){
      String a = h1.get(i);
      String b = h2.get(j);
      if(a.equalsIgnoreCase(b)){
        j++;
        if(k == -1) k = i;
      }
      i++;
    }

    if(j != 0){
      // If every h1 step after k was a match, then i equals k plus j. A gap, as in [a,b,x,c]
      // against [b,c], gives 1+2 != 4.
      if(j + k == i)
        return true;
    }

    i = 0;
    j = 0;
    k = -1;
    // Runs the same scan again with the two phrases swapped, so that a suffix of h2 that leads
    // into h1 is also found.
    while(i < h2.size() && j < h1.size()){
      String a = h2.get(i);
      String b = h1.get(j);
      if(a.equalsIgnoreCase(b)){
        j++;
        if(k == -1) k = i;
      }
      i++;
    }

    if(j != 0){
      if(j + k == i)
        return true;
    }

    return false;
  }

}
