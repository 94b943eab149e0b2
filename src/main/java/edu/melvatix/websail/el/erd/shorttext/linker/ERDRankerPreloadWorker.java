/*
 * Publishes the ranker engine held by the inherited RankerModelWorker into the pipeline's global
 * outputs under "ranker", so later stages can fetch it by that key; the buck is ignored.
 */
package edu.melvatix.websail.el.erd.shorttext.linker;

import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.impl.ranker.RankerModelWorker;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;

import java.util.Properties;

public class ERDRankerPreloadWorker extends RankerModelWorker {

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		env.getPipelineGlobalOuputs().put("ranker", engine);
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

}
