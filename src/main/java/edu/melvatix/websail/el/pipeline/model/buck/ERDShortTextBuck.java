package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes.ERDShortTextProblemBUT;

/**
 * An ERD short-text query: one unit holding the query text and its problem.
 */
public class ERDShortTextBuck extends TextBuck {

	public ERDShortTextBuck(String source, String text, ERDShortTextProblem problem) {
		super(source, text);
		unit().set(ERDShortTextProblemBUT.class, problem);
	}
}
