/*
 * Shows a chat with one contact. It reads the contact's id, name and avatar from the launching
 * intent, fetches the message history on a background UpdateThread and sends new text on an
 * AddMsgThread. Both threads report back only through mHandler, which runs on the main thread,
 * hides the loading view and updates the shared mList that the adapter displays. A refresh
 * replaces mList wholesale, while a successful send appends a locally built Contact, so the sent
 * message appears without a refetch.
 */
package com.alritia.solareb.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.MessageListAdapter;
import com.alritia.solareb.bean.Contact;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.MyListView;
import com.alritia.solareb.util.ClickTimeSpanUtil;
import com.alritia.solareb.util.OthersHelper;
import com.alritia.solareb.util.Utility;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared across every instance and can be read from other classes without a
	 * reference to this activity; each initialData call overwrites it with the intent's "figure"
	 * extra.
	 */
	public static String duiFangFigure = null;// 对方头像

	private Context mContext = this;
	private TextView mTvTitle = null;
	private EditText contentEt;
	private MyListView messageLv;
	private LinearLayout loading;
	private MessageListAdapter adapter;
	private boolean sendFlag = true;
	private String friend_uuid;
	private final int MSG_REFRESH_END = 1;
	private final int MSG_ADD_MSG = 2;
	/**
	 * Handed to the adapter through setData; swapped for the fetched list on refresh and appended
	 * to on each successful send, both inside mHandler on the main thread.
	 */
	private LinkedList<Contact> mList = new LinkedList<Contact>();
	private User user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		GlobalConfig.getInstance();
		// The handler reads user.userId, nickname and figure from this object when it appends a
		// sent message.
		user = GlobalConfig.user;
		// initialView must run first, because initialData writes to mTvTitle and loading, which
		// are looked up there.
		initialView();
		initialData();
	}

	private void initialData() {
		friend_uuid = getIntent().getStringExtra("friend_uuid");
		String friendName = getIntent().getStringExtra("friend_name");
		duiFangFigure = getIntent().getStringExtra("figure");
		mTvTitle.setText(friendName);
		// Stays visible until the thread posts a message; every path of UpdateThread.run that
		// finishes normally posts one.
		loading.setVisibility(View.VISIBLE);
		UpdateThread thread = new UpdateThread(friend_uuid);
		thread.start();
	}

	public void initialView() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		findViewById(R.id.btn_message_send).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		contentEt = (EditText) findViewById(R.id.et_message_send);
		friend_uuid = getIntent().getStringExtra("friend_uuid");
		messageLv = (MyListView) findViewById(R.id.lv_message_list);
		// Keeps the list scrolled to the newest row whenever the data changes, so an appended
		// message comes into view.
		messageLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter = new MessageListAdapter(this);
		messageLv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_message_send:
			// 提交一条信息
			if (!ClickTimeSpanUtil.isFastDoubleClick()) {
				String message = contentEt.getText().toString().trim();
				loading.setVisibility(View.VISIBLE);
				// The attachment list is passed as an empty string, so only text is sent from
				// here.
				AddMsgThread addMsgThread = new AddMsgThread(friend_uuid,
						message, "");
				addMsgThread.start();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Runs on the thread that created it, the main thread here, so views and mList are touched
	 * only there. Every message, whatever its what value, first hides the loading view, and
	 * AddMsgThread relies on this by posting what 0, which matches no case.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_REFRESH_END:
				// A null obj, as posted on the error paths, leaves the current list on screen.
				if (msg.obj != null) {
					mList = (LinkedList<Contact>) msg.obj;
					adapter.setData(mList);
					adapter.notifyDataSetChanged();
				}

				break;
			case MSG_ADD_MSG:
				String message = (String) msg.obj;
				String time = OthersHelper.getDateTimeString();
				// Built from the current user and the device clock, not from the server's reply,
				// so the shown time is the local one.
				Contact contact = new Contact(user.userId, user.nickname,
						user.figure, "", "", "", "", message, "", time, "", "");
				mList.addLast(contact);
				contentEt.setText("");
				adapter.setData(mList);
				adapter.notifyDataSetChanged();
			default:
				break;
			}

		}

	};
	class UpdateThread extends Thread {
		private String friend_uuid = null;
		/**
		 * Always "0", so only the first page the server returns is loaded.
		 */
		private String pageNo = "0";

		public UpdateThread(String friend_uuid) {
			this.friend_uuid = friend_uuid;
		}

		@Override
		public void run() {
			LinkedList<Contact> listTemp = new LinkedList<Contact>();
			BaseParserResult res = Transport.getInstance().getUserMessages(
					pageNo, friend_uuid);
			// A negative code means the request itself failed, and res.data is not read then.
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
				mHandler.sendEmptyMessage(MSG_REFRESH_END);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode == 0) {

						if (jObject.has("list")) {
							Object listObj = jObject.get("list");
							// The server reports no messages as a literal null. The thread posts
							// an empty message so the loading view is hidden, then returns.
							if (listObj.toString().equals("null")) {
								// 说明信息为空
								mHandler.sendEmptyMessage(MSG_REFRESH_END);
								return;
							}
							// The value is reparsed from its string form, so this works whether
							// get returned a JSONArray or a string holding one.
							JSONArray jArray = new JSONArray(
									listObj.toString());
							for (int i = 0; i < jArray.length(); i++) {
								Contact bean = new Contact();
								JSONObject item = jArray.getJSONObject(i);
								bean.fromUserId = item.getString("fromUserId");
								bean.fromNickname = item
										.getString("fromNickname");
								bean.fromFigure = item.getString("fromFigure");
								bean.toUserId = item.getString("toUserId");
								bean.toNickname = item.getString("toNickname");
								bean.toFigure = item.getString("toFigure");
								bean.messageId = item.getString("messageId");
								bean.message = item.getString("message");
								bean.attachList = item.getString("attachList");
								bean.createTime = item.getString("createTime");
								bean.num = item.getString("num");
								bean.isnew = item.getString("isnew");
								listTemp.add(bean);
							}

						}
					} else {
						// An empty message is posted on this path too, so the loading view is
						// hidden and the list stays as it was.
						Utility.showToast(mContext, "获取失败：" + errCode + ", "
								+ errMsg);
						mHandler.sendEmptyMessage(MSG_REFRESH_END);
						return;
					}
				} catch (Exception e) {
					// After a parse error the loop stops, and the rows parsed so far are still
					// posted below, replacing the shown list.
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}

				// Reached on success and after a caught exception; if the reply had no "list" key,
				// listTemp is empty and the shown list is cleared.
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = listTemp;
				mHandler.sendMessage(msg);
			}
		}

	}

	// 发送消息
	class AddMsgThread extends Thread {
		private String friend_uuid = null;
		private String message = null;
		private String attahList = null;

		public AddMsgThread(String friend_uuid, String message, String attahList) {
			this.friend_uuid = friend_uuid;
			this.message = message;
			this.attahList = attahList;
		}

		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().addMessageInfo(
					message, friend_uuid, attahList);
			// Posted before the result is checked, so the loading view is hidden whether or not
			// the send worked.
			mHandler.sendEmptyMessage(0);
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode == 0) {
						Message msg = new Message();
						msg.what = MSG_ADD_MSG;
						// The text that was sent, not a server echo, is what the handler appends.
						msg.obj = message;
						mHandler.sendMessage(msg);
					} else
						Utility.showToast(mContext, "获取失败：" + errCode + ", "
								+ errMsg);
				} catch (Exception e) {
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}

			}
		}

	}
}
