package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

	@Test
	public void formatsMinutesAndPaddedSeconds() {

		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("1:05", TimeFormat.format(65000));
		assertEquals("62:05", TimeFormat.format(3725000));
	}
}
