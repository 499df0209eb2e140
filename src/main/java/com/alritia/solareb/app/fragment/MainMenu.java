/*
 * Builds a sliding navigation menu from five static lists of MenuItem entries, filled once in the
 * static initializer and shared by every instance of the fragment. onCreateView finds five
 * ListViews, binds each to its own MenuAdapter in initMenu, and routes every item click to
 * onItemClick. That method either opens a share chooser or reports the new and previous items to
 * an OnMenuChangeListener, then records the new one in the static mCurMenu. A header row opens and
 * closes the second list through the static isClosed flag. onCreate must run before rows are
 * drawn, because getView inflates through the Activity stored there.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class MainMenu extends BaseFragment implements OnItemClickListener {

	/**
	 * Menu ids stored in MenuItem.id and returned by getItemId. getView, onItemClick and
	 * findMenuById pick items by comparing against these values, so each must stay distinct.
	 */
	public static final int MENU_GERENZHONGXIN = 0;
	public static final int MENU_ZHUYE = 1;
	public static final int MENU_WOSUISHOUPAI = 2;
	public static final int MENU_WOYAOFABU = 3;
	public static final int MENU_TOUZIMOXING = 4;
	public static final int MENU_WOYOUWUDING = 5;
	public static final int MENU_WOYOUXIANGMU = 6;
	public static final int MENU_WOYOUZIJIN = 7;
	public static final int MENU_WODEGONGQIU = 8;
	public static final int MENU_WOYAOJIAMENG = 9;
	public static final int MENU_WODEYAOQINGMA = 10;
	public static final int MENU_WODEJIFEN = 11;
	public static final int MENU_WOLAISHEJI = 12;
	public static final int MENU_DIANZHANSHUJUKU = 13;
	public static final int MENU_QINGBAOZHONGXIN = 14;
	public static final int MENU_STATISTICS = 15;
	public static final int MENU_JIFENGUIZE = 16;
	public static final int MENU_HAOYOU = 17;
	public static final int MENU_HUIYUANXIU = 18;
	public static final int MENU_ZHAOHAOYOU = 19;
	public static final int MENU_YAOQINGHAOYOU = 20;
	public static final int MENU_SHEZHI = 21;
	public static final int MENU_CAOGAO = 22;
	public static final int MENU_FRIENDS = 61;
	public static final int MENU_MESSAGE = 62;
	
	public static final int MENU_NEW_STATION = 400;
	public static final int MENU_DONGTAI = 402;
	public static final int MENU_ZHIHU = 401;

	/**
	 * MenuAdapter: the adapter for each menu list
	 *
	 */
	public class MenuAdapter extends BaseAdapter {

		/**
		 * A new list filled with the given entries, so later adds to the static source list do not
		 * reach an adapter that already exists. The MenuItem objects themselves are shared with
		 * that list.
		 */
		private List<MenuItem> mListItems = new ArrayList<MenuItem>();
		private boolean colorFlag =false;
		public MenuAdapter(List<MenuItem> listItems) {
			mListItems.addAll(listItems);
		}

		public void SetBgColor(boolean flag){
			colorFlag=flag;
			
		}
		/**
		 * Rows whose item has enable false report as disabled, so the ListView does not treat them
		 * as clickable.
		 */
		@Override
		public boolean isEnabled(int position) {
			MenuItem item = mListItems.get(position);
			return item.enable;
		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItems.get(position);
		}

		/**
		 * Returns the menu constant rather than the row position, so the id argument of
		 * onItemClick is a menu id, such as 62 for the message row.
		 */
		@Override
		public long getItemId(int position) {
			return mListItems.get(position).id;
		}

		/**
		 * Holds a row's child views and is stored in the row's tag, so a recycled row skips the
		 * findViewById lookups.
		 */
		class ViewHolder {
			LinearLayout llBackground;
			ImageView ivPhoto;
			ImageView ivIcon;
			TextView tvName;
			ImageView ivStar;
			TextView tvNameDesc;
			ImageView ivVip;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A null convertView means no row can be reused, so a new one is inflated and its
			// holder is built; otherwise the holder cached in the tag is reused.
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.main_menu_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.llBackground = (LinearLayout) convertView.findViewById(R.id.ll_menu_item);
				viewHolder.ivPhoto = (ImageView) convertView
						.findViewById(R.id.iv_person_head_icon);
				viewHolder.ivIcon = (ImageView) convertView
						.findViewById(R.id.menu_item_icon);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.menu_item_name);
				viewHolder.ivStar = (ImageView) convertView
						.findViewById(R.id.menu_item_star);
				viewHolder.tvNameDesc = (TextView) convertView
						.findViewById(R.id.menu_item_name_desc);
				viewHolder.ivVip = (ImageView) convertView
						.findViewById(R.id.menu_item_vip);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MenuItem item = mListItems.get(position);
			viewHolder.ivIcon.setImageResource(item.iconId);
			viewHolder.tvName.setText(item.name);
			
			// The five entries of the my-solareb list get their own background. Every other row is
			// set back to the default because recycled rows keep the last background they were
			// given.
			if(item.id == MENU_WOYOUWUDING  || item.id == MENU_WODEGONGQIU 
					|| item.id == MENU_WOYAOJIAMENG || item.id == MENU_WOYOUXIANGMU
					|| item.id == MENU_WOYOUZIJIN ){
				viewHolder.llBackground.setBackgroundResource(R.color.menu_my_guangfu);
			}else {
				viewHolder.llBackground.setBackgroundResource(R.color.menu_itembg_color);
			}
			
			// The profile row shows the user's avatar, decoded from base64, in place of the icon,
			// along with the nickname. The VIP mark appears only when the vip string equals
			// "true", ignoring case, which requires vip to be non-null.
			if (item.id == MENU_GERENZHONGXIN) {
				viewHolder.ivPhoto.setImageBitmap(Utility.base64toBitmap(
						GlobalConfig.getInstance().user.figureData));
				viewHolder.tvName.setText(GlobalConfig.getInstance().user.nickname);
				viewHolder.tvName.setTextSize(14);
				viewHolder.ivPhoto.setVisibility(View.VISIBLE);
				viewHolder.ivIcon.setVisibility(View.GONE);
				if (GlobalConfig.getInstance().user.vip.equalsIgnoreCase("true")) {
					viewHolder.ivVip.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.ivPhoto.setVisibility(View.GONE);
				viewHolder.ivIcon.setVisibility(View.VISIBLE);
				if(item.id == MENU_ZHIHU){
					viewHolder.tvNameDesc.setVisibility(View.VISIBLE);
					viewHolder.tvNameDesc.setBackgroundResource(R.drawable.menu_icon_suggest);
				}else if(item.id == MENU_FRIENDS && !ApplicationX.followerCount.equals("0")){
					viewHolder.tvNameDesc.setVisibility(View.VISIBLE);
					viewHolder.tvNameDesc.setText(ApplicationX.followerCount);
					viewHolder.tvNameDesc.setBackgroundResource(R.drawable.message_no_normal);
				}else if(item.id == MENU_MESSAGE && !ApplicationX.messageCount.equals("0")){
					viewHolder.tvNameDesc.setVisibility(View.VISIBLE);
					viewHolder.tvNameDesc.setText(ApplicationX.messageCount);
					viewHolder.tvNameDesc.setBackgroundResource(R.drawable.message_no_normal);
				}else {
					viewHolder.tvNameDesc.setVisibility(View.GONE);
				}
			}

			// Driven by the star argument of MenuItem; for example, the invite-code entry is
			// created with star true, so its row shows the star.
			if (item.newStar) {
				viewHolder.ivStar.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivStar.setVisibility(View.GONE);
			}

			// Disabled rows have their icon and name tinted gray.
			if (!item.enable) {
				viewHolder.ivIcon.setColorFilter(Color.GRAY);
				viewHolder.tvName.setTextColor(Color.GRAY);
			}

			return convertView;
		}
	}

	/**
	 * One menu entry: its id, icon resource, label, enabled and star flags, and a page class that
	 * travels with the item to the listener.
	 */
	public static class MenuItem {
		public int id;
		public int iconId;
		public String name;
		public boolean enable;
		public boolean newStar;
		public Class<?> instance;

		public MenuItem(int id, int iconId, String name, boolean enable,
				boolean star, Class<?> instance) {
			this.id = id;
			this.iconId = iconId;
			this.name = name;
			this.enable = enable;
			this.newStar = star;
			this.instance = instance;
		}
	}

	/**
	 * The hosting Activity, set in onCreate and used for inflating rows and for reading strings.
	 */
	private Activity mContext = null;
	private OnMenuChangeListener mListener = null;

	/**
	 * the define for the listview
	 */
	private ListView mListProfile = null;
	private ListView mListMySolareb = null;
	private ListView mListTheme = null;
	private ListView mListSocial = null;
	private ListView mListOther = null;

	/**
	 * Static, so these always refer to the adapters built by the most recent initMenu call.
	 */
	public static MenuAdapter adapterOther = null;
	public static MenuAdapter mProfileAdapter = null;
	/**
	 * Static lists, built once when the class loads and shared by all instances. The theme and
	 * social lists get no entries here, so their ListViews start empty.
	 */
	private static List<MenuItem> mListMenuProfile = new ArrayList<MenuItem>();
	private static List<MenuItem> mListMenuMySolareb = new ArrayList<MenuItem>();
	private static List<MenuItem> mListMenuTheme = new ArrayList<MenuItem>();
	private static List<MenuItem> mListMenuSocial = new ArrayList<MenuItem>();
	private static List<MenuItem> mListMenuOther = new ArrayList<MenuItem>();

	/**
	 * The item that was selected last, passed to the listener as the old menu on the next click.
	 */
	public static MenuItem mCurMenu = null;

	// initial the data model
	static {
		/**
		 * Profile define
		 */
		mListMenuProfile.add(new MenuItem(MENU_ZHUYE, R.drawable.menu_home,
				"首页", true, false, ThemePage.class));
		mListMenuProfile.add(new MenuItem(MENU_ZHIHU, R.drawable.menu_knowledge,
				"光伏知乎", true, false, ThemePage.class));
		mListMenuProfile.add(new MenuItem(MENU_WOYAOFABU, R.drawable.menu_fabu,
				"广场发布", true, false, ThemeSubmit.class));
		/**
		 * MySolareb define
		 */
		mListMenuMySolareb.add(new MenuItem(MENU_WOYOUWUDING,
				R.drawable.menu_rooftop, "我有屋顶", true, false,
				RooftopSubmit.class));
		mListMenuMySolareb.add(new MenuItem(MENU_WODEGONGQIU,
				R.drawable.menu_require, "我有供求", true, false,
				RequireSubmit.class));
		mListMenuMySolareb.add(new MenuItem(MENU_WOYAOJIAMENG,
				R.drawable.menu_jiameng, "我要O2O", true, false,
				JiamengSubmit.class));
		mListMenuMySolareb.add(new MenuItem(MENU_WOYOUXIANGMU,
				R.drawable.menu_project, "我有项目", true, false,
				ProjectSubmit.class));
		mListMenuMySolareb.add(new MenuItem(MENU_WOYOUZIJIN,
				R.drawable.menu_capital, "我有资金", true, false,
				CapitalSubmit.class));


		/**
		 * Others define
		 */
		mListMenuOther.add(new MenuItem(MENU_WODEYAOQINGMA,R.drawable.menu_invite_code, "我的特权码", true, true,
				MyInviteCodeFragment.class));
		mListMenuOther.add(new MenuItem(MENU_FRIENDS, R.drawable.icon_yun_friend, "云友", true, false, Friends.class));
		mListMenuOther.add(new MenuItem(MENU_MESSAGE, R.drawable.icon_message, "消息", true, false, MyMessage.class));
		mListMenuOther.add(new MenuItem(MENU_QINGBAOZHONGXIN,
				R.drawable.menu_qingbao, "统计", true, false, Statistics.class));

		// Index 1 is the second profile entry added above, so reordering those adds changes the
		// initial current menu.
		mCurMenu = mListMenuProfile.get(1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored before anything builds views, since MenuAdapter.getView inflates rows through
		// mContext.
		mContext = getActivity();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Static, so the open or closed state is shared by every instance and outlives view
	 * recreation. It starts true, matching the list being hidden below.
	 */
	private static boolean isClosed = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_menu, null);

		mListProfile = (ListView) view.findViewById(R.id.main_menu_list_profile);
		mListTheme = (ListView) view.findViewById(R.id.main_menu_list_theme);
		mListMySolareb = (ListView) view.findViewById(R.id.main_menu_list_mysolareb);
		// The my-solareb list starts hidden; tapping the header row shows it.
		mListMySolareb.setVisibility(View.GONE);
		mListSocial = (ListView) view.findViewById(R.id.main_menu_list_social);
		mListOther = (ListView) view.findViewById(R.id.main_menu_list_other);
		final ImageView myItemStatusIv = (ImageView) view.findViewById(R.id.iv_my_sunshine_status);
		RelativeLayout RlMyItem = (RelativeLayout) view.findViewById(R.id.ll_my_sunshine_item);
		// Each tap flips isClosed, swaps the header's status image, and shows or hides the
		// my-solareb list.
		RlMyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClosed){
					isClosed = false;
					myItemStatusIv.setBackgroundResource(R.drawable.my_sunshine_opend);
					mListMySolareb.setVisibility(View.VISIBLE);
				}else {
					isClosed = true;
					myItemStatusIv.setBackgroundResource(R.drawable.my_sunshine_closed);
					mListMySolareb.setVisibility(View.GONE);
				}
				
			}
		});
		// All five lists share one handler, which reads the clicked MenuItem from whichever list
		// raised the click.
		mListProfile.setOnItemClickListener(this);
		mListMySolareb.setOnItemClickListener(this);
		mListTheme.setOnItemClickListener(this);
		mListSocial.setOnItemClickListener(this);
		mListOther.setOnItemClickListener(this);

		// Must run after the ListViews above are found, because it sets an adapter on each of
		// them.
		initMenu();

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns the adapter's getItem result, which is the MenuItem at that row.
		MenuItem menu = (MenuItem) parent.getItemAtPosition(position);

		// The invite id opens a plain-text share chooser and returns early, so the listener is not
		// called and mCurMenu keeps its value.
		if (menu.id == MENU_YAOQINGHAOYOU) {
			Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        String shareContent = mContext.getString(R.string.friend_invite);
	        intent.putExtra(Intent.EXTRA_TEXT, shareContent);
	        intent.putExtra(Intent.EXTRA_SUBJECT, "光伏云Solareb邀请");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent = Intent.createChooser(intent, "邀请方式");
	        startActivity(intent);
	        return;
		}
		
		// With no listener set, clicks do nothing and mCurMenu is unchanged. The listener is
		// called before mCurMenu is updated, so it receives the previous item as oldMenu; clicking
		// the current item passes the same object for both.
		if (mListener != null) {
			this.mListener.onMenuChanged(menu, mCurMenu);
			mCurMenu = menu;
		}
	}

	/**
	 * 初始化Menu
	 */
	private void initMenu() {
		// Gives each list its own adapter, then calls the height utility on that list once its
		// adapter is set.
		MenuAdapter adapterProfile = new MenuAdapter(mListMenuProfile);
		adapterProfile.SetBgColor(false);
		mListProfile.setAdapter(adapterProfile);
		Utility.setListViewHeightBasedOnChildren(mListProfile);
		// Published through the static field, so code outside this fragment can reach the profile
		// list's adapter.
		mProfileAdapter = adapterProfile;
		
		MenuAdapter adapterMySolareb = new MenuAdapter(mListMenuMySolareb);
		adapterProfile.SetBgColor(true);
		mListMySolareb.setAdapter(adapterMySolareb);
		Utility.setListViewHeightBasedOnChildren(mListMySolareb);
		
		MenuAdapter adapterTheme = new MenuAdapter(mListMenuTheme);
		adapterProfile.SetBgColor(false);
		mListTheme.setAdapter(adapterTheme);
		Utility.setListViewHeightBasedOnChildren(mListTheme);

		MenuAdapter adapterSocial = new MenuAdapter(mListMenuSocial);
		adapterProfile.SetBgColor(false);
		mListSocial.setAdapter(adapterSocial);
		Utility.setListViewHeightBasedOnChildren(mListSocial);

		adapterOther = new MenuAdapter(mListMenuOther);
		adapterProfile.SetBgColor(false);
		mListOther.setAdapter(adapterOther);
		Utility.setListViewHeightBasedOnChildren(mListOther);
	}

	public void setOnMenuChangeListener(OnMenuChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Linear search through the profile, my-solareb, theme, social and other lists, in that order,
	 * returning the first item whose id matches, or null when none does. For example, id 62 is
	 * found in the other list after checking the 3 profile and 5 my-solareb entries.
	 */
	public MenuItem findMenuById(int id) {
		for (MenuItem item : mListMenuProfile) {
			if (item.id == id) {
				return item;
			}
		}
		for (MenuItem item : mListMenuMySolareb) {
			if (item.id == id) {
				return item;
			}
		}
		for (MenuItem item : mListMenuTheme) {
			if (item.id == id) {
				return item;
			}
		}
		for (MenuItem item : mListMenuSocial) {
			if (item.id == id) {
				return item;
			}
		}
		for (MenuItem item : mListMenuOther) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	// ----------------------------------------------------------
	// Interface function
	// ----------------------------------------------------------
	public interface OnMenuChangeListener {
		/**
		 * Called with the clicked item and the previously current one. On the first click, oldMenu
		 * is the item chosen in the static initializer.
		 */
		void onMenuChanged(MenuItem newMenu, MenuItem oldMenu);
	}
}
