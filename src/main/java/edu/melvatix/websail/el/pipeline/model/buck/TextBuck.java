package edu.melvatix.websail.el.pipeline.model.buck;

import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes.TextBUT;

/**
 * A plain text as one unit holding the text.
 */
public class TextBuck extends Buck {

	public TextBuck(String source, String text) {
		super(source);
		unit().set(TextBUT.class, text);
	}
}
