/*
 * Drives a repeating tick on the main looper: start posts the tick, each tick runs the caller's
 * runnable and then posts itself again, and stop removes any pending tick.
 */
package com.mivorio.dev468896.app499259;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a steady interval from start until stop, e.g. to blink
 * the time of a paused track.
 */
public class Blinker {

	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			// Posting only after the runnable returns means the first run comes one interval after
			// start, not at once.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		// A start while running restarts the interval instead of adding a second loop.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
