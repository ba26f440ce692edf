/*
 * Date arithmetic on epoch milliseconds.
 */
package com.meltetix.utils;

public class DateUtils {

	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Whole days from start to end, both epoch milliseconds, rounded down: 36 hours gives 1, and
	 * an end 2 hours before the start gives -1.
	 */
	public static int getFullDaysBetween(long start, long end) {
		// floorDiv rounds toward negative infinity, whereas plain division would give 0 for the
		// two-hour case.
		return (int) Math.floorDiv(end - start, ONE_DAY);
	}
}
