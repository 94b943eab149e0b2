/*
 * Provides word-level and character-level edit distances computed by dynamic programming. It also
 * maps each word of a sentence to its part-of-speech tag from a supplied LBJ tagger.
 */
package edu.melvatix.websail.utils;

import LBJ2.nlp.SentenceSplitter;
import LBJ2.nlp.WordSplitter;
import LBJ2.nlp.seg.PlainToTokenParser;
import LBJ2.nlp.seg.Token;

import edu.illinois.cs.cogcomp.lbj.pos.POSTagger;

import java.util.ArrayList;
import java.util.HashMap;

public class WebSAILStringUtils {
	
	/**
	 * Words are split on single spaces and compared ignoring case, so "a b" against "A c" gives 1.
	 * totalCost adds a weight for the operation chosen at each cell, but it is only printed and
	 * does not affect the returned distance.
	 */
	public static double getLavensteinDistanceSentence(String sentence1, String sentence2)
	{
		String[] w1 = sentence1.split(" ");
		String[] w2 = sentence2.split(" ");
		int m = w1.length + 1;
		int n = w2.length + 1;
		int totalCost = 0;
		
		Double[][] dist = new Double[m][n];
		
		for (int i = 0; i < m; i++) {
			dist[i][0] = (double)i;
		}
		
		for (int i = 0; i < n; i++) {
				dist[0][i] = (double)i;
		}

		int c;
		int idx;
		
		for (int i = 1; i < m; i++) {
			for (int j = 1; j < n; j++) {
				
			    if( w1[i-1].equalsIgnoreCase(w2[j-1]) ) {
			    	c = 0;
			    } else {
			    	c = 1;
			    }
			    
			    ArrayList<Double> arr = new ArrayList<Double>(); 
			    arr.add( dist[i - 1][j] + 1);// insertion
				arr.add( dist[i][j - 1] + 1);// removal
				arr.add( dist[i - 1][j-1] + c); // substitution
				
				// Pick the cheapest operation and add its weight to the total cost
				idx = WebSAILArrayListUtils.minIdx(arr);
				switch(idx) {
				case 0:
					totalCost += 4;
					break;
				case 1:
					totalCost += 2;
					break;
				case 2:
					totalCost += 1;
					break;
				}					
				
				dist[i][j] = arr.get(idx);
			}
		}
		System.out.println(totalCost);
		// Return the value at the end of the array
		return dist[m - 1][n - 1];
	}
	
	/**
	 * Characters are compared case-sensitively; for example, kitten against sitting gives 3. The
	 * table is filled column by column, which works because each cell needs only its left, upper
	 * and diagonal neighbours.
	 */
	public static double getLavensteinDistanceWords(String w1, String w2)
	{
		 int m = w1.length() + 1;
		 int n = w2.length() + 1;
		 Double[][] dist = new Double[m][n];
		    
		 for (int i = 0; i < m; i++) {
			 dist[i][0] = (double)i;
		 }
		    
		 for (int i = 0; i < n; i++) {
			 dist[0][i] = (double)i;
		 }

		    
		 for (int j = 1; j < n; j++) {
			 for (int i = 1; i < m; i++) {
		        // Equal characters copy the diagonal cost directly, without taking the minimum
		        // over the three moves.
		        if (w1.charAt(i - 1) == w2.charAt(j - 1)) {
		            dist[i][j] = dist[i - 1][j - 1];
		        } else {
		        	 
		            ArrayList<Double> arr = new ArrayList<Double>(); 
				    arr.add( dist[i - 1][j] + 1);// insertion
					arr.add( dist[i][j - 1] + 1);// removal
					arr.add( dist[i - 1][j-1] + 1); // substitution
					
					// Pick the cheapest operation
					int idx = WebSAILArrayListUtils.minIdx(arr);
					dist[i][j] = arr.get(idx);
		           
		        }
			 }
		}
		   
		 // Return the value at the end of the array
		 return dist[m - 1][n - 1];
	}
	
	
	
	/**
	 * The whole string is split into sentences and words before tagging. Keys are word forms, so a
	 * word that appears more than once keeps only its last tag. With isPOSGeneral, each tag is cut
	 * to its first two characters, so NNS becomes NN.
	 */
	public static HashMap<String,String> assignPOS(String sentence, POSTagger tagger, boolean isPOSGeneral) {

    	String[] words = new String[1]; words[0] = sentence;
		PlainToTokenParser parser = new PlainToTokenParser(new WordSplitter(new SentenceSplitter(words)));
		
		Token w;
		HashMap<String,String> wordPOS = new HashMap<String,String>();
		while((w = (Token)parser.next()) != null) {
		   if(isPOSGeneral) {
			   	String pos = tagger.discreteValue(w);
			   	if(pos.length() > 2) pos = pos.substring(0,2);
		   		wordPOS.put(w.form, pos);
		   } else {
			   wordPOS.put(w.form, tagger.discreteValue(w));
		   }
		}
		
		return wordPOS;
		
	}
	

}
