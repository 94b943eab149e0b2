package edu.melvatix.websail.utils;

import java.util.HashSet;

public class WebSAILArrayUtils {
	
	/**
	 * Get the number of strings that are common to both arrays
	 */
	public static Integer intersectionSize(String[] array1, String[] array2){
		
		HashSet<String> aSet = new HashSet<String>(array1.length);
		int c = 0;
		
		for(int i = 0; i < array1.length; i++){
			aSet.add(array1[i]);
		}
		
		for(int i = 0; i < array2.length; i++){
			if( aSet.contains( array2[i] )){
				c++;
			}
		}
		
		return c;
		
	}
	
	

}
