/*
 * Declares a class with no fields or methods.
 */
package edu.melvatix.websail.el.adapter.extRanker;

public class ClassifierDataAdapter {
}
