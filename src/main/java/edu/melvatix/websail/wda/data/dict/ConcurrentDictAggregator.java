/*
 * Builds a shared term dictionary from documents that may be added from several threads at once.
 * Each addPlaintextDocument call skips blank text, preprocesses it, tokenizes it with its own
 * StandardAnalyzer and counts term frequencies into a local map without holding the lock. Only
 * merging that map through addTokenToDict and updating docCount are serialized on a private lock,
 * so the tokenizing of different documents can overlap.
 */
package edu.melvatix.websail.wda.data.dict;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

public class ConcurrentDictAggregator extends DictAggregator {

  /**
   * Guards the inherited dictionary and docCount; every update to them in this class happens
   * inside synchronized(lock).
   */
  private Object lock = new Object();

  public ConcurrentDictAggregator(String language) {
    super(language);
  }

  public ConcurrentDictAggregator(String language, String stopWordsFile) {
    super(language, stopWordsFile);
  }

  @Override
  public void addPlaintextDocument(
      int pageId, String pageTitle, String content) 
      throws IOException, InterruptedException {
    // Whitespace-only content returns before docCount is incremented, so it is not counted as a
    // document.
    if (content.trim().equals("")) {
      return;
    }
    content = preprocessContent(content);
    
    // A fresh analyzer per call, so tokenizing runs outside the lock.
    Analyzer analyzer = null;
    if (stopWords == null) {
      analyzer = new StandardAnalyzer(Version.LUCENE_40, emptyStopWords());
    } else {
      analyzer = new StandardAnalyzer(Version.LUCENE_40, stopWords);
    }
    TokenStream tokenStream = analyzer.tokenStream(content, new StringReader(content));
    CharTermAttribute charTermAttribute = 
        tokenStream.addAttribute(CharTermAttribute.class);

    HashMap<String, Integer> tf = countTF(tokenStream, charTermAttribute);
    clearOffTokenizer(analyzer, tokenStream, charTermAttribute);

    // Shared dictionary and counters are updated under the lock.
    synchronized(lock) {
      addTokenToDict(tf);
      docCount += 1;
      // Prints progress at docCount 1000, 2000 and so on; since this runs inside the lock, each
      // printed count matches exactly one increment.
      if (((docCount) % 1000 == 0) && this.verbose) {
        System.out.println("processing: " + docCount + ", skip: " + docSkip);
      }
    }
  }

  /**
   * Tallies each token text into a new map, for example tokens a, b, a give {a=2, b=1}; the stream
   * is consumed once here.
   */
  private HashMap<String, Integer> countTF(
      TokenStream tokenStream, CharTermAttribute charTermAttribute) 
          throws IOException {
    HashMap<String, Integer> tf = new HashMap<String, Integer>();
    while (tokenStream.incrementToken()) {
      String tokenText = charTermAttribute.toString();
      if (!tf.containsKey(tokenText)) {
        tf.put(tokenText, 0);
      }
      tf.put(tokenText, tf.get(tokenText) + 1);
    }
    return tf;
  }

  /**
   * Closes the stream before the analyzer that produced it; setting the parameters to null clears
   * only these local references.
   */
  private void clearOffTokenizer(
      Analyzer analyzer, TokenStream tokenStream, CharTermAttribute charTermAttribute) throws IOException {
    tokenStream.close();
    analyzer.close();
    analyzer = null;
    tokenStream = null;
    charTermAttribute = null;
  }

}
