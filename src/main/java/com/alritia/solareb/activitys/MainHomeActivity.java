/*
 * Hosts the main tabbed home screen: four bottom tabs each swap a FragmentFactory page into
 * R.id.content, while the middle tab opens a translucent dialog with a grid of extra screens from
 * MainHomeMoreAdapter.demos. Each onResume refreshes the new-message dot from
 * ApplicationX.messageCount at once. It then starts a background thread that fetches the latest
 * counts and updates the dot again on the UI thread. The static mInstance lets other screens reach
 * the live activity.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.MainHomeMoreAdapter;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.bean.MoreActivityInfo;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.FragmentFactory;

import org.json.JSONObject;

/**
 * 主页：底部五格，周边、发现、消息、我的四格显示 FragmentFactory 的页面，中间的“更多”格打开更多网格。
 */
public class MainHomeActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 单例（退出登录时由设置页关闭）
	public static MainHomeActivity mInstance = null;

	private Activity mContext = this;
	// 当前选中的底部格
	private View mCurTab = null;
	// 新消息提示
	private View mNewMessage = null;
	// 更多
	private Dialog mMoreDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so other screens can find this activity; a later instance
		// replaces it.
		mInstance = this;
		setContentView(R.layout.activity_main_home);

		findViewById(R.id.main_home_rl_tab00).setOnClickListener(this);
		findViewById(R.id.main_home_rl_tab01).setOnClickListener(this);
		findViewById(R.id.main_home_rl_more).setOnClickListener(this);
		findViewById(R.id.main_home_rl_xiaoxi).setOnClickListener(this);
		findViewById(R.id.main_home_rl_wode).setOnClickListener(this);
		mNewMessage = findViewById(R.id.main_home_new_message);

		// 默认第一页：周边
		showTab(findViewById(R.id.main_home_rl_tab00), 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showNewMessage();

		// 显示消息数
		new UpdateInfosThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_home_rl_tab00:
			showTab(v, 1);
			break;
		case R.id.main_home_rl_tab01:
			showTab(v, 2);
			break;
		case R.id.main_home_rl_more:
			showMoreDialog();
			break;
		case R.id.main_home_rl_xiaoxi:
			showTab(v, 4);
			break;
		case R.id.main_home_rl_wode:
			showTab(v, 5);
			break;
		case R.id.main_home_more_dialog_bg:
			mMoreDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 更多网格：点击打开该项的页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mMoreDialog.dismiss();
		// The grid has no header, so position indexes demos directly.
		MoreActivityInfo item = MainHomeMoreAdapter.demos[position];
		Intent intent = new Intent(mContext, item.clazz);
		startActivity(intent);
	}

	/**
	 * 切换底部页签；index 为 FragmentFactory 的下标（3 是中间格，不是页面）
	 */
	private void showTab(View tab, int index) {
		// Tapping the selected tab again does nothing, so its page is not replaced.
		if (tab == mCurTab) {
			return;
		}
		if (mCurTab != null) {
			mCurTab.setSelected(false);
		}
		tab.setSelected(true);
		mCurTab = tab;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace removes the previous tab's fragment, so only one tab page is attached at a time.
		ft.replace(R.id.content, FragmentFactory.getInstanceByIndex(index));
		ft.commit();
	}

	private void showMoreDialog() {
		if (mMoreDialog == null) {
			// Built once and reused; the full-screen translucent theme lets the background view
			// catch taps outside the grid, and onClick dismisses on those.
			mMoreDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
			mMoreDialog.setContentView(R.layout.dialog_main_home_more);
			mMoreDialog.findViewById(R.id.main_home_more_dialog_bg).setOnClickListener(this);
			GridView gvMore = (GridView) mMoreDialog.findViewById(R.id.gv_main_home_more);
			gvMore.setAdapter(new MainHomeMoreAdapter(mContext));
			gvMore.setOnItemClickListener(this);
		}
		mMoreDialog.show();
	}

	private void showNewMessage() {
		// Any value other than the exact text "0" shows the dot, so "00" would too.
		if (ApplicationX.messageCount.equals("0")) {
			mNewMessage.setVisibility(View.GONE);
		} else {
			mNewMessage.setVisibility(View.VISIBLE);
		}
	}

	class UpdateInfosThread extends Thread {
		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().getmUserMessagesStatus();
			// A negative code means the request failed, and the stored counts then stay as they
			// were.
			if (res.code >= 0) {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					jObject.getString("ErrMsg");

					if (errCode == 0) {
						// item 是 JSON 字符串，需再解析一次
						String item = jObject.getString("item");
						JSONObject jObjectItem = new JSONObject(item);

						// The three counts are kept as strings in ApplicationX for other screens;
						// only messageCount drives the dot here.
						ApplicationX.noticeCount = jObjectItem.getString("noticeCount");
						ApplicationX.followerCount = jObjectItem.getString("followerCount");
						ApplicationX.messageCount = jObjectItem.getString("messageCount");

						// This thread may not touch views, so the dot update is posted back to the
						// main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showNewMessage();
							}
						});
					}
				} catch (Exception e) {
					// A parse error, such as a missing key, is only printed; counts already
					// assigned before it stay updated.
					e.printStackTrace();
				}
			}
		}
	}
}
