/*
 * Shows three lists of contacts (friends, fans and followed users) as tabs, loads each list from
 * the server on a background thread, and lets the user search, delete a friend, open a message
 * screen, or share an invitation to QQ or WeChat through the Umeng social SDK. Tab clicks in
 * onClick set the static friendStatus and start an UpdateThread or UpdateThreadFocus. Each thread
 * parses the JSON list into FriendBean objects and posts it to mHandler, tagged with a tab code,
 * and the handler puts the data into the matching adapter on the UI thread. Deletion takes the
 * same route: a confirm dialog starts DelFriendThread, and its success message makes the handler
 * drop the row from friendsList. The header row of the friends list shifts every list position one
 * above its index in friendsList.
 */
package com.alritia.solareb.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.FansListAdapter;
import com.alritia.solareb.adapter.FocusOnListAdapter;
import com.alritia.solareb.adapter.FriendListAdapter;
import com.alritia.solareb.bean.FriendBean;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YunFriendsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Tab codes. UpdateThread sends its code to the server as the list type (status + "", so "2"
	 * for friends) and returns it in arg1 of MSG_REFRESH_END, which the handler uses to pick the
	 * adapter.
	 */
	private static final int CODE_FOCUSON = 0;
	private static final int CODE_FANS = 1;
	private static final int CODE_FRIENDS = 2;

	/**
	 * Messages that remove one row from a list; arg1 carries the row index to remove.
	 */
	public static final int MSG_LIST_FRIENDS = 99;
	public static final int MSG_LIST_FANS = 100;
	public static final int MSG_LIST_FOCUS = 101;

	private Activity mContext = this;

	private TextView textView01;
	private TextView textView02;
	private TextView textView03;

	private ListView listView01;
	private ListView listView02;
	private ListView listView03;

	private FriendListAdapter adapter01;
	private FansListAdapter adapter02;
	private FocusOnListAdapter adapter03;

	private FrameLayout frameList01;
	private FrameLayout frameList02;
	private RelativeLayout frameList03;

	private UMSocialService controller;

	/**
	 * list holds the most recent list delivered by MSG_REFRESH_END for any tab, and MSG_LIST_FANS
	 * and MSG_LIST_FOCUS remove rows from it. friendsList is set only by a friends-tab refresh and
	 * is the list that item clicks and deletes index into; it stays null until the first friends
	 * load arrives.
	 */
	private ArrayList<FriendBean> list;
	private ArrayList<FriendBean> friendsList;

	/**
	 * This is static, so the selected tab is shared by every instance of this activity;
	 * onCreate sets it back to the friends tab.
	 */
	private static int friendStatus = CODE_FRIENDS;
	/**
	 * mThread is kept so onClick can tell whether a load for a given tab is still running before
	 * it starts another.
	 */
	private UpdateThread mThread = null;
	private UpdateThreadFocus mThreadFocus = null;

	/**
	 * Kept apart from the 99–101 codes so the handler's single switch can tell a refresh from a
	 * row removal.
	 */
	private final int MSG_REFRESH_END = 1;

	private EditText etInputMsg = null;

	String targetUrl = "http://share.example";
	UMImage umImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yun_friends);
		friendStatus = CODE_FRIENDS;

		textView01 = (TextView) findViewById(R.id.tv_friends);
		textView02 = (TextView) findViewById(R.id.tv_fans);
		textView03 = (TextView) findViewById(R.id.tv_focuson);
		textView01.setOnClickListener(this);
		textView02.setOnClickListener(this);
		textView03.setOnClickListener(this);

		frameList01 = (FrameLayout) findViewById(R.id.fl_tab01);
		frameList02 = (FrameLayout) findViewById(R.id.fl_tab02);
		// At start only the friends frame is visible, which matches friendStatus and the first
		// load started below.
		frameList02.setVisibility(View.GONE);
		frameList03 = (RelativeLayout) findViewById(R.id.fl_tab03);
		frameList03.setVisibility(View.GONE);

		listView01 = (ListView) findViewById(R.id.lv_goods01);
		listView01.setOnItemLongClickListener(this);// 设置item的长按监听器
		listView01.setOnItemClickListener(this);

		// Inflated with no parent and added as the list header, so its three entry rows scroll
		// with the friends list; their clicks are handled in onClick.
		View viewHead01 = getLayoutInflater().inflate(R.layout.friend_head_view, null);
		RelativeLayout rlTongXunLu = (RelativeLayout) viewHead01.findViewById(R.id.rl_tongxunlu);
		RelativeLayout rlQQ = (RelativeLayout) viewHead01.findViewById(R.id.rl_qq);
		RelativeLayout rlWechat = (RelativeLayout) viewHead01.findViewById(R.id.rl_wechat);
		rlTongXunLu.setOnClickListener(this);
		rlQQ.setOnClickListener(this);
		rlWechat.setOnClickListener(this);

		etInputMsg = (EditText) findViewById(R.id.et_input_search);
		findViewById(R.id.btn_showMenu).setOnClickListener(this);
		findViewById(R.id.btn_input_search).setOnClickListener(this);

		// Called before setAdapter below, which older ListView versions require; it makes position
		// 0 the header.
		listView01.addHeaderView(viewHead01);

		listView02 = (ListView) findViewById(R.id.lv_goods02);
		listView03 = (ListView) findViewById(R.id.lv_goods03);
		adapter01 = new FriendListAdapter(mContext);
		listView01.setAdapter(adapter01);
		// The fans and focus adapters are given mHandler so that they can post messages to this
		// activity.
		adapter02 = new FansListAdapter(mContext, mHandler);
		listView02.setAdapter(adapter02);
		adapter03 = new FocusOnListAdapter(mContext, mHandler);
		listView03.setAdapter(adapter03);
		// UpdateThread copies friendStatus when it is constructed, so friendStatus must already be
		// reset to friends here for the first load to request that list.
		mThread = new UpdateThread();
		mThread.start();

		initYouMengData();
	}

	private void initYouMengData() {
		// The share contents set on this service below are what postShare in onClick sends for
		// each platform.
		controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);

		String mShareTitle = getResources().getString(R.string.friend_invite_title);
		String mShareContent = getResources().getString(R.string.friend_invite_summary);

		// Both platforms share the same title, summary, launcher image and target URL.
		umImage = new UMImage(mContext, R.drawable.ic_launcher);

		// 微信
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mContext, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		// WeChat is registered with its app id and secret from GlobalConfig; a platform must be
		// added to the SDK before posts to it can work.
		wxHandler.addToSocialSDK();
		// 微信分享的内容
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		weixinContent.setShareContent(mShareContent);
		weixinContent.setTitle(mShareTitle);
		weixinContent.setTargetUrl(targetUrl);
		controller.setShareMedia(weixinContent);

		// QQ
		// 参数1为当前Activity，参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mContext, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(mShareContent);
		qqShareContent.setTitle(mShareTitle);
		qqShareContent.setShareImage(umImage);
		qqShareContent.setTargetUrl(targetUrl);
		controller.setShareMedia(qqShareContent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_friends:// 我的好友
			// Each tab case sets all three backgrounds and all three frame visibilities, so
			// exactly one tab looks pressed and one list is shown.
			textView01.setBackgroundResource(R.drawable.friends_friend_pressed);
			textView02.setBackgroundResource(R.drawable.friends_fans_normal);
			textView03.setBackgroundResource(R.drawable.friends_focuson_normal);
			frameList01.setVisibility(View.VISIBLE);
			frameList02.setVisibility(View.GONE);
			frameList03.setVisibility(View.GONE);
			friendStatus = CODE_FRIENDS;
			// A new load starts unless an UpdateThread for this tab is still running; a running
			// thread's result goes to the tab it was started for.
			if (mThread != null && (!mThread.isAlive() || mThread.status != friendStatus)) {
				mThread = new UpdateThread();
				mThread.start();
			}
			break;
		case R.id.tv_fans:// 我的粉丝
			textView01.setBackgroundResource(R.drawable.friends_friend_normal);
			textView02.setBackgroundResource(R.drawable.friends_fans_pressed);
			textView03.setBackgroundResource(R.drawable.friends_focuson_normal);
			frameList01.setVisibility(View.GONE);
			frameList02.setVisibility(View.VISIBLE);
			frameList03.setVisibility(View.GONE);
			friendStatus = CODE_FANS;
			if (mThread != null && (!mThread.isAlive() || mThread.status != friendStatus)) {
				mThread = new UpdateThread();
				mThread.start();
			}
			break;
		case R.id.tv_focuson:// 关注的人
			textView01.setBackgroundResource(R.drawable.friends_friend_normal);
			textView02.setBackgroundResource(R.drawable.friends_fans_normal);
			textView03.setBackgroundResource(R.drawable.friends_focuson_pressed);
			frameList01.setVisibility(View.GONE);
			frameList02.setVisibility(View.GONE);
			frameList03.setVisibility(View.VISIBLE);

			// This tab starts a new keyword-less search on every click, with no check for a
			// running one, so searches can overlap; the one delivered last is the one the focus
			// adapter shows.
			mThreadFocus = new UpdateThreadFocus("");
			mThreadFocus.start();
			// friendStatus is set after start(). The result is routed to this tab by the code the
			// thread posts with it.
			friendStatus = CODE_FOCUSON;
			break;
		case R.id.btn_input_search:// 搜索
			// The search runs only for a non-blank key after trimming, so "  ab " searches "ab".
			// Results go to the focus adapter, but the visible tab does not change.
			String key = etInputMsg.getText().toString().trim();
			if (key.length() > 0) {
				friendStatus = CODE_FOCUSON;
				mThreadFocus = new UpdateThreadFocus(key);
				mThreadFocus.start();
			}
			break;
		case R.id.btn_showMenu:// 返回
			finish();
			break;
		case R.id.rl_tongxunlu:// 从通信录中选择
			Intent intent = new Intent(mContext, PhoneNoListActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_qq:// QQ
			// Both share listeners have empty callbacks, so the screen does not react to the share
			// result.
			controller.postShare(mContext, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
				}
			});
			break;
		case R.id.rl_wechat:// 微信
			controller.postShare(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
				}
			});
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the share header added to listView01, so position - 1 is the index into
		// friendsList. Position 0 itself is ignored.
		if (position < 1) {
			return false;
		}
		// The friend's id and index are read now and carried through the dialog and thread, so the
		// handler can check that the row still holds the same friend.
		showDelFriendDialog(friendsList.get(position - 1).friendId, position - 1);
		return true;
	}

	/**
	 * The positive button starts the delete on a background thread; the negative button only
	 * dismisses the dialog.
	 */
	private void showDelFriendDialog(final String friend, final int pos) {
		/* 添加确定按钮的代码设置 */
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("\u786e\u5b9a\u5220\u9664\u8be5\u597d\u53cb\u5417\uff1f");
		builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DelFriendThread delThread = new DelFriendThread(friend, pos);
				delThread.start();
			}
		});
		builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads friendsList at position - 1, the same header offset as in onItemLongClick;
		// friend_name and name both carry the nickname.
		Intent intent = new Intent(mContext, MessageActivity.class);
		intent.putExtra("friend_uuid", friendsList.get(position - 1).friendId);
		intent.putExtra("friend_name", friendsList.get(position - 1).nickname);
		intent.putExtra("name", friendsList.get(position - 1).nickname);
		intent.putExtra("figure", friendsList.get(position - 1).figure);
		mContext.startActivity(intent);
	}

	/**
	 * Runs the server delete off the UI thread and, on success, reports the row to mHandler rather
	 * than changing the list itself.
	 */
	class DelFriendThread extends Thread {

		private String friendId = null;
		private int pos;

		public DelFriendThread(final String friendid, final int position) {
			friendId = friendid;
			pos = position;
		}

		public void run() {
			BaseParserResult res = Transport.getInstance().delFriend(friendId);
			// A negative code means the transport call failed. Otherwise the reply JSON's ErrCode
			// decides, with 0 meaning success.
			if (res.code < 0) {
				Utility.showToast(mContext, "\u53d1\u751f\u9519\u8bef\uff1a" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "\u5220\u9664\u597d\u53cb\u5931\u8d25");
					} else {
						Utility.showToast(mContext, "\u5220\u9664\u597d\u53cb\u6210\u529f");

						// The message carries both the index and the id, so the handler can check
						// the row before it removes it.
						Message msg = new Message();
						msg.arg1 = pos;
						msg.obj = friendId;
						msg.what = MSG_LIST_FRIENDS;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "\u5f02\u5e38\uff1a" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_END:
				if (msg.obj != null) {
					// The list field is replaced on every refresh, whatever tab it is for.
					list = (ArrayList<FriendBean>) msg.obj;
					// The tab code comes in arg1, set by the thread for the tab it loaded. So a
					// result lands in that tab whichever tab is current at delivery time.
					switch (msg.arg1) {
					case CODE_FOCUSON:
						adapter03.setData(list);
						adapter03.notifyDataSetChanged();
						break;
					case CODE_FANS:
						adapter02.setData(list);
						adapter02.notifyDataSetChanged();
						break;
					case CODE_FRIENDS:
						// After a friends refresh, friendsList and list refer to the same object.
						friendsList = list;
						adapter01.setData(list);
						adapter01.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}
				break;

			case MSG_LIST_FRIENDS:
				// arg1 is an index into friendsList, already shifted past the header by
				// onItemLongClick, and obj is the deleted friend's id. The row is removed only if
				// it still holds that friend.
				if (msg.arg1 < friendsList.size() && msg.obj.equals(friendsList.get(msg.arg1).friendId)) {
					friendsList.remove(msg.arg1);
					adapter01.setData(friendsList);
					adapter01.notifyDataSetChanged();
				}
				break;

			case MSG_LIST_FANS:
				// Removes by index from list, which is whichever list was delivered most recently.
				list.remove(msg.arg1);
				adapter02.setData(list);
				adapter02.notifyDataSetChanged();
				break;

			case MSG_LIST_FOCUS:
				list.remove(msg.arg1);
				adapter03.setData(list);
				adapter03.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	class UpdateThread extends Thread {

		/**
		 * Captured when the thread object is created, before start(), so later changes to the
		 * static friendStatus do not change what this thread requests or where its result goes.
		 */
		private final int status = friendStatus;

		public void run() {

			// Each load fills its own list, which the handler stores in the field on the UI
			// thread.
			ArrayList<FriendBean> list = new ArrayList<FriendBean>();

			// The tab code is sent as a string, e.g. "1" for fans.
			BaseParserResult res = Transport.getInstance().getUserFrindsInfo(status + "");
			if (res.code < 0) {
				Utility.showToast(mContext, "\u53d1\u751f\u9519\u8bef\uff1a" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "\u83b7\u53d6\u5931\u8d25\uff1a" + errCode + ", " + errMsg);
						return;
					}

					// A reply with no "list" key still posts an empty list, which clears that tab.
					if (jObject.has("list")) {
						String listObj = jObject.get("list").toString();
						JSONArray jArray = new JSONArray(listObj);
						for (int i = 0; i < jArray.length(); i++) {
							FriendBean friendBean = new FriendBean();
							JSONObject item = jArray.getJSONObject(i);
							// Every item must carry all of these keys. A missing key throws, the
							// catch shows a toast, and the rows parsed before it are still posted
							// below.
							friendBean.birthday = item.getString("birthday");
							friendBean.nickname = item.getString("nickname");
							friendBean.friendCount = item.getInt("friendCount");
							friendBean.isFollower = item.getString("isFollower");
							friendBean.friendId = item.getString("friendId");
							friendBean.isFriend = item.getString("isFriend");
							friendBean.level = item.getString("level");
							friendBean.figure = item.getString("figure");
							friendBean.gender = item.getString("gender");
							friendBean.issueCount = item.getInt("issueCount");
							friendBean.followerCount = item.getInt("followerCount");
							friendBean.storeCount = item.getInt("storeCount");

							list.add(friendBean);

						}
					}

				} catch (Exception e) {
					Utility.showToast(mContext, "\u83b7\u53d6\u5f02\u5e38\uff1a" + e.getMessage());
					e.printStackTrace();
				}

				// Posted after the try/catch, so a parse failure still delivers a partial list;
				// nothing is posted after a transport error or a non-zero ErrCode.
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.arg1 = status;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}
	}

	class UpdateThreadFocus extends Thread {
		private String keyWord = "";

		public UpdateThreadFocus(final String key) {
			keyWord = key;
		}

		public void run() {

			// A fresh list is started before the search. An early return discards it while the
			// adapter still shows the old one.
			ArrayList<FriendBean> list = new ArrayList<FriendBean>();

			// Only the keyword is filled in; the other four arguments are empty strings.
			BaseParserResult res = Transport.getInstance().findFriends(keyWord, "", "", "", "");
			if (res.code < 0) {
				Utility.showToast(mContext, "\u53d1\u751f\u9519\u8bef\uff1a" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "\u83b7\u53d6\u5931\u8d25\uff1a" + errCode + ", " + errMsg);
						return;
					}

					if (jObject.has("list")) {
						String listObj = jObject.get("list").toString();
						// A JSON null value for "list" turns into the string "null" here, and the
						// thread returns before posting anything.
						if (listObj.equals("null"))
							return;

						JSONArray jArray = new JSONArray(listObj);
						for (int i = 0; i < jArray.length(); i++) {
							FriendBean friendBean = new FriendBean();
							JSONObject item = jArray.getJSONObject(i);
							friendBean.birthday = item.getString("birthday");
							friendBean.nickname = item.getString("nickname");
							friendBean.friendCount = item.getInt("friendCount");
							friendBean.isFollower = item.getString("isFollower");
							friendBean.friendId = item.getString("friendId");
							friendBean.isFriend = item.getString("isFriend");
							friendBean.level = item.getString("level");
							friendBean.figure = item.getString("figure");
							friendBean.gender = item.getString("gender");
							friendBean.issueCount = item.getInt("issueCount");
							friendBean.followerCount = item.getInt("followerCount");
							friendBean.storeCount = item.getInt("storeCount");

							list.add(friendBean);
						}
					}

				} catch (Exception e) {
					Utility.showToast(mContext, "\u83b7\u53d6\u5f02\u5e38\uff1a" + e.getMessage());
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				// Always tagged as the focus tab, so search results replace the focus list
				// whatever friendStatus is when they arrive.
				msg.arg1 = CODE_FOCUSON;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}
	}
}
