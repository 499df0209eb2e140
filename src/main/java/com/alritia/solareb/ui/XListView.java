/*
 * Adds a pull-to-refresh header and a load-more footer to a ListView. onTouchEvent turns finger
 * movement into either the header's visible height or the footer content's bottom margin. On
 * release it decides whether to start a refresh or a load, then hands the remaining size to one
 * shared Scroller, which computeScroll plays back into whichever part mScrollBack names.
 * mPullRefreshing and mPullLoading keep the busy states until the owner calls stopRefresh or
 * stopLoadMore. The footer joins the list only when setAdapter is called.
 */
package com.alritia.solareb.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.alritia.solareb.R;

/**
 * ListView with a pull-down header that refreshes and a footer that loads more.
 * Pulling the first row down past the header's height and letting go, or calling startRefresh(),
 * calls IXListViewListener.onRefresh; pulling up past the end, scrolling to the end, or tapping
 * the footer (while load-more is on) calls onLoadMore. The owner ends them with stopRefresh()
 * and stopLoadMore().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Both callbacks run synchronously inside the call that triggers them. After onLoadMore, no
	 * further load starts until stopLoadMore or setPullLoadEnable clears the busy flag.
	 */
	public interface IXListViewListener {
		public void onRefresh(XListView listView);

		public void onLoadMore(XListView listView);
	}

	/**
	 * Header and footer share these states: NORMAL shows the idle hint, READY shows that letting
	 * go will trigger, and LOADING shows the progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * Tells computeScroll whether the Scroller's Y drives the header height or the footer margin.
	 * Starting one scroll-back replaces any scroll still running.
	 */
	private static final int SCROLL_BACK_HEADER = 0;
	private static final int SCROLL_BACK_FOOTER = 1;
	/**
	 * Duration in milliseconds of every scroll-back.
	 */
	private static final int SCROLL_DURATION = 400;
	// a pull is damped by this factor
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListViewListener = null;
	private Scroller mScroller;
	private int mScrollBack;
	/**
	 * -1 means no gesture is being tracked. onTouchEvent then seeds it from the first event it
	 * sees, so that event yields a zero delta.
	 */
	private float mLastY = -1;
	/**
	 * Footer margin in px past which a release loads more: 50dp, so 150px at density 3.
	 */
	private int mPullLoadMoreDelta;

	// header
	private LinearLayout mHeaderView;
	/**
	 * The layout height of this view is the header's visible height. It starts at 0 and is changed
	 * only through setHeaderVisibleHeight.
	 */
	private View mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// footer
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHintView;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;
	private boolean mFooterAdded = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// Set on super so that this class receives onScrollStateChanged. ListView holds a single
		// scroll listener, so another listener set later would replace this one.
		super.setOnScrollListener(this);
		mPullLoadMoreDelta = (int) (50 * context.getResources().getDisplayMetrics().density);

		LayoutInflater inflater = LayoutInflater.from(context);

		// The header's visible height is the height of mHeaderContainer; its content sits at the
		// bottom, so pulling reveals it from below.
		mHeaderView = new LinearLayout(context);
		// Inflated with the wrapper as parent but not attached, so the XML layout params resolve
		// before addView below.
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, mHeaderView, false);
		// A height of 0 hides the header until a pull or startRefresh grows it.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderHintView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		LinearLayout headerText = (LinearLayout) mHeaderContainer.findViewById(R.id.xlistview_header_text);
		// Built in code and kept GONE until a stopRefresh ends a running refresh and fills in the
		// time.
		mHeaderTimeView = new TextView(context);
		mHeaderTimeView.setTextSize(12);
		mHeaderTimeView.setTextColor(0xFF999999);
		mHeaderTimeView.setVisibility(View.GONE);
		headerText.addView(mHeaderTimeView);
		// Not selectable and with no data, so taps on the header are not delivered as item clicks.
		addHeaderView(mHeaderView, null, false);

		// Inflated here but added only in setAdapter.
		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Applies the default, which leaves the footer in its idle NORMAL state.
		setPullLoadEnable(mEnablePullLoad);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, after the header and before the adapter is wrapped.
		if (!mFooterAdded) {
			// Set first so that later setAdapter calls never add a second footer.
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// While a refresh runs, the content stays visible; stopRefresh hides it afterwards if
		// pulling was turned off meanwhile.
		if (!mPullRefreshing) {
			mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// This also clears a load in progress, so the next pull, tap or scroll to the end can call
		// onLoadMore again.
		mPullLoading = false;
		ViewGroup.LayoutParams lp = mFooterContent.getLayoutParams();
		if (enable) {
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterView.setClickable(true);
			setFooterState(STATE_NORMAL);
		} else {
			// A zero height keeps the footer row in the list but lets it take no space.
			lp.height = 0;
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setClickable(false);
		}
		mFooterContent.setLayoutParams(lp);
	}

	/**
	 * Shows the header as refreshing and calls onRefresh at once, whether or not pulling is
	 * enabled and whether or not a refresh is already running.
	 */
	public void startRefresh() {
		mPullRefreshing = true;
		// Stops any running scroll-back so it cannot overwrite the height set below.
		mScroller.forceFinished(true);
		mHeaderContent.setVisibility(View.VISIBLE);
		setHeaderState(STATE_LOADING);
		setHeaderVisibleHeight(getHeaderContentHeight());
		// Scrolls to the top so the opened header is on screen.
		setSelection(0);
		if (mListViewListener != null) {
			mListViewListener.onRefresh(this);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
			mHeaderTimeView.setText(getContext().getString(R.string.xlistview_header_last_time)
					+ format.format(new Date()));
			mHeaderTimeView.setVisibility(View.VISIBLE);
		}
		// Runs even when no refresh was active, so the arrow and hint always return to idle.
		setHeaderState(STATE_NORMAL);
		if (!mEnablePullRefresh) {
			mHeaderContent.setVisibility(View.INVISIBLE);
		}
		// mPullRefreshing is already false here, so the header slides back to 0.
		resetHeaderHeight();
	}

	public void stopLoadMore() {
		mPullLoading = false;
		if (mEnablePullLoad) {
			setFooterState(STATE_NORMAL);
		}
		// Slides the footer margin back to 0; while load-more is disabled, the state is left as it
		// is.
		resetFooterHeight();
	}

	private void startLoadMore() {
		// Footer taps, pulls and scrolls to the end all come here, so this guard keeps a running
		// load from calling onLoadMore twice.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore(this);
		}
	}

	// ---------------------------------------------------------------- header

	private int getHeaderContentHeight() {
		// Before the first layout getHeight is 0. The content is then measured unconstrained, so
		// startRefresh before layout still opens the header to its natural height.
		int height = mHeaderContent.getHeight();
		if (height <= 0) {
			mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = mHeaderContent.getMeasuredHeight();
		}
		return height;
	}

	private int getHeaderVisibleHeight() {
		// The layout-param height, not the measured one, so it reflects the last value set even
		// before a new layout pass.
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		// Clamped at 0 so pushing back up cannot make the height negative.
		lp.height = Math.max(0, height);
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		switch (state) {
		case STATE_NORMAL:
			mHeaderArrow.setImageResource(R.drawable.xlistview_arrow);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mHeaderArrow.setImageResource(R.drawable.xlistview_arrow_up);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_LOADING:
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
	}

	private void updateHeaderHeight(float delta) {
		// delta is already damped by OFFSET_RATIO. With 60px of content, READY is reached after
		// about 108px of finger travel.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > getHeaderContentHeight() ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list pinned to the top while the header grows, so the rows move down rather
		// than scrolling.
		setSelection(0);
	}

	// Slides the header back: to nothing, or to its full content while a refresh runs.
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		int finalHeight = mPullRefreshing ? getHeaderContentHeight() : 0;
		// During a refresh, a header shorter than its content is left as it is, and only a taller
		// one slides back to the content height.
		if (height == finalHeight || (mPullRefreshing && height < finalHeight)) {
			return;
		}
		mScrollBack = SCROLL_BACK_HEADER;
		// Animates Y from the current height to the target; computeScroll copies each step into
		// the header.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		// The redraw this requests leads to computeScroll, which runs the animation frame by
		// frame.
		invalidate();
	}

	// ---------------------------------------------------------------- footer

	private void setFooterState(int state) {
		switch (state) {
		case STATE_NORMAL:
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHintView.setVisibility(View.VISIBLE);
			mFooterHintView.setText("查看更多");
			break;
		case STATE_READY:
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHintView.setVisibility(View.VISIBLE);
			mFooterHintView.setText(R.string.xlistview_footer_hint_ready);
			break;
		case STATE_LOADING:
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHintView.setVisibility(View.INVISIBLE);
			break;
		}
	}

	private int getFooterBottomMargin() {
		// The footer's pull distance is stored as the content's bottom margin; its row height
		// stays fixed.
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	/**
	 * A positive delta grows the margin. Past mPullLoadMoreDelta the hint shows READY, unless a
	 * load is already running.
	 */
	private void updateFooterHeight(float delta) {
		setFooterBottomMargin(getFooterBottomMargin() + (int) delta);
		if (!mPullLoading) {
			setFooterState(getFooterBottomMargin() > mPullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
		}
	}

	private void resetFooterHeight() {
		int margin = getFooterBottomMargin();
		// Always animates back to 0, even while a load runs; the footer's loading state is shown
		// without the extra margin.
		if (margin > 0) {
			mScrollBack = SCROLL_BACK_FOOTER;
			mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	// ---------------------------------------------------------------- touch and scroll

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement since the previous event, in screen pixels; a positive value means the
			// finger moved down.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move when the first position is showing and the header is
			// already open or the finger moves down. A running refresh allows this even with
			// pulling disabled. For example, deltaY 18 grows the header by 10px.
			if ((mEnablePullRefresh || mPullRefreshing) && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		// Up, cancel and any other action end the pull and clear mLastY for the next gesture.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A release while the header is taller than its content starts a refresh.
				// resetHeaderHeight below then settles the header at the content height.
				if (mEnablePullRefresh && !mPullRefreshing
						&& getHeaderVisibleHeight() > getHeaderContentHeight()) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh(this);
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// startLoadMore repeats the busy check, so a release during a load only slides the
				// margin back.
				if (mEnablePullLoad && getFooterBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The list still receives every event, so normal scrolling and clicks keep working
		// alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Returns true while the scroll-back is running; postInvalidate asks for another frame
		// until it ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLL_BACK_HEADER) {
				setHeaderVisibleHeight(mScroller.getCurrY());
			} else {
				setFooterBottomMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scrolling to the end of the rows loads more.
		if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && !mPullLoading
				&& getCount() > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() == getCount() - 1) {
			// More rows than header plus footer means at least one adapter row, so an empty list
			// never loads more on its own.
			startLoadMore();
		}
	}

	/**
	 * Required by OnScrollListener; nothing is done on each scroll step.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
