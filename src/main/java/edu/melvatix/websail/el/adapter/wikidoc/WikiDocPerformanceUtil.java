/*
 * Evaluates candidate generation over stored mentions: for each mention with a gold annotation it
 * checks whether the candidate list is empty, has one or several entries, and includes the gold
 * title, prints a line per mention, then prints totals and three accuracy ratios. evalMentionDoc
 * reads candidates straight from MentionDoc. evalFeatureSetDoc first pairs each MentionDoc with
 * its feature set and converts both into a Mention through WikiDocUtil.toMention, and also counts
 * candidates and those outside the ontology. main runs only evalMentionDoc, against the collection
 * "me_mention_test".
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class WikiDocPerformanceUtil {
  public static void main(String[] args) throws FileNotFoundException, IOException {
    WikiDocUtil.WikiDocMongoInfo info = WikiDocUtil.connectWikiDocMongo("en");
    MongoClient mongoClient = info.getMongoClient();
    DB db = info.getDb();

    MentionDocAdapter mda = new MentionDocAdapter(db, "me_mention_test");

    evalMentionDoc(mda);

    if (mongoClient != null) {
      mongoClient.close();
    }
  }

  public static void evalFeatureSetDoc(MentionDocAdapter mda, FeatureSetDocAdapter fda) {

    ArrayList<Mention> mentions = new ArrayList<>();
    for (MentionDoc mDoc : mda.getMentionDocs(0)) {
      FeatureSetDoc fDoc = fda.getFeatureSetWithMentionKey(mDoc.getKey());
      // A missing feature set is only reported; the mention is still converted with a null feature
      // set.
      if (fDoc == null) {
        System.out.println("NO FEATURE: " + mDoc.getKey() + "->" + mDoc.getSurface() + " from " + mDoc.getArticle().getSourceId());
      }
      mentions.add(WikiDocUtil.toMention(mDoc, fDoc));
    }

    int total = 0;
    int noCandidate = 0;
    int singleCorrectCandiate = 0;
    int singleIncorrectCandiate = 0;
    int multipleCandiateWithCorrect = 0;
    int multipleCandiateButNoCorrect = 0;
    int totalCandidates = 0;
    int notInOntologyCandidates = 0;
    for (Mention m : mentions) {
      // Mentions without a gold annotation are left out of every count, including total.
      if (m.getGoldAnnotation() == null) continue;
      total++;

      if (m.getCandidates() == null || m.getCandidates().size() == 0) {
        System.out.println(m.getSurfaceForm() + "(" + m.getGoldAnnotation().getTitle() + ")"
                           + ": no candidate");
        noCandidate++;
      }
      else {
        boolean single = false;
        if (m.getCandidates().size() == 1) single = true;

        boolean correctExist = false;
        for (Candidate c : m.getCandidates()) {
          totalCandidates++;
          // A mention counts as covered when any candidate's title ID equals the gold title ID;
          // the loop keeps going to count every candidate.
          if (c.getTitleId() == m.getGoldAnnotation().getTitleId()) {
            correctExist = true;
          }
          if (!c.getIsInOntology()) notInOntologyCandidates++;
        }

        // Exactly one of these four buckets fires per mention with candidates, so total equals
        // noCandidate plus the four bucket counts.
        if (single && correctExist) singleCorrectCandiate++;
        if (single && !correctExist) singleIncorrectCandiate++;
        if (!single && correctExist) multipleCandiateWithCorrect++;
        if (!single && !correctExist) multipleCandiateButNoCorrect++;

        if (correctExist) {
          System.out.println(m.getSurfaceForm() + "(" + m.getGoldAnnotation().getTitle() + ")"
                           + ": " + m.getCandidates().size() + " with correct candidate");
        }
        else {
          System.out.println(m.getSurfaceForm() + "(" + m.getGoldAnnotation().getTitle() + ")"
                             + ": " + m.getCandidates().size() + " without correct candidate");
        }
      }
    }

    System.out.println("Done evaluating:");
    System.out.println("\t- Total mentions: " + total);
    System.out.println("\t- Total mentions with no candidate: " + noCandidate);
    System.out.println("\t- Total mentions with one correct candidate: " + singleCorrectCandiate);
    System.out.println("\t- Total mentions with one incorrect candidate: " + singleIncorrectCandiate);
    System.out.println("\t- Total mentions with many candidates and one correct candidate: " + multipleCandiateWithCorrect);
    System.out.println("\t- Total mentions with many candidates and no correct candidate: " + multipleCandiateButNoCorrect);

    System.out.println("\t- Total candidates: " + totalCandidates);
    System.out.println("\t- Total candidates outside ontology: " + notInOntologyCandidates);

    // Correct share among single-candidate mentions: 6 correct and 2 incorrect give 0.75. The
    // division is in double, so zero single-candidate mentions print NaN.
    System.out.println("\t- Unambiguous Accuracy: " +
                       (double)singleCorrectCandiate /
                               (singleCorrectCandiate + singleIncorrectCandiate));
    // Upper bound for any ranker: with total 10, noCandidate 2, 6 single correct and 1 multiple
    // with correct, Max Accuracy is 7/8 = 0.875 and Max Overall Accuracy is 7/10 = 0.7.
    System.out.println("\t- Max Accuracy: " +
            (double)(singleCorrectCandiate + multipleCandiateWithCorrect) /
            (total - noCandidate));
    System.out.println("\t- Max Overall Accuracy: " +
            (double)(singleCorrectCandiate + multipleCandiateWithCorrect) /
            (total));
  }

  /**
   * Same bucketing as evalFeatureSetDoc, but on MentionDoc and CandidateDoc, without the candidate
   * totals.
   */
  public static void evalMentionDoc(MentionDocAdapter mda) {

    int total = 0;
    int noCandidate = 0;
    int singleCorrectCandiate = 0;
    int singleIncorrectCandiate = 0;
    int multipleCandiateWithCorrect = 0;
    int multipleCandiateButNoCorrect = 0;
    for (MentionDoc m : mda.getMentionDocs(0)) {
      if (m.getGold() == null) continue;
      total++;

      if (m.getCandidates() == null || m.getCandidates().size() == 0) {
        System.out.println(m.getSurface() + "(" + m.getGold().getTitle() + ")"
                           + ": no candidate");
        noCandidate++;
      }
      else {
        boolean single = false;
        if (m.getCandidates().size() == 1) single = true;

        boolean correctExist = false;
        for (CandidateDoc c : m.getCandidates()) {
          // Matches on the candidate concept's title ID against the gold title ID.
          if (c.getConcept().getTitleId() == m.getGold().getTitleId()) {
            correctExist = true;
          }
        }

        if (single && correctExist) singleCorrectCandiate++;
        if (single && !correctExist) singleIncorrectCandiate++;
        if (!single && correctExist) multipleCandiateWithCorrect++;
        if (!single && !correctExist) multipleCandiateButNoCorrect++;

        if (correctExist) {
          System.out.println(m.getSurface() + "(" + m.getGold().getTitle() + ")"
                             + ": " + m.getCandidates().size() + " with correct candidate");
        }
        else {
          System.out.println(m.getSurface() + "(" + m.getGold().getTitle() + ")"
                             + ": " + m.getCandidates().size() + " without correct candidate");
        }
      }
    }

    System.out.println("Done evaluating:");
    System.out.println("\t- Total mentions: " + total);
    System.out.println("\t- Total mentions with no candidate: " + noCandidate);
    System.out.println("\t- Total mentions with one correct candidate: " + singleCorrectCandiate);
    System.out.println("\t- Total mentions with one incorrect candidate: " + singleIncorrectCandiate);
    System.out.println("\t- Total mentions with many candidates and one correct candidate: " + multipleCandiateWithCorrect);
    System.out.println("\t- Total mentions with many candidates and no correct candidate: " + multipleCandiateButNoCorrect);

    // Ratios are in double, so an empty denominator prints NaN rather than throwing.
    System.out.println("\t- Unambiguous Accuracy: " +
            (double)singleCorrectCandiate /
                    (singleCorrectCandiate + singleIncorrectCandiate));
    System.out.println("\t- Max Accuracy: " +
            (double)(singleCorrectCandiate + multipleCandiateWithCorrect) /
                    (total - noCandidate));
    System.out.println("\t- Max Overall Accuracy: " +
            (double)(singleCorrectCandiate + multipleCandiateWithCorrect) /
                    (total));
  }

}
