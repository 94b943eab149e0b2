/*
 * Computes term-weighting statistics for a TermMeasureStat from its document frequencies and total
 * term frequency. computeAllMeasures adds one to every count before calling the helpers, so a term
 * whose df1 is zero still gets a finite idf: with 999 documents, idf(1000, 1) = log2(1000) ≈ 9.97.
 */
package edu.melvatix.websail.wda.util;

import edu.melvatix.websail.wda.model.TermMeasureStat;

public class Measurement {
  public static void computeAllMeasures(TermMeasureStat t, int totalDocs) {
    t.setIdf(idf(totalDocs + 1, t.getDf1() + 1));
    t.setrIDF(rIDF(totalDocs + 1, t.getDf1() + 1, t.getTf() + 1L));
    t.setBurstiness(burstiness(totalDocs + 1, t.getDf1() + 1, t.getTf() + 1L));
    t.setAdapt2(adapt(t.getDf1() + 1, t.getDf2() + 1));
    t.setAdapt3(adapt(t.getDf2() + 1, t.getDf3() + 1));
    t.setAdapt4(adapt(t.getDf2() + 1, t.getDf3() + 1));
    t.setIdf2(idf(totalDocs + 1, t.getDf2() + 1));
    t.setrIDF2(rIDF(totalDocs + 1, t.getDf2() + 1, t.getTf() + 1L));
  }
  public static double idf(int totalDocs, int df1) {
    return log2((double) totalDocs / (double) df1);
  }

  public static double rIDF(int totalDocs, int df1, long tf) {
    double idf = idf(totalDocs, df1);
    double lambda = (double) tf / (double) totalDocs;
    // The log term is negative and lowers idf by the idf expected from a Poisson rate lambda; for
    // lambda 1, log2(1 - e^-1) ≈ -0.66.
    return idf + log2(1 - Math.pow(Math.E, -lambda));
  }

  public static double burstiness(int totalDocs, int df1, long tf) {
    return (double) tf / (double) df1;
  }

  public static double adapt(int dfi, int dfj) {
    return (double) dfj / (double) dfi;
  }

  public static double log2(double x) {
    return Math.log(x) / Math.log(2);
  }

}
