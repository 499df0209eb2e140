/*
 * Shows the current user's conversation list and keeps it in step with the server. Each resume
 * starts an UpdateThread that fetches a page through Transport.getUserMessages and parses the JSON
 * "list" into Contact beans. It posts them to mHandler, which swaps them into the
 * ContactListAdapter on the handler's looper. A long press asks for confirmation, then a
 * DelFriendThread calls delMsgUser and, on ErrCode 0, posts the row index back so the handler
 * drops that row. A tap opens MessageActivity for the other party of the conversation.
 */
package com.alritia.solareb.activitys;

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
import com.alritia.solareb.app.fragment.BaseFragment;
import com.alritia.solareb.bean.Contact;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class XiaoXiFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Page counter, static, so every instance shares it; initDatas resets it to 0 and the
	 * post-increment passes 0 to the thread while leaving 1 for a later getListData call.
	 */
	private static int pageNo = 0;

	private Activity mContext = null;
	private LinkedList<Contact> mList = new LinkedList<Contact>();

	private LinearLayout loading;
	private ListView contactLv;
	private ContactListAdapter adapter;

	private boolean isInLoadingData = false;
	/**
	 * Sent by UpdateThread: obj holds the new LinkedList, or is null when the fetch failed.
	 */
	private final int MSG_REFRESH_END = 1;

	private UpdateThread mThread = null;

	/**
	 * Sent by DelFriendThread after a successful delete; arg1 holds the list index to remove.
	 */
	private final int MSG_LIST_FRIENDS_MSG = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cached so the worker threads and the dialog can build toasts and intents without calling
		// getActivity again.
		mContext = getActivity();
		View view = inflater.inflate(R.layout.message_fragment, null);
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
		// Reloads from page 0 on every resume, so the list is refreshed when the user comes back
		// from a chat.
		initDatas();
	}

	private void getListData() {
		loading.setVisibility(View.VISIBLE);
		// Passes the current page and advances the counter, so consecutive calls request 1, 2, 3
		// after initDatas.
		mThread = new UpdateThread(pageNo++);
		mThread.start();
	}

	private void initDatas() {
		pageNo = 0;
		loading.setVisibility(View.VISIBLE);
		mThread = new UpdateThread(pageNo++);
		mThread.start();
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the fragment; all changes to mList and the adapter happen here, not on the worker threads.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Hidden for every message, including a refresh with a null obj, so a failed fetch
			// still clears the spinner.
			loading.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_REFRESH_END:
				if(msg.obj != null) {
					isInLoadingData = false;
					// The adapter's setData keeps this same reference, so the fragment and the
					// adapter then share one list object.
					mList = (LinkedList<Contact>) msg.obj;
					adapter.setData(mList);
					adapter.notifyDataSetChanged();
				}
				break;
			case MSG_LIST_FRIENDS_MSG:
				// Removes by index using the position captured when the dialog was opened.
				mList.remove(msg.arg1);
				adapter.setData(mList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext, MessageActivity.class);
		// Starts from the sender side; the check below switches to the receiver side when the
		// current user sent the message, so the extras always describe the partner.
		String friend_uuid = mList.get(position).getFromUserId();
		// The nickname and avatar come from the partner's side of the message.
		String nickname = mList.get(position).fromNickname;
		String figure = mList.get(position).fromFigure;
		if (GlobalConfig.getInstance().user.userId.equals(mList.get(position)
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
		// Resolves the partner id the same way as onItemClick.
		String friend_uuid = mList.get(position).getFromUserId();
		String nickname = mList.get(position).getToNickname();
		if (GlobalConfig.getInstance().user.userId.equals(mList.get(position)
				.getFromUserId())) {
			friend_uuid = mList.get(position).getToUserId();
		}
		showDelFriendDialog(friend_uuid, position);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/**
	 * Only the positive button starts the network delete; the negative button just closes the
	 * dialog.
	 */
	private void showDelFriendDialog(String friend, int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定删除该好友的聊天?");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DelFriendThread delThread = new DelFriendThread(friend, pos);
				delThread.start();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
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

		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().delMsgUser(friendId);
			// A negative code is a transport failure; the list is left unchanged and no message is
			// posted.
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {

				try {
					JSONObject jObject = res.data;
					// getInt throws if "ErrCode" is absent; the catch below turns that into a
					// toast.
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "删除聊天失败");
					} else {
						Utility.showToast(mContext, "删除聊天成功");
						Message msg = new Message();
						msg.arg1 = pos;
						msg.what = MSG_LIST_FRIENDS_MSG;
						mHandler.sendMessage(msg);

					}

				} catch (Exception e) {
					Utility.showToast(mContext, "异常：" + e.getMessage());
					e.printStackTrace();
				}
			}

		}
	}

	class UpdateThread extends Thread {

		private int mCount = 0;

		public UpdateThread(int count) {
			mCount = count;
		}

		@Override
		public void run() {
			LinkedList<Contact> listTemp = new LinkedList<Contact>();

			// The page number is sent as its decimal string, for example "0" for the first page.
			BaseParserResult res = Transport.getInstance().getUserMessages(
					mCount + "");
			// On a transport failure an empty result is posted, so the spinner is hidden and the
			// current list stays.
			if (res.code >= 0) {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode + ", "
								+ errMsg);
						// Posts an empty result, so the spinner is hidden after a server-side
						// error and the current list stays.
						mHandler.sendEmptyMessage(MSG_REFRESH_END);
						return;
					} else if (jObject.has("list")) {
						String listObj = jObject.get("list").toString();

						JSONArray jArray = new JSONArray(listObj);
						for (int i = 0; i < jArray.length(); i++) {
							Contact bean = new Contact();
							JSONObject item = jArray.getJSONObject(i);
							// getString throws on any missing key, which stops the loop; items
							// already added are still posted below.
							bean.fromUserId = item.getString("fromUserId");
							bean.fromNickname = item.getString("fromNickname");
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

				} catch (Exception e) {
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				// Posted after the try/catch, so a parse error still delivers whatever was parsed
				// before it.
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = listTemp;
				mHandler.sendMessage(msg);
			} else {
				Utility.showToast(mContext, "发生错误：" + res.message);
				mHandler.sendEmptyMessage(MSG_REFRESH_END);
			}

		}
	}

}
