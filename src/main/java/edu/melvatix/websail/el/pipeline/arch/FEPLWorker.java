/*
 * Sub-pipeline stage that attaches features to a candidate and reads them back as an Object.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.models.candidate.Candidate;

public interface FEPLWorker extends SubPipelineExecutable{
	void addFeatures(final Candidate candidate);
	Object getFeatures(final Candidate candidate);
}
