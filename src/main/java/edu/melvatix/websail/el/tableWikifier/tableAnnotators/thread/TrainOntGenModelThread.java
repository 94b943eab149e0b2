/*
 * Declares an empty class with no fields or methods.
 */
package edu.melvatix.websail.el.tableWikifier.tableAnnotators.thread;

public class TrainOntGenModelThread {
}
