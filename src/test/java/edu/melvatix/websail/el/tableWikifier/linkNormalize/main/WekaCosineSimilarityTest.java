/*
 * Checks that WekaCosineSimilarity gives one minus the cosine of two instances. Parallel (1,1) and
 * (3,3) are at 0, and (1,1) and (2,0) are at 1 - 2/(√2·2) = 1 - 1/√2. SimpleKMeans accepts it as
 * its distance function and puts the parallel pair in one cluster.
 */
package edu.melvatix.websail.el.tableWikifier.linkNormalize.main;

import static org.junit.Assert.assertEquals;

import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

import org.junit.Test;

public class WekaCosineSimilarityTest {

	@Test
	public void distanceIgnoresLengthAndKMeansAcceptsIt() throws Exception {
		FastVector attrs = new FastVector();
		attrs.addElement(new Attribute("a"));
		attrs.addElement(new Attribute("b"));
		Instances data = new Instances("d", attrs, 3);
		data.add(new Instance(1, new double[] { 1, 1 }));
		data.add(new Instance(1, new double[] { 3, 3 }));
		data.add(new Instance(1, new double[] { 2, 0 }));
		WekaCosineSimilarity cos = new WekaCosineSimilarity();
		cos.setInstances(data);
		assertEquals(0.0, cos.distance(data.instance(0), data.instance(1)), 1e-9);
		assertEquals(1 - 1 / Math.sqrt(2), cos.distance(data.instance(0), data.instance(2)), 1e-9);

		SimpleKMeans kmeans = new SimpleKMeans();
		kmeans.setNumClusters(2);
		// Keeps the assignments in input order, so indexes 0 and 1 are the first two instances.
		kmeans.setPreserveInstancesOrder(true);
		kmeans.setDistanceFunction(cos);
		kmeans.buildClusterer(data);
		int[] a = kmeans.getAssignments();
		assertEquals(a[0], a[1]);
	}
}
