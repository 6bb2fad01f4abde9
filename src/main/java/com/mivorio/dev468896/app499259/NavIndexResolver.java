/*
 * Maps between a screen and its index in two parallel string arrays, reading the arrays from
 * resources on each call.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;

import java.util.Arrays;

/**
 * The position of a screen in R.array.activity_000_classes, and the title at a position in
 * R.array.activity_000_titles, which lists the same screens in the same order.
 */
public final class NavIndexResolver {

	/** The index of this screen's class (relative to the package) in the class array, or -1. */
	public static int resolve(Activity activity) {
		String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
		// getLocalClassName drops the package prefix, so it matches the relative names in the
		// array.
		return Arrays.asList(classNames).indexOf(activity.getLocalClassName());
	}

	/** The title of the screen at an index of the class array. */
	public static String resolve(Activity activity, int index) {
		// An index outside the array, such as -1 from resolve, throws
		// ArrayIndexOutOfBoundsException.
		return activity.getResources().getStringArray(R.array.activity_000_titles)[index];
	}
}
