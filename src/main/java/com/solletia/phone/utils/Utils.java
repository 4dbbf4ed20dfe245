/*
 * Answers whether the device runs at least Honeycomb, Ice Cream Sandwich or KitKat by comparing
 * Build.VERSION.SDK_INT with the matching version code.
 */
package com.solletia.phone.utils;

import android.os.Build;

/**
 * Platform level checks.
 */
public class Utils {

	private Utils() {
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasICS() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
