package edu.melvatix.websail.el.wikifier.inference.linker;

import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.models.result.WikifyRankResult;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Linker that scores a mention by whether it is ambiguous: confidence is 1.0 only when the ranker
 * returned exactly one candidate, and 0.0 for a null, empty or multi-candidate list; there is no
 * model to train, save or load.
 */
public class UnambiguousMentionLinker extends MentionLinker
{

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
		// The null check comes first so size() is never called on a null list.
		if (rankResult.getRankCandidates() == null || rankResult.getRankCandidates().size() == 0)
			return new WikifyLinkResult(rankResult, 0.0);
		if (rankResult.getRankCandidates().size() == 1)
			return new WikifyLinkResult(rankResult, 1.0);
		else
			return new WikifyLinkResult(rankResult, 0.0);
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
