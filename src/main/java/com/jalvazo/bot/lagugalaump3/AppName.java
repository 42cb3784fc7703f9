package com.jalvazo.bot.lagugalaump3;

import android.content.Context;

/**
 * The app's name, said when no track is playing.
 */
final class AppName {

	/**
	 * @return The string resource of the app's label
	 */
	static int getDefaultResId(Context context) {

		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int resId) {

		return context.getString(resId);
	}
}
