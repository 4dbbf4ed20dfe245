package com.solletia.phone.utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Touch listener for the incoming call screen: a swipe of the view it is built with in any of the
 * four directions, past a third of the view's width (or height) or as a fling, calls back the
 * matching onSwipe method. The dominant axis of the move wins. The view slides with the finger
 * and comes back when the gesture ends, swiped or not. A move shorter than the touch slop is no
 * swipe and is passed on.
 */
public class AnswerSwipeViewTouchListener implements View.OnTouchListener {

	/**
	 * Receives the swipes.
	 */
	public interface OnSwipeCallback {
		void onSwipeRight(ViewGroup view);

		void onSwipeLeft(ViewGroup view);

		void onSwipeUp(ViewGroup view);

		void onSwipeDown(ViewGroup view);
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
	public AnswerSwipeViewTouchListener(ViewGroup view, OnSwipeCallback callback, boolean fade,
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
			if (!mSwiping && (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop)
					&& canSwipe(Math.abs(deltaX) >= Math.abs(deltaY),
							Math.abs(deltaX) >= Math.abs(deltaY) ? deltaX : deltaY)) {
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
			// The view slides along the dominant axis only.
			boolean horizontal = Math.abs(deltaX) >= Math.abs(deltaY);
			float distance = horizontal ? deltaX : deltaY;
			mView.setTranslationX(horizontal ? deltaX : 0);
			mView.setTranslationY(horizontal ? 0 : deltaY);
			if (mFade)
				mView.setAlpha(Math.max(0f, 1f - Math.abs(distance) / (3 * threshold(horizontal))));
			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null)
				return false;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			boolean horizontal = Math.abs(deltaX) >= Math.abs(deltaY);
			float distance = horizontal ? deltaX : deltaY;
			float velocity = horizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker
					.getYVelocity();
			float otherVelocity = horizontal ? mVelocityTracker.getYVelocity() : mVelocityTracker
					.getXVelocity();
			boolean swiping = mSwiping;
			boolean swiped = false;
			if (swiping) {
				if (Math.abs(distance) > threshold(horizontal)) {
					swiped = true;
				} else {
					// A fling counts when it goes the way the finger went.
					float absVelocity = Math.abs(velocity);
					swiped = mMinFlingVelocity <= absVelocity && absVelocity <= mMaxFlingVelocity
							&& absVelocity > Math.abs(otherVelocity) && (velocity < 0) == (distance < 0);
				}
			}
			reset();
			if (swiped && canSwipe(horizontal, distance)) {
				if (horizontal) {
					if (distance < 0)
						mCallback.onSwipeLeft(mView);
					else
						mCallback.onSwipeRight(mView);
				} else {
					if (distance < 0)
						mCallback.onSwipeUp(mView);
					else
						mCallback.onSwipeDown(mView);
				}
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
	 * Whether a move along that axis (horizontal or not) in that direction (the sign of the
	 * distance) may swipe. Every direction may here.
	 */
	protected boolean canSwipe(boolean horizontal, float distance) {
		return true;
	}

	/**
	 * A third of the view's width (or height), or, for a view not laid out yet, four touch slops.
	 */
	private float threshold(boolean horizontal) {
		int size = horizontal ? mView.getWidth() : mView.getHeight();
		return size > 0 ? size / 3f : 4 * mSlop;
	}

	/**
	 * Brings the view back to its place and forgets the gesture.
	 */
	private void reset() {
		if (mAnimateBack) {
			if (mFade)
				mView.animate().translationX(0).translationY(0).alpha(1);
			else
				mView.animate().translationX(0).translationY(0);
		} else {
			mView.setTranslationX(0);
			mView.setTranslationY(0);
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
