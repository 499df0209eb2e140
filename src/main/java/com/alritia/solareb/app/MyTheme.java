/*
 * Shows the signed-in user's own themes, comments or favourites, or a friend's, for one forum in a
 * swipeable pager with one list page per category. onCreate reads the intent extras into
 * mThemeType, mtForumId and mFriendId, sets the title, then builds the categories, their tab
 * buttons and the pager. Each page's XListView reports refresh and load-more through onRefresh and
 * onLoadMore, which start an UpdateThread for the matching category. The thread calls Transport
 * off the main thread and posts its parsed list to MyHandler, which fills that category's list and
 * stops the list's spinner. The shared mPageNo counter and mThread link the refresh and load-more
 * paths, so at most one load-more is in flight at a time.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.ThemeFilter;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.net.parser.RenlingParser;
import com.alritia.solareb.net.parser.ThemeParser;
import com.alritia.solareb.ui.XListView;
import com.alritia.solareb.ui.XListView.IXListViewListener;
import com.alritia.solareb.util.AsynImageLoader;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTheme extends BaseActivity implements OnClickListener, IXListViewListener, OnItemClickListener, OnPageChangeListener {

	/**
	 * Message codes posted by UpdateThread; MyHandler picks replace-all for a refresh and append
	 * for a load-more by these values.
	 */
	private final int			MSG_REFRESH_THEME_END		= 0x00000001;
	private final int			MSG_LOADMORE_THEME_END		= 0x00000002;
	private Activity			mContext					= null;
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there, where the list views may be touched.
	 */
	private MyHandler			mHandler					= new MyHandler();
	private DisplayMetrics		mDM							= null;

	/**
	 * Page number of the next request, shared by every category: a refresh resets it to 0, each
	 * load-more raises it by one, and a failed load-more takes it back down.
	 */
	private int					mPageNo						= 0;
	/**
	 * The latest worker; loadMoreThemeList reads it to avoid starting a second load while one is
	 * still alive.
	 */
	private UpdateThread		mThread						= null;

	private ViewPager			mThemePager					= null;
	private LinearLayout		mContainerCategory			= null;
	private ThemeCategory		mCurCategory				= null;
	private List<ThemeCategory>	mListCategory				= new ArrayList<ThemeCategory>();
	private GlobalConfig		gConfig						= GlobalConfig.getInstance();
	private View				mLayoutCategory				= null;
	private HorizontalScrollView mScrollCategory;
	/**
	 * Theme type passed to getUserThemeList; onCreate may rewrite it, so the value sent can differ
	 * from the intent extra.
	 */
	private int					mThemeType					= 0;
	/**
	 * The initial 69 is always replaced in onCreate by the "forumId" extra, which falls back to 0
	 * when absent.
	 */
	private int					mtForumId					= 69;
	/**
	 * True for each theme type onCreate recognises; getView then hides the attachment grid on
	 * forum-42 rows.
	 */
	private boolean				isFromMy					= false;
	private Button				mBtnGarbageBox				= null;
	/**
	 * Non-null only in friend mode; UpdateThread uses it to set the friend flags again before each
	 * request.
	 */
	private String				mFriendId					= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_theme);
		mContext = this;
		mDM = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(mDM);
		// An absent "extra_mytheme_type" extra gives type 0, the user's own posts.
		mThemeType = getIntent().getIntExtra("extra_mytheme_type", 0);
		mtForumId = getIntent().getIntExtra("forumId", 0);
		String friendId = getIntent().getStringExtra("friend_uuid");
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnGarbageBox = (Button) findViewById(R.id.btn_my_theme_switch);
		mBtnGarbageBox.setOnClickListener(this);
		// Type 0 picks its title from the forum id; only forum 69 shows the garbage-box button. A
		// forum id outside the five listed keeps the layout's own title.
		if (mThemeType == 0) {
			if(mtForumId == 58){
				tvTitle.setText("我的供求");
			}else if(mtForumId == 59){
				tvTitle.setText("我的屋顶");
			}else if(mtForumId == 49){
				tvTitle.setText("我的项目");
			}else if (mtForumId == 69) {
				tvTitle.setText("我的电站接入");
				mBtnGarbageBox.setVisibility(View.VISIBLE);
			}else if (mtForumId == 42) {
				tvTitle.setText("我的发布");
			}	
			isFromMy = true;
		} else if (mThemeType == 1000) {
			mThemeType = 0;
			isFromMy = true;
			ApplicationX.isFriendsIssues = true;
			ApplicationX.friend_id_for_issues = friendId;
			mFriendId = friendId;
			if (mtForumId == 69) {
				tvTitle.setText("好友的电站认领");
			}else if (mtForumId == 58) {
				tvTitle.setText("好友的供求信息");
			}else if (mtForumId == 42) {
				tvTitle.setText("好友发布的话题");
			}else {
				tvTitle.setText("好友的评论话题");
				mThemeType = 1;
			}	
		} else if (mThemeType == 1) {
			tvTitle.setText("我的评论");
			isFromMy = true;
		} else if (mThemeType == 2) {
			tvTitle.setText("我的收藏");
			isFromMy = true;
		}

		mContainerCategory = (LinearLayout) findViewById(R.id.container_theme_page_category);
		mLayoutCategory = findViewById(R.id.layout_theme_page_category);
		mScrollCategory = (HorizontalScrollView) findViewById(R.id.scroll_theme_page_category);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// Order matters: initCategory sets mCurCategory, which initCategoryButtons compares
		// against to highlight the current tab.
		initCategory();
		initCategoryButtons();

		mThemePager = (ViewPager) findViewById(R.id.viewpager_theme_page);
		// Setting the adapter makes the pager instantiate its pages, and each new page starts its
		// own first refresh.
		mThemePager.setAdapter(new ThemePageAdapter());
		mThemePager.setOnPageChangeListener(this);
	}

	@Override
	public void onDestroy() {
		/* Cancel thread if it is running */
		if (mThread != null && mThread.isAlive()) {
			// Cancels the in-flight network request as well as interrupting, since the thread may
			// be blocked inside Transport.
			Transport.getInstance().cancelLastRequest();
			mThread.interrupt();
			mThread = null;
		}
		gConfig.getImageLoader().stopAllTask();
		super.onDestroy();
	}

	// ====================================================
	// Implements class ViewPager.OnPageChangeListener
	// ====================================================
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Highlights only the selected category's tab, then restarts that page from empty with a
		// pull refresh; load-more stays off until a refresh returns a non-empty list.
		mCurCategory = mListCategory.get(position);
		for (ThemeCategory item : mListCategory) {
			if (mCurCategory.equals(item)) {
				item.button.setBackgroundResource(R.drawable.scroll2x);
			} else {
				item.button.setBackgroundDrawable(null);
			}
		}
		// Drops image loads queued for the page left behind.
		gConfig.getImageLoader().stopAllTask();
		mCurCategory.listThemeFilter.clear();
		mCurCategory.listView.setPullLoadEnable(false);
		mCurCategory.listView.setPullRefreshEnable(true);
		mCurCategory.listView.startRefresh();

		/* Scroll to the right place */
		if (mLayoutCategory.getVisibility() == View.VISIBLE) {
			Button btn = mCurCategory.button;
			int x = btn.getRight() - mScrollCategory.getWidth();
			int y = mContainerCategory.getScrollY();
			mScrollCategory.smoothScrollTo(x + 10, y);
		}

		// Only the first page passes true to SlidingActivity.setIntercept.
		if (position == 0) {
			SlidingActivity.setIntercept(true, false);
		} else {
			SlidingActivity.setIntercept(false, false);
		}
	}

	// ====================================================
	// Implements interface OnClickListener
	// ====================================================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home_page_category: {
			// Each tab button carries its ThemeCategory as its tag; clicking another tab moves the
			// pager to that category's index, and onPageSelected then does the reload.
			ThemeCategory cate = (ThemeCategory) v.getTag();
			if (!mCurCategory.equals(cate)) {
				int index = 0;
				for (ThemeCategory item : mListCategory) {
					if (item.equals(cate)) {
						mThemePager.setCurrentItem(index, true);
						break;
					}
					index++;
				}
			}
		}
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_my_theme_switch:{
			//我的垃圾箱
			Intent rubbishBox = new Intent(mContext, RenLingGarbageActivity.class);
			startActivity(rubbishBox);
		}
			break;
		default:
			break;
		}
	}

	// ====================================================
	// Implements interface OnItemClickListener
	// ====================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item, as getItem returns for position 0, opens nothing.
		Theme theme = (Theme) parent.getAdapter().getItem(position);
		if (theme != null) {
			Intent intent = new Intent(mContext, ThemeDetails.class);
			intent.putExtra("extra_theme_parcel", theme);
			mContext.startActivity(intent);
		}
	}

	// =====================================================
	// Implements interface IXListViewListener.
	// =====================================================
	@Override
	public void onRefresh(XListView listview) {
		// List views are matched by identity with the one stored in each category by
		// instantiateItem; a list not yet bound to a category is ignored.
		for (ThemeCategory item : mListCategory) {
			if (item.listView == listview) {
				refreshThemeList(item);
				break;
			}
		}
	}

	@Override
	public void onLoadMore(XListView listview) {
		for (ThemeCategory item : mListCategory) {
			if (item.listView == listview) {
				loadMoreThemeList(item);
				break;
			}
		}
	}

	// =====================================================
	// Define self's class
	// =====================================================
	class ThemeCategory {
		/**
		 * Per-category page state; listTheme, adapterTheme and listThemeFilter stay null until
		 * instantiateItem creates that category's page.
		 */
		int				forumId;
		String			name;
		boolean			visible;
		Button			button;
		XListView		listView;
		List<Theme>		listTheme;
		ThemeListAdapter adapterTheme;
		List<ThemeFilter>	listThemeFilter;

		public ThemeCategory(int forumId, String name, boolean visible) {
			this.forumId = forumId;
			this.name = name;
			this.visible = visible;
			button = null;
		}
	}

	/**
	 * Binds one category's listTheme to its XListView rows; it holds the category, not a copy of
	 * the list, so changes by MyHandler show after notifyDataSetChanged.
	 */
	class ThemeListAdapter extends BaseAdapter {
		ThemeCategory	category	= null;

		public ThemeListAdapter(ThemeCategory category) {
			this.category = category;
		}

		@Override
		public int getCount() {
			// A page not yet instantiated has a null list and shows zero rows.
			return category.listTheme == null ? 0 : category.listTheme.size();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : category.listTheme.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are recycled: listeners are attached once when a row is inflated, and the
			// current Theme reaches them through view tags set on every bind.
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.theme_page_list_item, null);
				holder = new ViewHolder();
				holder.parent = convertView.findViewById(R.id.container_theme_page_list_item);
				holder.parent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Theme theme = (Theme) v.getTag();
						Intent intent = new Intent(mContext, ThemeDetails.class);
						intent.putExtra("extra_theme_parcel", theme);
						// The details screen reads the forum id from ApplicationX, so it is stored
						// there before the activity starts.
						ApplicationX.mtForumId = mtForumId;
						mContext.startActivity(intent);
					}
				});
				holder.btnRenLing = (Button) convertView.findViewById(R.id.btn_theme_page_list_renling);
				holder.ivFigure = (ImageView) convertView.findViewById(R.id.iv_theme_page_list_img);
				holder.ivFigureFlag = (ImageView) convertView.findViewById(R.id.iv_theme_page_list_renling);
				holder.tvSubject = (TextView) convertView.findViewById(R.id.tv_theme_page_list_subject);
				holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_theme_page_list_message);
				holder.tvIssuer = (TextView) convertView.findViewById(R.id.tv_theme_page_list_issuer);
				holder.tvComCount = (TextView) convertView.findViewById(R.id.tv_theme_page_list_commentCount);
				holder.gridAttach = (GridView) convertView.findViewById(R.id.grid_theme_page_list_attach);
				holder.gridAttach.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The grid's tag holds the row's Theme, set in the forum-42 branch below;
						// the clicked position indexes its attachList.
						Theme theme = (Theme) parent.getTag();
						ThemeAttach attach = theme.attachList.get(position);
						final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
						dialog.setContentView(R.layout.full_screen_imageview);

						ImageView ivImage = (ImageView) dialog.findViewById(R.id.iv_full_screen_imageview);
						if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
							// Loads the original image rather than the list-size one; the bitmap
							// is set only when the loader returns it at once.
							Bitmap b = gConfig.getImageLoader().loadDrawableFromNetOrigin(ivImage, attach.filepath);
							if (b != null) {
								ivImage.setImageBitmap(b);
							}
						}

						ivImage.setOnClickListener(new OnClickListener() {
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

			Theme theme = category.listTheme.get(position);
			// The renling badge shows only on forum 69 when UpdateThread found a renling record
			// for the theme.
			if(mtForumId == 69 && theme.bRenling == 1){
				holder.ivFigureFlag.setVisibility(View.VISIBLE);
			}else {
				holder.ivFigureFlag.setVisibility(View.GONE);
			}
			// Only the first attachment is used as the row image; a theme without attachments gets
			// the default icon.
			if (theme.attachList != null && theme.attachList.size() > 0) {
				ThemeAttach attach = theme.attachList.get(0);
				if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
					Bitmap b = gConfig.getImageLoader().loadDrawableFromNet(holder.ivFigure, attach.filepath);
					if (b != null) {
						holder.ivFigure.setImageBitmap(b);
					}
				}
			} else {
				holder.ivFigure.setImageResource(R.drawable.home_default_icon);
			}

			// The renling button is shown only for themes whose forumId is 2; UpdateThread sets
			// forumId to the category's id.
			if(theme.forumId != 2){
				holder.btnRenLing.setVisibility(View.GONE);
			}else {
				holder.btnRenLing.setVisibility(View.VISIBLE);
			}
			
			holder.tvSubject.setText(theme.subject);
			holder.tvMessage.setText(theme.message);
			// Keeps the first 10 characters of createTime, so a 19-character timestamp shows only
			// its date part; shorter values show whole. createTime must be non-null.
			String date;
			if(theme.createTime.length() > 10){
				date = theme.createTime.substring(0, 10);
			}else {
				date = theme.createTime;
			}
			holder.tvIssuer.setText("发布时间:" + date);
			holder.tvComCount.setText("评论数:" + theme.commentCount );

			// The attachment grid appears only for forum-42 categories outside the theme types
			// onCreate recognises; in every other case it is hidden.
			if (category.forumId == 42) {
				if(isFromMy){
					holder.gridAttach.setVisibility(View.GONE);
				}else {
					holder.gridAttach.setVisibility(View.VISIBLE);
					holder.gridAttach.setAdapter(new AttachAdapter(theme));
					holder.gridAttach.setTag(theme);
				}
			} else {
				holder.gridAttach.setVisibility(View.GONE);
			}
			// Set on every bind, so a recycled row opens the Theme it now shows.
			holder.parent.setTag(theme);
			return convertView;
		}

		class ViewHolder {
			View		parent;
			Button		btnRenLing;
			ImageView	ivFigure;
			ImageView	ivFigureFlag;
			TextView	tvSubject;
			TextView	tvMessage;
			TextView	tvIssuer;
			TextView	tvComCount;
			GridView	gridAttach;
		}
	}

	/**
	 * Shows all of one theme's attachments as thumbnails; it inflates a new view for each cell and
	 * does not reuse convertView.
	 */
	class AttachAdapter extends BaseAdapter {
		private AsynImageLoader	_ImageLoader	= null;
		private Theme			_theme;

		public AttachAdapter(Theme theme) {
			_ImageLoader = GlobalConfig.getInstance().getImageLoader();
			_theme = theme;
		}

		@Override
		public int getCount() {
			// attachList must be non-null here.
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
				Bitmap b = _ImageLoader.loadDrawableFromNet(ivImage, attach.filepath);
				if (b != null) {
					ivImage.setImageBitmap(b);
				}
			}
			return view;
		}
	}

	class ThemePageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Lazily creates the category's list, adapter and filter list, so a page that is
			// destroyed and made again keeps its loaded themes.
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

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.theme_page_item, null);
			container.addView(view);

			XListView listview = (XListView) view.findViewById(R.id.list_theme_page_themes);
			listview.setEmptyView(view.findViewById(R.id.tv_theme_page_themes_emptyview));
			listview.setOnItemClickListener(MyTheme.this);
			listview.setXListViewListener(MyTheme.this);
			// Pull gestures start off; the handler enables load-more after a non-empty refresh,
			// and onPageSelected enables pull refresh.
			listview.setPullRefreshEnable(false);
			listview.setPullLoadEnable(false);
			listview.setAdapter(category.adapterTheme);
			// The list is tagged with its category and stored back on it, which is how onRefresh
			// and onLoadMore find the category.
			listview.setTag(category);
			category.listView = listview;
			// Starts the first load of this page without the user pulling.
			listview.startRefresh();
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

	class MyHandler extends Handler {

		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			HandleParam param;
			ThemeCategory category;
			List<Theme> listTheme;

			switch (msg.what) {
			// A refresh replaces the whole list; a failed refresh (null data) leaves it empty.
			// Load-more is enabled only when at least one theme came back.
			case MSG_REFRESH_THEME_END:
				if (msg.obj != null) {
					param = (HandleParam) msg.obj;
					category = (ThemeCategory) param.user;
					listTheme = (List<Theme>) param.data;
					category.listTheme.clear();
					if (listTheme != null) {
						category.listTheme.addAll(listTheme);
					}
					category.adapterTheme.notifyDataSetChanged();
					category.listView.stopRefresh();
					if (category.listTheme != null && category.listTheme.size() > 0) {
						category.listView.setPullLoadEnable(true);
					}
				}
				break;
			// A load-more appends; the existing list stays as it was when the page failed.
			case MSG_LOADMORE_THEME_END:
				if (msg.obj != null) {
					param = (HandleParam) msg.obj;
					category = (ThemeCategory) param.user;
					listTheme = (List<Theme>) param.data;
					if (listTheme != null) {
						category.listTheme.addAll(listTheme);
					} else if (mPageNo == msg.arg2) {
						// A failed page (its number in arg2) is asked for again by the next
						// load-more, unless a refresh has reset the count since.
						mPageNo--;
					}
					category.adapterTheme.notifyDataSetChanged();
					category.listView.stopLoadMore();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pairs the category a request was for with its parsed list (null on failure) so the handler
	 * updates the right page.
	 */
	class HandleParam {
		Object	user	= null;
		Object	data	= null;

		public HandleParam(Object user, Object data) {
			this.user = user;
			this.data = data;
		}
	}

	/**
	 * Get user's theme list for the current forum-id, theme type and page.
	 */
	class UpdateThread extends Thread {

		ThemeCategory category = null;
		/**
		 * Initialised during construction, so the value of mPageNo at that moment is the page this
		 * thread fetches.
		 */
		int pageNo = mPageNo;

		public UpdateThread(ThemeCategory category) {
			this.category = category;
		}
		
		@Override
		public void run() {
			List<Theme> list = null;
			// The request reads mtForumId and mThemeType from the activity when the thread runs,
			// but the page number is copied from mPageNo when the thread is created. So mPageNo
			// must be set before construction; refreshThemeList and loadMoreThemeList both do that.
			// Transport clears the friend flags after each request, so friend mode sets them again.
			if (mFriendId != null) {
				ApplicationX.isFriendsIssues = true;
				ApplicationX.friend_id_for_issues = mFriendId;
			}
			// A non-negative code means success; otherwise the handler still gets a message with
			// null data so the list's spinner stops.
			BaseParserResult bResult = Transport.getInstance().getUserThemeList(mtForumId, mThemeType, pageNo);
			if (bResult.code >= 0) {
				list = ThemeParser.parse(bResult.data);
				// Each theme is tagged with the category's forum id; outside forum 42 its figure
				// is the first attachment's path.
				for (Theme theme : list) {
					theme.forumId = category.forumId;
					if (category.forumId != 42) {
						if (theme.attachList.size() > 0) {
							theme.figure = theme.attachList.get(0).filepath;
						}
					}

					// For forum 69 one extra state request is made per theme, one after another on
					// this thread, so a page of N themes costs N + 1 requests.
					if(mtForumId==69){
						BaseParserResult bResult2 = Transport.getInstance().getDianzhanState(theme.themeId);
						if(bResult2.code >=0){
							JSONObject jObject;
							try {
								jObject = bResult2.data;
								int errCode = jObject.getInt("ErrCode");
								if(errCode == 0){
									List<Renling> renlingList = RenlingParser.parse(jObject);
									// bRenling becomes 1 with the first record when any renling
									// exists, 0 when none; on a request error, a nonzero ErrCode
									// or a JSON error it keeps its parsed value.
									if(renlingList.size() > 0){
										theme.bRenling = 1;
										theme.renling = renlingList.get(0);
									}else {
										theme.bRenling = 0;
									}
								} 
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Page 0 is reported as a refresh, any later page as a load-more.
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
					// The failed page number travels in arg2 so the handler can tell whether
					// mPageNo has moved on since.
					msg.arg2 = pageNo;
					mHandler.sendMessage(msg);
				}
				// The server's error message is shown to the user.
				Utility.showToast(mContext, bResult.message);
			}
		}
	}

	/**
	 * Only one category, forum 42, is defined and its tab strip is hidden, so the pager has a
	 * single page.
	 */
	private void initCategory() {
		mListCategory.add(new ThemeCategory(42, "韶韶", true));
		mLayoutCategory.setVisibility(View.GONE);
		if (mListCategory.size() > 0) {
			mCurCategory = mListCategory.get(0);
		}
	}

	/**
	 * Builds one tab button per category into the strip; all share one view id, so onClick tells
	 * them apart by their ThemeCategory tag.
	 */
	private void initCategoryButtons() {
		for (int i = 0; i < mListCategory.size(); i++) {
			ThemeCategory item = mListCategory.get(i);
			Button button = new Button(mContext);
			button.setId(R.id.btn_home_page_category);
			button.setText(item.name);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			button.setOnClickListener(this);
			button.setTag(item);
			button.setPadding((int) (5 * mDM.density), 0, (int) (5 * mDM.density), 0);
			item.button = button;
			// The following calculate button width.
			Paint p = new Paint();
			// Example: at density 2 the padding is 10 px a side; a label measuring 90 px is raised
			// to the 128 px minimum, giving a button 10 + 128 + 10 = 148 px wide and 80 px high.
			p.setTextSize(button.getTextSize() * button.getTextScaleX());
			int width = (int) p.measureText(button.getText().toString());
			if (width < 128) {
				width = 128;
			}
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(button.getPaddingLeft()
					+ width + button.getPaddingRight(), (int) (40 * mDM.density));
			btnParams.gravity = Gravity.CENTER_VERTICAL;
			// Only the last button gets a right margin, so the strip ends with the same 5 dp gap
			// it starts with.
			if (i == (mListCategory.size() - 1)) {
				btnParams.setMargins((int) (5 * mDM.density), 0, (int) (5 * mDM.density), 0);
			} else {
				btnParams.setMargins((int) (5 * mDM.density), 0, 0, 0);
			}
			mContainerCategory.addView(button, btnParams);
			// Requires mCurCategory to be set, which initCategory does first.
			if (mCurCategory.equals(item)) {
				item.button.setBackgroundResource(R.drawable.scroll2x);
			} else {
				item.button.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * A refresh always starts a new thread, even while another runs, and mThread then points to
	 * the newest one.
	 */
	private void refreshThemeList(ThemeCategory category) {
		mPageNo = 0;
		mThread = new UpdateThread(category);
		mThread.start();
	}

	private void loadMoreThemeList(ThemeCategory category) {
		// Load-more starts only after a thread has run and finished, so none begins before the
		// first refresh or while a request is still in flight.
		if (mThread != null && !mThread.isAlive()) {
			mPageNo++;
			mThread = new UpdateThread(category);
			mThread.start();
		}
	}

}
