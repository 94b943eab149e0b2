/*
 * Wall-clock stopwatch in milliseconds. start and end mark the span that totalSecond and totalTime
 * report, second measures from start to now, and lapse records timestamps that lapseTime measures
 * from start. start should come first, since untouched fields are 0 and the reports would then
 * count from the epoch.
 */
package edu.melvatix.websail.el.generalUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TimerUtil {
	private long startTime, endTime;
	private ArrayList<Long> lapseTime = new ArrayList<Long>();

	/**
	 * Sets and returns start time in milliseconds
	 */
	public long start() {
		startTime = System.currentTimeMillis();
		return startTime;
	}

	/**
	 * Sets and returns end time in milliseconds
	 */
	public long end() {
		endTime = System.currentTimeMillis();
		return endTime;
	}

	public long lapse() {
		lapseTime.add(System.currentTimeMillis());
		// This returns the timestamp just appended.
		return lapseTime.get(lapseTime.size() - 1);
	}

	public void reset() {
		lapseTime.clear();
		startTime = System.currentTimeMillis();
		// Setting end equal to start makes the totals read zero until end is called.
		endTime = startTime;

	}

	/**
	 * Returns total time elapsed in seconds
	 */
	public double totalSecond() {
		long difference = (endTime - startTime);
		// toSeconds truncates, so 1999 ms gives 1.0, and the double always holds a whole number.
		return TimeUnit.MILLISECONDS.toSeconds(difference);
	}
	
	/**
	 * Returns time elapsed from start to when function is called
	 */
	public double second() {
		long difference = System.currentTimeMillis() - startTime;
		return TimeUnit.MILLISECONDS.toSeconds(difference);
	}

	public String totalTime() {
		long difference = (endTime - startTime);
		// Minutes plus the leftover seconds, so 125000 ms prints "2 min, 5 sec".
		return "time:" + String.format("%d min, %d sec",
				TimeUnit.MILLISECONDS.toMinutes(difference),
				TimeUnit.MILLISECONDS.toSeconds(difference)
						- TimeUnit.MINUTES
								.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(difference)));
	}

	public int lapseCount() {
		return lapseTime.size();
	}

	public String lapseTime(int l) {
		// Each lapse is measured from start, not from the previous lapse, and l must be below
		// lapseCount.
		long difference = lapseTime.get(l) - startTime;
		return "time:" + String.format("%d min, %d sec",
				TimeUnit.MILLISECONDS.toMinutes(difference),
				TimeUnit.MILLISECONDS.toSeconds(difference)
						- TimeUnit.MINUTES
								.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(difference)));
	}

}
