package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeAttrsTest {

	@Test
	public void toolbarThemeGivesTheControlColours() {

		Context activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

		int style = ThemeAttrs.getStyleId(activity, R.attr.toolbar_theme);
		Context toolbar = ThemeAttrs.obtainStyle(activity, style);
		// active controls white, inactive ones dimmer, on the toolbar colour
		int active = ThemeAttrs.getPrimaryColor(toolbar);
		assertEquals(Color.WHITE, active);
		assertNotEquals(active, ThemeAttrs.getSecondaryColor(toolbar, active));
		assertEquals(activity.getResources().getColor(R.color.colorPrimary),
			ThemeAttrs.getColor(activity, R.attr.colorPrimary));
	}
}
