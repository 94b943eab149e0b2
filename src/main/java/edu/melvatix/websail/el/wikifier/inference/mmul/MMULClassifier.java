/*
 * Declares the operations every mention classifier offers: training, testing and evaluating on
 * mention lists, a per-mention decision and confidence, and saving or loading its model by file
 * name.
 */
package edu.melvatix.websail.el.wikifier.inference.mmul;

import edu.melvatix.websail.el.models.mention.MMULMention;

import java.util.ArrayList;

public abstract class MMULClassifier {
	abstract public void train(ArrayList<MMULMention> mentions);

	abstract public void test(ArrayList<MMULMention> mentions);

	abstract public boolean inference(MMULMention mention);

	abstract public void saveModel(String fileName);

	abstract public void loadModel(String fileName);
	
	abstract public void evaluate(ArrayList<MMULMention> mentions);
	
	abstract public double confidence(MMULMention mention);
}
