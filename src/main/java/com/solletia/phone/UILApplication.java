package com.solletia.phone;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The app's Application. trackGaScreen is a stand-in: the analytics service it reports screen
 * views to can't be had here, so it only logs the screen's name.
 */
public class UILApplication extends Application {

	private static final String TAG = "UILApplication";

	public static UILApplication application(Context context) {
		return (UILApplication) context.getApplicationContext();
	}

	public void trackGaScreen(String screenName) {
		Log.i(TAG, "screen view: " + screenName);
	}
}
