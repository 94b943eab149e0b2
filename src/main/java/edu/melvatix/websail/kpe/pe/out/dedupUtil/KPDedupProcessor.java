/*
 * Decides whether two key phrases are near-duplicates by running the injected metric through a
 * fixed cascade of similarity tests. It returns true at the first test that passes and false only
 * when every test fails. The group overload applies the pairwise check against every member, so a
 * phrase joins a group only if it matches all of them. Exceptions from the metric propagate to the
 * caller.
 */
package edu.melvatix.websail.kpe.pe.out.dedupUtil;

import edu.melvatix.websail.kpe.model.KeyPhrase;
import edu.melvatix.websail.kpe.model.KeyPhraseGroup;

import java.io.IOException;

import org.apache.lucene.queryparser.classic.ParseException;

public class KPDedupProcessor {
    KPDedupMetric metric;

    /**
     * When true, each decision prints the name of the test that settled it to standard output.
     */
    public boolean debug = false;

    public KPDedupProcessor(KPDedupMetric metric) {
        this.metric = metric;
    }

    public boolean sameGroup(KeyPhrase kp1, KeyPhrase kp2)
            throws ParseException, IOException {
        if (metric.match(kp1, kp2)) {
            if (debug) System.out.println("String Match!");
            return true;
        }

        // The edit-distance test runs only when the longer normalized phrase has at least 6
        // characters. For example, abc against abd gives maxLen 3, so the check goes straight to
        // the hit-ratio test.
        int maxLen = Math.max(kp1.getNormalizedPhrase().length(),
                kp2.getNormalizedPhrase().length());
        if (maxLen >= 6) {
            double[] ed = metric.editDistance(kp1, kp2);
            if (ed[0] <= 3 && metric.match(kp1, kp2, 4)) {
                if (debug) System.out.println("Edit Distance Match!");
                return true;
            }
        }

        double[] hitRatio = metric.hitsRatio(kp1, kp2);

        // The strong hit-ratio match also needs at least one phrase with more than one token. A
        // single-token pair falls through to the weaker branch, which also requires containment.
        if (hitRatio[2] > 0.6 && hitRatio[1] > 5 && (kp1.getTokens().size() > 1 || kp2.getTokens().size() > 1)) {
            if (debug) System.out.println("Hit Ratio Match!");
            return true;
        } else if (hitRatio[2] > 0.001) {
            if (metric.isContaining(kp1, kp2)) {
                if (debug) System.out.println("Containing and Hit Ratio Match!");
                return true;
            }
        }

        double bowCosine = metric.bowCosine(kp1.bow(), kp2.bow());
        if (bowCosine > 0.95) {
            if (debug) System.out.println("BOW Match!");
            return true;
        } else if (hitRatio[2] > 0.2 && bowCosine > 0.9) {
            if (debug) System.out.println("BOW Cosine, and Hit Ratio Match!");
            return true;
        }

        double[] jacc = metric.jaccardSimilarity(kp1, kp2);
        if ( bowCosine > 0.9 && jacc[3] > 0.6 ) {
            if (debug) System.out.println("Jaccard, and BOW Cosine Match!");
            return true;
        } else if ( hitRatio[2] > 0.048 && bowCosine > 0.7 && jacc[3] > 0.6 ) {
            if (debug) System.out.println("Jaccard, BOW Cosine, and Hit Ratio Match!");
            return true;
        }

        if (debug) System.out.println("Not Match :(");
        return false;
    }

    /**
     * An empty group returns true. Each member is passed as the first argument and newKP as the
     * second.
     */
    public boolean sameGroup(KeyPhrase newKP, KeyPhraseGroup group)
            throws ParseException, IOException {
        for (KeyPhrase kp : group.getKps()) {
            if (!sameGroup(kp, newKP))
                return false;
        }
        return true;
    }

}
