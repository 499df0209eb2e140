/*
 * Shows one of three user lists (friends, fans or followed users), chosen by the int
 * "friendStatus" intent extra, which defaults to friends. initialData sets the title and adapter,
 * shows the loading view and starts one worker thread. UpdateThread fetches friends or fans by
 * sending the status code as text; UpdateThreadFocus runs a friend search with empty arguments.
 * Each thread parses the reply's "list" array into FriendBean objects and posts MSG_REFRESH_END to
 * mHandler, with the list as obj or with no obj when the request or ErrCode fails. On the main
 * thread the handler hides the loading view and gives the list to the adapter that friendStatus
 * selects.
 */
package com.alritia.solareb.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.FansListAdapter;
import com.alritia.solareb.adapter.FocusOnListAdapter;
import com.alritia.solareb.adapter.FriendListAdapter;
import com.alritia.solareb.bean.FriendBean;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的好友/粉丝/关注列表页
 */

public class FriendsFansListActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Activity context passed to the adapters and used for toasts from the worker threads.
	 */
	private Context mContext = this;
	//标题
	private TextView mTvTitle = null;	
	//容器
	private ListView listView = null;
	//适配器
	private FriendListAdapter  adapter01 ;
	/**
	 * The fans and focus adapters get mHandler, which has cases that remove an entry by the
	 * position in arg1.
	 */
	private FansListAdapter    adapter02 ;
	private FocusOnListAdapter adapter03 ;
	/**
	 * These codes match the friendStatus extra; UpdateThread also sends them to the server as
	 * text.
	 */
	private final static int CODE_FOCUSON  = 0;
	private final static int CODE_FANS     = 1;
	private final static int CODE_FRIENDS  = 2;
	//好友状态
	private static int friendStatus = CODE_FRIENDS;
	//数据
	private ArrayList<FriendBean> list;
	
	/**
	 * Public, so code outside this class can post these removal messages; arg1 gives the position
	 * to remove.
	 */
	public static final int MSG_LIST_FANS = 100;
	public static final int MSG_LIST_FOCUS = 101;
	/**
	 * Distinct from 100 and 101, so the handler's switch tells a refresh from a removal.
	 */
	private final int MSG_REFRESH_END = 1; 

	private UpdateThread mThread = null;
	private UpdateThreadFocus mThreadFocus = null;
	
	/**
	 * Shown before a fetch starts; the handler hides it for any message.
	 */
	private LinearLayout loading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_friends_fans);
		
    	initialView();
    	initialData();
	}
	
	/**
	 * 初始化视图
	 */
	private void initialView() {
    	findViewById(R.id.btn_back).setOnClickListener(this);
    	mTvTitle   = (TextView) findViewById(R.id.tv_title);
    	listView   = (ListView) findViewById(R.id.lv_goods01);
    	loading = (LinearLayout) findViewById(R.id.ll_loading); 
	}
	
	/**
	 * 初始化数据
	 */
	private void initialData() {
		// Default is CODE_FRIENDS (2) when the extra is missing.
		friendStatus = getIntent().getIntExtra("friendStatus", CODE_FRIENDS);
		
		adapter01 = new FriendListAdapter(mContext); 
		adapter02 = new FansListAdapter(mContext,mHandler);
		adapter03 = new FocusOnListAdapter(mContext,mHandler);
		loading.setVisibility(View.VISIBLE);
		
		// The last else catches every value other than 2 and 1, so 0 or an unknown code shows the
		// focus list.
		if (friendStatus == CODE_FRIENDS) { //我的好友
			mTvTitle.setText("我的好友");
			listView.setAdapter(adapter01);
			
			mThread = new UpdateThread(friendStatus);
			mThread.start();
			
		} else if(friendStatus == CODE_FANS){ //我的粉丝
			mTvTitle.setText("我的粉丝");
			listView.setAdapter(adapter02);
			
			// Same thread as for friends; type 1 is sent as "1".
			mThread = new UpdateThread(friendStatus);
			mThread.start();
			
		} else {//我的关注
			mTvTitle.setText("我的关注");
			listView.setAdapter(adapter03);
			
			// The empty keyword makes findFriends get all empty string arguments.
			mThreadFocus = new UpdateThreadFocus("");
			mThreadFocus.start();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	// 线程，获取list信息
	class UpdateThread extends Thread {
		private int type;
		public UpdateThread (int type) {
			this.type = type;
		}
		@Override
		public void run() {
			// A new list for each run, so the handler receives a fresh object and not the one the
			// adapter holds.
			list = new ArrayList<FriendBean>();
			Transport mTransport = Transport.getInstance();
			// type+"" turns the int into text, e.g. 2 becomes "2".
			BaseParserResult res = mTransport.getUserFrindsInfo(type+"");
			// On a transport error an empty refresh message is sent.
			if(res.code < 0) {
				// 请求出错
				Utility.showToast(mContext, "发生错误：" + res.message);
				mHandler.sendEmptyMessage(MSG_REFRESH_END);
			} else {
				try {
					// ErrCode
					JSONObject jObject = res.data;
					// getInt and getString throw if the key is missing; the catch below handles
					// it, and a partial or empty list is still sent.
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					
					if(errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode + ", " + errMsg);
						// Sends an empty refresh message and returns, so a nonzero ErrCode leaves the list
						// unchanged.
						mHandler.sendEmptyMessage(MSG_REFRESH_END);
						return;
					}
					
					if(jObject.has("list")) {
						// The value is turned into text and parsed again as a JSONArray.
						String  listObj = jObject.get("list").toString();
						JSONArray jArray = new JSONArray(listObj);
						for(int i = 0; i < jArray.length(); i++) {
							FriendBean friendBean = new FriendBean();
							JSONObject item = jArray.getJSONObject(i);
							friendBean.birthday = item.getString("birthday");
							friendBean.nickname = item.getString("nickname");
							// A missing or non-numeric key throws and ends the loop; items added
							// before it stay in the list.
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
				} catch(Exception e) {
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				/* bundle message */
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = list;
				mHandler.sendMessage(msg);	
			}
		}
		
	}
	
	// 线程，获取list信息
	class UpdateThreadFocus extends Thread {
		private String keyWord = "";
		public UpdateThreadFocus (String key) {
			this.keyWord = key;
		}
		@Override
		public void run() {
			list = new ArrayList<FriendBean>();
			Transport mTransport = Transport.getInstance();
			// Same parsing as UpdateThread, apart from the JSON null check below.
			BaseParserResult res = mTransport.findFriends(keyWord, "", "", "", "");
			if(res.code < 0) {
				// 请求出错
				Utility.showToast(mContext, "发生错误：" + res.message);
				mHandler.sendEmptyMessage(MSG_REFRESH_END);
			} else {
				try {
					// ErrCode
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					
					if(errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode + ", " + errMsg);
						mHandler.sendEmptyMessage(MSG_REFRESH_END);
						return;
					}
					
					if(jObject.has("list")) {
						String  listObj = jObject.get("list").toString();
						// A JSON null "list" turns into the text "null". Here the thread sends an
						// empty refresh message and returns.
						if (listObj.equals("null")) {
							mHandler.sendEmptyMessage(MSG_REFRESH_END);
							return;   
						}
						JSONArray jArray = new JSONArray(listObj);
						for(int i = 0; i < jArray.length(); i++) {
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
				} catch(Exception e) {
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				/* bundle message */
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = list;
				mHandler.sendMessage(msg);	
			}
		}
		
	}
	
	/**
	 * Made without a Looper argument, so it uses the looper of the thread that builds the
	 * activity, and handleMessage runs there.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hidden for every message, including the removal ones.
			loading.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_LIST_FANS:
				// 移除指定位置的粉丝
				list.remove(msg.arg1);
				adapter02.setData(list);
				adapter02.notifyDataSetChanged();
				break;
			case MSG_LIST_FOCUS:
				list.remove(msg.arg1);
				adapter03.notifyDataSetChanged();
				break;
			case MSG_REFRESH_END:
				// obj is null on the error paths, so the adapter keeps its current data.
				if(  msg.obj != null ){
					// 加载
					list = (ArrayList<FriendBean>) msg.obj;
					
					// Routes by friendStatus, not by which thread sent the message.
					switch(friendStatus) {
					case CODE_FANS:
						adapter02.setData(list);
						adapter02.notifyDataSetChanged();
						break;
					case CODE_FRIENDS:
						adapter01.setData(list);
						adapter01.notifyDataSetChanged();
						break;
						
					case CODE_FOCUSON:
						adapter03.setData(list);
						adapter03.notifyDataSetChanged();
						break;
					}
				}
				break;
			}
		}
	};

}
