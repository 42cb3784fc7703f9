package com.jalvazo.bot.lagugalaump3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the screen's layout, makes the layout's toolbar the
 * action bar, and goes Up to the parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Sets the screen's layout. Called from onCreate, so the screen finds its views right after
	 * super.onCreate().
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * @return The fully-qualified class names of the parent screens
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Takes the colours of a toolbar swatch: the background, and the colour of text and icons
	 * (-1 for none).
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		NetworkState.init(this);

		setContentView();

		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {

		// The support action bar shows the activity title.
		setTitle(resId);
	}

	/**
	 * Called by the screens once they have filled the options menu.
	 *
	 * @return true, so the menu is shown
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {

		return true;
	}

	/**
	 * Screens load their ad again here. The ad stand-in needs no delayed load, so nothing calls
	 * it.
	 */
	public void onDelayedAdLoad() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Up: back to the parent screen, closing the screens above it.
			startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * @return The first class of this app named by getParentClassNamesArray(), or null
	 */
	Class<?> getParentClass() {

		for (String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			}
			catch (ClassNotFoundException e) {
				// Not a class of this app: try the next name.
			}
		}

		return null;
	}

	/**
	 * Tells whether a screen can go Up to a parent screen.
	 */
	static class ReachabilityChecker {

		/**
		 * @param style The navigation style; every style reaches the same parents here
		 * @return true when a name in the activity's parent class names is a class of this app
		 */
		boolean isReachable(AndromoActivity activity, String style) {

			return activity.getParentClass() != null;
		}
	}
}
