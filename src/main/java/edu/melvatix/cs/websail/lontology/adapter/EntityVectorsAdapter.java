package edu.melvatix.cs.websail.lontology.adapter;

import org.la4j.vector.Vector;

/**
 * Similarity of entity vectors.
 */
public class EntityVectorsAdapter {

	/**
	 * Cosine of the angle between the two vectors, in [-1, 1]; 0.0 when either is all zeros.
	 */
	public static double cosineSimilarity(Vector v1, Vector v2) {
		double norms = Math.sqrt(v1.innerProduct(v1)) * Math.sqrt(v2.innerProduct(v2));
		if (norms == 0.0) {
			return 0.0;
		}
		return v1.innerProduct(v2) / norms;
	}
}
