/*
 * Pipeline stage that extracts a list of mentions from one Buck, on top of the common stage
 * lifecycle.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;

import java.util.ArrayList;

public interface MEPLWorker extends PipelineExecutable{
	public ArrayList<Mention> extractMentions(final Buck buck);
}
