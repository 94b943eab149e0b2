/*
 * Console progress helpers. loopInfo prints the counter every mod iterations and starts a new line
 * every 10*mod. progressBar redraws a fixed-width bar in place by starting with a carriage return.
 */
package edu.melvatix.websail.el.generalUtils;

public class ProgressMonitor {
	public static void loopInfo(int loopCounter, int mod) {
		if (loopCounter % mod == 0) {
			System.out.print(loopCounter + "...");
			if (loopCounter % (10 * mod) == 0)
				System.out.print("\n");
		}
	}

	public static int progressBar(int curr, int max, int barLength,
			int prev) {
		double perc = (double) curr / max;
		int dispPerc = (int) (perc * 100);
		// Nothing is drawn unless the whole percentage has risen above prev, so callers feed each
		// returned value back in as prev.
		if (dispPerc <= prev) {
			return dispPerc;
		}
		// For curr 37, max 200 and barLength 20, the display is 18% and ticks is 740/200 = 3.
		int ticks = barLength * curr / max;
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < barLength; i++) {
			if (i < ticks)
				sb.append("=");
			else
				sb.append(" ");
		}
		sb.append("]" + dispPerc + "%");
		System.out.print("\r" + sb.toString());

		return dispPerc;
	}

	public static void loopInfo(int loopCounter, int mod, String prefix) {
		if (loopCounter % mod == 0) {
			System.out.print(prefix + "\t" + loopCounter + "...");
			if (loopCounter % (10 * mod) == 0)
				System.out.print("\n");
		}
	}
}
