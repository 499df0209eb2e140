/*
 * Shows a forum feed as a fragment: a horizontal strip of category buttons sits above a ViewPager
 * that holds one pull-to-refresh list per category, and the first row of each list is an
 * advertisement pager that advances on its own. The menu id passed in the arguments chooses which
 * categories appear. Each refresh or load-more starts an UpdateThread. That thread fetches the
 * category's filters (only while it has none), its advertisements and one page of themes through
 * Transport, then posts the results to MyHandler, which updates the category's lists and adapters
 * on the handler's thread. The filter, search and city activities return through onActivityResult,
 * which sets the shared filter strings that the next thread reads, so mPageNo, mCurCategory and
 * those strings are shared by every category.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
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
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.activitys.AdvDetailActivity;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.DianzhanRenling;
import com.alritia.solareb.app.MessageActivity;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.app.SwitchCityActivity;
import com.alritia.solareb.app.ThemeDetails;
import com.alritia.solareb.app.ThemeFilterActvity;
import com.alritia.solareb.app.ThemeSearchActvity;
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
import com.alritia.solareb.util.OthersHelper;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区页面
 * 
 */
public class ThemePage extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener, AdapterView.OnItemClickListener,ViewPager.OnPageChangeListener{
	/**
	 * Public and static, so any class can reach the menu icon; each onCreateView reassigns it to
	 * the newest inflated view.
	 */
	public static ImageView mIvLeftMore = null;
	/**
	 * Forum ids that change list behaviour: 2 shows the filter button and the claim icon or button
	 * on each row, and 42 shows the attachment grid and lets the avatar open a chat.
	 */
	public static final int FORUMID_DIANZHANSHUJUKU = 2;
	public static final int FORUMID_HUIYUANXIU = 42;
	/**
	 * Set from the filter activity's result and copied into ApplicationX; a search result clears
	 * it.
	 */
	public static boolean isSecRenling = false;
	/********************************** 常量 ***************************************/
	private final int MSG_REFRESH_THEME_END = 1;
	/**
	 * What codes handled by MyHandler; they must stay distinct from one another because
	 * handleMessage switches on them.
	 */
	private final int MSG_LOADMORE_THEME_END = 2;
	private final int MSG_UPDATE_FILTER_DONE = 3;
	private final int MSG_UPDATE_ADVERTISE_DONE = 4;
	private final int MSG_PLAY_NEXT_ADV = 5;
	
	// 设置广告播放间隔时间
	private final int mIntervelAdvPlayTime = 5000;

	/********************************** 静态变量 ***********************************/
	private static ThemePage mInstance = null;

	/********************************** 成员变量 ***********************************/
	// 活动上下文
	private Activity mContext = null;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so the fragment must
	 * be built on the main thread for handleMessage to touch views.
	 */
	private MyHandler mHandler = new MyHandler();
	// 设备的参数
	private DisplayMetrics mDM = null;
	// 分页加载当前页码
	private int mPageNo = 0;

	// 更新线程
	private UpdateThread mThread = null;

	// ViewPager控件
	private ViewPager mThemePager = null;
	// 分类容器
	private LinearLayout mContainerCategory = null;
	// 当前分类
	private ThemeCategory mCurCategory = null;
	// 分类列表
	private List<ThemeCategory> mListCategory = new ArrayList<ThemeCategory>();
	// 当前分类的过滤器
	private List<ThemeFilter> mListCurFilter = null;

	// 全局状态
	private GlobalConfig gConfig = GlobalConfig.getInstance();
	/**
	 * A separate loader for advertisement images; stopAllTask in onDestroy and onPageSelected is
	 * called only on getImageLoader(), not on this one.
	 */
	private AsynImageLoader mAdvertiseLoader = GlobalConfig.getInstance().getAdImageLoader();

	/********************************** 变量参数 ***********************************/
	private int mMenuId = -1;
	/**
	 * Both values come from the arguments in onCreate; the id chooses the category set in
	 * initCategory and the name becomes the title.
	 */
	private String mMenuName = "";

	// 分类控件
	private View mLayoutCategory = null;
	// 筛选按钮
	private Button mBtnFilter = null;
	// 搜索按钮
	private Button mBtnSearch = null;

	// 用户引导子面板
	private View mIvUserGuide = null;
	
	// 分类滚动控件
	private HorizontalScrollView mScrollCategory = null;

	// 筛选后首次刷新标志
	private boolean mFirstRefreshFilter = false;

	// 搜索关键字
	private String mFilterKeyWords = "";
	// 搜索日期
	private String searchDate = "";
	// 搜索条件
	private String mFilterSearch = "";
	/**
	 * Province and city with their 省 or 市 suffixes removed; doFilter puts them into the 146= and
	 * 147= terms of the search string.
	 */
	private String mFilterProvince = "";
	private String mFilterCity = "";
	
	// 请求码
	private final int REQUEST_THEME_FILTER = 1;
	private final int REQUEST_THEME_SEARCH = 1006;
	/**
	 * Used when GPS and wifi location are both off: SwitchCityActivity returns a city and the list
	 * is filtered by that city alone.
	 */
	private final int REQUEST_LOC_FAILED = 1007;

	/**
	 * onCreate dereferences getArguments(), so callers must set arguments carrying
	 * extra_menu_item_id and extra_menu_item_name before the fragment is attached.
	 */
	public ThemePage() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets the static getCurFilter reach this instance; onDestroy clears it again.
		mInstance = ThemePage.this;
		mContext = getActivity();
		mDM = new DisplayMetrics();
		// Screen density from these metrics converts the dp sizes of the category buttons into
		// pixels.
		mContext.getWindowManager().getDefaultDisplay().getMetrics(mDM);

		// Bundle.getInt gives 0 when the key is absent, and 0 falls into the default branch of
		// initCategory.
		mMenuId = getArguments().getInt("extra_menu_item_id");
		mMenuName = getArguments().getString("extra_menu_item_name");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Cancels only the last request and interrupts the thread; messages already posted to
		// mHandler are removed.
		mHandler.removeCallbacksAndMessages(null);
		if (mThread != null && mThread.isAlive()) {
			Transport.getInstance().cancelLastRequest();
			mThread.interrupt();
			mThread = null;
		}
		// Drops pending loads on the shared image loader so they stop updating views of this
		// fragment.
		gConfig.getImageLoader().stopAllTask();
		// From here on getCurFilter returns null.
		mInstance = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.theme_page, null);
		mIvLeftMore = (ImageView) view.findViewById(R.id.btn_showMenu_more_icon);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(mMenuName);

		// When no location source is on, a city is asked for at once; the answer arrives under
		// REQUEST_LOC_FAILED.
		if(!OthersHelper.gpsWifiLocationIsOpen(mContext)){
			Intent locationOpen = new Intent(mContext,SwitchCityActivity.class);
			startActivityForResult(locationOpen,REQUEST_LOC_FAILED);
		}
		
		mContainerCategory = (LinearLayout) view.findViewById(R.id.container_theme_page_category);
		mLayoutCategory = view.findViewById(R.id.layout_theme_page_category);
		mScrollCategory = (HorizontalScrollView) view.findViewById(R.id.scroll_theme_page_category);

		mBtnSearch = (Button) view.findViewById(R.id.btn_theme_page_filter_serarch);
		mBtnSearch.setOnClickListener(this);

		mBtnFilter = (Button) view.findViewById(R.id.btn_theme_page_filter);
		mBtnFilter.setOnClickListener(this);

		View mBtnSuishoupai = view.findViewById(R.id.btn_theme_page_suishoupai);
		mBtnSuishoupai.setOnClickListener(this);

		View mBtnTouzi = view.findViewById(R.id.btn_theme_page_touzi);
		mBtnTouzi.setOnClickListener(this);

		// 用户引导子面板
		mIvUserGuide = view.findViewById(R.id.iv_user_guide_home);
		// The overlay is shown only when GlobalConfig.firstInit(true) reports a first start; a tap
		// on it hides it in onClick.
		mIvUserGuide.setOnClickListener(this);
		// 判断是否第一次启动
		if (GlobalConfig.getInstance().firstInit(true)) {
			mIvUserGuide.setVisibility(View.VISIBLE);
		} else {
			mIvUserGuide.setVisibility(View.GONE);
		}
		
		// Order matters: initCategory fills mListCategory, sets mCurCategory and changes the
		// visibility of mLayoutCategory, mBtnFilter and mBtnSearch, so it must follow their
		// findViewById calls; initCategoryButtons then builds one button per category and compares
		// each with mCurCategory.
		initCategory();
		initCategoryButtons();

		mThemePager = (ViewPager) view.findViewById(R.id.viewpager_theme_page);
		// The adapter is set only after the categories exist, since getCount and instantiateItem
		// read mListCategory.
		mThemePager.setAdapter(new ThemePageAdapter());
		// Each page built by instantiateItem requests its own refresh; onPageSelected also clears
		// filters and refreshes again when the user moves to another page.
		mThemePager.setOnPageChangeListener(this);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_THEME_FILTER: {
			if (resultCode == Activity.RESULT_OK) {
				mFilterKeyWords = data.getStringExtra("extra_theme_filter_keywords");
				
				mFilterProvince = data.getStringExtra("extra_picked_province");
				mFilterCity = data.getStringExtra("extra_picked_city");
				
				// Strips the suffixes, so a picked province 广东省 becomes 广东; the city drops only 市,
				// so 深圳市 becomes 深圳.
				mFilterProvince = mFilterProvince.replaceAll("省", "");
				mFilterProvince = mFilterProvince.replaceAll("市", "");
				
				mFilterCity = mFilterCity.replaceAll("市", "");
			
				// The claim and selection flags are also copied into ApplicationX statics.
				isSecRenling = data.getBooleanExtra("isSecRenling", false);
				ApplicationX.isSecRenling = isSecRenling;
				ApplicationX.isSelJrdl = data.getBooleanExtra("isSelJrdl", false);
				// false keeps the full filter string built from the selected options plus any
				// province and city terms.
				doFilter(false);
			}
			break;
		}
		
		case REQUEST_THEME_SEARCH: {
			if (resultCode == Activity.RESULT_OK) {
				mFilterKeyWords = data.getStringExtra("extra_theme_filter_keywords");
				data.getStringExtra("extra_search_time");
				// Clears the region and the claim flag; doFilter still adds any options still
				// marked selected in the current category's filters.
				mFilterProvince = "";
				mFilterCity = "";
				isSecRenling = false;
				doFilter(false);
			}
			break;
		}
		
		case REQUEST_LOC_FAILED: {
			if(resultCode == Activity.RESULT_OK){
				mFilterKeyWords = "";
				mFilterProvince = "";
				mFilterCity = data.getStringExtra("extra_picked_city");
				mFilterCity = mFilterCity.replaceAll("市", "");
				// true makes doFilter replace the whole search with the city term alone, so 杭州市
				// becomes "147=杭州".
				doFilter(true);
			}
			break;
		}
		
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Pager positions and list indexes match because ThemePageAdapter builds its pages from
		// the same mListCategory.
		mCurCategory = mListCategory.get(position);

		// ThemeCategory does not override equals, so this is an identity test and only the
		// selected category's button keeps the highlight.
		for (ThemeCategory item : mListCategory) {
			if (mCurCategory.equals(item)) {
				item.button.setBackgroundResource(R.drawable.scroll2x);
			} else {
				item.button.setBackgroundDrawable(null);
			}
		}
		
		// The station-database forum swaps search for the filter button, and asks for a city again
		// if location is still off.
		if (mCurCategory.forumId == FORUMID_DIANZHANSHUJUKU) {
			mBtnFilter.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.GONE);
			if (!OthersHelper.gpsWifiLocationIsOpen(mContext)) {
				Intent locationOpen = new Intent(mContext, SwitchCityActivity.class);
				startActivityForResult(locationOpen, REQUEST_LOC_FAILED);
			}
		} else {
			mBtnFilter.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.VISIBLE);
		}
		
		// Cancels image loads queued by the page being left.
		gConfig.getImageLoader().stopAllTask();

		// Clearing listThemeFilter makes the next UpdateThread fetch the filters again, since run
		// fetches them only when the list is empty; load-more stays off until a refresh returns at
		// least one theme.
		mFilterSearch = "";
		mFilterKeyWords = "";
		mCurCategory.listThemeFilter.clear();
		mCurCategory.listView.setPullLoadEnable(false);
		mCurCategory.listView.setPullRefreshEnable(true);
		mCurCategory.listView.startRefresh();

		// Scrolls the strip so the selected button's right edge lines up with the strip's right
		// edge, plus 10 px; for a button ending at 900 px in a 720 px strip the target is 190.
		// HorizontalScrollView clamps negative targets for buttons already in view to 0.
		if (mLayoutCategory.getVisibility() == View.VISIBLE) {
			Button btnCate = mCurCategory.button;
			int x = btnCate.getRight() - mScrollCategory.getWidth();
			int y = mContainerCategory.getScrollY();
			mScrollCategory.smoothScrollTo(x + 10, y);
		}
		
		// 设置滑动控制
		if(position == 0){
			SlidingActivity.setIntercept(true, false);
		}else{
			SlidingActivity.setIntercept(false, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home_page_category: {
			// The tag holds the ThemeCategory set in initCategoryButtons; all category buttons
			// share one view id and are told apart by it.
			ThemeCategory category = (ThemeCategory) v.getTag();

			if (!mCurCategory.equals(category)) {
				int index = 0;
				for (ThemeCategory item : mListCategory) {
					if (item.equals(category)) {
						// A smooth page change triggers onPageSelected, which does the
						// highlighting and the refresh.
						mThemePager.setCurrentItem(index, true);
						break;
					}
					index++;
				}
			}

			break;
		}
		case R.id.btn_theme_page_touzi: {
			SlidingActivity.showCenter(4);
			break;
		}
		case R.id.btn_theme_page_filter: {
			// The filter activity can read this list through getCurFilter; doFilter later reads
			// option.selected from this same list object.
			if (mCurCategory.listThemeFilter != null) {
				mListCurFilter = mCurCategory.listThemeFilter;
				Intent filter = new Intent(mContext, ThemeFilterActvity.class);
				filter.putExtra("fragment_name", "themepage");
				startActivityForResult(filter, REQUEST_THEME_FILTER);
			}
			break;
		}
		case R.id.btn_theme_page_filter_serarch: {
			Intent search = new Intent(mContext, ThemeSearchActvity.class);
			startActivityForResult(search, REQUEST_THEME_SEARCH);
			break;
		}
		case R.id.btn_theme_page_suishoupai: {
			SlidingActivity.showCenter(2);
			break;
		}
		case R.id.iv_user_guide_home: {
			mIvUserGuide.setVisibility(View.GONE);
			break;
		}
		
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the advertisement row, for which getItem returns null, hence the check
		// below.
		Theme theme = (Theme) parent.getAdapter().getItem(position);
		if (theme == null) {
			return;
		}
		
		Intent intent = new Intent(mContext, ThemeDetails.class);
		intent.putExtra("extra_theme_parcel", theme);
		startActivity(intent);
	}

	@Override
	public void onRefresh(XListView listView) {
		// Stops advertisement rotation during a refresh; binding row 0 again posts a new rotation
		// message.
		mHandler.removeMessages(MSG_PLAY_NEXT_ADV);
		for (ThemeCategory category : mListCategory) {
			if (category.listView == listView) {
				refreshThemeList(category);
				break;
			}
		}
	}

	@Override
	public void onLoadMore(XListView listView) {
		for (ThemeCategory category : mListCategory) {
			// Identity match: each category owns exactly one list view, assigned in
			// ThemePageAdapter.instantiateItem.
			if (category.listView == listView) {
				loadMoreThemeList(category);
				break;
			}
		}
	}

	/**
	 * 获取筛选列表
	 */
	public static List<ThemeFilter> getCurFilter() {
		// Null before onCreate and after onDestroy, and also until the filter button has been
		// pressed once.
		return mInstance != null ? mInstance.mListCurFilter : null;
	}

	/***************************************************** 私有方法 *********************************************************/

	/**
	 * 初始化分类
	 */
	private void initCategory() {
		// The menu id picks the forums: 18 and 13 give a single category and hide the strip, 14
		// and 401 give seven news forums, and any other id gives eight categories led by the
		// station database. Buttons whose visibility a branch leaves alone keep the layout's
		// setting.
		if (mMenuId == 18) {
			mListCategory.add(new ThemeCategory(FORUMID_HUIYUANXIU, "韶韶", true));
			
			mLayoutCategory.setVisibility(View.GONE);
			mBtnFilter.setVisibility(View.GONE);
		} else if (mMenuId == 13) {
			mListCategory.add(new ThemeCategory(FORUMID_DIANZHANSHUJUKU, "电站", true));
			
			mLayoutCategory.setVisibility(View.GONE);
		} else if (mMenuId == 14) {
			mListCategory.add(new ThemeCategory(39, "动向", true));
			mListCategory.add(new ThemeCategory(38, "观点", true));
			mListCategory.add(new ThemeCategory(58, "供求", true));
			mListCategory.add(new ThemeCategory(36, "招投标", true));
			mListCategory.add(new ThemeCategory(37, "价格", true));
			mListCategory.add(new ThemeCategory(51, "政策", true));
			mListCategory.add(new ThemeCategory(64, "企业财报", true));
			
			mBtnFilter.setVisibility(View.GONE);
		} else if(mMenuId == 401) {
			mListCategory.add(new ThemeCategory(76, "申请安装", true));
			mListCategory.add(new ThemeCategory(81, "投资回报", true));
			mListCategory.add(new ThemeCategory(80, "设计安装", true));
			mListCategory.add(new ThemeCategory(79, "运营维护", true));
			mListCategory.add(new ThemeCategory(78, "光伏众筹", true));
			mListCategory.add(new ThemeCategory(82, "光伏政策", true));
			mListCategory.add(new ThemeCategory(77, "光伏云", true));

			mBtnFilter.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.VISIBLE);
		} else {
			mListCategory.add(new ThemeCategory(FORUMID_DIANZHANSHUJUKU, "电站", true));
			mListCategory.add(new ThemeCategory(39, "头条", true));
			mListCategory.add(new ThemeCategory(38, "观点", true));
			mListCategory.add(new ThemeCategory(58, "供求", true));
			mListCategory.add(new ThemeCategory(42, "韶韶", true));
			mListCategory.add(new ThemeCategory(36, "招投标", true));
			mListCategory.add(new ThemeCategory(51, "政策", true));
			mListCategory.add(new ThemeCategory(64, "企业财报", true));
			
			mBtnFilter.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.GONE);
		}

		// Every branch adds at least one category, so mCurCategory is never null after this.
		if (mListCategory.size() > 0) {
			mCurCategory = mListCategory.get(0);
		}
	}

	/**
	 * 初始化分类按钮
	 */
	private void initCategoryButtons() {
		for (int i = 0; i < mListCategory.size(); i++) {
			ThemeCategory item = mListCategory.get(i);
			Button button = new Button(mContext);
			// All buttons share this id so that onClick sends them to one case, where the tag set
			// below tells them apart.
			button.setId(R.id.btn_home_page_category);
			button.setText(item.name);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			button.setOnClickListener(this);
			button.setTag(item);
			// 5 dp of side padding, e.g. 10 px on a density of 2.
			button.setPadding((int) (5 * mDM.density), 0, (int) (5 * mDM.density), 0);

			item.button = button;
			
			// Measures the label at the button's text size with a minimum of 128 px: at 16 sp and
			// density 2 the size is 32 px, two CJK glyphs measure about 64 px, so the width is
			// raised to 128 and the padding brings the button to 148 px.
			Paint paint = new Paint();
			paint.setTextSize(button.getTextSize() * button.getTextScaleX());
			
			int width = (int) paint.measureText(button.getText().toString());
			if (width < 128){
				width = 128;
			}
			
			// Buttons are 40 dp high and centred vertically in the strip.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(button.getPaddingLeft() + width + button.getPaddingRight(), (int) (40 * mDM.density));
			param.gravity = Gravity.CENTER_VERTICAL;
			
			// Only the last button gets a right margin, so the strip ends with the same 5 dp gap
			// it starts with.
			if (i == mListCategory.size() - 1) {
				param.setMargins((int) (5 * mDM.density), 0, (int) (5 * mDM.density), 0);
			} else {
				param.setMargins((int) (5 * mDM.density), 0, 0, 0);
			}

			mContainerCategory.addView(button, param);

			if (mCurCategory.equals(item)) {
				item.button.setBackgroundResource(R.drawable.scroll2x);
			} else {
				item.button.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * 刷新文章列表
	 */
	private void refreshThemeList(ThemeCategory category) {
		// Page 0 makes UpdateThread post MSG_REFRESH_THEME_END, which replaces the list rather
		// than appending to it.
		mPageNo = 0;

		mThread = new UpdateThread(category);
		mThread.start();
	}

	/**
	 * 加载更多帖子列表
	 */
	private void loadMoreThemeList(ThemeCategory category) {
		// Needs a finished earlier thread; while one is still running, or before any has started,
		// the call does nothing. mPageNo is raised before the thread is built because the
		// constructor copies it.
		if (mThread != null && mThread.isAlive() == false) {
			mPageNo++;

			mThread = new UpdateThread(category);
			mThread.start();
		}
	}

	/**
	 * 过滤
	 */
	private void doFilter(boolean bChina) {
		// Keeps the caller's choice, since bChina is reassigned when an option named 中国 is
		// selected.
		boolean isCityFilter = bChina;
		
		mFirstRefreshFilter = true;
		String search = "";
		// Builds "filterId=opt,opt" for each filter with a selected option and joins filters with
		// ";"; options 1 and 2 of filter 7 plus option 3 of filter 9 give "7=1,2;9=3", after the
		// trailing comma of each part is removed.
		for (ThemeFilter filter : mCurCategory.listThemeFilter) {
			boolean bOptionSelected = false;
			String searchOption = filter.filterId + "=";
			for (ThemeFilterOption option : filter.optionList) {
				if (option.selected) {
					bOptionSelected = true;
					
					if (option.optionName.equals("中国")){
						bChina = true;
					}
					
					searchOption += option.optionId;
					searchOption += ",";
				}
			}
			
			if (bOptionSelected) {
				if (search.length() > 0) {
					search += ";";
				}
				
				if (searchOption.endsWith(",")){
					if (searchOption.length() > 1){
						searchOption = searchOption.substring(0, searchOption.length() - 1);
					}else{
						searchOption = "";
					}
				}
				
				search += searchOption;
			}
		}
		
		// Adds the region terms, e.g. ";146=广东;147=深圳"; this happens either when the caller passed
		// true or when 中国 was selected.
		if (bChina){
			search += ";146=" + mFilterProvince + ";147=" + mFilterCity;
		}
		
		// The city-only case throws away everything built above.
		if (isCityFilter){
			search = "147=" + mFilterCity; 
		}

		// The flag set above makes the handler keep these strings after the refresh this line
		// starts and show the no-match text if nothing is found.
		mFilterSearch = search;
		mCurCategory.listView.startRefresh();
	}

	/***************************************************** 内部类 ***********************************************************/
	class ThemeCategory {
		ThemeListAdapter adapterTheme;
		XListView listView;
		List<Theme> listTheme;
		List<ThemeFilter> listThemeFilter;

		List<Advertisement> listAdvertise;

		AdvAdapter adapterAdvertise;
		ViewPager viewPagerAdv;

		int forumId;
		String name;
		boolean visible;
		/**
		 * Set in initCategoryButtons and used to highlight the selected category and to measure
		 * the strip's scroll.
		 */
		Button button;

		public ThemeCategory(int forumId, String name, boolean visible) {
			this.forumId = forumId;
			this.name = name;
			this.visible = visible;

			button = null;
		}

		@Override
		public String toString() {
			return "ThemeCategory [forumId=" + forumId + "]";
		}

	}

	/**
	 * Row 0 is the advertisement pager and rows 1..n are themes, so ten themes give eleven rows
	 * and row 3 shows listTheme[2]; a null theme list gives no rows at all.
	 */
	class ThemeListAdapter extends BaseAdapter {
		ThemeCategory category = null;

		public ThemeListAdapter(ThemeCategory category) {
			super();

			this.category = category;
		}

		@Override
		public int getCount() {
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
			return position == 0 ? null : category.listTheme.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0: {
				// The advertisement row never reuses convertView: each binding inflates a new
				// view, rebuilds the indicators and listeners and posts another rotation message.
				convertView = mContext.getLayoutInflater().inflate(R.layout.theme_page_list_item_viewpager, null);

				final ChildViewPager viewPager = (ChildViewPager) convertView.findViewById(R.id.viewpager_theme_page_list_item_adv);
				// MSG_PLAY_NEXT_ADV advances this pager when its category is the current one.
				this.category.viewPagerAdv = viewPager;
				viewPager.setAdapter(category.adapterAdvertise);
				
				final LinearLayout indicatorContainer = (LinearLayout) convertView.findViewById(R.id.indicator_theme_page_list_item_viewpager_adv);
				
				// One indicator per advertisement known at binding time, with the first one
				// focused.
				category.adapterAdvertise.ivIndicator = new ImageView[category.listAdvertise.size()];
		        for (int i = 0; i < category.listAdvertise.size(); i++) {
		            ImageView imageView = new ImageView(mContext);
		            imageView.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
		            imageView.setPadding(20, 0, 20, 0);
		            category.adapterAdvertise.ivIndicator[i] = imageView;
		            
		            if (i == 0) {
		            	category.adapterAdvertise.ivIndicator[i].setBackgroundResource(R.drawable.page_indicator_focused);
		            } else {
		            	category.adapterAdvertise.ivIndicator[i].setBackgroundResource(R.drawable.page_indicator);
		            }

		            indicatorContainer.addView(category.adapterAdvertise.ivIndicator[i]);
		        }
				
		        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Any page change restarts the five-second timer, so a manual swipe delays
						// the next automatic step.
						mHandler.removeMessages(MSG_PLAY_NEXT_ADV);
						mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT_ADV, mIntervelAdvPlayTime);
						
		                // Guards against an advertisement list that has grown since the indicators
		                // were built.
		                if (position < category.adapterAdvertise.ivIndicator.length) {
		                	category.adapterAdvertise.ivIndicator[position].setBackgroundResource(R.drawable.page_indicator_focused);
		                    
		                    for (int i = 0; i < category.adapterAdvertise.ivIndicator.length; i++) {
		                        if (position != i) {
		                        	category.adapterAdvertise.ivIndicator[i].setBackgroundResource(R.drawable.page_indicator);
		                        }
		                    }
		                }
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						
					}
					
				});
		        viewPager.setOnSingleTouchListener(new ChildViewPager.OnSingleTouchListener() {

					@Override
					public void onSingleTouch() {
						// The link comes from adv.title and opens only if URLUtil sees an http or
						// https URL; the image itself is loaded from adv.content in AdvAdapter.
						if (category.listAdvertise.size() > 0) {
							int position = viewPager.getCurrentItem();
							Advertisement adv = category.listAdvertise.get(position);
							
							Uri uri = Uri.parse(adv.title);  
						    if (URLUtil.isNetworkUrl(uri.toString())) {
						    	Intent intent = new Intent(mContext,AdvDetailActivity.class);
						    	intent.putExtra("content_url", uri.toString());
						    	startActivity(intent);
						    }
						}
					}
				});
		        
				// Starts rotation; each automatic page change then posts the next message through
				// onPageSelected.
				mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT_ADV, mIntervelAdvPlayTime);
				
				break;
			}

			case 1: {
				ViewHolder holder;
				// Theme rows reuse views through ViewHolder; the click listeners are attached once
				// and read the current Theme from view tags that are set again on every binding.
				if (convertView == null) {
					convertView = mContext.getLayoutInflater().inflate(R.layout.theme_page_list_item, null);

					holder = new ViewHolder();
					holder.parent = convertView.findViewById(R.id.container_theme_page_list_item);
					holder.parent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Theme theme = (Theme) v.getTag();
							
							Intent intent = new Intent(mContext, ThemeDetails.class);
							// The theme is also placed in ApplicationX statics, with a flag saying
							// it came from the list, before the details screen opens.
							ApplicationX.isFromListFlag = true;
							ApplicationX.mTempTheme = theme;
							intent.putExtra("extra_theme_parcel", theme);
							startActivity(intent);
						}
					});
					
					holder.ivFigure = (ImageView) convertView.findViewById(R.id.iv_theme_page_list_img);
					holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_theme_page_list_createtime);
					holder.tvSubject = (TextView) convertView.findViewById(R.id.tv_theme_page_list_subject);
					holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_theme_page_list_message);
					holder.tvIssuer = (TextView) convertView.findViewById(R.id.tv_theme_page_list_issuer);
					holder.tvComCount = (TextView) convertView.findViewById(R.id.tv_theme_page_list_commentCount);

					holder.gridAttach = (GridView) convertView.findViewById(R.id.grid_theme_page_list_attach);
					
					holder.ivRenling = (ImageView) convertView.findViewById(R.id.iv_theme_page_list_renling);
					holder.btnRenling = (Button) convertView.findViewById(R.id.btn_theme_page_list_renling);
					holder.btnRenling.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Theme theme = (Theme) v.getTag();
							
							Intent intent = new Intent(mContext, DianzhanRenling.class);
							intent.putExtra("extra_theme_parcel", theme);
							startActivity(intent);
						}
					});

					holder.gridAttach.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The grid's tag is set only for forum 42, the only forum where the
							// grid is shown.
							Theme theme = (Theme) parent.getTag();
							ThemeAttach attach = theme.attachList.get(position);

							final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
							dialog.setContentView(R.layout.full_screen_imageview);
							ImageView ivImage = (ImageView) dialog.findViewById(R.id.iv_full_screen_imageview);

							// Loads the original-size image for the full-screen dialog; an invalid
							// or null path leaves it blank, and a tap anywhere on the image closes
							// the dialog.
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

				// Subtracts one for the advertisement row at position 0.
				final Theme theme = category.listTheme.get(position - 1);
				
				// For forums 42 and 58 the avatar opens a chat; an empty issuerId marks a system
				// user and only shows a toast.
				if (category.forumId == FORUMID_HUIYUANXIU || category.forumId == 58) {
					holder.ivFigure.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(theme.issuerId.length() == 0){
								Toast.makeText(mContext, "系统用户不能聊天", Toast.LENGTH_LONG).show();
							}else{
								Intent intent = new Intent(mContext, MessageActivity.class);
								intent.putExtra("figure",theme.figure);
								intent.putExtra("friend_uuid",theme.issuerId);
								intent.putExtra("name", theme.issuer);
								intent.putExtra("friend_name",theme.issuer);
								mContext.startActivity(intent);
							}
						}
					});
				}
				
				// Falls back to the default head image when the figure is missing or is not a
				// valid URL.
				if (theme.figure != null && URLUtil.isValidUrl(theme.figure)) {
					Bitmap bitFigure = gConfig.getImageLoader().loadDrawableFromNet(holder.ivFigure, theme.figure);
					holder.ivFigure.setImageBitmap(bitFigure);
				} else {
					holder.ivFigure.setImageResource(R.drawable.head_default);
				}

				holder.tvSubject.setText(theme.subject);

				String dateCreate = "";
				// Keeps the first ten characters, so a value of the form yyyy-MM-dd HH:mm:ss is
				// shown as yyyy-MM-dd.
				if (theme.createTime.length() > 10) {
					dateCreate = theme.createTime.substring(0, 10);
				} else {
					dateCreate = theme.createTime;
				}

				holder.tvMessage.setText(theme.message);
				holder.tvIssuer.setText("发布时间:" + dateCreate);
				holder.tvComCount.setText("评论数:" + theme.commentCount);
				
				// Attachment thumbnails appear only for forum 42; the tag lets the grid's click
				// handler find the theme.
				if (category.forumId == FORUMID_HUIYUANXIU) {
					holder.gridAttach.setVisibility(View.VISIBLE);
					holder.gridAttach.setAdapter(new AttachAdapter(theme));
					holder.gridAttach.setTag(theme);
				} else {
					holder.gridAttach.setVisibility(View.GONE);
				}
				
				// In the station database bRenling 1 shows the claimed icon; any other value shows
				// the claim button, tagged with the theme for its click handler.
				if (category.forumId == FORUMID_DIANZHANSHUJUKU){
					if (theme.bRenling == 1){
						holder.ivRenling.setVisibility(View.VISIBLE);
						holder.btnRenling.setVisibility(View.INVISIBLE);
					}else{
						holder.ivRenling.setVisibility(View.INVISIBLE);
						holder.btnRenling.setVisibility(View.VISIBLE);
						holder.btnRenling.setTag(theme);
					}
				}else{
					holder.ivRenling.setVisibility(View.INVISIBLE);
					holder.btnRenling.setVisibility(View.INVISIBLE);
				}

				holder.parent.setTag(theme);

				break;
			}

			default:
				break;
			}

			return convertView;
		}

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
			Button btnRenling;
		}

	}

	/**
	 * Shows one thumbnail per attachment of a single theme, inflating a new view for every cell.
	 */
	class AttachAdapter extends BaseAdapter {
		private Theme theme;
		private AsynImageLoader imageLoader = GlobalConfig.getInstance().getImageLoader();

		public AttachAdapter(Theme theme) {
			this.theme = theme;
		}

		@Override
		public int getCount() {
			return theme.attachList.size();
		}

		@Override
		public Object getItem(int position) {
			return theme.attachList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_details_attach_grid_item, null);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_details_attach_item_img);

			ThemeAttach attach = theme.attachList.get(position);
			// An invalid or null path leaves the cell blank.
			if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
				Bitmap bitmap = imageLoader.loadDrawableFromNet(ivImage, attach.filepath);
				if (bitmap != null) {
					ivImage.setImageBitmap(bitmap);
				}
			}

			return view;
		}

	}

	/**
	 * Pages over category.listAdvertise; ThemeListAdapter fills ivIndicator when it binds the
	 * advertisement row.
	 */
	class AdvAdapter extends PagerAdapter {
		ThemeCategory category;
		
		ImageView[] ivIndicator;

		public AdvAdapter(ThemeCategory category) {
			super();

			this.category = category;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Advertisement adv = category.listAdvertise.get(position);

			LayoutInflater layout = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layout.inflate(R.layout.theme_page_list_item_viewpager_item, null);

			final ImageView ivAdv = (ImageView) view.findViewById(R.id.iv_theme_page_list_item_viewpage_item_image);
			// Defers the image load until the view has been laid out, then removes the listener so
			// the load runs once per page view.
			ivAdv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					Bitmap bitmap = mAdvertiseLoader.loadDrawableFromNet(ivAdv, adv.content);
	                if (bitmap != null) {
	                	ivAdv.setImageBitmap(bitmap);
					}

					ivAdv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			// Follows the list that MyHandler replaces before calling notifyDataSetChanged.
			return category.listAdvertise.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Builds one page per category, creating that category's lists and adapters the first time
	 * only, while a new list view is inflated on every instantiate.
	 */
	class ThemePageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ThemeCategory category = mListCategory.get(position);
			if (category.listTheme == null) {
				category.listTheme = new ArrayList<Theme>();
			}
			if (category.adapterTheme == null) {
				category.adapterTheme = new ThemeListAdapter(category);
			}

			if (category.listThemeFilter == null) {
				category.listThemeFilter = new ArrayList<ThemeFilter>();
			}

			if (category.listAdvertise == null) {
				category.listAdvertise = new ArrayList<Advertisement>();
			}

			if (category.adapterAdvertise == null) {
				category.adapterAdvertise = new AdvAdapter(category);
			}

			LayoutInflater layout = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layout.inflate(R.layout.theme_page_item, null);
			container.addView(view);

			XListView listView = (XListView) view.findViewById(R.id.list_theme_page_themes);
			TextView tvEmptyView = (TextView) view.findViewById(R.id.tv_theme_page_themes_emptyview);
			listView.setEmptyView(tvEmptyView);
			listView.setOnItemClickListener(ThemePage.this);
			listView.setXListViewListener(ThemePage.this);
			listView.setPullRefreshEnable(true);
			listView.setPullLoadEnable(false);
			listView.setAdapter(category.adapterTheme);
			listView.setTag(category);

			category.listView = listView;
			
			// With a known city and province in ApplicationX the shared search becomes, e.g.,
			// "7=1,2;146=浙江;147=杭州"; being shared, it also applies to whichever category refreshes
			// next.
			if (ApplicationX.mcity.length() > 0 && ApplicationX.mprovice.length() > 0) {
				String search = "7=1,2;146=" + ApplicationX.mprovice + ";147=" + ApplicationX.mcity;
				mFilterSearch = search;
			}
			
			// Asks for a refresh of the new list as soon as the page is built.
			listView.startRefresh();

			return view;
		}

		@Override
		public int getCount() {
			return mListCategory.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Applies thread results on the handler's thread; each result message carries a HandleParam
	 * naming the category, so results always go to the category that asked, even after the user
	 * has switched pages.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 文章列表加载完成
			case MSG_REFRESH_THEME_END: {
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;

					ThemeCategory category = (ThemeCategory) param.user;
					List<Theme> list = (List<Theme>) param.data;
					// Clearing before adding means a failed refresh, which posts a null list,
					// leaves the category empty.
					category.listTheme.clear();
					if (list != null) {
						category.listTheme.addAll(list);
					}

					category.adapterTheme.notifyDataSetChanged();
					category.listView.stopRefresh();
					// Load-more is switched on only after a refresh returns at least one theme.
					if (category.listTheme != null && category.listTheme.size() > 0) {
						category.listView.setPullLoadEnable(true);
					}

					TextView tvEmpty = (TextView) category.listView.getEmptyView();
					if (category.listTheme.isEmpty()) {
						
						tvEmpty.setVisibility(View.VISIBLE);
						// A filtered refresh with no results gets a hint to change the keywords or
						// pull down again.
						if (mFirstRefreshFilter) {
							tvEmpty.setText("没有搜到符合条件的电站数据库，请换其他关键词试试，或下拉刷新查看所有");
						} else {
							tvEmpty.setText("目前还没有数据");
						}
					} else {
						tvEmpty.setVisibility(View.GONE);
					}
					
					// The refresh started by doFilter only clears the flag, keeping the filter for
					// its load-more pages; the next refresh that completes clears the strings, so
					// refreshes started after that are unfiltered.
					if (mFirstRefreshFilter) {
						mFirstRefreshFilter = false;
					}else{
						mFilterSearch = "";
						mFilterKeyWords = "";
					}
				}

				break;
			}

			// 加载更多文章列表完成
			case MSG_LOADMORE_THEME_END: {
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;

					ThemeCategory category = (ThemeCategory) param.user;
					List<Theme> list = (List<Theme>) param.data;
					if (list != null) {
						// Load-more results are appended after the existing themes.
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
			}

			// 更新过滤器完成
			case MSG_UPDATE_FILTER_DONE: {
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;

					ThemeCategory category = (ThemeCategory) param.user;
					List<ThemeFilter> list = (List<ThemeFilter>) param.data;
					// A failed fetch leaves the filter list empty, so the next UpdateThread asks
					// for the filters again.
					category.listThemeFilter.clear();
					if (list != null) {
						category.listThemeFilter.addAll(list);
					}
				}
				break;
			}

			// 更新广告位完成
			case MSG_UPDATE_ADVERTISE_DONE: {
				if (msg.obj != null) {
					HandleParam param = (HandleParam) msg.obj;

					ThemeCategory category = (ThemeCategory) param.user;

					List<Advertisement> list = (List<Advertisement>) param.data;
					// Replaces the advertisements and notifies AdvAdapter so its page count
					// follows the list.
					category.listAdvertise.clear();
					if (list != null) {
						category.listAdvertise.addAll(list);
					}

					category.adapterAdvertise.notifyDataSetChanged();
				}
				break;
			}

			// 设置Viewpager播放下一条
			case MSG_PLAY_NEXT_ADV: {
				// Advances only the current category's pager and wraps at the end: with three ads,
				// index 2 goes to 0. With no pager or no ads the timer is dropped.
				if (mCurCategory.viewPagerAdv != null && mCurCategory.listAdvertise.size() > 0) {
					int curIndex = mCurCategory.viewPagerAdv.getCurrentItem();
					int index = 0;
					if (curIndex == mCurCategory.listAdvertise.size() - 1) {
						index = 0;
					} else {
						index = curIndex + 1;
					}

					mCurCategory.viewPagerAdv.setCurrentItem(index);
				} else {
					mHandler.removeMessages(MSG_PLAY_NEXT_ADV);
				}
				break;
			}

			default:
				break;
			}
		}
		
	}
	
	/**
	 * Pairs the category that made a request with the parsed result, or null on failure.
	 */
	class HandleParam {
		Object user;
		Object data;

		public HandleParam(Object user, Object data) {
			super();

			this.user = user;
			this.data = data;
		}

	}

	/**
	 * Runs the network calls for one refresh or load-more off the main thread, one after another,
	 * and hands every result back through mHandler.
	 */
	class UpdateThread extends Thread {
		ThemeCategory category;
		int pageNo;

		public UpdateThread(ThemeCategory category) {
			super();

			this.category = category;
			// Snapshot of the page number, so later changes to mPageNo do not affect this request;
			// 0 means a refresh.
			this.pageNo = mPageNo;
		}

		@Override
		public void run() {
			// Filters are fetched only while the category has none.
			if (category.listThemeFilter.size() <= 0) {
				BaseParserResult res = Transport.getInstance().getThemeFilter(category.forumId, 0);
				if (res.code >= 0) {
					Message msg = new Message();
					msg.what = MSG_UPDATE_FILTER_DONE;
					List<ThemeFilter> list = ThemeFilterParser.parse(res.data);
					HandleParam param = new HandleParam(category, list);
					msg.obj = param;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = MSG_UPDATE_FILTER_DONE;
					HandleParam param = new HandleParam(category, null);
					msg.obj = param;
					mHandler.sendMessage(msg);
				}
			}

			// Advertisements are fetched again on every run, including load-more.
			BaseParserResult res = Transport.getInstance().getAdvertise(category.forumId);
			if (res.code >= 0) {
				List<Advertisement> list = AdvertiseParser.parse(res.data);
				Message msg = new Message();
				msg.what = MSG_UPDATE_ADVERTISE_DONE;
				HandleParam param = new HandleParam(category, list);
				msg.obj = param;
				mHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = MSG_UPDATE_ADVERTISE_DONE;
				HandleParam param = new HandleParam(category, null);
				msg.obj = param;
				mHandler.sendMessage(msg);
			}

			// The filter strings are read now, when the call is made, not when the thread was
			// built.
			res = Transport.getInstance().getThemeList(category.forumId, pageNo, mFilterSearch, mFilterKeyWords, searchDate);
			if (res.code >= 0) {
				List<Theme> list = ThemeParser.parse(res.data);
				for (Theme theme : list) {
					theme.forumId = category.forumId;
					
					// Outside forums 42 and 58 the first attachment becomes the list image.
					if (category.forumId != FORUMID_HUIYUANXIU && category.forumId != 58) {
						if (theme.attachList.size() > 0) {
							theme.figure = theme.attachList.get(0).filepath;
						}
					}
					
					// In the station database each theme costs one more sequential request;
					// ErrCode 0 with at least one claim record sets bRenling to 1 and keeps the
					// first record, and ErrCode 0 with none sets it to 0.
					if (category.forumId == FORUMID_DIANZHANSHUJUKU){
						BaseParserResult res1 = Transport.getInstance().getDianzhanState(theme.themeId);
						if (res1.code >= 0){
							try {
								JSONObject jObject = res1.data;
								int errCode = jObject.getInt("ErrCode");
								if (errCode == 0){
									List<Renling> renling = RenlingParser.parse(jObject);
									if (renling.size() > 0){
										theme.bRenling = 1;
										theme.renling = renling.get(0);
									} else {
										theme.bRenling = 0;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Page 0 reports as a refresh and any other page as load-more.
				if (pageNo == 0) {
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
			} else {
				if (pageNo == 0) {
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
					// arg2 carries the failed page so that the handler can step mPageNo back only
					// if no refresh has reset it since.
					msg.arg2 = pageNo;
					mHandler.sendMessage(msg);
				}

				Utility.showToast(mContext, res.message);
			}
		}
		
	}
	
}
