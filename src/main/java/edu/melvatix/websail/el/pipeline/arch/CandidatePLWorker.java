/*
 * Pipeline stage that turns one mention into a list of candidates, on top of the common stage
 * lifecycle.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;

public interface CandidatePLWorker extends PipelineExecutable{
	ArrayList<Candidate> generateCandidates(final Mention mention);
}
