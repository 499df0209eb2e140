/*
 * Hosts a three-pane sliding screen: a left menu, a right pane and a center pane whose fragment is
 * swapped whenever a menu item is chosen. onCreate starts the push service once per process,
 * registers a custom notification layout, sizes and fills the SlidingMenu, adds MainMenu to the
 * left frame and shows the current menu's page. Other classes reach the live activity through the
 * static mInstance, which the static helpers use to drive the SlidingMenu. Each onResume starts a
 * thread that fetches the user's counts into ApplicationX and updates ThemePage's indicator on the
 * UI thread.
 */
package com.alritia.solareb.app;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.fragment.MainMenu;
import com.alritia.solareb.app.fragment.ThemePage;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.service.Utils;
import com.alritia.solareb.ui.SlidingMenu;

import org.json.JSONObject;

/**
 * 包含三页菜单的Activity
 */

public class SlidingActivity extends FragmentActivity implements MainMenu.OnMenuChangeListener {
	// 单例
	public static SlidingActivity mInstance = null;
	
	// 组件
	private SlidingMenu mSlidingMenu = null;
	private FragmentManager mFragmentManager = null;
	private MainMenu mMainMenu = null;
	
	
	// 控制变量
	private long mLastPressBackTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static helpers below read mInstance. It is set here, before any view exists, and
		// this class never resets it, so it holds the most recently created activity.
		mInstance = this;
		setContentView(R.layout.sliding_activity);
		
		// 初始化百度推送
		if (!isInitBaiDuPush) {
			// The flag is static, so the push service starts once per process even when the
			// activity is recreated. The notification builder below is registered again on every
			// onCreate.
			isInitBaiDuPush = true;
			PushManager.startWork(getApplicationContext(),
            		0, 
            		Utils.getMetaValue(this, "api_key"));
		}
		
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
		        R.layout.notification_custom_builder,
		        R.id.notification_icon, R.id.notification_title,
		        R.id.notification_text);
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE
		        | Notification.DEFAULT_SOUND);
		cBuilder.setStatusbarIcon(R.drawable.ic_launcher);
		cBuilder.setLayoutDrawable(R.drawable.ic_launcher);
		// 推送高级设置，通知栏样式设置为下面的ID
		PushManager.setNotificationBuilder(this, 101, cBuilder);
		
		// 创建三个Menu的View
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSlidingMenu = (SlidingMenu)findViewById(R.id.slidingMenu);
		// Integer division runs first: a 1080-pixel-wide screen gives 1080 / 5 * 3 = 216 * 3 =
		// 648, and a 1079-pixel screen gives 215 * 3 = 645.
		mSlidingMenu.setAlignScreenWidth(dm.widthPixels / 5 * 3);
		
		View leftView = getLayoutInflater().inflate(R.layout.sliding_left, null);
		View rightView = getLayoutInflater().inflate(R.layout.sliding_right, null);
		View centerView = getLayoutInflater().inflate(R.layout.sliding_center, null);
		
		mSlidingMenu.setLeftView(leftView);
		mSlidingMenu.setRightView(rightView);
		mSlidingMenu.setCenterView(centerView);

		mFragmentManager = getSupportFragmentManager();
		// 加入左侧菜单
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		mMainMenu = new MainMenu();
		mMainMenu.setOnMenuChangeListener(this);
		ft.add(R.id.left_frame, mMainMenu);
		ft.commit();
		
		// 显示默认菜单
		onMenuChanged(MainMenu.mCurMenu, null);
		
	}

	@Override
	protected void onResume() {
		GlobalConfig gConfig = GlobalConfig.getInstance();
		// The stored user id is reloaded on every resume, and becomes an empty string when none is
		// saved.
		GlobalConfig.user.userId = gConfig.getPresistManager().getString("pref_userid", "");
		StatService.onResume(this);
		
		//显示 个人主页 我的消息的消息数
		UpdateInfosThread thread = new UpdateInfosThread(this);
		// A new thread starts on each resume. Its network result is written to the static counts
		// in ApplicationX, and the indicator is updated through runOnUiThread.
		thread.start();
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit the process. A press at time t shows the toast and
		// records t. A press at t + 1500 exits, while a press at t + 2500 shows the toast again
		// and records the new time.
		if (System.currentTimeMillis() - mLastPressBackTime > 2000) {
			mLastPressBackTime = System.currentTimeMillis();
			Toast.makeText(this, "再按一次确认退出", Toast.LENGTH_SHORT).show();
		} else {
			System.exit(0);
		}
	}
	
	public static void showMenu() {
		if (mInstance != null) {
			mInstance.mSlidingMenu.showLeftView();
		}
	}

	class UpdateInfosThread extends Thread
	{
		private Context mContext = null;
		public UpdateInfosThread(Context context) 
		{
			mContext = context;
		}
		
		@Override
		public void run() {
			
			// When the code is negative the request failed, and the thread ends without any
			// message. Any JSON error after that point is only printed.
			BaseParserResult res = Transport.getInstance().getmUserMessagesStatus();
			if(res.code >= 0)
			{
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					jObject.getString("ErrMsg");
					
					if(errCode == 0)
					{
						//解析 获取服务器返回的字段
						String item = jObject.getString("item");
						// The counts sit in a nested object under item, whose text is parsed again
						// here. All three counts are stored as strings.
						JSONObject jObjectItem = new JSONObject(item);
						
						ApplicationX.noticeCount = jObjectItem.getString("noticeCount");
						ApplicationX.followerCount = jObjectItem.getString("followerCount");
						ApplicationX.messageCount = jObjectItem.getString("messageCount");
						
						// The more-indicator is hidden only when both the follower and message
						// counts are exactly "0"; noticeCount is not considered. It is set on the UI
						// thread, once a ThemePage has made it.
						final int more = ApplicationX.followerCount.equals("0") && ApplicationX.messageCount.equals("0") ? View.GONE : View.VISIBLE;
						runOnUiThread(new Runnable() {
							public void run() {
								if (ThemePage.mIvLeftMore != null) ThemePage.mIvLeftMore.setVisibility(more);
							}
						});
						
						System.out.println("--noticeCount-->" + ApplicationX.noticeCount);
						System.out.println("--followerCount-->" + ApplicationX.followerCount);
						System.out.println("--messageCount-->" + ApplicationX.messageCount);
					}
				} catch (Exception e) {
					e.printStackTrace();		
				}
			}
		}
	}
	
	public static void showCenter(final int menuId) {
		// Because the work runs on the UI thread, this can be called from any thread. The id is
		// looked up in MainMenu and passed to onMenuChanged, with the current menu as the old one.
		// An unknown id does nothing.
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mInstance != null) {
					MainMenu.MenuItem item = mInstance.mMainMenu.findMenuById(menuId);
					if (item != null) {
						mInstance.onMenuChanged(item, MainMenu.mCurMenu);
					}
				}
			}
		});
		
	}
	
	// 设置页面菜单滑动模式，参见SlidingMenu注释
	public static void setSlidingMode(int mode) {
		if (mInstance != null) {
			mInstance.mSlidingMenu.setSlidingMode(mode);
		}
	}
	
	// 设置页面左右是否拦截事件
	public static void setIntercept(boolean left, boolean right) {
		if (mInstance != null) {
			mInstance.mSlidingMenu.setIntercept(left, right);
		}
	}

	@Override
	public void onMenuChanged(MainMenu.MenuItem newMenu, MainMenu.MenuItem oldMenu) {
		// A menu item without a class to instantiate leaves the center pane unchanged.
		if (newMenu.instance != null) {
			Fragment fragment = null;
			try {
				// The fragment is built by reflection through its no-argument constructor. If that
				// fails, the error is printed, fragment stays null and nothing below runs.
				fragment = (Fragment)newMenu.instance.newInstance();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			
			if (fragment != null) {
				Bundle args = new Bundle();
				// The new page receives the item's id and name as arguments under these two keys.
				args.putInt("extra_menu_item_id", newMenu.id);
				args.putString("extra_menu_item_name", newMenu.name);
				fragment.setArguments(args);
				
				mFragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				ft.replace(R.id.center_frame, fragment);
				ft.commit();

				// After the swap, the center pane is shown, only the left side intercepts touches,
				// and the sliding mode is set to 4 as SlidingMenu defines it.
				mSlidingMenu.showCenterView();
				setIntercept(true, false);
				setSlidingMode(4);
			}
		}
	}
	/**
	 * Static so that it outlives activity recreation within the same process. Only onCreate reads
	 * or sets it.
	 */
	private static boolean isInitBaiDuPush = false;
}
