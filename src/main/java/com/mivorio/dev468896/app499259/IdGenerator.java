/*
 * Returns 1, 2, 3 and so on from a static counter that restarts with the process.
 */
package com.mivorio.dev468896.app499259;

/**
 * Distinct request codes, so that each PendingIntent the screens build stays its own.
 */
public final class IdGenerator {

	private static int lastId;

	public static int next() {
		return ++lastId;
	}
}
