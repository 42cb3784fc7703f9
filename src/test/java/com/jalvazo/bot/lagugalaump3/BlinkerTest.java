package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {

	private int ticks;

	@Test
	public void startedTwiceTicksOnceEveryHalfSecondUntilStopped() {

		Blinker blinker = new Blinker(new Runnable() {

			@Override
			public void run() {

				ticks++;
			}
		});

		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// the screens start it again on every pause
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(4, ticks);

		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, ticks);
	}
}
