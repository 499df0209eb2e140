package com.alritia.solareb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Sliding menu: a left and a right pane lie behind a centre view. Showing a pane slides the centre
 * view aside by the aligned width (setAlignScreenWidth), uncovering that pane.
 *
 * A horizontal drag on the centre view slides it, and on release it settles on whichever side it
 * is nearer to; while a pane is shown, a tap or drag on the visible part of the centre view slides
 * it back.
 *
 * Sliding modes (setSlidingMode), i.e. which panes may be shown at all:
 *   SLIDING_MODE_BOTH  (1) left and right pane;
 *   SLIDING_MODE_RIGHT (2) right pane only;
 *   SLIDING_MODE_NONE  (3) no pane, the centre view stays put;
 *   SLIDING_MODE_LEFT  (4) left pane only (the default).
 *
 * setIntercept(left, right) decides whether a drag that starts on the closed centre view is taken
 * from the centre's children to open the left pane (drag to the right) or the right pane (drag to
 * the left). A centre page with its own horizontal pager turns it off where the pager needs the
 * drag.
 */
public class SlidingMenu extends RelativeLayout {

	public static final int SLIDING_MODE_BOTH = 1;
	public static final int SLIDING_MODE_RIGHT = 2;
	public static final int SLIDING_MODE_NONE = 3;
	public static final int SLIDING_MODE_LEFT = 4;

	private static final int ANIMATION_DURATION = 250;

	private View mLeftView = null;
	private View mRightView = null;
	private View mCenterView = null;

	private int mAlignWidth = 0;
	private int mSlidingMode = SLIDING_MODE_LEFT;
	private boolean mInterceptLeft = true;
	private boolean mInterceptRight = false;

	private int mTouchSlop;
	private int mMinFlingVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging = false;
	private VelocityTracker mVelocityTracker;

	public SlidingMenu(Context context) {
		super(context);
		init(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	/** Width in px of the side panes, which is also how far the centre view slides. */
	public void setAlignScreenWidth(int width) {
		// Either order with setLeftView and setRightView works: existing panes are resized here,
		// panes added later take mAlignWidth.
		mAlignWidth = width;
		if (mLeftView != null) {
			mLeftView.getLayoutParams().width = width;
			mLeftView.requestLayout();
		}
		if (mRightView != null) {
			mRightView.getLayoutParams().width = width;
			mRightView.requestLayout();
		}
	}

	public void setLeftView(View view) {
		if (mLeftView != null) {
			removeView(mLeftView);
		}
		LayoutParams lp = new LayoutParams(mAlignWidth, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		// side panes lie behind the centre view
		addView(view, 0, lp);
		// Starts hidden; updatePanes shows it only while the centre view is moved to uncover it.
		view.setVisibility(View.INVISIBLE);
		mLeftView = view;
	}

	public void setRightView(View view) {
		if (mRightView != null) {
			removeView(mRightView);
		}
		LayoutParams lp = new LayoutParams(mAlignWidth, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(view, 0, lp);
		view.setVisibility(View.INVISIBLE);
		mRightView = view;
	}

	public void setCenterView(View view) {
		if (mCenterView != null) {
			removeView(mCenterView);
		}
		// Appended last, so it draws above both panes whichever order the setters are called in.
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mCenterView = view;
	}

	public void setSlidingMode(int mode) {
		mSlidingMode = mode;
		float offset = getOffset();
		// A pane that the new mode no longer allows is closed at once.
		if ((offset > 0 && !canShowLeft()) || (offset < 0 && !canShowRight())) {
			showCenterView();
		}
	}

	public void setIntercept(boolean left, boolean right) {
		mInterceptLeft = left;
		mInterceptRight = right;
	}

	public void showLeftView() {
		if (mCenterView != null && mLeftView != null) {
			slideTo(mAlignWidth);
		}
	}

	public void showCenterView() {
		if (mCenterView != null) {
			slideTo(0);
		}
	}

	/**
	 * The right pane opens only through a drag or fling in onTouchEvent.
	 */
	private void showRightView() {
		if (mCenterView != null && mRightView != null) {
			slideTo(-mAlignWidth);
		}
	}

	private boolean canShowLeft() {
		return mLeftView != null && (mSlidingMode == SLIDING_MODE_LEFT || mSlidingMode == SLIDING_MODE_BOTH);
	}

	private boolean canShowRight() {
		return mRightView != null && (mSlidingMode == SLIDING_MODE_RIGHT || mSlidingMode == SLIDING_MODE_BOTH);
	}

	private float getOffset() {
		return mCenterView == null ? 0 : mCenterView.getTranslationX();
	}

	// Places the centre view at offset px (positive uncovers the left pane) without animation.
	private void setOffset(float offset) {
		// Cancelling drops a running slide's end action, so the panes are set for the new offset
		// here.
		mCenterView.animate().cancel();
		mCenterView.setTranslationX(offset);
		updatePanes(offset);
	}

	private void slideTo(final float offset) {
		// the pane being covered stays visible until the centre view is back
		updatePanes(offset != 0 ? offset : getOffset());
		mCenterView.animate().cancel();
		mCenterView.animate().translationX(offset).setDuration(ANIMATION_DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// Runs only if the slide completes; a drag that cancels it sets the panes
						// itself through setOffset.
						updatePanes(offset);
					}
				}).start();
	}

	// Only the pane on the uncovered side is visible.
	private void updatePanes(float offset) {
		if (mLeftView != null) {
			mLeftView.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (mRightView != null) {
			mRightView.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	// whether x (in this view's coordinates) falls on the centre view as it is now placed
	private boolean isOnCenter(float x) {
		float offset = getOffset();
		// Example: width 1080, offset 600 with the left pane open: x from 600 up to 1680 is on the
		// centre view, x below 600 is on the pane.
		return x >= offset && x < getWidth() + offset;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mCenterView == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastX = mDownX;
			mDragging = false;
			// while a pane is shown, the centre view only slides back
			if (getOffset() != 0 && isOnCenter(mDownX)) {
				// Taking the DOWN sends the whole gesture to onTouchEvent; the centre view's
				// children get none of it while a pane is open.
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// A drag must pass the slop and be more horizontal than vertical before it is taken
			// from the children.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				float offset = getOffset();
				boolean take;
				if (offset != 0) {
					take = isOnCenter(mDownX);
				} else if (dx > 0) {
					take = mInterceptLeft && canShowLeft();
				} else {
					take = mInterceptRight && canShowRight();
				}
				if (take) {
					mDragging = true;
					mLastX = ev.getX();
					return true;
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCenterView == null) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mLastX = mDownX;
			mDragging = false;
			// Nothing under the finger took the touch; follow it if it is on the centre view.
			if (!isOnCenter(mDownX)) {
				releaseTracker();
				// Returning false gives the rest of this gesture back to the ancestors.
				return false;
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop
					&& Math.abs(x - mDownX) > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastX = x;
			}
			if (mDragging) {
				float max = canShowLeft() ? mAlignWidth : 0;
				float min = canShowRight() ? -mAlignWidth : 0;
				// Stays within the allowed panes: width 600 with only the left pane allowed clamps
				// the offset to 0..600.
				float offset = Math.max(min, Math.min(max, getOffset() + x - mLastX));
				setOffset(offset);
				mLastX = x;
				// Keeps ancestors such as an outer list from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;

		case MotionEvent.ACTION_UP:
		// A cancelled drag settles the same way as a release.
		case MotionEvent.ACTION_CANCEL:
			float offset = getOffset();
			if (!mDragging) {
				// a tap on the centre view while a pane shows closes it
				if (offset != 0) {
					showCenterView();
				}
			} else {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				// Velocity is in px per second; a fling must exceed four times the system minimum.
				if (Math.abs(velocity) > mMinFlingVelocity * 4) {
					// a fling goes one step in its direction
					if (velocity > 0) {
						// A right fling with the right pane open returns to the centre, not to the
						// left pane.
						if (offset < 0) {
							showCenterView();
						} else if (canShowLeft()) {
							showLeftView();
						} else {
							showCenterView();
						}
					} else {
						if (offset > 0) {
							showCenterView();
						} else if (canShowRight()) {
							showRightView();
						} else {
							showCenterView();
						}
					}
				} else if (offset > mAlignWidth / 2f) {
					// The nearer side wins: width 600, offset 301 opens the left pane, 300 returns
					// to the centre.
					showLeftView();
				} else if (offset < -mAlignWidth / 2f) {
					showRightView();
				} else {
					showCenterView();
				}
			}
			mDragging = false;
			releaseTracker();
			return true;
		}
		return true;
	}

	private void releaseTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
