/*
 * Pipeline stage that loads an InferenceEngine from properties, on top of the common stage
 * lifecycle.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.Properties;

public interface RankerModelPLWoker extends PipelineExecutable{
	public InferenceEngine loadInferenceEngine(final Properties props);
}
