package edu.melvatix.websail.el.wikifier.inference.linker;

import weka.classifiers.functions.LibSVM;

/**
 * An entity linker of the EL system using Weka Support Vector Machines.
 * 
 */
public class WekaSVMMentionLinker extends WekaMentionLinker
{

	public WekaSVMMentionLinker()
	{
		LibSVM svm = new LibSVM();
		// C-SVC with an RBF kernel, a cache of 10000, cost 1, shrinking off and tolerance 0.0001.
		String[] options = new String[]
		{ "-S", "0", "-K", "2", "-M", "10000", "-C", "1", "-H", "-E", "0.0001" };
		try
		{
			svm.setOptions(options);
			// Needed because inferenceLinker uses the class distribution as a confidence.
			svm.setProbabilityEstimates(true);
			svm.setNormalize(true);
			classifier = svm;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
