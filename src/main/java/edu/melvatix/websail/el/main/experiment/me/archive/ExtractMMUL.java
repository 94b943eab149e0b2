/*
 * Declares an empty class that has no fields or methods.
 */
package edu.melvatix.websail.el.main.experiment.me.archive;

@Deprecated
public class ExtractMMUL {
}
