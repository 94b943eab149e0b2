/*
 * Declares a command-line entry point whose main method does nothing.
 */
package edu.melvatix.websail.wda.main;

import java.io.IOException;

public class IndexDump {
  public static void main(String[] args) throws IOException {
  }
}
