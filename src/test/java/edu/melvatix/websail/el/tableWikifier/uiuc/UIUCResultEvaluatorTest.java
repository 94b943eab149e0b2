package edu.melvatix.websail.el.tableWikifier.uiuc;

import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import mongostandin.MongoStandIn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UIUCResultEvaluator job on data/table/uiuc: three test mentions of data/table/mongo whose
 * wikifier output names Marseille and Seine right and Lyon's disambiguation page for Lyon.
 */
public class UIUCResultEvaluatorTest {

	@BeforeClass
	public static void mentions() throws Exception {
		MongoStandIn.serve(27017, "data/table/mongo");
	}

	@Test
	public void accuracyIsOverTheMentionsFoundAtTheirOffsets() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			String d = "data/table/uiuc/";
			UIUCResultEvaluator.main(new String[] { d + "tables", d + "wout", d + "test.ids", "1", d + "redirect.map", "wiki" });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString("UTF-8");
		assertTrue(printed, printed.contains("5f7a00000000000000000012\tExpected / Found:\tLyon / Lyon\t3 / Lyon_(disambiguation)\t--> false"));
		assertTrue(printed, printed.contains("Accuracy:0.6666666666666666"));
	}
}
