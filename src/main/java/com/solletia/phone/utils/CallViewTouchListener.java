package com.solletia.phone.utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Touch listener for a call screen: a horizontal swipe of the view it is built with, past a third
 * of the view's width or as a fling, calls back onSwipeLeft or onSwipeRight. The view slides with
 * the finger and comes back when the gesture ends, swiped or not. A move shorter than the touch
 * slop is no swipe and is passed on.
 */
public class CallViewTouchListener implements View.OnTouchListener {

	/**
	 * Tells which directions may swipe and receives the swipes.
	 */
	public interface OnSwipeCallback {
		boolean canSwipeLeft();

		boolean canSwipeRight();

		void onSwipeLeft(ViewGroup view);

		void onSwipeRight(ViewGroup view);
	}

	private final ViewGroup mView;
	private final OnSwipeCallback mCallback;
	private final boolean mFade;
	private final boolean mAnimateBack;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;

	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	/**
	 * @param view the view that slides; the listener must be set on it
	 * @param callback receives the swipes
	 * @param fade true to fade the view out as it slides away from its place
	 * @param animateBack true to animate the view back to its place when the gesture ends, false
	 *            to put it back at once
	 */
	public CallViewTouchListener(ViewGroup view, OnSwipeCallback callback, boolean fade,
			boolean animateBack) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mView = view;
		mCallback = callback;
		mFade = fade;
		mAnimateBack = animateBack;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mSwiping = false;
			if (mVelocityTracker != null)
				mVelocityTracker.recycle();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			// A view that handles touches itself keeps the down event, and so its clicks; any
			// other view must take it, or the rest of the gesture never reaches this listener.
			return !mView.isClickable() && !mView.isLongClickable();

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null)
				return false;
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(deltaY)
					&& (deltaX < 0 ? mCallback.canSwipeLeft() : mCallback.canSwipeRight())) {
				mSwiping = true;
				mView.requestDisallowInterceptTouchEvent(true);
				// The view's own press handling ends here.
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				mView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (!mSwiping)
				return false;
			mView.setTranslationX(deltaX);
			if (mFade)
				mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / (3 * threshold())));
			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null)
				return false;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float velocityY = mVelocityTracker.getYVelocity();
			float deltaX = event.getRawX() - mDownX;
			boolean swiping = mSwiping;
			boolean swiped = false;
			if (swiping) {
				if (Math.abs(deltaX) > threshold()) {
					swiped = true;
				} else {
					// A fling counts when it goes the way the finger went.
					float absVelocityX = Math.abs(velocityX);
					swiped = mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
							&& absVelocityX > Math.abs(velocityY) && (velocityX < 0) == (deltaX < 0);
				}
			}
			reset();
			if (swiped) {
				if (deltaX < 0 && mCallback.canSwipeLeft())
					mCallback.onSwipeLeft(mView);
				else if (deltaX > 0 && mCallback.canSwipeRight())
					mCallback.onSwipeRight(mView);
			}
			return swiping;
		}

		case MotionEvent.ACTION_CANCEL: {
			boolean swiping = mSwiping;
			reset();
			return swiping;
		}
		}
		return false;
	}

	/**
	 * A third of the view's width, or, for a view not laid out yet, four touch slops.
	 */
	private float threshold() {
		int width = mView.getWidth();
		return width > 0 ? width / 3f : 4 * mSlop;
	}

	/**
	 * Brings the view back to its place and forgets the gesture.
	 */
	private void reset() {
		if (mAnimateBack) {
			if (mFade)
				mView.animate().translationX(0).alpha(1);
			else
				mView.animate().translationX(0);
		} else {
			mView.setTranslationX(0);
			if (mFade)
				mView.setAlpha(1);
		}
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwiping = false;
	}
}
