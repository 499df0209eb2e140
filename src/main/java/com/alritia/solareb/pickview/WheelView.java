/*
 * Draws an adapter's strings as a vertical scrolling wheel and tracks which row is selected. All
 * motion goes through one pixel offset, scrollPos: touch drags and the Scroller's fling, tap and
 * settle animations (pumped by computeScroll) pass it to setScrollPos, which clamps it and derives
 * currentItem by rounding to the nearest row. Index changes reach listeners only through
 * changeCurrentItem, so one fling can fire many callbacks. After a fling ends, settle animates the
 * remaining distance so the selected row lands exactly in the centre band. Without an adapter the
 * wheel draws only the band and ignores touches.
 */
package com.alritia.solareb.pickview;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Vertical picker wheel: shows visibleItems rows of the adapter's strings with the current item in
 * the middle band. Dragging and flinging move the wheel; when it stops it settles on the nearest
 * item. Every change of the current index is reported to the changing listeners as
 * (wheel, oldIndex, newIndex).
 */
public class WheelView extends View {

	/** Rows shown when setVisibleItems is not called. */
	private static final int DEF_VISIBLE_ITEMS = 5;
	/** Settle animation length, ms. */
	private static final int SETTLE_DURATION = 300;

	/**
	 * Null until setAdapter; getItemsCount treats null as zero items.
	 */
	private WheelAdapter adapter = null;
	/**
	 * Kept in step with scrollPos; changed only through changeCurrentItem, except for setAdapter's
	 * silent reset to 0.
	 */
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;

	// Wheel position in pixels: item i is centred when scrollPos == i * itemHeight.
	private int scrollPos = 0;
	/**
	 * Fixed in init; every index-to-pixel conversion multiplies or divides by it.
	 */
	private int itemHeight;

	private Paint itemPaint;
	private Paint centerPaint;
	private Paint bandPaint;
	private Paint linePaint;

	private Scroller scroller;
	/**
	 * True only while the Scroller runs a fling, so computeScroll knows to call settle when it
	 * ends; tap and settle animations leave it false so they do not trigger another settle.
	 */
	private boolean flinging = false;
	private VelocityTracker velocityTracker;
	/**
	 * Previous MOVE position, so each drag step applies only the distance moved since the last
	 * event.
	 */
	private float lastTouchY;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private boolean dragging = false;
	/**
	 * Where the finger went down; decides when total movement passes touchSlop and the gesture
	 * becomes a drag.
	 */
	private float downY;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Row height is the bold text height plus 10dp above and below; for example, text measuring
	 * 48px on a screen with density 3 gives 48 + 2 * 30 = 108px rows.
	 */
	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics());

		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(0xFF888888);

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setTextSize(textSize);
		centerPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setFakeBoldText(true);
		centerPaint.setColor(0xFF111111);

		bandPaint = new Paint();
		bandPaint.setColor(0x1A2196F3);
		linePaint = new Paint();
		linePaint.setColor(0xFF2196F3);
		// The divider is at least 1px wide and one dp wide on denser screens.
		linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));

		Paint.FontMetricsInt fm = centerPaint.getFontMetricsInt();
		int textHeight = fm.descent - fm.ascent;
		itemHeight = textHeight + 2 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				context.getResources().getDisplayMetrics());
		// Guards the divisions by itemHeight in setScrollPos and onDraw against a zero height.
		if (itemHeight <= 0) {
			itemHeight = 1;
		}

		scroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	/**
	 * Only affects the height when the layout does not fix it with EXACTLY; requestLayout triggers
	 * a new measure pass.
	 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	/**
	 * Sets the items. The wheel goes back to the first item without notifying the listeners,
	 * so getCurrentItem always indexes the new items.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Stopping the scroller keeps a running fling or settle from later calling setScrollPos
		// and moving the new items away from row 0.
		scroller.forceFinished(true);
		flinging = false;
		currentItem = 0;
		scrollPos = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves the wheel to index; an index outside the items is ignored. The changing listeners
	 * are notified when the index changes.
	 */
	public void setCurrentItem(int index) {
		// Without an adapter every index is rejected, so calling this before setAdapter does
		// nothing.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		scroller.forceFinished(true);
		flinging = false;
		// Jumps without animation; the index is already known to be in range, so no clamping is
		// needed.
		scrollPos = index * itemHeight;
		changeCurrentItem(index);
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void changeCurrentItem(int index) {
		// Calls with the same index are dropped, so the many drag steps within one row produce no
		// callbacks.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	// Applies a new wheel position and updates the current item to the row nearest the centre.
	private void setScrollPos(int pos) {
		// The limit is the last row centred; with zero or one item max is 0 and the wheel cannot
		// move.
		int max = Math.max(0, getItemsCount() - 1) * itemHeight;
		scrollPos = Math.max(0, Math.min(max, pos));
		if (getItemsCount() > 0) {
			// Rounds to the nearest row: with 100px rows, scrollPos 149 gives (149 + 50) / 100 = 1
			// and 150 gives 2, so the index flips halfway between rows.
			changeCurrentItem((scrollPos + itemHeight / 2) / itemHeight);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			// Measures every item in the bold paint so the widest one fits, then adds one
			// itemHeight of margin plus padding.
			float textWidth = 0;
			int count = getItemsCount();
			for (int i = 0; i < count; i++) {
				String text = adapter.getItem(i);
				if (text != null) {
					textWidth = Math.max(textWidth, centerPaint.measureText(text));
				}
			}
			width = (int) Math.ceil(textWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
			width = Math.max(width, getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// Example: 5 visible rows of 108px with no padding request 540px, capped by an AT_MOST
			// limit.
			height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
			height = Math.max(height, getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		int centerY = (top + bottom) / 2;
		float centerX = (getPaddingLeft() + width - getPaddingRight()) / 2f;

		// selection band
		float bandTop = centerY - itemHeight / 2f;
		float bandBottom = centerY + itemHeight / 2f;
		// The band and its lines are drawn before the empty check, so an empty wheel still shows
		// the selection area.
		canvas.drawRect(0, bandTop, width, bandBottom, bandPaint);
		canvas.drawLine(0, bandTop, width, bandTop, linePaint);
		canvas.drawLine(0, bandBottom, width, bandBottom, linePaint);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		canvas.save();
		// Clipping to the padded area keeps rows sliding in at the edges from drawing over the
		// padding.
		canvas.clipRect(0, top, width, bottom);
		Paint.FontMetrics fm = centerPaint.getFontMetrics();
		// drawText places text by its baseline, so this shifts from the row centre to the
		// baseline; with ascent -40 and descent 10 the shift is 15.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		// Only rows near the centre are drawn: 540px of 108px rows gives 540 / 108 / 2 + 2 = 4
		// rows on each side, the extra 2 covering rows partly in view.
		int half = (bottom - top) / itemHeight / 2 + 2;
		int first = Math.max(0, scrollPos / itemHeight - half);
		int last = Math.min(count - 1, scrollPos / itemHeight + half);
		for (int i = first; i <= last; i++) {
			String text = adapter.getItem(i);
			if (text == null) {
				continue;
			}
			// Row i sits its pixel distance from scrollPos away from the centre; with 100px rows
			// and scrollPos 150, row 1 is 50px above and row 2 50px below.
			float y = centerY + (i * itemHeight - scrollPos);
			Paint paint = (i == currentItem) ? centerPaint : itemPaint;
			canvas.drawText(text, centerX, y + baselineShift, paint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			// Returning false on a disabled or empty wheel refuses the gesture, so the touch goes
			// to views beneath it.
			return false;
		}
		if (velocityTracker == null) {
			// Obtained lazily on the first event of a gesture and recycled by releaseTracker on UP
			// or CANCEL.
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running animation so the finger takes hold of the wheel where it currently
			// is.
			scroller.forceFinished(true);
			flinging = false;
			lastTouchY = event.getY();
			downY = lastTouchY;
			dragging = false;
			if (getParent() != null) {
				// Keeps the parent from taking over the gesture, so vertical drags move the wheel
				// instead of an enclosing scroll.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// Movement counts as a drag only once it exceeds touchSlop from downY; smaller
			// movement is handled as a tap on UP.
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Moving the finger down lowers scrollPos, bringing earlier items into the band.
				setScrollPos(scrollPos - Math.round(y - lastTouchY));
				lastTouchY = y;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Velocity in pixels per second, capped at the platform maximum.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					int max = (getItemsCount() - 1) * itemHeight;
					flinging = true;
					// Velocity is negated because downward finger motion lowers scrollPos; the
					// fling is bounded to 0..max, and computeScroll settles onto a row when it
					// ends.
					scroller.fling(0, scrollPos, 0, -velocity, 0, 0, 0, max);
					postInvalidateOnAnimation();
				} else {
					settle();
				}
			} else {
				// A tap above or below the band moves to the row that was tapped.
				int centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
				// Example: with 100px rows, a tap 160px below the centre gives 1.6, rounded to 2,
				// so the target is currentItem + 2, clamped to the item range.
				int rows = Math.round((event.getY() - centerY) / itemHeight);
				if (rows != 0) {
					int target = Math.max(0, Math.min(getItemsCount() - 1, currentItem + rows));
					scroller.startScroll(0, scrollPos, 0, target * itemHeight - scrollPos, SETTLE_DURATION);
					postInvalidateOnAnimation();
				} else {
					// A tap on the band itself only snaps any partial offset back to the current
					// row.
					settle();
				}
			}
			releaseTracker();
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture may leave the wheel between rows, so it is snapped back.
			settle();
			releaseTracker();
			break;
		}
		return true;
	}

	private void releaseTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		// Resetting dragging here means the next gesture again needs to pass touchSlop before it
		// drags.
		dragging = false;
	}

	// Scrolls smoothly so the current item sits exactly in the band.
	private void settle() {
		// Clearing flinging means computeScroll will not call settle again once this animation
		// finishes.
		flinging = false;
		int target = currentItem * itemHeight;
		if (target != scrollPos) {
			scroller.startScroll(0, scrollPos, 0, target - scrollPos, SETTLE_DURATION);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public void computeScroll() {
		// The framework calls this while drawing; each animation frame pushes the scroller's
		// position through setScrollPos, which clamps it and updates the current item.
		if (scroller.computeScrollOffset()) {
			setScrollPos(scroller.getCurrY());
			postInvalidateOnAnimation();
		} else if (flinging) {
			settle();
		}
	}
}
