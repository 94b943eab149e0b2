/*
 * Declares a serializable type whose only member is its version id.
 */
package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import java.io.Serializable;

public class TrieBuilder implements Serializable{

	private static final long serialVersionUID = 1L;
}
