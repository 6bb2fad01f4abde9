package com.mivorio.dev468896.app499259;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so that each PendingIntent the screens build stays its own.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
