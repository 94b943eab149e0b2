/*
 * Holds counters from an evaluation of mention linking and derives accuracy, precision, recall and
 * F1 from them on each call, so the ratios always reflect the current counter values. Callers fill
 * the public int fields directly; nothing here increments them. getInfoMap and toString both
 * render the same counters and ratios, one as an unordered map of strings and one as a fixed text
 * report.
 */
package edu.melvatix.websail.el.models.result;

import java.util.HashMap;

public class EvaluationStat {
	
	public int totalMentions = 0;
	public int mentionsCorrect = 0;
	public int mentionsIncorrect = 0;
	public int noCorrect = 0;
	public int noCandidate = 0;
	public int singleCandidate = 0;
	public int intersectTitleNum = 0;
	public int goldTitleNum = 0;
	public int outputTitleNum = 0;
   
	public Double getOverallAccuracy(){
		// With totalMentions at zero, the double division gives NaN (or Infinity if
		// mentionsCorrect is positive) rather than throwing.
		return (double)mentionsCorrect / totalMentions;
	}
	
	public Double getAccuracy(){
		return (double)mentionsCorrect / ((double)mentionsCorrect + mentionsIncorrect);
	}
	public Double getAmbiguousAccuracy(){
		// Removes single-candidate mentions from both sides; for example, 8 correct, 2 incorrect
		// and 3 single gives (8 - 3) / (8 + 2 - 3) = 5/7, about 0.714.
		return (double)(mentionsCorrect - singleCandidate) / (mentionsCorrect + mentionsIncorrect - singleCandidate);
	}
	public Double getBOTPrecision(){
		return (double)intersectTitleNum / outputTitleNum;
	}
	public Double getBOTRecall(){
		return (double)intersectTitleNum / goldTitleNum;
	}
	public Double getBOTF1(){
		// Harmonic mean of BOT precision and recall, recomputing both on each call; precision 0.5
		// and recall 1.0 give 2 * 0.5 / 1.5, about 0.667. When both are zero the result is NaN.
		return 2 * (getBOTRecall() * getBOTPrecision()) / (getBOTRecall() + getBOTPrecision());
	}

	/**
	 * The map does not keep insertion order, and a ratio becomes a string such as NaN when its
	 * denominator is zero.
	 */
	public HashMap<String, String> getInfoMap() {
		HashMap<String, String> info = new HashMap<String, String>();

		info.put("Toal Mentions", totalMentions + "");
		info.put("No candidate", noCandidate + "");
		info.put("Correct (with candidate)", mentionsCorrect + "");
		info.put("Incorrect (with candidate)", mentionsIncorrect + "");
		info.put("No correct candidate (with candidate)", noCorrect + "");
		info.put("Single candidate", singleCandidate + "");
		info.put("Accuracy (Correct vs Incorrect)", getAccuracy() + "");
		info.put("Overall accuracy (Correct vs Total)", getOverallAccuracy() + "");
		info.put("Ambiguous accuracy ((Correct vs Incorrect) - Single)",getAmbiguousAccuracy() + "");
		info.put("BOT Precision", getBOTPrecision() + "");
		info.put("BOT Recall", getBOTRecall() + "");
		info.put("BOT F1", getBOTF1() + "");
	   
	   return info;
	}


	@Override
	public String toString() {
		return "==================================================================================\n" + 
			"Total Mentions: " + totalMentions + "\n" + 
			"No candidate: " + noCandidate + "\n" + 
			"----------------------------------------------------------------------------------" + "\n" + 
			"Stat of the rest of the mentions" + "\n" + 
			"- Correct: " + mentionsCorrect + "\n" + 
			"- Incorrect: " + mentionsIncorrect + "\n" + 
			"- No correct candidate: " + noCorrect + "\n" + 
			"- Single candidate: " + singleCandidate + "\n" + 
			"----------------------------------------------------------------------------------" + "\n" + 
			"Performance Stat" + "\n" + 
			"- Accuracy (Correct vs Incorrect): " + getAccuracy() + "\n" + 
			"- Overall accuracy (Correct vs Total): " + getOverallAccuracy() + "\n" + 	
			"- Ambiguous accuracy ((Correct vs Incorrect) - Single): " + getAmbiguousAccuracy() + "\n" + 			
			"- BOT Precision: " + getBOTPrecision() + "\n" + 
			"- BOT Recall: " + getBOTRecall() + "\n" + 
			"- BOT F1: " + getBOTF1() + "\n" + 
			"==================================================================================";

	}
}
