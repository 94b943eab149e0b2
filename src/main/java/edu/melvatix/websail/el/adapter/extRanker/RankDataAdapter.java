/*
 * Turns article mentions into ranking training lines, one group per mention. Each candidate
 * becomes a line with a relevance target, the mention's qid and numbered feature values from the
 * shared InferenceEngine. main loads 1000 mentions, numbers them by list position and writes every
 * line to test_data.txt.
 */
package edu.melvatix.websail.el.adapter.extRanker;

import edu.melvatix.websail.el.main.experiment.wikipedia.ExperimentUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class RankDataAdapter {


	// 1: wrong
	private int wrongTargetValue = 1;
	// 5: right
	private int rightTargetValue = 5;
	
	/**
	 * Feature indices are positions in getFeatureSet, so files only line up if that set iterates
	 * in the same order.
	 */
	private InferenceEngine ie = InferenceEngine.getInstance();
				
	
	public ArrayList<String> mentionToInstances(ArticleMention mention, int qId, boolean isTesting){
		ArrayList<String> instances = new ArrayList<String>(); 
		// Fewer than two candidates leaves nothing to rank, so the mention produces no lines.
		if(mention.getCandidates().size() < 2){
			return instances;
		}
		for (Candidate c : mention.getCandidates()) {
			instances.add(candidateToInstance(c, qId, mention.getSourceMention().getKey(),isTesting));
		}
		return instances;
	}
	
	// Line format: "<target> qid:<qId> 1:<f1> 2:<f2> ... # idx:<idx> titleId:<titleId>"
	private String candidateToInstance(Candidate candidate, int qId, String idx, boolean isTesting){
		
		// In testing mode every candidate gets 1, so labels carry no answer. In training, a
		// correct candidate gets 5.
		String line = (!isTesting&&candidate.isCorrect()?rightTargetValue:wrongTargetValue)+" qid:"+qId+" ";
		
		int i = 1;
		for(String featureName : ie.getFeatureSet()){
			Double value = ie.getFeatureValue(candidate, featureName).getValue();
			// For example, a third feature of 0.5 appends "3:0.5 ".
			line += i+":"+value+" ";
			i++;
		}
		line += "# idx:"+idx+" titleId:"+candidate.getWikiTitle().getTitleId();
		
		return line;
	}
	
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		
		RankDataAdapter dA = new RankDataAdapter();
		ArrayList<Mention> mentions = ExperimentUtil.loadMentionsMongo(1000);
		
		OutputFileManager oMgr = new OutputFileManager("test_data.txt");
		
		for(int i=0; i<mentions.size(); i++){
			// The position i serves as qid, so all candidates of one mention share it.
			ArrayList<String> lines = dA.mentionToInstances((ArticleMention)mentions.get(i), i, false);
			for(String line : lines){
				oMgr.println(line);
			}
		}
		oMgr.close();
	}

}
