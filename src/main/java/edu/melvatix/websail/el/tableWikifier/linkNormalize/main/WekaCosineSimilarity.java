package edu.melvatix.websail.el.tableWikifier.linkNormalize.main;

import weka.core.EuclideanDistance;
import weka.core.Instance;
import weka.core.neighboursearch.PerformanceStats;

/**
 * Cosine distance (1 - cosine similarity) between two instances, over all attributes except the
 * class attribute, on their internal (index) values. It extends EuclideanDistance only because
 * SimpleKMeans accepts no other distance type; every distance it is asked for is the cosine one.
 * An all-zero instance is at distance 1 from every other instance.
 */
public class WekaCosineSimilarity extends EuclideanDistance {

	private static final long serialVersionUID = 1L;

	public WekaCosineSimilarity() {
		super();
	}

	@Override
	public double distance(Instance first, Instance second) {
		return cosineDistance(first, second);
	}

	@Override
	public double distance(Instance first, Instance second, PerformanceStats stats) {
		return cosineDistance(first, second);
	}

	@Override
	public double distance(Instance first, Instance second, double cutOffValue) {
		return cosineDistance(first, second);
	}

	@Override
	public double distance(Instance first, Instance second, double cutOffValue, PerformanceStats stats) {
		return cosineDistance(first, second);
	}

	/**
	 * Cosine distances are not squared, so nothing is taken back here.
	 */
	@Override
	public void postProcessDistances(double[] distances) {
	}

	private double cosineDistance(Instance first, Instance second) {
		int classIdx = first.classIndex();
		double dot = 0, norm1 = 0, norm2 = 0;
		for (int i = 0; i < first.numAttributes(); i++) {
			if (i == classIdx) {
				continue;
			}
			// A missing value counts as 0.
			double v1 = first.isMissing(i) ? 0 : first.value(i);
			double v2 = second.isMissing(i) ? 0 : second.value(i);
			dot += v1 * v2;
			norm1 += v1 * v1;
			norm2 += v2 * v2;
		}
		if (norm1 == 0 || norm2 == 0) {
			return 1.0;
		}
		return 1.0 - dot / (Math.sqrt(norm1) * Math.sqrt(norm2));
	}
}
