/*
 * Loads the stored title sketch for one page id and prints its top word with that word's maximum
 * count, estimates for six sample words, and the sketch total. It also prints the width and depth
 * of the underlying count-min sketch.
 */
package edu.melvatix.websail.el.main.sandbox;

import edu.melvatix.websail.datastructure.sketch.CountMinSketch;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;

import java.io.IOException;

public class SketchManagerTest {
    public static void main(String[]args) throws ClassNotFoundException, IOException {
        SketchSummaryManager skmgr = new SketchSummaryManager();
        MaxTFSketch test = new MaxTFSketch();
        // The empty MaxTFSketch made above is replaced by the loaded one.
        test = skmgr.loadTitleSketch("en",Integer.valueOf(1606755));
        System.out.println(test.getWord() + ": " + test.getMax());
        System.out.println(test.getSketch().query("roman"));
        System.out.println(test.getSketch().query("month"));
        System.out.println(test.getSketch().query("city"));
        System.out.println(test.getSketch().query("wind"));
        System.out.println(test.getSketch().query("snow"));
        System.out.println(test.getSketch().query("bear"));
        System.out.println(test.getSketch().total());

        // The cast throws ClassCastException if the stored sketch is of another type.
        CountMinSketch s = (CountMinSketch) test.getSketch();
        System.out.println(s.getWidth());
        System.out.println(s.getDepth());
    }

}
