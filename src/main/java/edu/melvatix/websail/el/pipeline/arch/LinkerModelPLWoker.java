/*
 * Pipeline stage that builds a MentionLinker from a FeatureConfig, on top of the common stage
 * lifecycle.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.wikifier.inference.linker.MentionLinker;

public interface LinkerModelPLWoker extends PipelineExecutable{
	public MentionLinker loadLinkerModel(FeatureConfig fc	);
}
