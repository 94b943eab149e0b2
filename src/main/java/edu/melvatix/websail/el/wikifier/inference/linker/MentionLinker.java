package edu.melvatix.websail.el.wikifier.inference.linker;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;

/**
 * Base for linkers, which work on WikifyRankResult objects from a ranker rather than on raw
 * mentions. Subclasses implement trainLinker and inferenceLinker, while the mention-level train
 * and inference always throw, so callers must use the linker methods.
 */
public abstract class MentionLinker extends InferenceEngine
{

	public abstract void trainLinker(ArrayList<WikifyRankResult> rankResults) throws Exception;

	public abstract WikifyLinkResult inferenceLinker(WikifyRankResult rankResult) throws Exception;

	@Override
	public void addValidationSet(ArrayList<Mention> mentions)
	{
		// Validation mentions are ignored here.
		return;
	}

	@Override
	public void train(ArrayList<Mention> mentions) throws Exception
	{
		throw new Exception("No implementation ! - Do not call this method");
	}

	@Override
	public WikifyRankResult inference(Mention mention) throws Exception
	{
		throw new Exception("No implementation ! - Do not call this method");
	}
	

}
