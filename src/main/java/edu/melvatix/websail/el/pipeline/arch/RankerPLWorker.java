/*
 * Pipeline stage that ranks the candidates of an ArticleMention and returns them as a list, on top
 * of the common lifecycle.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;

import java.util.ArrayList;

public interface RankerPLWorker extends PipelineExecutable{
	public ArrayList<Candidate> rankCandidate(final ArticleMention mention);
}
