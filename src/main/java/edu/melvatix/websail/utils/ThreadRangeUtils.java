package edu.melvatix.websail.utils;

import java.util.ArrayList;

/**
 * 
 * Generates Ranges
 *
 */
public class ThreadRangeUtils {
	
	/**
	 * Splits [start, end) into roughly equal parts, one per thread.
	 */
	public static ArrayList<Range> getRanges(Integer start, Integer end, Integer numThreads) {
		
		ArrayList<Range> r = new ArrayList<Range>();
		
		// Worked example: start 0, end 10 and 3 threads give part 3 and the ranges [0,3), [3,6),
		// [6,9) and [9,10), so there can be more ranges than threads. The count of threads
		// must not be zero.
		Integer part = (end-start)/numThreads;
		// With fewer items than threads each item gets its own range.
		if (part == 0) part = 1;

		for(int i = start; i < end; i+=part){
			
			if(i+part > end) {
				r.add( new Range(i, end) );
			} else {
				r.add( new Range(i, i+part) );	
			}
		}
		
		return r;
	}

}
