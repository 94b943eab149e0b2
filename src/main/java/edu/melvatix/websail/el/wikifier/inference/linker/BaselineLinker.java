package edu.melvatix.websail.el.wikifier.inference.linker;

import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.models.result.WikifyRankResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Linker that needs no training: its confidence in a link is the ranker's own score for the
 * candidate it chose, and saving or loading does nothing.
 */
public class BaselineLinker extends MentionLinker
{
	final public static Logger	   logger			   = Logger.getLogger(BaselineLinker.class.getName());
	int								threadId		   = 0;

	@Override
	public void init()
	{
	}

	@Override
	public void trainLinker(ArrayList<WikifyRankResult> rankResults) throws Exception
	{
	}

	@Override
	public WikifyLinkResult inferenceLinker(WikifyRankResult rankResult) throws Exception
	{
		int index = rankResult.getChosenIndex();
		// Reads the score at the chosen index, so getCandidateScores must line up with the ranking
		// and contain that index.
		double confidence = rankResult.getCandidateScores().get(index);
		return new WikifyLinkResult(rankResult, confidence);
	}

	@Override
	public void saveModel(String fileName) throws IOException
	{
		return;
	}

	@Override
	public void loadModel(String fileName) throws IOException, ClassNotFoundException
	{
		return;
	}

}
