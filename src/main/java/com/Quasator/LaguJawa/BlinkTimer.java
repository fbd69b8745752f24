package com.Quasator.LaguJawa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second from start() until stop(): the screens blink
 * the time view with it while playback is paused.
 */
public class BlinkTimer {
	private static final int INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			// The tick posts itself again, so it keeps running until stop removes it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable toggle) {
		this.toggle = toggle;
	}

	public void start() {
		// A second start while running does not double the ticks.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		// Removes the pending tick. The view is left in whatever state the last toggle gave it.
		handler.removeCallbacks(tick);
	}
}
