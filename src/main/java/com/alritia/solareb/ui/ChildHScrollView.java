/*
 * Horizontal scroll view that claims touch gestures from its enclosing views, so horizontal drags
 * stay with it when nested inside other scrolling containers.
 */
package com.alritia.solareb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ChildHScrollView extends HorizontalScrollView {

	public ChildHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChildHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChildHScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.v("mytag", "scroll view touched, action: " + event.getAction());
		// Asks every ancestor not to intercept the rest of this gesture, repeated on each
		// intercept pass.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consuming ACTION_DOWN makes this view the target for the gesture's later events; all
		// other actions get normal scrolling.
		return ev.getAction() == MotionEvent.ACTION_DOWN ? true : super
				.onTouchEvent(ev);
	}
}
