/*
 * Shows a friend's profile screen and lets the user follow or unfollow the friend, chat with them,
 * or open lists of their posts. The name and avatar come straight from the launching intent. The
 * counts, VIP badge, gender, age and follow state are fetched on a worker thread and applied when
 * mHandler receives MSG_REFRESH_END. Follow and unfollow requests also run on their own threads,
 * and each reports back to mHandler with its own message code. The handler and onClick share state
 * only through the isFocusFlag label.
 */
package com.alritia.solareb.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.FriendDetail;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.NetImageLoader;
import com.alritia.solareb.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FriendDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Refers to the activity itself; the worker threads use it for toasts, and onClick uses it to
	 * build intents.
	 */
	private Context mContext = this;
	private TextView mTvTitle = null;

	// 加载提示
	private LinearLayout loading;

	/**
	 * Codes that the worker threads post to mHandler; each selects one branch in handleMessage.
	 */
	private final int MSG_REFRESH_END = 1; // 第一次加载数据后
	private final int MSG_FOCUS_ADD_END = 2;// 加关注数据后的
	private final int MSG_FOCUS_DEL_END = 3;// 删除数据后的
	/**
	 * A count equal to this string is not written, so its TextView keeps the text set in the
	 * layout.
	 */
	private static final String CON_ZERO = "0"; // 常量，0

	private ImageView mIvIconVip = null;

	private Button mbtnFocus, mbtnMsg;

	private String friendId;
	/**
	 * Holds one of three exact labels: "加关注" (follow), "已关注" (following) or "已相互关注" (mutual).
	 * onClick compares against these same literals, so they must stay identical in both places. It
	 * starts empty, so the follow button does nothing until the first refresh sets it.
	 */
	private String isFocusFlag = "";// 加关注、已关注、已相互关注
	private String name;

	private ImageView mIvfriendLogo;
	private ImageView mIvFriendSex = null;
	private TextView mTvfriendName;
	private TextView mTvfriendAge;

	private TextView mTvRenLingNum;
	private TextView mTvGongQiuNum;
	private TextView mTvFaBuNum;
	private TextView mTvPingLunNum;

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates it, which
	 * is the main thread for an activity, so all view changes from the workers happen here. Every
	 * message first hides the loading bar, including the empty MSG_REFRESH_END sent on fetch
	 * errors.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			loading.setVisibility(View.GONE);

			switch (msg.what) {
			case MSG_REFRESH_END:
				// obj is null when the fetch failed and the worker called sendEmptyMessage; then
				// only the loading bar is hidden.
				if (msg.obj != null) {
					FriendDetail mDetail = (FriendDetail) msg.obj;

					if (mDetail.renlingCount == null
							|| mDetail.renlingCount.equals(CON_ZERO)) {
					} else {
						mTvRenLingNum.setText(mDetail.renlingCount);

					}

					if (mDetail.gongqiuCount == null
							|| mDetail.gongqiuCount.equals(CON_ZERO)) {

					} else {
						mTvGongQiuNum.setText(mDetail.gongqiuCount);
					}

					if (mDetail.fabuCount == null
							|| mDetail.fabuCount.equals(CON_ZERO)) {

					} else {
						mTvFaBuNum.setText(mDetail.fabuCount);
					}

					if (mDetail.pinglunCount == null
							|| mDetail.pinglunCount.equals(CON_ZERO)) {

					} else {
						mTvPingLunNum.setText(mDetail.pinglunCount);
					}

					// A vip value of "1" shows the badge. Likewise, a gender of "1" selects the
					// male icon and any other value selects the female one.
					if (mDetail.vip.equals("1")) {
						mIvIconVip.setVisibility(View.VISIBLE);
					} else {
						mIvIconVip.setVisibility(View.GONE);
					}

					if (mDetail.gender.equals("1")) {
						mIvFriendSex
						.setBackgroundResource(R.drawable.personal_male);
					} else {
						mIvFriendSex
						.setBackgroundResource(R.drawable.personal_female);
					}

					// The age is the device clock's year minus the first four characters of
					// birthday, read as a year; month and day are ignored. For example, a birth
					// year of 1990 with a current year of 2020 shows 30. A birthday shorter than
					// four characters leaves the age text unchanged.
					if (mDetail.birthday.length() >= 4) {
						String birthYear = mDetail.birthday.substring(0, 4);
						int BirthYear = Integer.parseInt(birthYear);
						SimpleDateFormat df = new SimpleDateFormat("yyyy");
						int CurrentYear = Integer.parseInt(df
								.format(new Date()));
						mTvfriendAge.setText((CurrentYear - BirthYear) + "");
					}

					// The label is mutual only when both isFollower and isFriend are "Y", and
					// following when only isFollower is "Y". Any other combination, including
					// isFriend "Y" alone, falls back to follow.
					if (mDetail.isFollower.equals("Y")
							&& mDetail.isFriend.equals("Y")) {
						isFocusFlag = "已相互关注";
						mbtnFocus
						.setBackgroundResource(R.drawable.friend_detail_exfocused);
					} else if (mDetail.isFollower.equals("Y")) {
						isFocusFlag = "已关注";
						mbtnFocus
						.setBackgroundResource(R.drawable.friend_detail_focused);
					} else {
						isFocusFlag = "加关注";
						mbtnFocus
						.setBackgroundResource(R.drawable.friend_detail_addfocus);
					}

				}
				break;
			// A successful add always moves the button to the following state, never to mutual,
			// whatever the other side's state is.
			case MSG_FOCUS_ADD_END:
				mbtnFocus
				.setBackgroundResource(R.drawable.friend_detail_focused);
				isFocusFlag = "已关注";
				break;
			case MSG_FOCUS_DEL_END:
				mbtnFocus
				.setBackgroundResource(R.drawable.friend_detail_addfocus);
				isFocusFlag = "加关注";
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initialView must run first: it sets friendId from the intent and finds the loading view,
		// and initialData uses both.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_detail);
		initialView();
		initialData();

	}

	private void initialData() {

		// The bar stays visible until mHandler handles any message.
		loading.setVisibility(View.VISIBLE);
		UpdateThread thread = new UpdateThread(friendId);
		thread.start();
	}

	private void initialView() {

		mIvIconVip = (ImageView) findViewById(R.id.iv_friend_info_vip_icon);
		mbtnFocus = (Button) findViewById(R.id.btn_friend_info_focus);
		mbtnMsg = (Button) findViewById(R.id.btn_friend_info_chat);
		mbtnFocus.setOnClickListener(this);
		mbtnMsg.setOnClickListener(this);
		loading = (LinearLayout) findViewById(R.id.ll_loading); // 等待条
		// Reads the extras friend_uuid, name and figure; the title shows the name followed by "
		// 的资料" (profile).
		friendId = getIntent().getStringExtra("friend_uuid");
		name = getIntent().getStringExtra("name");
		String figure = getIntent().getStringExtra("figure");
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setText(name + " 的资料");
		findViewById(R.id.btn_back).setOnClickListener(this); // 返回键
		findViewById(R.id.rl_friend_detail_renling).setOnClickListener(this);
		findViewById(R.id.rl_friend_detail_gongqiu).setOnClickListener(this);
		findViewById(R.id.rl_friend_detail_fabu).setOnClickListener(this);
		findViewById(R.id.rl_friend_detail_pinglun).setOnClickListener(this);

		mTvRenLingNum = (TextView) findViewById(R.id.tv_friend_detail_renling_num);
		mTvGongQiuNum = (TextView) findViewById(R.id.tv_friend_detail_require_num);
		mTvFaBuNum = (TextView) findViewById(R.id.tv_friend_detail_fabu_num);
		mTvPingLunNum = (TextView) findViewById(R.id.tv_friend_detail_pinglun_num);

		mIvfriendLogo = (ImageView) findViewById(R.id.iv_friend_info_figure);
		mIvFriendSex = (ImageView) findViewById(R.id.iv_friend_info_sex);
		mTvfriendName = (TextView) findViewById(R.id.tv_friend_info_name);
		mTvfriendAge = (TextView) findViewById(R.id.tv_friend_info_age);

		mTvfriendName.setText(name);
		// The avatar is loaded from the intent's figure value, not from the fetched detail.
		NetImageLoader.displayImage(figure, mIvfriendLogo);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_friend_info_focus:

			// Only the follow and following labels start a request; the mutual label and the
			// initial empty label do nothing.
			if (isFocusFlag.equals("加关注")) {
				AddFocusThread thread = new AddFocusThread(friendId);
				thread.start();
			} else if (isFocusFlag.equals("已关注")) {
				DelFriendThread delThread = new DelFriendThread(friendId);
				delThread.start();
			}

			break;

		case R.id.btn_friend_info_chat:

			// Passes the name under the key friend_name, which differs from the incoming key
			// "name".
			Intent intent = new Intent(mContext, MessageActivity.class);
			intent.putExtra("friend_uuid", friendId);
			intent.putExtra("friend_name", name);
			mContext.startActivity(intent);
			break;
		// The four rows each open MyTheme with type 1000 and the friend's id; they differ only in
		// the forumId extra.
		case R.id.rl_friend_detail_renling:
			Intent intent1 = new Intent(mContext, MyTheme.class);
			intent1.putExtra("extra_mytheme_type", 1000);
			intent1.putExtra("forumId", 69);
			intent1.putExtra("friend_uuid", friendId);
			startActivity(intent1);

			break;

		case R.id.rl_friend_detail_gongqiu:
			Intent intent2 = new Intent(mContext, MyTheme.class);
			intent2.putExtra("extra_mytheme_type", 1000);
			intent2.putExtra("forumId", 58);
			intent2.putExtra("friend_uuid", friendId);
			startActivity(intent2);

			break;

		case R.id.rl_friend_detail_fabu:
			Intent intent3 = new Intent(mContext, MyTheme.class);
			intent3.putExtra("extra_mytheme_type", 1000);
			intent3.putExtra("forumId", 42);
			intent3.putExtra("friend_uuid", friendId);
			startActivity(intent3);

			break;

		case R.id.rl_friend_detail_pinglun:
			Intent intent4 = new Intent(mContext, MyTheme.class);
			intent4.putExtra("extra_mytheme_type", 1000);
			intent4.putExtra("forumId", "0");
			intent4.putExtra("friend_uuid", friendId);
			startActivity(intent4);

			break;

		default:
			break;
		}
	}

	/**
	 * Fetches the friend's details off the UI thread and hands a FriendDetail to mHandler with
	 * MSG_REFRESH_END. A transport error or a non-zero ErrCode shows a toast and sends an empty
	 * MSG_REFRESH_END, which only hides the loading bar.
	 */
	class UpdateThread extends Thread {

		/**
		 * The id is captured at construction, so run() does not read the activity's fields.
		 */
		private String friend_uuid = null;
		private String pageNo = "0";

		public UpdateThread(String friend_uuid) {
			this.friend_uuid = friend_uuid;

		}

		@Override
		public void run() {
			// The detail starts empty. If ErrCode is 0 but there is no "item" key, or parsing
			// throws partway through, the detail is still sent with only the fields filled so far.
			FriendDetail detail = new FriendDetail();

			BaseParserResult res = Transport.getInstance()
					.getUserFrindsDetails(friend_uuid);
			// A negative code means the request itself failed; otherwise data holds the server
			// JSON, whose ErrCode and ErrMsg are checked next.
			if (res.code < 0) { // 发生错误
				Utility.showToast(mContext, "发生错误：" + res.message);
				mHandler.sendEmptyMessage(MSG_REFRESH_END);
			} else {
				try {
					JSONObject jObject = res.data;

					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode == 0) { // 成功后的
						if (jObject.has("item")) {
							// With org.json, getString returns a nested object's text form, so
							// re-parsing it works whether item arrives as an object or as a
							// JSON-encoded string.
							String jsonItem = jObject.getString("item");
							JSONObject json = new JSONObject(jsonItem);
							detail.birthday = json.getString("birthday");
							detail.nickname = json.getString("nickname");
							detail.friendCount = json.getString("friendCount");
							detail.isFollower = json.getString("isFollower");
							detail.friendId = json.getString("friendId");
							detail.isFriend = json.getString("isFriend");
							detail.level = json.getString("level");
							detail.figure = json.getString("figure");
							detail.gender = json.getString("gender");
							detail.storeCount = json.getString("storeCount");
							detail.signature = json.getString("signature");
							detail.vip = json.getString("vip");
							// The server keys powerStationCount, demandCount, issueCount and
							// commentCount fill the four counts shown in the renling, gongqiu,
							// fabu and pinglun rows.
							detail.renlingCount = json
									.getString("powerStationCount");
							detail.gongqiuCount = json
									.getString("demandCount");
							detail.fabuCount = json.getString("issueCount");
							detail.pinglunCount = json
									.getString("commentCount");

						}
					} else {
						Utility.showToast(mContext, "获取失败：" + errCode + ", "
								+ errMsg);
						mHandler.sendEmptyMessage(MSG_REFRESH_END);
						return;
					}

				} catch (Exception e) {
					// The catch does not return, so execution falls through and sends the partly
					// filled detail as a normal refresh.
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}

				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = detail;
				mHandler.sendMessage(msg);

			}
		}

	}

	/**
	 * Sends the add-friend request for the id captured at construction. Only ErrCode 0 updates the
	 * button through MSG_FOCUS_ADD_END. Any other code only shows a toast saying the follow awaits
	 * confirmation.
	 */
	class AddFocusThread extends Thread {
		private String friendId = null;

		public AddFocusThread(String friendid) {
			friendId = friendid;
		}

		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().addFriend(friendId);
			// A transport error only shows a toast; no message is sent, so the button and
			// isFocusFlag stay as they were.
			if (res.code < 0) { // 发生错误
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");

					// Any non-zero ErrCode is reported as a follow pending confirmation rather
					// than as a failure, and the button is not updated.
					if (errCode != 0) { // 失败的情况;

						Utility.showToast(mContext, "您已关注对方，待对方确认后就可以成为好友啦");
					} else {
						Utility.showToast(mContext, "关注成功");
						Message msg = new Message();

						msg.what = MSG_FOCUS_ADD_END;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "异常：" + e.getMessage());
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Sends the delete request for the captured id. Only ErrCode 0 posts MSG_FOCUS_DEL_END.
	 * Failures show a toast and leave the button unchanged.
	 */
	class DelFriendThread extends Thread {
		private String friendId = null;

		public DelFriendThread(String friendid) {
			friendId = friendid;
		}

		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().delFriend(friendId);
			// Same pattern as the add thread: a transport error or an exception shows a toast and
			// sends nothing to mHandler.
			if (res.code < 0) { // 发生错误
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");

					if (errCode != 0) { // 失败的情况;

						Utility.showToast(mContext, "删除好友失败");
					} else {
						Utility.showToast(mContext, "删除好友成功");
						Message msg = new Message();

						msg.what = MSG_FOCUS_DEL_END;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "异常：" + e.getMessage());
					e.printStackTrace();
				}
			}

		}
	}
}
