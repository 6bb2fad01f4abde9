/*
 * Static helpers that turn theme attributes into resource ids, build a standalone theme from a
 * single style, and read colour attributes from a theme. Every colour read goes through getColor,
 * which obtains a one-attribute TypedArray and falls back to a default.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes: the screens colour their controls from the theme that the app theme's
 * toolbar_theme attribute names.
 */
public final class ThemeUtils {

	/** The resource an attribute of the context's theme points to, or 0 when the theme does not set it. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource. An unset attribute
		// leaves the fresh TypedValue's resourceId at 0.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	/** A theme made of the given style alone, such as the toolbar theme. */
	public static Resources.Theme resolveTheme(Context context, int styleId) {
		Resources.Theme theme = context.getResources().newTheme();
		// The new theme starts empty; force=true lets the style's values replace any that are
		// already present.
		theme.applyStyle(styleId, true);
		return theme;
	}

	/** The theme's primary text colour: what is drawn on a toolbar of that theme. */
	public static int getPrimaryColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's accent colour, or defaultColor when the theme sets none. */
	public static int getAccentColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, R.attr.colorAccent, defaultColor);
	}

	/** A colour attribute of the context's theme. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		// The colour is read before recycle hands the array back, because the array must not be
		// used after recycling. A missing attribute yields defaultColor.
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
