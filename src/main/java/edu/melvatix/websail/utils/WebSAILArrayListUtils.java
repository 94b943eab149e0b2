/*
 * Static helpers over lists and sets: the index of the smallest value, the intersection and union
 * of string lists, and the Jaccard coefficient of two hash sets. No method shares state. The
 * intersection and union go through hashed collections, so their results drop duplicates and input
 * order.
 */
package edu.melvatix.websail.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class WebSAILArrayListUtils {

	/**
	 * Get the index of the minimum element in the array list
	 */
	public static int minIdx(ArrayList<Double> arr){
		
		// An empty list still returns 0. On ties the first index wins, because only a strictly
		// smaller value replaces it.
		int minIdx = 0;
		for(int i = 1; i < arr.size(); i++){
			if( arr.get(minIdx) > arr.get(i) ){
				minIdx = i;
			}
		}
		 
		return minIdx;
	} 
	
	/**
	 * Duplicates collapse, and the result follows the hash order of set2, not input order.
	 */
	public static ArrayList<String> intersectArrayLists(List<String> set1, List<String> set2) {
		   
    	HashSet<String> al1 = new HashSet<String>(set1);
    	HashSet<String> al2 = new HashSet<String>(set2);;
    	
    	HashMap<String, Integer> temp = new HashMap<String, Integer>();
		ArrayList<String> intersect = new ArrayList<String>();
		
		if( al1 == null || al2 == null || al1.size() == 0 || al2.size() == 0)
			return intersect;
		
		Iterator<String> iter1 = al1.iterator();
		while(iter1.hasNext()){
			temp.put(iter1.next(), 1);
		}
		
		Iterator<String> iter2 = al2.iterator();
		while(iter2.hasNext()){
			String item = iter2.next();
			// The map holds every distinct element of set1, so a non-null lookup means the item is
			// in both lists.
			if( temp.get( item ) != null ){
				intersect.add(item);
			}
		}
		
		
		return intersect;
    }
	
	/**
	 * Union without duplicates, in hash order.
	 */
	public static ArrayList<String> unionArrayLists(ArrayList<String> al1, ArrayList<String> al2) {
		
		HashMap<String, Integer> temp = new HashMap<String, Integer>();
				
		for(int i = 0; i < al1.size(); i++){
			temp.put(al1.get(i), 1);
		}
		for(int i = 0; i < al2.size(); i++){
			temp.put(al2.get(i), 1);			
		}
		
		// Repeated strings map to one key, so each appears once.
		return new ArrayList<String>( temp.keySet() );
    }
	
	 @SuppressWarnings("unchecked")
	 public static <T> double jaccardCoeff(HashSet<T> al1, HashSet<T> al2) {
		    // Two empty sets return 0.0 instead of dividing zero by zero, which would give NaN.
		    if(al1.size() == 0 && al2.size() == 0)
		    	return 0.0;
		    
		    // The work is done on clones, so the caller's sets stay unchanged.
		    HashSet<T> al1Copy = (HashSet<T>) al1.clone();
		    HashSet<T> al2Copy = (HashSet<T>) al2.clone();
		    
		    al1Copy.retainAll(al2Copy);
		    double intersection = al1Copy.size();
		    
		    al2Copy.addAll(al1); // union in al2Copy
		    double union = al2Copy.size();
		    
		    // no longer needed
			al1Copy.clear(); 
			al2Copy.clear();
		    
		    // For example, {a,b} and {b,c} have intersection 1 and union 3, which gives about
		    // 0.333.
		    return intersection/union;
	 } 
	
	

}
