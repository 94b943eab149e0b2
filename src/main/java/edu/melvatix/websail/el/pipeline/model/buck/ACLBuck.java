package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.websail.kpe.model.ACLPaper;

/**
 * An ACL paper, whose units the paper adapter fills (one per location of the paper).
 */
public class ACLBuck extends Buck {
	protected ACLPaper paper;

	public ACLBuck(String source, ACLPaper paper) {
		super(source);
		this.paper = paper;
	}

	public ACLPaper getPaper() {
		return paper;
	}
}
