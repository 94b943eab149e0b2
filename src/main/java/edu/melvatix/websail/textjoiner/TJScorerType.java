/*
 * Lists three scorer choices as constants with no fields or methods.
 */
package edu.melvatix.websail.textjoiner;

public enum TJScorerType {
	CLASSIC_SCORE, LAST_QUERY_SCORE, RANK_PRODUCT_SCORE
}
