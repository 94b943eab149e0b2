/*
 * Reads a tab-separated file of phrase groups, rebuilds KeyPhraseGroup objects and buckets them by
 * source, then ranks each source's groups by score and writes up to five representative phrases
 * per source. Each group is represented by its longest phrase. A phrase is left out when it
 * repeats a chosen one or shares two or more words with one.
 */
package edu.melvatix.websail.kpe.pe.out;

import edu.melvatix.websail.el.generalUtils.ProgressMonitor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.KeyPhrase;
import edu.melvatix.websail.kpe.model.KeyPhraseGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Find the top 5 Key phrases from deduped keyphrases output
 */
public class TopDeduppedKeyPhrases {


  /**
   * Both paths are fixed in the code, and the command-line arguments are not read.
   */
  public static void main(String args[]) throws IOException {
    String deduppedFile = "/websail/common/keyphrase_extraction/output/Aug20/acl.keys.vu";
    String outputFile = "acl.keys.top5";
    BufferedWriter out = new BufferedWriter(new FileWriter(new File(outputFile)));

    BufferedReader in = new BufferedReader(new FileReader(new File(deduppedFile)));
    String line;
    Tokenizer tokenizer = new StanfordNLPTokenizer();
    HashMap<String,ArrayList<KeyPhraseGroup>> groups = new HashMap<String,ArrayList<KeyPhraseGroup>>();
    int lineNum = 0;
    while((line = in.readLine()) != null ) {
      // Each line is expected to be source, a bracketed comma-separated phrase list, logTF and
      // idf, separated by tabs; a line with fewer fields throws.
      String[] parts = line.split("\t");
      String source = parts[0];
      KeyPhraseGroup group = new KeyPhraseGroup(source);
      HashSet<KeyPhrase> keyphrases = new HashSet<KeyPhrase>();
      // Removes the first and last characters, which are the brackets, then splits on commas, so a
      // phrase that contains a comma becomes two phrases.
      String kpString = parts[1].substring(1,parts[1].length()-1);
      String[] kps = kpString.split(",");
      for(int i = 0 ; i< kps.length; i++) {
        String phrase = kps[i].trim();
        // One tokenizer is reused and reset for each phrase before its tokens are read.
        tokenizer.initialize(phrase);
        KeyPhrase kp = new KeyPhrase(source,phrase,tokenizer.getAllTokens());
        keyphrases.add(kp);
      }
      group.setKps(keyphrases);
      Double logTf = Double.valueOf(parts[2]);
      Double idf = Double.valueOf(parts[3]);
      group.setSize(keyphrases.size());
      // The line carries one logTF and one idf for the whole group, and both are scaled by the
      // group size when stored as sums.
      group.setSumLogTF(logTf*group.getSize());
      group.setSumIDF(idf*group.getSize());
      if (!groups.containsKey(source)) groups.put(source,new ArrayList<KeyPhraseGroup>());
      groups.get(source).add(group);
      lineNum++;
      ProgressMonitor.loopInfo(lineNum,1000);
    }

    for (Map.Entry<String,ArrayList<KeyPhraseGroup>> entry : groups.entrySet()) {

      if(entry.getKey().equals("P05-1045"))
        System.out.println("Found");
      // Sorts from the highest score down, where the score is avgLogTF squared times avgIDF; for
      // example 2 and 3 give 12. The comparator also stores each score on its group.
      Collections.sort(entry.getValue(), new Comparator<KeyPhraseGroup>() {
        @Override
        public int compare(KeyPhraseGroup o1, KeyPhraseGroup o2) {
          Double score1 = o1.getAvgLogTF()*o1.getAvgLogTF()*o1.getAvgIDF();
          o1.setSortScore(score1);
          Double score2 = o2.getAvgLogTF()*o2.getAvgLogTF()*o2.getAvgIDF();
          o2.setSortScore(score2);
          return (int)Math.signum(score2-score1);
        }
      });
      int idx = 0;
      HashSet<String> top5Kps = new HashSet<String>();
      ArrayList<String> top5List = new ArrayList<String>();
      // Walks the groups in ranked order until five phrases are chosen or the groups run out, so a
      // source can get fewer than five.
      while (top5Kps.size()<5) {
        if (idx >= entry.getValue().size()) break;

        String longestString = getLongestKp(entry.getValue().get(idx).getKps());
        idx++;
        // Example: if "neural machine translation" is already chosen, then "statistical machine
        // translation" shares "machine" and "translation" and is skipped.
        if(!top5Kps.contains(longestString) && !twoWordsOverlap(top5Kps, longestString)) {
          top5Kps.add(longestString);
          top5List.add(longestString);
        }
      }
      // Writes the source, a tab, then the chosen phrases in the order they were picked, in list
      // form.
      out.write(entry.getKey() + "\t" + top5List + "\n" );
    }



    in.close();
    out.close();
  }

  private static boolean twoWordsOverlap(HashSet<String> top5Kps, String longestString) {
    if(longestString.startsWith("Stanford"))
      System.out.println("sf");
    // Words are split on single spaces and compared case-sensitively.
    String[] words = longestString.split(" ");
    for (String phrase: top5Kps) {
      // The set is rebuilt on each pass because jaccardSimilarity changes both sets passed to it.
      HashSet<String> wordsSet = new HashSet<String>(Arrays.asList(words));
      String[] phraseWords = phrase.split(" ");
      HashSet<String> phraseWordsSet = new HashSet<String>(Arrays.asList(phraseWords));
      int intersection = jaccardSimilarity(wordsSet, phraseWordsSet);
      if(intersection>=2)
        return true;
    }
    return false;
  }

  /**
   * Returns the number of shared elements. It leaves h1 holding the intersection and h2 holding
   * only its own unshared elements.
   */
  private static int jaccardSimilarity(HashSet<String> h1, HashSet<String> h2) {
    int sizeh1 = h1.size();
    h1.retainAll(h2);
    h2.removeAll(h1);
    int union = sizeh1 + h2.size();
    int intersection = h1.size();

    return intersection;
  }

  /**
   * Length is counted in characters, and a strict greater-than keeps the first of equal-length
   * phrases in set iteration order. An empty set gives "".
   */
  private static String getLongestKp(HashSet<KeyPhrase> keyPhrases) {
    int maxLen = 0;
    String longestKP = "";
    for (KeyPhrase kp : keyPhrases) {
      if (kp.getPhrase().length() > maxLen) {
        longestKP = kp.getPhrase();
        maxLen = kp.getPhrase().length();
      }
    }
    return longestKP;
  }
}
