/*
 * Repeats a Runnable on the main looper every 500 milliseconds by having a Runnable repost itself
 * after each tick, so the first tick comes one interval after start; start and stop both clear the
 * pending post first.
 */
package com.welvirex.lagurohani;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start until stop (the blinking time). */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after the tick spaces ticks from the end of each one.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a running timer starts over rather than ticking twice. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	/** Stops ticking; the view keeps whatever the last tick left. */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
