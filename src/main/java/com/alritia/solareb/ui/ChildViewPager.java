package com.alritia.solareb.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager placed inside another scrolling container (a list row of a paged screen). While a
 * finger is on it, horizontal drags stay with this pager instead of the outer pager or list; a
 * mostly vertical drag is handed back to the parent. A tap (a touch that does not move past the
 * touch slop) is reported through OnSingleTouchListener.
 */
public class ChildViewPager extends ViewPager {

	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private OnSingleTouchListener mOnSingleTouchListener = null;
	private float mDownX;
	private float mDownY;
	private boolean mMoved;
	private int mTouchSlop;

	public ChildViewPager(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener listener) {
		mOnSingleTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMoved = false;
			if (getParent() != null) {
				// Claims the gesture from every ancestor at touch-down, before an outer pager or
				// list can intercept a horizontal drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dx > mTouchSlop || dy > mTouchSlop) {
				mMoved = true;
			}
			// Once released, the list may intercept; this pager then receives ACTION_CANCEL
			// instead of ACTION_UP, so no tap is reported.
			if (getParent() != null) {
				// A mostly vertical drag belongs to the list around this pager.
				getParent().requestDisallowInterceptTouchEvent(!(dy > mTouchSlop && dy > dx));
			}
			break;
		case MotionEvent.ACTION_UP:
			// mMoved stays false only if neither axis passed the slop during the whole touch.
			if (!mMoved && mOnSingleTouchListener != null) {
				mOnSingleTouchListener.onSingleTouch();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
