/*
 * Shows three people lists for the user (friends, fans and followed) as tabs, each with its own
 * ListView and adapter, plus a header on the friends list that opens the contacts list or posts QQ
 * and WeChat invites through the Umeng share service. A tab click sets the static friendStatus and
 * starts a background thread. That thread calls Transport, parses the JSON reply into FriendBean
 * objects and posts the list to mHandler. The handler applies a result only when its tab code
 * still equals friendStatus. Deleting a friend follows the same path: a confirm dialog, a
 * DelFriendThread, then a MSG_LIST_FRIENDS message.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.alritia.solareb.app.FriendDetailActivity;
import com.alritia.solareb.app.PhoneNoListActivity;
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

public class Friends extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener {
	/**
	 * The tab codes CODE_FOCUSON 0, CODE_FANS 1 and CODE_FRIENDS 2 are also the list type sent to
	 * the server and the msg.arg1 of load results.
	 */
	private static final int CODE_FANS = 1;
	private FrameLayout frameList01,frameList02;
	private RelativeLayout frameList03;
	private TextView textView01, textView02,textView03;
	private ListView listView01, listView02,listView03;
 
	private FriendListAdapter adapter01;
	private FansListAdapter adapter02;
	private FocusOnListAdapter adapter03;
	/**
	 * Holds the last result the handler accepted, for whichever tab was current; the fans and
	 * followed removal messages index into it.
	 */
	private ArrayList<FriendBean> list;
	/**
	 * Holds the friends tab data only; item clicks and long clicks map list positions onto it.
	 */
	private ArrayList<FriendBean> friendsList;
	
	private Activity mContext = null;
	private UpdateThread mThread = null;
	private UpdateThreadFocus mThreadFocus = null;
	private static final int CODE_FOCUSON = 0;
	private static final int CODE_FRIENDS = 2;
	/**
	 * Message codes 99 to 101 stay clear of MSG_REFRESH_END (1), so all four can share one switch
	 * in mHandler.
	 */
	public static final int MSG_LIST_FRIENDS = 99;
	public static final int MSG_LIST_FANS = 100;
	public static final int MSG_LIST_FOCUS = 101;
	/**
	 * Static; onCreateView sets it back to the friends tab. It is also sent to the server as the
	 * list type, e.g. CODE_FRIENDS becomes "2".
	 */
	private static int friendStatus = CODE_FRIENDS;
	private final int MSG_REFRESH_END = 1;
	
	private EditText etInputMsg = null;
	private UMSocialService controller;
	
	/**
	 * Link placed in both the WeChat and the QQ invite content.
	 */
	String targetUrl = "http://app.sunstore.example";
	
	UMImage umImage = null;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// Must happen before the first UpdateThread is built below, because that thread copies
		// friendStatus when it is constructed.
		friendStatus = CODE_FRIENDS;
		View view = inflater.inflate(R.layout.fragment_yun_friends, null);
		textView01 = (TextView) view.findViewById(R.id.tv_friends);
		textView02 = (TextView) view.findViewById(R.id.tv_fans);
		textView03 = (TextView)view.findViewById(R.id.tv_focuson);
		textView01.setOnClickListener(this);
		textView02.setOnClickListener(this);
		textView03.setOnClickListener(this);
		
		frameList01 = (FrameLayout) view.findViewById(R.id.fl_tab01);
		frameList02 = (FrameLayout) view.findViewById(R.id.fl_tab02);
		// Only the friends tab is visible at first, matching the friends load started below.
		frameList02.setVisibility(FrameLayout.GONE);
		frameList03 =(RelativeLayout)view.findViewById(R.id.fl_tab03);
		frameList03.setVisibility(FrameLayout.GONE);
		
		listView01 = (ListView) view.findViewById(R.id.lv_goods01);
		listView01.setOnItemLongClickListener(this);
		listView01.setOnItemClickListener(this);
		View viewHead01 = inflater.inflate(R.layout.friend_head_view,null);
		
		RelativeLayout rlTongXunLu = (RelativeLayout)viewHead01.findViewById(R.id.rl_tongxunlu);
		RelativeLayout rlQQ = (RelativeLayout)viewHead01.findViewById(R.id.rl_qq);
		RelativeLayout rlWechat = (RelativeLayout)viewHead01.findViewById(R.id.rl_wechat);
		
		
		rlTongXunLu.setOnClickListener(this);
		rlQQ.setOnClickListener(this);
		rlWechat.setOnClickListener(this);
		
		etInputMsg = (EditText)view.findViewById(R.id.et_input_search);
		view.findViewById(R.id.btn_input_search).setOnClickListener(this);
		
		// The header is added before setAdapter, which older ListView versions require; it takes
		// position 0, so every friend row is shifted by one.
		listView01.addHeaderView(viewHead01);
		listView02 = (ListView) view.findViewById(R.id.lv_goods02);
		listView03 = (ListView)view.findViewById(R.id.lv_goods03);
		

		adapter01 = new FriendListAdapter(mContext);
		listView01.setAdapter(adapter01);
		
		// The fans and followed adapters are given mHandler; the handler's MSG_LIST_FANS and
		// MSG_LIST_FOCUS cases remove item msg.arg1 from list.
		adapter02 = new FansListAdapter(mContext, this.mHandler);
		listView02.setAdapter(adapter02);
		
		adapter03 = new FocusOnListAdapter(mContext, this.mHandler);
		listView03.setAdapter(adapter03);
		
		// Initial load; its status is CODE_FRIENDS because friendStatus was reset above.
		mThread = new UpdateThread();
		mThread.start();
		
		initYouMengData();
		
		return view;
	}
	/**
	 * Registers the WeChat and QQ handlers with app ids and secrets from GlobalConfig, and gives
	 * each platform share content with the same title, summary, launcher icon and targetUrl;
	 * postShare in onClick then only picks the platform.
	 */
	private void initYouMengData(){
		
		controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
		String mShareTitle = getResources().getString(R.string.friend_invite_title);
		String mShareContent = getResources().getString(R.string.friend_invite_summary);
		umImage = new UMImage(mContext, R.drawable.ic_launcher);
		
		UMWXHandler wxHandler = new UMWXHandler(mContext,GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler.addToSocialSDK();
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		weixinContent.setShareContent(mShareContent);
		weixinContent.setTitle(mShareTitle);
		weixinContent.setTargetUrl(targetUrl);
		controller.setShareMedia(weixinContent);
		
		//QQ分享
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mContext, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
		qqSsoHandler.addToSocialSDK();
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(mShareContent);
		qqShareContent.setTitle(mShareTitle);
		qqShareContent.setShareImage(umImage);
		qqShareContent.setTargetUrl(targetUrl);
		controller.setShareMedia(qqShareContent);
		
	}

	/**
	 * Tab labels swap the pressed background, switch the visible list and start a load. Header
	 * rows open the contacts screen or post an invite. The search button loads followed-style
	 * results for a keyword.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_friends:
			textView01.setBackgroundResource(R.drawable.friends_friend_pressed);
			textView02.setBackgroundResource(R.drawable.friends_fans_normal);
			textView03.setBackgroundResource(R.drawable.friends_focuson_normal);
			frameList01.setVisibility(FrameLayout.VISIBLE);
			frameList02.setVisibility(FrameLayout.GONE);
			frameList03.setVisibility(FrameLayout.GONE);

			friendStatus = CODE_FRIENDS;
			// A new load starts unless one for this tab is still running; a click during that load
			// relies on it to fill the list.
			if(mThread!=null && (!mThread.isAlive() || mThread.status != friendStatus)){
				mThread = new UpdateThread();
				mThread.start();
			}
			break;
		case R.id.tv_fans:
			textView01.setBackgroundResource(R.drawable.friends_friend_normal);
			textView02.setBackgroundResource(R.drawable.friends_fans_pressed);
			textView03.setBackgroundResource(R.drawable.friends_focuson_normal);
			frameList01.setVisibility(FrameLayout.GONE);
			frameList02.setVisibility(FrameLayout.VISIBLE);
			frameList03.setVisibility(FrameLayout.GONE);
			
			friendStatus = CODE_FANS;
			// Same check as on the friends tab: switching from friends to fans while the friends
			// load runs starts a new thread, because that thread's status 2 differs from 1.
			if(mThread!=null && (!mThread.isAlive() || mThread.status != friendStatus)){
				mThread = new UpdateThread();
				mThread.start();
			}
			break;
		case R.id.tv_focuson:
			textView01.setBackgroundResource(R.drawable.friends_friend_normal);
			textView02.setBackgroundResource(R.drawable.friends_fans_normal);
			textView03.setBackgroundResource(R.drawable.friends_focuson_pressed);
			frameList01.setVisibility(FrameLayout.GONE);
			frameList02.setVisibility(FrameLayout.GONE);
			frameList03.setVisibility(FrameLayout.VISIBLE);
			
			// The followed tab always starts a fresh empty-keyword search, even while one is
			// running. The result is checked against friendStatus only when mHandler processes it,
			// after this click has returned, so setting friendStatus after start() still lets it
			// through.
			mThreadFocus = new UpdateThreadFocus("");
			mThreadFocus.start();
			friendStatus = CODE_FOCUSON;
			break;
		case R.id.btn_input_search:
			// Whitespace-only input trims to empty and starts no search. Results reach adapter03
			// only while friendStatus stays CODE_FOCUSON; this case does not change the visible
			// tab.
			String key = etInputMsg.getText().toString().trim();
			if(key.length()>0){
				friendStatus = CODE_FOCUSON;
				mThreadFocus = new UpdateThreadFocus(key);
				mThreadFocus.start();
			}
			break;
			
		case R.id.rl_tongxunlu:
			Intent intent = new Intent(mContext, PhoneNoListActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_qq:
			// The share content was set per platform in initYouMengData; both listener callbacks
			// are empty, so the outcome of the share is not reported.
			controller.postShare(mContext, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA arg0, int arg1,
						SocializeEntity arg2) {
				}
			});
			break;
		case R.id.rl_wechat:
			
			controller.postShare(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA arg0, int arg1,
						SocializeEntity arg2) {
				}
			});
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header view added to listView01, so friendsList index is position - 1;
		// e.g. the first friend row arrives as 1 and maps to friendsList.get(0).
		if(position==0){
			// Returning false leaves a long press on the header unhandled; returning true marks a
			// friend row's long press as consumed.
			return false;
		}
		showDelFriendDialog(friendsList.get(position-1).friendId,position-1);
		return true;
	}
	/**
	 * Confirming starts DelFriendThread with the friend's id and list index; the list itself
	 * changes only later, when the server reply reaches mHandler.
	 */
	private void showDelFriendDialog(final String friend,final int pos){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定删除该好友吗？");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				DelFriendThread delThread = new DelFriendThread(friend, pos);
				delThread.start();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		Dialog d = builder.create();
		d.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext, FriendDetailActivity.class);
		// The intent is built before the header check, but nothing is started for position 0.
		if(position==0){
			return;
		}
		// FriendDetailActivity receives the friend's id, nickname and figure under the keys
		// friend_uuid, name and figure.
		intent.putExtra("friend_uuid", friendsList.get(position-1).friendId);
		intent.putExtra("name", friendsList.get(position-1).nickname);
		intent.putExtra("figure", friendsList.get(position-1).figure);
		mContext.startActivity(intent);
	}
	
	class DelFriendThread extends Thread{
		private String friendId=null;
		private int pos;
		/**
		 * pos is the index in friendsList to remove once the server confirms the delete.
		 */
		public DelFriendThread(String friendid,int position){
			friendId = friendid;
			pos = position;
		}
		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().delFriend(friendId);
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" +res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "删除好友失败");
					} else {
						Utility.showToast(mContext, "删除好友成功");
						Message msg = new Message();
						msg.arg1 = pos;
						msg.obj = friendId;
						msg.what = MSG_LIST_FRIENDS;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utility.showToast(mContext,"异常：" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
	}
	
	class UpdateThread extends Thread {
		// friendStatus is read when the thread is created, not when it runs.
		private final int status = friendStatus;
		public void run() {
			// A fresh local list is filled here; the shared field changes only when the handler
			// receives it.
			ArrayList<FriendBean> list = new ArrayList<FriendBean>();
			// For example, a fans load asks for "1".
			BaseParserResult res = Transport.getInstance().getUserFrindsInfo(status + "");
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" +res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode + ", " + errMsg);
						// A non-zero ErrCode returns without posting, so the tab keeps its current
						// rows.
						return;
					}
					// A reply without "list" still posts the empty list, which clears the tab.
					if (jObject.has("list")) {
						String listObj = jObject.get("list").toString();
			            JSONArray jArray = new JSONArray(listObj);
			            for (int i=0;i<jArray.length();i++) {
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
					// The post below still runs after a parse exception, carrying the items built
					// so far; if the third item lacks "gender", the tab shows the first two.
					Utility.showToast(mContext,"获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				// Carries the captured status so the handler can drop the result if the user has
				// moved to another tab.
				msg.arg1 = status;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	class UpdateThreadFocus extends Thread {
		
		private String keyWord = "";
		public UpdateThreadFocus(String key){
			keyWord = key;
		}
		public void run() {
			ArrayList<FriendBean> list = new ArrayList<FriendBean>();
			// The keyword is the only filled argument; the other four are sent as empty strings.
			BaseParserResult res = Transport.getInstance().findFriends(keyWord,"","","","");
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" +res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode + ", " + errMsg);
						return;
					}
					if (jObject.has("list")) {
						String listObj = jObject.get("list").toString();
						// A literal null list returns without posting, so earlier search results
						// stay on screen. A missing "list", by contrast, posts an empty list.
						if(listObj.equals("null")){
							return;
						}
						JSONArray jArray = new JSONArray(listObj);
			            for (int i=0;i<jArray.length();i++) {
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
					Utility.showToast(mContext,"获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				Message msg = new Message();
				// arg1 is left at 0, which equals CODE_FOCUSON, so the handler accepts this result
				// only while the followed tab is current.
				msg.what = MSG_REFRESH_END;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that constructs the fragment;
	 * adapters are updated there, while the worker threads only post messages.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Result of a load; arg1 is the tab it was loaded for (0 for the followed tab), and
			// results for a tab other than the current one are dropped.
			case MSG_REFRESH_END:
				if (msg.obj != null && msg.arg1 == friendStatus) {
					// The list field is replaced for every tab, so after viewing fans it holds the
					// fans rows; only a friends result also replaces friendsList.
					list = (ArrayList<FriendBean>) msg.obj;
					switch (friendStatus) {
					case CODE_FOCUSON:
						adapter03.setData(list);
						adapter03.notifyDataSetChanged();
						break;
					case CODE_FANS:
						adapter02.setData(list);
						adapter02.notifyDataSetChanged();
						break;
					case CODE_FRIENDS:
						friendsList = list;
						adapter01.setData(list);
						adapter01.notifyDataSetChanged();
						break;
					}
				}
				break;
			case MSG_LIST_FRIENDS:
				// arg1 is an index into friendsList and obj the deleted friendId; the removal is
				// skipped when friendsList has been replaced by another load since the dialog was
				// opened.
				if (msg.arg1 < friendsList.size() && friendsList.get(msg.arg1).friendId.equals(msg.obj)) {
					friendsList.remove(msg.arg1);
					adapter01.setData(friendsList);
					adapter01.notifyDataSetChanged();
				}
				break;
			case MSG_LIST_FANS:
				// Removes row msg.arg1 from list, the last accepted result, which is the fans data
				// only if a fans result was the latest one accepted.
				list.remove(msg.arg1);
				adapter02.setData(list);
				adapter02.notifyDataSetChanged();
				break;
				
			case MSG_LIST_FOCUS:
				list.remove(msg.arg1);
				adapter03.setData(list);
				adapter03.notifyDataSetChanged();
				break;
			}
		}
	};

}
