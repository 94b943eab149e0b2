package edu.melvatix.websail.el.wikifier.inference.al;

import edu.melvatix.websail.el.models.mention.Mention;

/**
 * This class is an interface for an oracle.
 * The oracle is assumed to label instances to the active learner on request.
 * 
 *
 */
public class MentionOracle {

	/**
	 * Label a mention.
	 */
	public void label(Mention m) {
		
	}
}
