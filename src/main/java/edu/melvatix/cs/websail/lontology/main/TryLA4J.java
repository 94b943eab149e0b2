package edu.melvatix.cs.websail.lontology.main;

import edu.melvatix.cs.websail.lontology.adapter.EntityVectorsAdapter;

import org.la4j.vector.Vector;
import org.la4j.vector.dense.BasicVector;

/**
 * Builds the vectors (1, 2) and (-1, -2), exact negatives of each other, and prints their cosine
 * similarity from the adapter.
 */
public class TryLA4J {
    public static void main(String[] args){
        Vector v1= new BasicVector(2);
        v1.set(0,1.0);v1.set(1,2.0);
        Vector v2= new BasicVector(2);
        v2.set(0,-1.0);v2.set(1,-2.0);

        // Both norms are sqrt(1 + 4) = sqrt(5), about 2.236.
        double norm1 = Math.sqrt(v1.innerProduct(v1));
        double norm2 = Math.sqrt(v2.innerProduct(v2));

        System.out.println(EntityVectorsAdapter.cosineSimilarity(v1, v2));
    }
}
