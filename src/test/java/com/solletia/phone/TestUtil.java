/*
 * Polls a condition while draining the main looper, for work done on other threads, and drives a
 * view through one synthetic swipe.
 */
package com.solletia.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

/**
 * Waits for loaders and image loads, which run on background threads, and sends swipes.
 */
public final class TestUtil {

	private TestUtil() {
	}

	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// After five seconds fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Drains queued main-thread tasks before each check, so results posted from other
			// threads can land.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// Down, a midpoint move, the end move and up, 50 ms apart and sharing down time t, make
		// one gesture.
		send(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		send(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		send(view, MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static void send(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
