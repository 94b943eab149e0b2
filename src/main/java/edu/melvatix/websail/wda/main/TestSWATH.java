/*
 * Calls SWATHAdapter.swath once on a fixed string written as Unicode escapes, passing true, "long"
 * and a single space as the other arguments. It prints the returned string to standard output and
 * reads no command-line arguments.
 */
package edu.melvatix.websail.wda.main;

import edu.melvatix.websail.wda.util.SWATHAdapter;

import java.io.IOException;

public class TestSWATH {

  public static void main(String[] args) throws IOException, InterruptedException {
    String out = SWATHAdapter.swath("\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e44\u0e17\u0e22\u0e21\u0e35\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23"
                                        + "\u0e40\u0e17\u0e40\u0e25\u0e40\u0e17\u0e47\u0e01\u0e0b\u0e4c\u0e42\u0e14\u0e22\u0e44\u0e21\u0e48\u0e04"
                                        + "\u0e34\u0e14\u0e21\u0e39\u0e25\u0e04\u0e48\u0e32\u0e17\u0e32\u0e07\u0e0a\u0e48\u0e2d\u0e075 "
                                        + "\u0e21\u0e32\u0e19\u0e32\u0e19\u0e01\u0e27\u0e48\u0e32 4 \u0e1b\u0e35\u0e41\u0e25\u0e49\u0e27",
                                    true, "long", " ");
    System.out.println(out);
  }
}
