package edu.melvatix.websail.datastructure.trie.impl.words2concepts;

/**
 * Codes of the link sources a words-to-concepts dictionary is loaded from: links inside
 * Wikipedia (internal) and links from the web into Wikipedia (external).
 */
public class W2CConstants {
	public static final byte INTERNAL_LINKS = 0;
	public static final byte EXTERNAL_LINKS = 1;
}
