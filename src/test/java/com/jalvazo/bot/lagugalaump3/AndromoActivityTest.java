package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A screen on the base, as the app's screens use it. */
	public static class Screen extends AndromoActivity {

		static String[] parents;

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio489480_activity_title);
		}

		@Override
		protected void setContentView() {

			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray() {

			return parents;
		}

		@Override
		protected boolean isParentReachable() {

			return new AndromoActivity.ReachabilityChecker().isReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled() {

			return true;
		}

		@Override
		protected String getActivityTitleForAnalytics() {

			return null;
		}

		@Override
		protected String getActivityTypeForAnalytics() {

			return null;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {

			return false;
		}

		@Override
		protected boolean isDetailActivity() {

			return false;
		}

		@Override
		protected void onToolbarSwatchReady(int color, int textColor) {

		}
	}

	public static class Parent extends Activity {
	}

	private static Screen open(String... parents) {

		Screen.parents = parents;
		return Robolectric.buildActivity(Screen.class).setup().get();
	}

	@Test
	public void toolbarIsTheActionBarWithTheScreenTitle() {

		Screen screen = open("com.jalvazo.bot.lagugalaump3.NoSuchScreen");

		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals("Songs", toolbar.getTitle().toString());
		// no parent class: no Up, and Home is not handled
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertFalse(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void upGoesToTheParentThatIsAClassOfTheApp() {

		Screen screen = open("com.jalvazo.bot.lagugalaump3.NoSuchScreen", Parent.class.getName());

		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(Parent.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
