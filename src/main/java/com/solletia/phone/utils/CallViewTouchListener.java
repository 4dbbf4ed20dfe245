package com.solletia.phone.utils;

import android.view.ViewGroup;

/**
 * Touch listener for a call screen: a horizontal swipe of the view it is built with, past a third
 * of the view's width or as a fling, calls back onSwipeLeft or onSwipeRight where the callback
 * allows that direction. The view slides with the finger and comes back when the gesture ends,
 * swiped or not. A move shorter than the touch slop is no swipe and is passed on. It is the
 * answer screen's listener held to the horizontal directions.
 */
public class CallViewTouchListener extends AnswerSwipeViewTouchListener {

	/**
	 * Tells which directions may swipe and receives the swipes.
	 */
	public interface OnSwipeCallback {
		boolean canSwipeLeft();

		boolean canSwipeRight();

		void onSwipeLeft(ViewGroup view);

		void onSwipeRight(ViewGroup view);
	}

	private final OnSwipeCallback mCallViewCallback;

	/**
	 * @param view the view that slides; the listener must be set on it
	 * @param callback tells which directions swipe and receives the swipes
	 * @param fade true to fade the view out as it slides away from its place
	 * @param animateBack true to animate the view back to its place when the gesture ends, false
	 *            to put it back at once
	 */
	public CallViewTouchListener(ViewGroup view, final OnSwipeCallback callback, boolean fade,
			boolean animateBack) {
		super(view, new AnswerSwipeViewTouchListener.OnSwipeCallback() {
			@Override
			public void onSwipeRight(ViewGroup view) {
				callback.onSwipeRight(view);
			}

			@Override
			public void onSwipeLeft(ViewGroup view) {
				callback.onSwipeLeft(view);
			}

			@Override
			public void onSwipeUp(ViewGroup view) {
			}

			@Override
			public void onSwipeDown(ViewGroup view) {
			}
		}, fade, animateBack);
		mCallViewCallback = callback;
	}

	@Override
	protected boolean canSwipe(boolean horizontal, float distance) {
		return horizontal
				&& (distance < 0 ? mCallViewCallback.canSwipeLeft() : mCallViewCallback
						.canSwipeRight());
	}
}
