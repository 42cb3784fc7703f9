package com.jalvazo.bot.lagugalaump3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from the theme.
 */
final class ThemeAttrs {

	/**
	 * @return The style resource the theme attribute names, or 0 when the theme has none
	 */
	static int getStyleId(Context context, int attr) {

		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * @return The context themed with the style laid over its own theme
	 */
	static Context obtainStyle(Context context, int styleId) {

		return new ContextThemeWrapper(context, styleId);
	}

	/**
	 * @return The primary text colour of a style from obtainStyle
	 */
	static int getPrimaryColor(Context style) {

		return getColor(style, android.R.attr.textColorPrimary);
	}

	/**
	 * @return The secondary text colour of a style from obtainStyle, or fallback when it has none
	 */
	static int getSecondaryColor(Context style, int fallback) {

		return getColor(style, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * @return The colour of a theme attribute, 0 when the theme has none
	 */
	static int getColor(Context context, int attr) {

		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {

		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
