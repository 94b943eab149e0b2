/*
 * Loads a ranked term list from a directory and gives each line's term an id counting up from 0 in
 * read order. Its TF and IDF arrays are indexed by that id, and the two hashtables map between ids
 * and terms.
 */
package edu.melvatix.websail.el.wikifier.text.summary;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.wikifier.io.InputFileManager;

import java.util.Hashtable;

public class TermMapper
{
	public Hashtable<String, Integer> termToId;
	public Hashtable<Integer, String> idToTerm;
	public double[] IDF;
	public int[] TF;
	
	public TermMapper()
	{
		termToId = new Hashtable<String, Integer>();
		idToTerm = new Hashtable<Integer, String>();
		// The arrays have a fixed size, so an input with more lines than numberTopTerms overruns
		// them.
		IDF = new double[GlobalSystemConfig.numberTopTerms];
		TF = new int[GlobalSystemConfig.numberTopTerms];
	}

	public TermMapper(String topTermsDirectory)
	{
		this();
		InputFileManager inputMgr = new InputFileManager(topTermsDirectory);
		String line = null;
			
		int count = 0;
		// each line: term, then tab-separated tf and idf fields, each behind a one-character prefix
		while((line=inputMgr.readLine())!=null)
		{

			String term = line.substring(0,line.indexOf('\t'));
			String tfRest = line.substring(line.indexOf('\t')+1);
			String idfRest = tfRest.substring(tfRest.indexOf('\t') + 1);
			// For a line "cat\tx12\ty0.5\t…", term is "cat", tf is 12 and idf is 0.5. The idf
			// field needs a trailing tab, or indexOf returns -1 and substring throws.
			int tf = Integer.parseInt(tfRest.substring(1,tfRest.indexOf('\t')));
			double idf = Double.parseDouble(idfRest.substring(1, idfRest.indexOf('\t')));
			
			// A repeated term is remapped to its later id, while idToTerm keeps both ids.
			termToId.put(term, count);
			idToTerm.put(count, term);
			IDF[count] = idf;
			TF[count] = tf;
			count++;
		}
		inputMgr.close();
	}
	
	/**
	 * Counts distinct terms, so with repeated terms it can be less than the number of lines read.
	 */
	public int length()
	{
		return termToId.size();
	}
}
