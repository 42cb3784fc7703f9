package com.jalvazo.bot.lagugalaump3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class Blinker {

	private static final long PERIOD = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable loop = new Runnable() {

		@Override
		public void run() {

			tick.run();
			handler.postDelayed(this, PERIOD);
		}
	};

	Blinker(Runnable tick) {

		this.tick = tick;
	}

	/**
	 * Starts ticking, or starts again when already ticking, so only one loop runs.
	 */
	void start() {

		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	void stop() {

		handler.removeCallbacks(loop);
	}
}
