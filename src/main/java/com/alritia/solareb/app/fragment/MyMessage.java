/*
 * Lists the user's message conversations and lets them open or delete one. onResume calls
 * initDatas, which starts an UpdateThread. The thread fetches a page, parses each entry into a
 * Contact and posts the list to mHandler, which hides the loading view and replaces mList and the
 * adapter data. Tapping a row opens a chat with the other party. A long press asks for
 * confirmation and starts DelFriendThread, whose success message makes the handler remove that
 * position. mList changes only in the handler, and the click handlers index into it by position.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.ContactListAdapter;
import com.alritia.solareb.app.MessageActivity;
import com.alritia.solareb.bean.Contact;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessage extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Static, so it is shared by every instance of the fragment. Each fetch uses the current value
	 * and then increments it, so initDatas requests page 0 and leaves the counter at 1.
	 */
	private static int pageNo = 0;

	private ContactListAdapter adapter;

	private ListView contactLv;
	private LinearLayout loading;
	private Activity mContext = null;

	private LinkedList<Contact> mList = new LinkedList<Contact>();

	private boolean isInLoadingData = false;

	private final int MSG_REFRESH_END = 1;

	private UpdateThread mThread = null;
	private final int MSG_LIST_FRIENDS_MSG = 2;

	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message hides the loading indicator first, success or failure.
			loading.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_REFRESH_END: 
				
					// The transport-failure path sends an empty message, so obj is null. Only a
					// non-null list replaces mList, so the old rows stay visible.
					if (msg.obj != null) {
						isInLoadingData = false;
						mList = (LinkedList<Contact>) msg.obj;
						adapter.setData(mList);
						adapter.notifyDataSetChanged();
					}
				
				break;
			case MSG_LIST_FRIENDS_MSG: 
			{
				// remove(int) removes by index the position that was captured when the row was
				// long-pressed.
				mList.remove(msg.arg1);
				adapter.setData(mList);
				adapter.notifyDataSetChanged();
			}
				break;
			default:
				break;

			}
		}
	};

	class UpdateThread extends Thread {
		private int mCount = 0;

		public UpdateThread(int count) {
			mCount = count;
		}

		public void run() {
			LinkedList<Contact> listTemp = new LinkedList<Contact>();
			// The page number is sent as a decimal string.
			BaseParserResult res = Transport.getInstance().getUserMessages(mCount + "");
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误："
						+ res.message);
				mHandler.sendEmptyMessage(MSG_REFRESH_END);
			} else {

				try {
					JSONObject jObject = res.data;
					int errCode = -1;
					String errMsg = "";
					errCode = jObject.getInt("ErrCode");
					errMsg = jObject.getString("ErrMsg");
					if (errCode == 0) {

						// With ErrCode 0 but no "list" key, an empty list is posted, and it
						// replaces mList and clears the view.
						if (jObject.has("list")) {
							Object listObj = jObject.get("list");
							// The value is serialised and parsed again as a new JSONArray, so it
							// must be an array or that array's text form.
							String lstStr = listObj.toString();

							JSONArray jArray = new JSONArray(lstStr);
							int i = 0;
							while (i < jArray.length()) {
								Contact bean = new Contact();
								JSONObject item = jArray.getJSONObject(i);
								// Every field is read with getString, so a missing key throws. The
								// catch below falls through, and the contacts parsed before the
								// failure are still posted.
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
								i++;
							}

						}
					} else {
						Utility.showToast(
								mContext,
								"获取失败：" + errCode + ", "
										+ errMsg);
						// A server error posts an empty result, which hides the loading indicator
						// and leaves the current list unchanged.
						mHandler.sendEmptyMessage(MSG_REFRESH_END);
						return;
					}

				} catch (Exception e) {
					Utility.showToast(mContext,
							"获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				// Reached after success or after an exception; listTemp holds whatever was parsed.
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = listTemp;
				mHandler.sendMessage(msg);

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.fragment_message, null);
		loading = (LinearLayout) view.findViewById(R.id.ll_loading);
		contactLv = (ListView) view.findViewById(R.id.lv_contact_list);
		contactLv.setOnItemClickListener(this);
		contactLv.setOnItemLongClickListener(this);
		adapter = new ContactListAdapter(mContext);
		contactLv.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		initDatas();
	}

	private void getListData() {
		loading.setVisibility(View.VISIBLE);
		// Paging continues from the shared counter, so after initDatas this requests page 1.
		mThread = new UpdateThread(pageNo++);
		mThread.start();
	}

	private void initDatas() {
		pageNo = 0;
		loading.setVisibility(View.VISIBLE);
		mThread = new UpdateThread(pageNo++);
		mThread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Intent intent = new Intent(mContext, MessageActivity.class);
		// A conversation row may show the current user as sender. In that case the recipient is
		// the other party, and the to fields replace the from fields.
		String friend_uuid = mList.get(position).getFromUserId();
		String nickname = mList.get(position).fromNickname;
		String figure = mList.get(position).fromFigure;
		GlobalConfig.getInstance();
		if (GlobalConfig.user.userId.equals(mList.get(position)
				.getFromUserId())) {
			friend_uuid = mList.get(position).getToUserId();
			nickname = mList.get(position).getToNickname();
			figure = mList.get(position).getToFigure();
		}
		intent.putExtra("friend_uuid", friend_uuid);
		intent.putExtra("friend_name", nickname);
		intent.putExtra("figure", figure);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		String friend_uuid = mList.get(position).getFromUserId();
		String nickname = mList.get(position).getToNickname();
		GlobalConfig.getInstance();
		if (GlobalConfig.user.userId.equals(mList.get(position)
				.getFromUserId())) {
			// The dialog receives the other party's id, chosen the same way as on a tap.
			friend_uuid = mList.get(position).getToUserId();
		}

		showDelFriendDialog(friend_uuid, position);
		return true;
	}

	private void showDelFriendDialog(final String friend, final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定删除该好友的聊天?");

		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// Deletion runs on a new thread after confirmation, with no loading
						// indicator.
						DelFriendThread delThread = new DelFriendThread(
								friend, pos);
						delThread.start();
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	class DelFriendThread extends Thread {
		private String friendId = null;
		private int pos;

		public DelFriendThread(String friendid, int position) {
			friendId = friendid;
			pos = position;
		}

		public void run() {
			BaseParserResult res = Transport.getInstance().delMsgUser(friendId);
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误："
						+ res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode =-1;

					String errMsg = "";
					errCode = jObject.getInt("ErrCode");
					errMsg = jObject.getString("ErrMsg");
					// Only on success is the position sent as arg1 for removal. A failure or an
					// exception leaves mList unchanged.
					if (errCode == 0) {
						Utility.showToast(
								mContext,
								"删除聊天成功");
						Message msg = new Message();
						msg.arg1 = pos;
						msg.what = MSG_LIST_FRIENDS_MSG;
						mHandler.sendMessage(msg);
						return;
					} else {
						Utility.showToast(mContext,
								"删除聊天失败");
					}

				} catch (Exception e) {
					Utility.showToast(mContext,
							"异常：" + e.getMessage());
					e.printStackTrace();
				}

			}
		}
	}
}
