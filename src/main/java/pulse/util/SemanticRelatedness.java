/*
 * Loads precomputed relatedness lists for concepts from a binary file and answers lookups by
 * concept and language. The constructor reads the concept table and then the quantiles the
 * compressor needs, so both must succeed before any lookup. _concepts and _mwSRs are parallel
 * arrays: the long ID at position i owns the compressed list at position i. A lookup
 * binary-searches _concepts and hands the matching list to the compressor to expand, and main
 * checks relation symmetry on random samples before answering lookups typed at the console.
 */
package pulse.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;

public class SemanticRelatedness 
{
	static public class Postings {
		public int[] ids;
		public double[] rels;
	}
	
	private SRCompressor.CompressedSRs[] _mwSRs;
	private long[] _concepts;
	private SRCompressor _src;
	
	// reads MW similarities
	public void readMWFile(String inFile) throws Exception {
		DataInputStream dis = new DataInputStream(new FileInputStream(inFile));
		try {
		// The file holds a concept count, then for each concept a long ID followed by its
		// compressed record; IDs must be stored in ascending order for the binary search in
		// getSRLongID.
		int numConcepts = dis.readInt();
		_concepts = new long[numConcepts];
		_mwSRs = new SRCompressor.CompressedSRs[numConcepts];
		for (int i=0; i < numConcepts; i++) {
			if (i % 10000 == 0) System.out.println(i);
			_concepts[i] = dis.readLong();
			_mwSRs[i] = SRCompressor.readCompressedSRsFromFile(dis);
		}
		} finally {
			dis.close();
		}
	}
	
	public SemanticRelatedness(String milneWittenFile, String milneWittenQuantilesFile) throws Exception {
		readMWFile(milneWittenFile);
		_src = new SRCompressor();
		_src.readQuantilesFromFile(milneWittenQuantilesFile);
	}

	// assume int concept ID and language code processed
	public Postings getSR(int conceptID, int langID) {	
		// Combines language and concept into one long key, multiplying in long so the product
		// cannot overflow int; language 1 and concept 5 give 2147483652.
		long lid = (langID * (long) Integer.MAX_VALUE) + (long) conceptID;
		Postings p = null;
		try {
			p = getSRLongID(lid);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		return p;
	}
	
	// throws if concept not found
	public Postings getSRLongID(long conceptID) throws Exception {
		int i = Arrays.binarySearch(_concepts, conceptID);
		if (i < 0) {
			throw new Exception("Concept not found.");
		}
		SRCompressor.CompressedSRs csrs = _mwSRs[i];
		return _src.unCompressSRs(csrs);		
	}
	
	/**
	 * Counts how many sampled pairs are symmetric: a relatedness from A to B must appear from B to
	 * A with exactly the same value after decompression.
	 */
	public int testSRSet(int numTests) throws Exception {
		Random r = new Random();
		int correct = 0;
		for (int i=0; i < numTests; i++) {
			// select a concept at random
			int idx = r.nextInt(_concepts.length);
			// stored long IDs are offset by language; language 1 assumed here
			int startConcept = (int)(_concepts[idx] - Integer.MAX_VALUE);
			Postings p = getSR(startConcept, 1);
			idx = r.nextInt(p.ids.length);
			double srToMatch = p.rels[idx];
			int endConcept = p.ids[idx];
			p = getSR(endConcept, 1);
			// binarySearch gives a meaningful index only if the returned ids are in ascending
			// order.
			idx = Arrays.binarySearch(p.ids, startConcept);
			if (idx < 0) {
				System.err.println("Concept "+startConcept+" related to "+endConcept+
						" sr="+srToMatch+" but converse not found.");
			} else if (p.rels[idx] != srToMatch) {
				System.err.println("Concept "+startConcept+" related to "+endConcept+
						" sr="+srToMatch+" but converse is "+p.rels[idx]);			
			} else correct++;
		}		
		return correct;
	}
		
	public static void main(String[] args) throws Exception {
    	// Expects one directory holding mwsr.dat and mwsrQuantiles.txt.
    	if (args.length != 1) {
    		System.out.println("Usage: SemanticRelatedness <inputDir> \r\n"+
    				"Input Dir should contain all SR files and quantiles, output by SemanticRelatednessPrecomputer.");
    		return;
    	}
    	
    	SemanticRelatedness sr = new SemanticRelatedness(
    			new File(args[0], "mwsr.dat").getAbsolutePath(), 
    			new File(args[0], "mwsrQuantiles.txt").getAbsolutePath());
    	BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    	int res = sr.testSRSet(1000);
		System.out.println(res+" of "+1000+" tests passed.");
		
        while (true) {
        	System.out.print("Enter concept id (q to quit): ");
	    	String sId = br.readLine();
	    	// End of input or q at either prompt stops the loop; a bad number restarts from the
	    	// concept prompt.
	    	if (sId == null || sId.equalsIgnoreCase("q")) break;
	    	int id;
	    	try {
	    		id = Integer.parseInt(sId);
	    	} catch (Exception e) {
	    		System.err.println("parse error "+e.getMessage());			
	    		continue;
	    	}
        	System.out.print("Enter language: ");
	    	sId = br.readLine();
	    	if (sId == null || sId.equalsIgnoreCase("q")) break;
	    	int lang;
	    	try {
	    		lang = Integer.parseInt(sId);
	    	} catch (Exception e) {
	    		System.err.println("parse error "+e.getMessage());			
	    		continue;
	    	}
	    	
	    	Postings p = sr.getSR(id, lang);
	    	// unknown concept: getSR already reported it
	    	if (p == null) continue;
	    	for (int i=0; i < p.ids.length; i++) {
	    		System.out.println(p.ids[i]+"\t"+p.rels[i]);
	    	}    	
        }  
	}	
}
