/*
 * Shows a pager of theme categories. Each page is a pull-to-refresh list: row 0 is an
 * advertisement carousel and the other rows are themes fetched from a server. initCategory picks
 * the category set from mMenuId, initCategoryButtons turns it into a row of tab buttons, and
 * ThemePageAdapter binds it to mThemePager. Each refresh or load-more runs an UpdateThread. The
 * worker fetches filters (only while the category has none), then advertisements, then one page of
 * themes, and posts each result to MyHandler, which updates that category's lists and adapters on
 * the handler's thread. Filter and search screens return through onActivityResult, which rebuilds
 * the query in doFilter and starts a new refresh. mPageNo, mFilterSearch, mFilterKeyWords and
 * searchDate are shared by the UI thread and the workers.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.DianzhanRenling;
import com.alritia.solareb.app.MessageActivity;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.app.ThemeFilterActvity;
import com.alritia.solareb.app.ThemeSearchActvity;
import com.alritia.solareb.app.fragment.BaseFragment;
import com.alritia.solareb.bean.Advertisement;
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.ThemeFilter;
import com.alritia.solareb.bean.ThemeFilterOption;
import com.alritia.solareb.net.parser.AdvertiseParser;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.net.parser.RenlingParser;
import com.alritia.solareb.net.parser.ThemeFilterParser;
import com.alritia.solareb.net.parser.ThemeParser;
import com.alritia.solareb.ui.ChildViewPager;
import com.alritia.solareb.ui.XListView;
import com.alritia.solareb.util.AsynImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaXianFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener,
		AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

	/**
	 * In this forum's category the filter button shows instead of search, rows show the renling
	 * icon or button, and the worker asks getDianzhanState for every theme.
	 */
	public static final int FORUMID_DIANZHANSHUJUKU = 2;
    /**
     * Rows in this forum, and in forum 58, make the avatar open a chat. In this forum a row also
     * shows its attachment grid, and in both its themes keep their own figure instead of the first
     * attachment's path.
     */
    public static final int FORUMID_HUIYUANXIU = 42;
    /**
     * Set from the filter screen's result and cleared by a search result. Only the filter path
     * copies it into ApplicationX.isSecRenling.
     */
    public static boolean isSecRenling=false;
    
    /**
     * Set in onCreate and cleared in onDestroy, so the static getCurFilter can reach the live
     * fragment or get null.
     */
    private static FaXianFragment mInstance = null;
    
    /**
     * Milliseconds between automatic carousel advances. It is also the delay restarted after every
     * carousel page change.
     */
    private final int mIntervelAdvPlayTime = 5000;

	/**
	 * Message codes handled by MyHandler. Workers send the first four with a HandleParam;
	 * MSG_PLAY_NEXT_ADV carries nothing and is only sent delayed.
	 */
	private final int MSG_REFRESH_THEME_END = 1;
	private final int MSG_LOADMORE_THEME_END = 2;
	private final int MSG_UPDATE_FILTER_DONE = 3;
	private final int MSG_UPDATE_ADVERTISE_DONE = 4;
	private final int MSG_PLAY_NEXT_ADV = 5;

	/**
	 * Request codes matched in onActivityResult. Each one leads to doFilter, but with different
	 * filter fields cleared.
	 */
	private final int REQUEST_THEME_FILTER = 1;
	private final int REQUEST_THEME_SEARCH = 1006;
	private final int REQUEST_LOC_FAILED = 1007;

	private Activity mContext = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * handleMessage runs there, so workers hand every result to it instead of touching views.
	 */
	private MyHandler mHandler = new MyHandler();

	/**
	 * Filled once in onCreate. Its density scales button padding, height and margins in
	 * initCategoryButtons.
	 */
	private DisplayMetrics mDM = null;

	/**
	 * Page index for the next request, where 0 means a refresh. refreshThemeList resets it,
	 * loadMoreThemeList increments it, and MyHandler steps it back after a failed load-more.
	 */
	private int mPageNo = 0;
	/**
	 * The most recently started worker. loadMoreThemeList starts another only after this one has
	 * finished.
	 */
	private UpdateThread mThread = null;

	private ViewPager mThemePager = null;

	private LinearLayout mContainerCategory = null;
	/**
	 * The selected category. initCategory sets it to the first entry, and onPageSelected follows
	 * the pager.
	 */
	private ThemeCategory mCurCategory = null;
	private List<ThemeCategory> mListCategory = new ArrayList<ThemeCategory>();
	/**
	 * The filter list last handed to the filter screen, exposed through getCurFilter.
	 */
	private List<ThemeFilter> mListCurFilter = null;

	private GlobalConfig gConfig = GlobalConfig.getInstance();
	private AsynImageLoader mAdvertiseLoader = GlobalConfig.getInstance().getAdImageLoader();
	/**
	 * Chooses the category set in initCategory. onCreateView sets 402, and the two title tabs
	 * switch it between 402 and 401.
	 */
	private int mMenuId = -1;
	private View mLayoutCategory = null;
	private ImageView mBtnFilter = null;
	private ImageView mBtnSearch = null;
	private HorizontalScrollView mScrollCategory;
	/**
	 * True from doFilter until the next refresh result arrives. That result then keeps the filter
	 * strings and picks the "no match" empty text.
	 */
	private boolean mFirstRefreshFilter = false;
	/**
	 * mFilterSearch, mFilterKeyWords and searchDate go into every getThemeList call. mFilterSearch
	 * holds semicolon-joined "id=values" pairs.
	 */
	private String mFilterKeyWords = "";
	private String searchDate="";
	private String mFilterSearch = "";
	private String mFilterProvince = "";
	private String mFilterCity = "";

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so getCurFilter works as soon as the fragment exists.
		mInstance = this;
		mContext = getActivity();
		mDM = new DisplayMetrics();
		// Display metrics are read once here, so rotation or a density change is not picked up
		// later.
		mContext.getWindowManager().getDefaultDisplay().getMetrics(mDM);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Pending messages, such as the advertisement autoplay, are removed.
		mHandler.removeCallbacksAndMessages(null);
		// The request is cancelled and the worker interrupted only while it is still running. A
		// finished worker needs nothing.
		if (mThread != null && mThread.isAlive()) {
			Transport.getInstance().cancelLastRequest();
			mThread.interrupt();
			mThread = null;
		}
		// 退出时，停止异步加载
		gConfig.getImageLoader().stopAllTask();
		// Clearing the static reference makes getCurFilter return null after destroy and drops the
		// hold on this fragment.
		mInstance = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in the view field so the title tabs can call initBaseData again on the same layout.
		view = inflater.inflate(R.layout.theme_page_faxian, null);
		
		mTvTitle00=(TextView) view.findViewById(R.id.tv_title_00);
		mTvTitle01=(TextView) view.findViewById(R.id.tv_title_01);
		mTvTitle00.setOnClickListener(this);
		mTvTitle01.setOnClickListener(this);
		
		mContainerCategory = (LinearLayout) view
				.findViewById(R.id.container_theme_page_category);
		mLayoutCategory = view.findViewById(R.id.layout_theme_page_category);
		mScrollCategory = (HorizontalScrollView) view
				.findViewById(R.id.scroll_theme_page_category);
		mBtnSearch = (ImageView) view
				.findViewById(R.id.btn_theme_page_filter_serarch);
		mBtnSearch.setOnClickListener(this);
		mBtnFilter = (ImageView) view.findViewById(R.id.btn_theme_page_filter);
		mBtnFilter.setOnClickListener(this);
		View btnCalculate = view.findViewById(R.id.btn_theme_page_touzi);
		btnCalculate.setOnClickListener(this);
		mThemePager = (ViewPager) view.findViewById(R.id.viewpager_theme_page);

		// Menu 402 is the set for title tab 0, which matches curTabIndex starting at 0.
		mMenuId = 402;
		themePageAdapter = new ThemePageAdapter();

		// Must run after mBtnFilter and mBtnSearch are found, because initCategory sets their
		// visibility.
		initBaseData(view);

		
		mRlFxNoData=(RelativeLayout) view.findViewById(R.id.rl_faxian_tpage_nodata);

		// 获取共享参数实例
		logMessage = mContext.getSharedPreferences("logmessage", 0);
		boolean isFirstIn = logMessage.getBoolean("isFirstIn", true);
		if (isFirstIn) {
			// 首次进入后，将标记置为false
			logMessage.edit().putBoolean("isFirstIn", false).commit();
		}

		return view;
	}

	private SharedPreferences logMessage;
	private ThemePageAdapter themePageAdapter;
	private TextView mTvTitle00;
	private TextView mTvTitle01;
	private View view;
	private RelativeLayout mRlFxNoData;
	private int curTabIndex=0;
	/**
	 * Removes the old tab buttons, rebuilds mListCategory for the current mMenuId, creates new
	 * buttons, and sets the adapter again. The pager then builds pages for the new ThemeCategory
	 * objects, whose lists start out null.
	 */
	private void initBaseData(View view)
	{
		mContainerCategory.removeAllViews();

		// init data

		initCategory();

		// UI updates
		initCategoryButtons();
		// Each page that ThemePageAdapter instantiates starts its own refresh.
		mThemePager.setAdapter(themePageAdapter);
		mThemePager.setOnPageChangeListener(this);
		themePageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_THEME_FILTER:
			if (resultCode == Activity.RESULT_OK) {
				// The extras are read without null checks. The replaceAll calls below assume the
				// filter screen always sends the province and city.
				mFilterKeyWords = data.getStringExtra("extra_theme_filter_keywords");
				mFilterProvince = data.getStringExtra("extra_picked_province");
				mFilterCity = data.getStringExtra("extra_picked_city");

				// 去掉单位中的 省市
				mFilterProvince = mFilterProvince.replaceAll("省", "");
				mFilterProvince = mFilterProvince.replaceAll("市", "");
				mFilterCity = mFilterCity.replaceAll("市", "");
				
				// These flags are stored in static ApplicationX fields, where other screens can
				// read them.
				isSecRenling=data.getBooleanExtra("isSecRenling", false);
				ApplicationX.isSecRenling=isSecRenling;
				ApplicationX.isSelJrdl=data.getBooleanExtra("isSelJrdl", false);
				// With false, doFilter builds the query from the selected filter options and
				// appends the region only if a region option is selected.
				doFilter(false);
			}
			break;

		case REQUEST_THEME_SEARCH:
			if (resultCode == Activity.RESULT_OK) {
				// A search replaces the keywords and date and clears the region, so any region
				// pair doFilter appends is empty.
				mFilterKeyWords = data.getStringExtra("extra_theme_filter_keywords");
				searchDate = data.getStringExtra("extra_search_time");
				mFilterProvince = "";
				mFilterCity = "";	
				isSecRenling=false;
				doFilter(false);
			}
            break;
            
		case REQUEST_LOC_FAILED:
            if (resultCode == Activity.RESULT_OK) {
            	// With bChina true, doFilter throws away the built query, and the request filters
            	// on the picked city alone as "147=city".
            	mFilterKeyWords = "";
            	mFilterProvince = "";
            	mFilterCity = data.getStringExtra("extra_picked_city");

				// 去掉单位中的 省市
				mFilterCity = mFilterCity.replaceAll("市", "");
				doFilter(true);
			}
            break;

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// The position indexes mListCategory directly, because ThemePageAdapter builds its pages
		// from the same list in the same order.
		mCurCategory = mListCategory.get(position);
		// ThemeCategory does not override equals, so exactly one button, the selected category's
		// own, gets the highlight background.
		for (ThemeCategory item : mListCategory) {
			if (mCurCategory.equals(item)) {
				item.button.setBackgroundResource(R.drawable.scroll2x);
			} else {
				item.button.setBackgroundDrawable(null);
			}
		}
		Log.d("1115", "tanqi--->"+mCurCategory.forumId);
		// Only the forum in FORUMID_DIANZHANSHUJUKU offers the filter screen. Every other category
		// offers search.
		if (mCurCategory.forumId == FORUMID_DIANZHANSHUJUKU) {
			mBtnFilter.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.GONE);
		} else {
			mBtnFilter.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.VISIBLE);
		}
		

		// 停止所有图片加载
		gConfig.getImageLoader().stopAllTask();

		// Filter strings are reset so a new page starts unfiltered. Clearing listThemeFilter makes
		// the next worker for this category fetch filters again, since UpdateThread asks for them
		// only while that list is empty.
		mFilterSearch = "";
		mFilterKeyWords = "";
		mCurCategory.listThemeFilter.clear();
		// Load-more stays off until a refresh result with at least one theme turns it back on.
		mCurCategory.listView.setPullLoadEnable(false);
		mCurCategory.listView.setPullRefreshEnable(true);
		mCurCategory.listView.startRefresh();
		
	    if(mLayoutCategory.getVisibility()==View.VISIBLE){
	    	
	        Button btnCate=mCurCategory.button;
	        // Scrolls so the selected button's right edge lines up with the scroll view's right
	        // edge, plus 10 px. Example: right edge 900 and scroll width 720 give x = 180, so the
	        // scroll goes to 190.
	        int x=btnCate.getRight()-mScrollCategory.getWidth();
	        int y=mContainerCategory.getScrollY();
	        mScrollCategory.smoothScrollTo(x+10, y);
	    }
		
		
		// Only the first page passes true to SlidingActivity.setIntercept; every other page passes
		// false.
		if(position==0){						
			SlidingActivity.setIntercept(true,false);
		}else{
			SlidingActivity.setIntercept(false,false);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home_page_category:
			// The tag is the ThemeCategory attached in initCategoryButtons.
			ThemeCategory category = (ThemeCategory) v.getTag();
			if (!mCurCategory.equals(category))
			{
			    // Finds the tapped category's index by identity and moves the pager there.
			    // onPageSelected then does the highlighting and the refresh.
			    int index = 0;
				for (ThemeCategory item : mListCategory) {
					if (item.equals(category)) {
						mThemePager.setCurrentItem(index, true);
						break;
					}
					index++;
				}
			}
			break;
			
		case R.id.btn_theme_page_touzi:
			 Intent intentModel=new Intent(mContext, CalculateSolarebActivity.class);
			 startActivity(intentModel); 
			 break;
			
		case R.id.btn_theme_page_filter:
			// listThemeFilter is null only until ThemePageAdapter has instantiated this category's
			// page.
			if (mCurCategory.listThemeFilter != null) {
				// Stored before the filter screen starts, so that screen can read the list through
				// getCurFilter.
				mListCurFilter = mCurCategory.listThemeFilter;
				Intent filter = new Intent(mContext, ThemeFilterActvity.class);
				filter.putExtra("fragment_name", "faxian");
				startActivityForResult(filter, REQUEST_THEME_FILTER);
			}
			break;
			
		case R.id.btn_theme_page_filter_serarch:
			Intent search = new Intent(mContext, ThemeSearchActvity.class);
			search.putExtra("categary_id", ""+mCurCategory.forumId);
			startActivityForResult(search, REQUEST_THEME_SEARCH);
			break;
			
		case R.id.tv_title_00:
			// A tap on the tab that is already active does nothing. Otherwise the menu id changes
			// and initBaseData rebuilds every category from scratch.
			if(curTabIndex!=0){
				curTabIndex=0;
				mMenuId=402;
				initBaseData(view);
				mTvTitle00.setTextColor(mContext.getResources().getColor(R.color.white));
				mTvTitle01.setTextColor(mContext.getResources().getColor(R.color.color_cecece));
			}
			break;
			
		case R.id.tv_title_01:
			if(curTabIndex!=1){
				curTabIndex=1;
				mMenuId=401;
				initBaseData(view);
				mTvTitle00.setTextColor(mContext.getResources().getColor(R.color.color_cecece));
				mTvTitle01.setTextColor(mContext.getResources().getColor(R.color.white));
			}
			break;
			
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem returns null for the advertisement row, and the null check skips it.
		Theme theme = (Theme) parent.getAdapter().getItem(position);

		if (theme != null) {
			Intent intent = new Intent(mContext, ThemeDetailsWebActivity.class);
			
			intent.putExtra("extra_theme_parcel", theme);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh(XListView listView) {
		// Autoplay stops during a refresh. A rebuilt advertisement row schedules it again from
		// ThemeListAdapter.getView.
		mHandler.removeMessages(MSG_PLAY_NEXT_ADV);

		for (ThemeCategory category : mListCategory) {
			// Listeners are shared by all pages, so the category is found by comparing list
			// instances.
			if (category.listView == listView) {
				refreshThemeList(category);
				break;
			}
		}
	}

	@Override
	public void onLoadMore(XListView listView) {
		for (ThemeCategory category : mListCategory) {
			if (category.listView == listView) {
				loadMoreThemeList(category);
				break;
			}
		}
	}

	/**
	 * Returns null when no fragment is alive, or before the filter button has ever been pressed.
	 */
	public static List<ThemeFilter> getCurFilter() {
		if (mInstance != null) {
			return mInstance.mListCurFilter;
		} else {
			return null;
		}

	}

	private void initCategory() {
		// Each branch adds at least four categories, so mCurCategory is always set at the end. Any
		// menu id other than 401, 14 and 402 gets the last set, the only one that shows the filter
		// button.
		mListCategory.clear();
		if(mMenuId==401){
			mListCategory.add(new ThemeCategory(76, "开发申报", true));
			mListCategory.add(new ThemeCategory(81, "投资回报", true));   
			mListCategory.add(new ThemeCategory(80, "设计安装", true));
			mListCategory.add(new ThemeCategory(79, "运营维护", true));
			mListCategory.add(new ThemeCategory(38, "资产金融", true));
			
			mBtnFilter.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.VISIBLE);
		}
		else if(mMenuId==14){
			mListCategory.add(new ThemeCategory(58, "供求", true));
			mListCategory.add(new ThemeCategory(59, "分布式光伏", true));
			mListCategory.add(new ThemeCategory(49, "项目找资金", true));
			mListCategory.add(new ThemeCategory(50, "资金找项目", true));
			mBtnFilter.setVisibility(View.GONE);
		}else if(mMenuId==402){
			mListCategory.add(new ThemeCategory(39, "头条",true));
			mListCategory.add(new ThemeCategory(51, "政策", true));
			mListCategory.add(new ThemeCategory(77, "精品", true));
			mListCategory.add(new ThemeCategory(42, "扶贫", true));
			
			mListCategory.add(new ThemeCategory(58, "供求", true));
			mListCategory.add(new ThemeCategory(36, "招投标", true));
			mBtnFilter.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.VISIBLE);
		}
		
		else {
			mListCategory.add(new ThemeCategory(FORUMID_DIANZHANSHUJUKU, "电站", true));
			mListCategory.add(new ThemeCategory(0, "最新", true));
			mListCategory.add(new ThemeCategory(39, "头条", true));
			mListCategory.add(new ThemeCategory(38, "观点", true));
			mListCategory.add(new ThemeCategory(58, "供求", true));
			mListCategory.add(new ThemeCategory(42, "韶韶", true));
			mListCategory.add(new ThemeCategory(36, "招投标", true));
			mListCategory.add(new ThemeCategory(37, "价格", true));
			mListCategory.add(new ThemeCategory(51, "政策", true));
			mListCategory.add(new ThemeCategory(64, "企业财报", true));
			mBtnFilter.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.GONE);
		}
		if (mListCategory.size() > 0) {
			mCurCategory = mListCategory.get(0);
		}
		
	}

	private void initCategoryButtons() {
		for (int i = 0; i < mListCategory.size(); i++) {
			ThemeCategory item = mListCategory.get(i);
			// Every button shares R.id.btn_home_page_category, so onClick routes all of them
			// through one case and tells them apart by the tag.
			Button button = new Button(mContext);
			button.setId(R.id.btn_home_page_category);
			button.setText(item.name);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			button.setOnClickListener(this);
			button.setTag(item);
			button.setPadding((int) (5 * mDM.density), 0,
					(int) (5 * mDM.density), 0);
			item.button = button;

			Paint paint = new Paint();
			// Text width is measured in pixels from the button's text size and scale, with a floor
			// of 128 px. Example: a 64 px label becomes 128, and at density 2 adds 10 px padding
			// per side, giving a 148 px wide, 80 px high button.
			paint.setTextSize(button.getTextSize() * button.getTextScaleX());
			int width = (int) paint.measureText(button.getText().toString());
			if (width < 128) {
				width = 128;
			}
			LinearLayout.LayoutParams params = null;
				params = new LinearLayout.LayoutParams(width + button.getPaddingLeft()
						+ button.getPaddingRight(), (int) (40 * mDM.density));
				params.gravity = Gravity.CENTER_VERTICAL;
				
				// Only the last button gets a right margin, so the row ends with the same 5 dp gap
				// it starts with.
				if(i==mListCategory.size()-1){
					// 最后一个设置右边界
					params.setMargins((int) (5 * mDM.density), 0,
							(int) (5 * mDM.density), 0);
				}else{
					params.setMargins((int) (5 * mDM.density), 0, 0, 0);
				}
				
			mContainerCategory.addView(button, params);
			// Only mCurCategory's button gets the highlight background; all others are cleared.
			if (mCurCategory.equals(item)) {
				item.button.setBackgroundResource(R.drawable.scroll2x);
			} else {
				item.button.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Page 0 starts a new worker even if one is still running. The older worker's results are
	 * still posted; each worker keeps the page number it was started with.
	 */
	private void refreshThemeList(ThemeCategory category) {
		// Reset before the worker is built, because the UpdateThread constructor copies mPageNo.
		mPageNo = 0;
		mThread = new UpdateThread(category);
		mThread.start();
	}

	private void loadMoreThemeList(ThemeCategory category) {
		// Load-more is refused while a worker runs, and before any worker has ever run. A bottom
		// pull during a refresh is therefore ignored.
		if (mThread == null || mThread.isAlive()) {
			return;
		}

		// Incremented before the worker is built, so the worker asks for the next page.
		mPageNo++;
		mThread = new UpdateThread(category);
		mThread.start();
	}

	/**
	 * Builds mFilterSearch from the selected options of the current category's filters, then
	 * refreshes. Example: filter 7 with options 1 and 2 selected and filter 9 with none gives
	 * "7=1,2". If one of the selected options is named "省市", it becomes "7=1,2;146=P;147=C" with
	 * the stored province and city. With bChina true, the whole string is replaced by "147=C".
	 */
	private void doFilter(boolean bChina) {
		mFirstRefreshFilter = true;
		String search = "";
		boolean bFilterSearch = bChina;
		for (ThemeFilter filter : mCurCategory.listThemeFilter) {
			boolean bOptionSelected = false;
			// Each filter starts as "id=", and every selected option appends "optionId,".
			String searchOption = filter.filterId + "=";
			for (ThemeFilterOption option : filter.optionList) {
				// 即使是单选，也是把选中的item加进去。不需要判断
				if (option.selected) {
					bOptionSelected = true;
					if (option.optionName.equals("省市")) {
						bFilterSearch = true;
					}
					searchOption += option.optionId;
					searchOption += ",";
				}
			}
			// 如果有一项中有选项被选中才做
			if (bOptionSelected) {

				// A semicolon separates groups only after the first group has been written.
				if (search.length() > 0) {
					search += ";";
				}
				// Drops the trailing comma left by the last selected option.
				if (searchOption.endsWith(",")) {
					if (searchOption.length() > 1) {
						searchOption = searchOption.substring(0, searchOption
								.length() - 1);
					} else {
						searchOption = "";
					}
				}
				search += searchOption;

			}
		}

		if (bFilterSearch) {
			search += ";146=" + mFilterProvince + ";" + "147=" + mFilterCity;
		}
		if(bChina){
		    search="147="+mFilterCity;
		}
		mFilterSearch = search;
		// The refresh that follows reads mFilterSearch. mFirstRefreshFilter keeps these strings
		// alive for that one refresh.
		mCurCategory.listView.startRefresh();
	}

	/**
	 * Per-tab state, compared by identity. ThemePageAdapter creates the lists and adapters lazily,
	 * and the workers and MyHandler fill them.
	 */
	class ThemeCategory {
		int forumId;
		String name;
		boolean visible;
		/**
		 * Assigned in initCategoryButtons, which onPageSelected uses for highlighting.
		 */
		Button button;

		// 各自的区域
		List<Advertisement> listAdvertise;
		/**
		 * The carousel view last bound by ThemeListAdapter. MSG_PLAY_NEXT_ADV advances it for the
		 * current category.
		 */
		ViewPager viewPagerAdv;
		List<Theme> listTheme;
		List<ThemeFilter> listThemeFilter;
		AdvAdapter adapterAdvertise;
		ThemeListAdapter adapterTheme;
		XListView listView;

		public ThemeCategory(int forumId, String name, boolean visible) {
			this.forumId = forumId;
			this.name = name;
			this.visible = visible;
			this.button = null;
		}

		@Override
		public String toString() {
			return "ThemeCategory [forumId=" + forumId + " name=" + name + "] ";
		}

	}

	/**
	 * Pages over category.listAdvertise. Its ivIndicator dots are created and updated by
	 * ThemeListAdapter when the advertisement row is built.
	 */
	class AdvAdapter extends PagerAdapter {
		
		ThemeCategory category;
		ImageView[] ivIndicator;

		public AdvAdapter(ThemeCategory category) {
			this.category = category;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final Advertisement adv = category.listAdvertise.get(position);

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(
					R.layout.theme_page_list_item_viewpager_item, null);

			final ImageView ivAdv = (ImageView) view
					.findViewById(R.id.iv_theme_page_list_item_viewpage_item_image);
			
			// The image is loaded only after the page has been laid out. The listener removes
			// itself, so the load runs once.
			ivAdv.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							Bitmap bitmap = mAdvertiseLoader
									.loadDrawableFromNet(ivAdv, adv.content);
							// A bitmap the loader returns at once is shown directly; a null result
							// leaves the image to the loader.
							if (bitmap != null) {
								ivAdv.setImageBitmap(bitmap);
							}

							ivAdv.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

						}
					});
			
			container.addView(view);
			
			return view;
		}

		@Override
		public int getCount() {
			return category.listAdvertise.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	/**
	 * Row 0 is the advertisement carousel and the later rows are themes. getCount is
	 * listTheme.size() + 1, so an empty theme list still has one row, and MyHandler sets the empty
	 * view's visibility itself.
	 */
	class ThemeListAdapter extends BaseAdapter {
		class ViewHolder {
			View parent;
			ImageView ivFigure;
			TextView tvCreateTime;
			TextView tvSubject;
			TextView tvMessage;
			TextView tvIssuer;
			TextView tvComCount;
			GridView gridAttach;

			ImageView ivRenling;
			ImageView ivTypeId;
			TextView tvModuletype;
			Button btnRenling;
		}

		ThemeCategory category = null;

		public ThemeListAdapter(ThemeCategory category) {
			this.category = category;
		}

		@Override
		public int getCount() {
			// Three themes give 4 rows: the carousel plus themes 0 to 2 at rows 1 to 3.
			return category.listTheme == null ? 0 : category.listTheme.size() + 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public Object getItem(int position) {
			// 第0项是广告栏，主题从第1项开始
			return position == 0 ? null : category.listTheme.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			int type = getItemViewType(position);
			switch (type) {
			case 0:
				// The carousel row is inflated anew on each call and convertView is ignored. The
				// latest pager is stored in category.viewPagerAdv.
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.theme_page_list_item_viewpager, null);

				final ChildViewPager viewPager = (ChildViewPager) convertView
						.findViewById(R.id.viewpager_theme_page_list_item_adv);
				category.viewPagerAdv = viewPager;
				viewPager.setAdapter(category.adapterAdvertise);
				LinearLayout indicatorContainer = (LinearLayout) convertView
						.findViewById(R.id.indicator_theme_page_list_item_viewpager_adv);
				// Indicator dots are sized to the advertisements present right now, with the first
				// one focused.
				category.adapterAdvertise.ivIndicator = new ImageView[category.listAdvertise.size()];
				for (int i = 0; i < category.listAdvertise.size(); i++) {
					ImageView imageView = new ImageView(mContext);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(20,
							20));
					imageView.setPadding(20, 0, 20, 0);
					category.adapterAdvertise.ivIndicator[i] = imageView;

					if (i == 0) {
						category.adapterAdvertise.ivIndicator[i]
								.setBackgroundResource(R.drawable.page_indicator_focused);
					} else {
						category.adapterAdvertise.ivIndicator[i]
								.setBackgroundResource(R.drawable.page_indicator);
					}
					indicatorContainer
							.addView(category.adapterAdvertise.ivIndicator[i]);
				}

				viewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageScrollStateChanged(int arg0) {

							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {

							}

							@Override
							public void onPageSelected(int position) {
								// Every page change, manual or automatic, restarts the 5000 ms
								// countdown to the next advance.
								mHandler.removeMessages(MSG_PLAY_NEXT_ADV);
								mHandler.sendEmptyMessageDelayed(
										MSG_PLAY_NEXT_ADV, mIntervelAdvPlayTime);

								// Guards against a page index past the dots, which happens when
								// advertisements arrive after the dots were built.
								if (position >= category.adapterAdvertise.ivIndicator.length) {
									return;
								}
								category.adapterAdvertise.ivIndicator[position]
										.setBackgroundResource(R.drawable.page_indicator_focused);
								for (int i = 0; i < category.adapterAdvertise.ivIndicator.length; i++) {
									if (position != i) {
										category.adapterAdvertise.ivIndicator[i]
												.setBackgroundResource(R.drawable.page_indicator);
									}
								}
							}

						});

				viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {
					@Override
					public void onSingleTouch() {
						// A tap opens the current advertisement's title as a page in
						// AdvDetailActivity, and only when it is a network URL. Other values are
						// ignored.
						if (category.listAdvertise.size() > 0
								) {

							int position = viewPager.getCurrentItem();

							Advertisement adv = category.listAdvertise
									.get(position);
							Uri uri = Uri.parse(adv.title);
							if (!URLUtil.isNetworkUrl(uri.toString())) {
								return;
							}

							Intent intent = new Intent(mContext,
									AdvDetailActivity.class);
							intent.putExtra("content_url", uri.toString());
							startActivity(intent);

						}
					}
				});

				// Schedules the first automatic advance once the carousel row is built.
				mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT_ADV,
						mIntervelAdvPlayTime);
				return convertView;
			case 1:
				// Theme rows are recycled. Views and click listeners are set up once per new row,
				// and each listener reads its theme from a view tag set during binding.
				if (convertView == null) {
					convertView = mContext.getLayoutInflater().inflate(
							R.layout.theme_page_list_item, null);

					holder = new ViewHolder();

					holder.parent = convertView
							.findViewById(R.id.container_theme_page_list_item);
					holder.parent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The tag is the row's theme, set on holder.parent at the end of
							// binding.
							Theme theme = (Theme) v.getTag();
							Intent intent = new Intent(mContext,
									ThemeDetailsWebActivity.class);
							ApplicationX.isFromListFlag = true;
							ApplicationX.mTempTheme = theme;
							intent.putExtra("extra_theme_parcel", theme);
							startActivity(intent);
						}
					});
					holder.ivFigure = (ImageView) convertView
							.findViewById(R.id.iv_theme_page_list_img);
					holder.tvCreateTime = (TextView) convertView
							.findViewById(R.id.tv_theme_page_list_createtime);
					holder.tvSubject = (TextView) convertView
							.findViewById(R.id.tv_theme_page_list_subject);
					holder.tvMessage = (TextView) convertView
							.findViewById(R.id.tv_theme_page_list_message);
					holder.tvIssuer = (TextView) convertView
							.findViewById(R.id.tv_theme_page_list_issuer);
					holder.tvComCount = (TextView) convertView
							.findViewById(R.id.tv_theme_page_list_commentCount);
					holder.gridAttach = (GridView) convertView
							.findViewById(R.id.grid_theme_page_list_attach);

					holder.ivRenling = (ImageView) convertView
							.findViewById(R.id.iv_theme_page_list_renling);
					holder.ivTypeId = (ImageView) convertView
							.findViewById(R.id.iv_theme_page_type_id);
					holder.tvModuletype = (TextView) convertView
							.findViewById(R.id.tv_theme_page_moduletype);
					holder.btnRenling = (Button) convertView
							.findViewById(R.id.btn_theme_page_list_renling);
					holder.btnRenling
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The theme is present only when the button is visible, which
									// means the theme is not yet bRenling.
									Theme theme = (Theme) v.getTag();
									Intent intent = new Intent(mContext,
											DianzhanRenling.class);
									intent.putExtra("extra_theme_parcel", theme);
									startActivity(intent);
								}
							});
					holder.gridAttach
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The grid's tag is the theme set during binding. Tapping an
									// attachment opens it full screen, and tapping the image
									// closes the dialog.
									final Theme theme = (Theme) parent.getTag();
									final ThemeAttach attach = theme.attachList.get(position);
									final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
									dialog.setContentView(R.layout.full_screen_imageview);
									
									ImageView ivImage = (ImageView) dialog.findViewById(R.id.iv_full_screen_imageview);
									if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
										Bitmap bitmap = gConfig.getImageLoader().loadDrawableFromNetOrigin(ivImage, attach.filepath);
										if (bitmap != null) {
											ivImage.setImageBitmap(bitmap);
										}
									}
									ivImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									dialog.show();
								}
							});

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Shifts by one because row 0 is the carousel.
				final Theme theme = category.listTheme.get(position - 1);
				if (category.forumId == FORUMID_HUIYUANXIU
						|| category.forumId == 58) {
					holder.ivFigure.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An empty issuerId gets a toast instead of a chat screen.
							if (theme.issuerId.length() == 0) {
								Toast.makeText(mContext, "系统用户不能聊天", Toast.LENGTH_LONG)
										.show();
							} else {
								Intent intent = new Intent(mContext,
										MessageActivity.class);
								intent.putExtra("figure", theme.figure);
								intent.putExtra("friend_uuid", theme.issuerId);
								intent.putExtra("name", theme.issuer);
								intent.putExtra("friend_name", theme.issuer);
								mContext.startActivity(intent);
							}
						}
					});
				}

				// Rows without a valid figure URL show the default head image.
				if (theme.figure != null && URLUtil.isValidUrl(theme.figure)) {
					Bitmap bitFigure = gConfig.getImageLoader()
							.loadDrawableFromNet(holder.ivFigure, theme.figure);
					holder.ivFigure.setImageBitmap(bitFigure);
				} else {
					holder.ivFigure.setImageResource(R.drawable.head_default);
				}

				holder.tvSubject.setText(theme.subject);
				holder.tvMessage.setText(theme.message);
				String dateCreate;
				// The created time is cut to its first 10 characters. Shorter values are shown as
				// they are.
				if(theme.createTime.length()>10){
					dateCreate = theme.createTime.substring(0, 10);
				}else{
					dateCreate =theme.createTime;
				}
				holder.tvIssuer.setText(dateCreate);
				holder.tvComCount.setText("评论数:" + theme.commentCount);
				// Only forum FORUMID_HUIYUANXIU shows the attachment grid, with a new
				// AttachAdapter bound for each row.
				if (category.forumId == FORUMID_HUIYUANXIU) {
					holder.gridAttach.setVisibility(View.VISIBLE);
					holder.gridAttach
							.setAdapter(new AttachAdapter(theme));
					holder.gridAttach.setTag(theme);
				} else {
					holder.gridAttach.setVisibility(View.GONE);
				}
				// The state badge depends on the forum: this one shows the icon or the button from
				// bRenling, and forum 58 shows a supply or demand badge for typeid "12" or "13"
				// plus a module label.
				if (category.forumId == FORUMID_DIANZHANSHUJUKU) {
					boolean bReng = theme.bRenling == 1;
					if (bReng) {
						holder.ivRenling.setVisibility(View.VISIBLE);
						holder.btnRenling.setVisibility(View.GONE);
					} else {
						holder.ivRenling.setVisibility(View.GONE);
						holder.btnRenling.setVisibility(View.VISIBLE);
						holder.btnRenling.setTag(theme);
					}
					holder.ivTypeId.setVisibility(View.GONE);
					holder.tvModuletype.setVisibility(View.GONE);
				} else if (category.forumId == 58) {
					holder.ivRenling.setVisibility(View.INVISIBLE);
					holder.btnRenling.setVisibility(View.GONE);
					if (theme.typeid.equals("12")) {
						holder.ivTypeId.setBackgroundResource(R.drawable.gongqiu_out);
						holder.ivTypeId.setVisibility(View.VISIBLE);
					} else if (theme.typeid.equals("13")) {
						holder.ivTypeId.setBackgroundResource(R.drawable.gongqiu_in);
						holder.ivTypeId.setVisibility(View.VISIBLE);
					}else{
						holder.ivTypeId.setVisibility(View.GONE);
					}

					// 供求分类
					if(!theme.moduletype.equals("")){
						holder.tvModuletype.setVisibility(View.VISIBLE);
						holder.tvModuletype.setText(theme.moduletype);
					}else{
						holder.tvModuletype.setVisibility(View.GONE);
					}
				} else {
					holder.ivTypeId.setVisibility(View.GONE);
					holder.tvModuletype.setVisibility(View.GONE);
					holder.ivRenling.setVisibility(View.INVISIBLE);
					holder.btnRenling.setVisibility(View.GONE);
				}
				// Set last, so the row click handler always reads the theme now bound to the row.
				holder.parent.setTag(theme);
				break;
			}

			return convertView;
		}
	}

	/**
	 * One page per category. Lists and adapters are created only when null, so they survive a page
	 * being destroyed and recreated. Each instantiation rewires the list view and starts a
	 * refresh.
	 */
	class ThemePageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
		}

        @Override
		public Object instantiateItem(ViewGroup container, int position) {
            ThemeCategory category = mListCategory.get(position);

            if(category.listTheme==null){
                category.listTheme = new ArrayList<Theme>();
            }
            if(category.adapterTheme == null){
            	category.adapterTheme = new ThemeListAdapter(category);
            }
            if(category.listThemeFilter==null){
            	category.listThemeFilter = new ArrayList<ThemeFilter>();
            }
            if(category.listAdvertise==null){
            	category.listAdvertise = new ArrayList<Advertisement>();
            }
            if(category.adapterAdvertise==null){
            	category.adapterAdvertise = new AdvAdapter(category);
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.theme_page_item, null);
            container.addView(view);
            
	        XListView listView = (XListView) view.findViewById(R.id.list_theme_page_themes);
	        TextView tvEmptyView = (TextView) view.findViewById(R.id.tv_theme_page_themes_emptyview);
	        // The text view is registered as the list's empty view. MyHandler also shows and hides
	        // it itself.
	        listView.setEmptyView(tvEmptyView);
	        listView.setOnItemClickListener(FaXianFragment.this);
	        listView.setXListViewListener(FaXianFragment.this);
	        listView.setPullRefreshEnable(true);
	        listView.setPullLoadEnable(false);
	        listView.setAdapter(category.adapterTheme);
	        // category.listView is how onRefresh, onLoadMore and MyHandler find and drive this
	        // page's list.
	        listView.setTag(category);
	        category.listView = listView;
            
			 // When both a province and a city are known, the default query becomes
			 // "7=1,2;146=province;147=city". This overwrites mFilterSearch every time a page is
			 // created.
			 if(ApplicationX.mcity.length()>0&&ApplicationX.mprovice.length()>0){				
				 String search = "7=1,2;"+"146="+ApplicationX.mprovice+";"+"147="+ApplicationX.mcity;
				 mFilterSearch = search;
			 }
			 listView.startRefresh();
			 return view;
		}

		@Override
		public int getCount() {
			return mListCategory.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	
	/**
	 * Pairs the category a worker served with the parsed result, or with null when the request
	 * failed.
	 */
	class HandleParam {
		Object user;
		Object data;

		public HandleParam(Object user, Object data) {
			this.user = user;
			this.data = data;
		}
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			// A refresh result replaces the whole theme list. A null list, meaning a failed
			// request, leaves it empty.
			case MSG_REFRESH_THEME_END:
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;
					ThemeCategory category = (ThemeCategory) param.user;
					@SuppressWarnings("unchecked")
					List<Theme> list = (List<Theme>) param.data;

					category.listTheme.clear();
					if (list != null) {
						category.listTheme.addAll(list);
					}

					category.adapterTheme.notifyDataSetChanged();
					category.listView.stopRefresh();

					// Load-more is switched on only when the refresh returned at least one theme.
					if (category.listTheme != null && category.listTheme.size() > 0) {
						category.listView.setPullLoadEnable(true);
					}

					TextView tvEmpty = (TextView)category.listView.getEmptyView();
					if (category.listTheme.isEmpty()) {
						tvEmpty.setVisibility(View.VISIBLE);
						mRlFxNoData.setVisibility(View.VISIBLE);
						// The "no match" text is used only for the first refresh after doFilter,
						// which is when mFirstRefreshFilter is still true.
						if (mFirstRefreshFilter) {
							tvEmpty.setText("没有搜到符合条件的电站数据库，请换其他关键词试试，或下拉刷新查看所有");
						} else {
							tvEmpty.setText("目前还没有数据");
						}
					} else {
						tvEmpty.setVisibility(View.GONE);
						mRlFxNoData.setVisibility(View.GONE);
					}

					// Filter strings survive exactly one refresh after doFilter; any other refresh
					// clears them, so the next pull fetches everything.
					if (mFirstRefreshFilter) {
						mFirstRefreshFilter = false;
					}
					else{
						mFilterSearch = "";
						mFilterKeyWords = "";
						searchDate = "";
					}

				}

				break;
				
			case MSG_LOADMORE_THEME_END:
				
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;
					ThemeCategory category = (ThemeCategory) param.user;
					@SuppressWarnings("unchecked")
					List<Theme> list = (List<Theme>) param.data;

					if (list != null) {
						// Load-more results are appended after the themes already shown.
						category.listTheme.addAll(list);
					} else if (mPageNo == msg.arg2) {
						// A failed page (its number in arg2) is asked for again by the next
						// load-more, unless a refresh has reset the count since.
						mPageNo--;
					}

					category.adapterTheme.notifyDataSetChanged();
					category.listView.stopLoadMore();
				}
				
				break;
				
			case MSG_UPDATE_FILTER_DONE:
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;
					ThemeCategory category = (ThemeCategory) param.user;
					@SuppressWarnings("unchecked")
					List<ThemeFilter> filter = (List<ThemeFilter>) param.data;

					// Replaces the category's filters; a failure leaves the list empty, so the
					// next worker asks for them again.
					category.listThemeFilter.clear();
					if (filter != null) {
						category.listThemeFilter.addAll(filter);
					}
				}
				
				break;
				
			case MSG_UPDATE_ADVERTISE_DONE:
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;
					ThemeCategory category = (ThemeCategory) param.user;
					@SuppressWarnings("unchecked")
					List<Advertisement> adv = (List<Advertisement>) param.data;

					// Replaces the advertisements and tells the carousel adapter. The dots are not
					// rebuilt until the carousel row is created again.
					category.listAdvertise.clear();
					if (adv != null) {
						category.listAdvertise.addAll(adv);
					}

					category.adapterAdvertise.notifyDataSetChanged();
				}
				break;

			case MSG_PLAY_NEXT_ADV:
				// Without a bound carousel or any advertisements, pending advances are dropped and
				// none is scheduled.
				if (mCurCategory.viewPagerAdv == null
						|| mCurCategory.listAdvertise.size() <= 0) {
					mHandler.removeMessages(MSG_PLAY_NEXT_ADV);
					return;
				}

				int curIndex = mCurCategory.viewPagerAdv.getCurrentItem();
				// Wraps from the last page to the first. Example: with 3 advertisements, index 2
				// goes to 0. The carousel's onPageSelected schedules the next advance.
				if (curIndex == (mCurCategory.listAdvertise.size() - 1)) {
					curIndex = 0;
				} else {
					curIndex++;
				}

				mCurCategory.viewPagerAdv.setCurrentItem(curIndex);
				break;

			default:
                break;
			}

		}

	}
	
	/**
	 * Runs the network calls for one category page off the UI thread. Results go back only through
	 * mHandler messages.
	 */
	class UpdateThread extends Thread {
		ThemeCategory category;
		/**
		 * Shadows the fragment's mPageNo. It is copied at construction, so later changes by the UI
		 * do not move this worker's page.
		 */
		int mPageNo;

		public UpdateThread(ThemeCategory category)
		{
			this.category = category;
			this.mPageNo = FaXianFragment.this.mPageNo;
		}

		@Override
		public void run() {

			BaseParserResult res;
			
			// Filters are fetched only while the category has none. After a change of page,
			// onPageSelected has just cleared them.
			if (category.listThemeFilter.size() <= 0) {
				res = Transport.getInstance().getThemeFilter(category.forumId,0);
				if (res.code >= 0) {

					Message msg = new Message();
					msg.what = MSG_UPDATE_FILTER_DONE;
					List<ThemeFilter> list = ThemeFilterParser.parse(res.data);
					HandleParam param = new HandleParam(category, list);
					msg.obj = param;
					mHandler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = MSG_UPDATE_FILTER_DONE;
					HandleParam param = new HandleParam(category, null);
					msg.obj = param;
					mHandler.sendMessage(msg);
				}
			}

			// Advertisements are fetched on every run, refresh and load-more alike.
			res = Transport.getInstance().getAdvertise(category.forumId);
			if (res.code >= 0) {
				List<Advertisement> list = AdvertiseParser.parse(res.data);
				Message msg = new Message();
				msg.what = MSG_UPDATE_ADVERTISE_DONE;
				HandleParam param = new HandleParam(category, list);
				msg.obj = param;
				mHandler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();
				msg.what = MSG_UPDATE_ADVERTISE_DONE;
				HandleParam param = new HandleParam(category, null);
				msg.obj = param;
				mHandler.sendMessage(msg);
			}

			// mFilterSearch and mFilterKeyWords are read here on the worker thread while the UI
			// thread may still change them, so a filter or tab change made mid-request can go into
			// this request. mPageNo is the page captured when this worker was created.
			res = Transport.getInstance().getThemeList(category.forumId,
					mPageNo, mFilterSearch,mFilterKeyWords,searchDate);
			if (res.code >= 0) {
				List<Theme> list = ThemeParser.parse(res.data);
                // Each theme records its forum. Outside forums 42 and 58, a theme with attachments
                // uses the first attachment's path as its figure.
                for(Theme theme : list)
                {
                    theme.forumId = category.forumId;
                    
                    if(category.forumId!=FORUMID_HUIYUANXIU&&category.forumId!=58){
                    	if(theme.attachList.size() > 0){
                		    theme.figure = theme.attachList.get(0).filepath;
                    	}
                    }

                    // One state request is made per theme, one after another. A non-empty result
                    // sets bRenling to 1 with the first entry, an empty one sets 0, and a non-zero
                    // ErrCode or a parse error leaves the theme unchanged.
                    if(category.forumId==FORUMID_DIANZHANSHUJUKU){
                        res = Transport.getInstance().getDianzhanState(theme.themeId);
    					if (res.code >= 0) {
    	        			try {
    	        				JSONObject jObject = res.data;
    	        				int errCode = jObject.getInt("ErrCode");
    	        				if(errCode==0){
    	        					List<Renling> renling = RenlingParser.parse(jObject);
    	        					if(renling.size()>0){
    	        					    theme.bRenling = 1;
    	        					    theme.renling = renling.get(0);
    	        					}
    	        					else{
    	        					    theme.bRenling = 0;
    	        					}
    	        				}
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}
    					}
                    }
                }

				// Page 0 reports as a refresh and any later page as a load-more. The handler then
				// replaces or appends accordingly.
				if (mPageNo == 0) {

					Message msg = new Message();
					msg.what = MSG_REFRESH_THEME_END;
					HandleParam param = new HandleParam(category, list);
					msg.obj = param;
					mHandler.sendMessage(msg);

				} else {

					Message msg = new Message();
					msg.what = MSG_LOADMORE_THEME_END;
					HandleParam param = new HandleParam(category, list);
					msg.obj = param;
					mHandler.sendMessage(msg);

				}
			}
			else
			{
				if (mPageNo == 0) {

					Message msg = new Message();
					msg.what = MSG_REFRESH_THEME_END;
					HandleParam param = new HandleParam(category, null);
					msg.obj = param;
					mHandler.sendMessage(msg);

				} else {

					Message msg = new Message();
					msg.what = MSG_LOADMORE_THEME_END;
					HandleParam param = new HandleParam(category, null);
					msg.obj = param;
					// The failed page number rides in arg2 so MyHandler can step mPageNo back only
					// if it has not moved since.
					msg.arg2 = mPageNo;
					mHandler.sendMessage(msg);

				}
			}
		}

	}

	/**
	 * Shows a theme's attachments as images in a grid. Each cell is inflated anew on each call,
	 * and the image is loaded only for a valid URL.
	 */
	class AttachAdapter extends BaseAdapter {
		private AsynImageLoader _ImageLoader = GlobalConfig.getInstance().getImageLoader();
		private Theme _theme;

		public AttachAdapter(Theme theme)
		{
			_theme = theme;
		}

		@Override
		public int getCount() {
			return _theme.attachList.size();
		}

		@Override
		public Object getItem(int position) {
			return _theme.attachList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_details_attach_grid_item, null);
			
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_details_attach_item_img);
			
			ThemeAttach attach = _theme.attachList.get(position);
			if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
				Bitmap bitmap = _ImageLoader.loadDrawableFromNet(ivImage, attach.filepath);
				if (bitmap != null) {
					ivImage.setImageBitmap(bitmap);
				}
			}
			return view;
		}
		
	}
	
	}
