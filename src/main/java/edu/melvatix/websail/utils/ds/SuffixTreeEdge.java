/*
 * Holds a source and a target UUID and defines no methods.
 */
package edu.melvatix.websail.utils.ds;

import java.util.UUID;

public class SuffixTreeEdge {

	UUID sourceID;
	UUID targetID;

}
