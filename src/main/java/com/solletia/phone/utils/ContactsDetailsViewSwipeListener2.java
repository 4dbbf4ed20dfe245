package com.solletia.phone.utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a list: a horizontal swipe of a row, past a third of the row's width or as a
 * fling, calls back onSwipeLeft or onSwipeRight with that row's position. Only rows for which
 * canSwipe is true swipe. The row slides with the finger and comes back when the gesture ends,
 * swiped or not. A move shorter than the touch slop is no swipe and is passed on to the list, so
 * its clicks and long clicks keep working. Set it as the list's OnTouchListener, and
 * {@link #makeScrollListener()} as its OnScrollListener.
 */
public class ContactsDetailsViewSwipeListener2 implements View.OnTouchListener {

	/**
	 * Tells which rows may swipe and receives the swipes. The position arrays hold the one
	 * swiped position.
	 */
	public interface OnSwipeCallback {
		void onSwipeLeft(ListView listView, int[] reverseSortedPositions);

		void onSwipeRight(ListView listView, int[] reverseSortedPositions);

		boolean canSwipe(int position);
	}

	private final ListView mListView;
	private final OnSwipeCallback mCallback;
	private final boolean mFade;
	private final boolean mAnimateBack;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;

	private boolean mEnabled = true;
	private float mDownX;
	private float mDownY;
	private View mDownView;
	private int mDownPosition;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	/**
	 * @param root the fragment's root view; not needed, the row's own width is the reference
	 * @param listView the list whose rows swipe; the listener must be set on it
	 * @param callback tells which rows swipe and receives the swipes
	 * @param fade true to fade a row out as it slides away from its place
	 * @param animateBack true to animate a row back to its place when the gesture ends, false to
	 *            put it back at once
	 */
	public ContactsDetailsViewSwipeListener2(View root, ListView listView, OnSwipeCallback callback,
			boolean fade, boolean animateBack) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mListView = listView;
		mCallback = callback;
		mFade = fade;
		mAnimateBack = animateBack;
	}

	/**
	 * Returns a scroll listener that turns swiping off while the list scrolls.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mEnabled = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			reset();
			if (!mEnabled)
				return false;
			// The row under the finger, if it may swipe.
			int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
			if (position == AbsListView.INVALID_POSITION || !mCallback.canSwipe(position))
				return false;
			mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			mDownPosition = position;
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			// The list keeps the down event, for its clicks and scrolling.
			return false;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null)
				return false;
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			if (!mSwiping && mEnabled && Math.abs(deltaX) > mSlop
					&& Math.abs(deltaX) > Math.abs(deltaY)) {
				mSwiping = true;
				mListView.requestDisallowInterceptTouchEvent(true);
				// The list's own press and click handling ends here.
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (!mSwiping)
				return false;
			mDownView.setTranslationX(deltaX);
			if (mFade)
				mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / (3 * threshold())));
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
			int[] positions = new int[] { mDownPosition };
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
				if (deltaX < 0)
					mCallback.onSwipeLeft(mListView, positions);
				else
					mCallback.onSwipeRight(mListView, positions);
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
	 * A third of the row's width, or, for a row not laid out yet, four touch slops.
	 */
	private float threshold() {
		int width = mDownView.getWidth();
		return width > 0 ? width / 3f : 4 * mSlop;
	}

	/**
	 * Brings the touched row back to its place and forgets the gesture.
	 */
	private void reset() {
		if (mDownView != null) {
			if (mAnimateBack) {
				if (mFade)
					mDownView.animate().translationX(0).alpha(1);
				else
					mDownView.animate().translationX(0);
			} else {
				mDownView.setTranslationX(0);
				if (mFade)
					mDownView.setAlpha(1);
			}
			mDownView = null;
		}
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwiping = false;
	}
}
