/*
 * A three-tab screen of friends, fans and followed users that loads each list on a background
 * thread and hands the parsed result to a main-thread Handler, which applies it only if its tab is
 * still the selected one. The static friendStatus holds the selected tab: UpdateThread copies it
 * when it is created, while search results carry arg1 0, the follows code. Long-pressing a friend
 * row asks for confirmation and starts a delete thread; after the server confirms, the handler
 * removes the row, but only if friendsList is still the list the delete started from. The friends
 * list's header view opens the contacts screen or shares an invitation through QQ or WeChat, set
 * up in initYouMengData.
 */
package com.alritia.solareb.app;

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

public class FriendsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Context for adapters, dialogs and intents, and for the toasts shown from the worker threads.
	 */
	private Activity mContext=FriendsActivity.this;
	/**
	 * Handler codes for removing a row; MSG_LIST_FRIENDS comes from DelFriendThread, and the fans
	 * and follows adapters are given mHandler.
	 */
	public static final int MSG_LIST_FRIENDS=99;
	public static final int MSG_LIST_FANS=100;
	public static final int MSG_LIST_FOCUS=101;
	private TextView mTvFansNo=null;

	private UpdateThread mThread = null;
	/**
	 * Kept apart from 99 to 101 so a load result is never mistaken for a row removal in
	 * handleMessage.
	 */
	private final int MSG_REFRESH_END = 1;
	/**
	 * Result of the last accepted load for any tab; the fans and follows removals index into it.
	 */
	private ArrayList<FriendBean> list;
	/**
	 * Set only when a friends-tab load is applied; item clicks, long-clicks and deletes all index
	 * into it with the header row already subtracted.
	 */
	private ArrayList<FriendBean> friendsList;
	
	private ListView listView01,listView02,listView03;
	private TextView textView01,textView02,textView03;
	private FrameLayout frameList01,frameList02;
	private RelativeLayout frameList03;
	private FriendListAdapter adapter01;
	private FansListAdapter adapter02;
	private FocusOnListAdapter adapter03;

	// friendStatus=0:关注，1：粉丝，2：好友
	private static int friendStatus=2;
	// friendStatus对应的请求代码
	private static final int CODE_FOCUSON=0;
	/**
	 * The codes double as the request argument UpdateThread sends and as the value handleMessage
	 * compares with arg1.
	 */
	private static final int CODE_FANS=1;
	private static final int CODE_FRIENDS=2;
	
	/**
	 * Each search or follows tap starts a new thread without stopping the last one, so whichever
	 * result arrives last is shown while the follows tab stays selected.
	 */
	private UpdateThreadFocus mThreadFocus=null;
	private EditText etInputMsg=null;

	private UMSocialService controller;
	// 要分享的目标
	String targetUrl="http://app.shareapp.example";
	UMImage umImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aactivity_yun_friends);
		initView();
		
	}

	/**
	 * friendStatus is reset first because it is static and may hold another tab from an earlier
	 * instance; UpdateThread reads it when created below.
	 */
	private void initView(){
		friendStatus=CODE_FRIENDS;
		findViewById(R.id.btn_back).setOnClickListener(this);
		//粉丝数目标识
		mTvFansNo=(TextView) findViewById(R.id.tv_middle_fans_icon);
		// Integer.parseInt throws NumberFormatException on non-numeric text; the badge shows only
		// for a count above zero, e.g. "3" shows it and "0" hides it.
		int number02 = Integer.parseInt(ApplicationX.followerCount); 
		if(number02 > 0)
		{
			mTvFansNo.setVisibility(View.VISIBLE);
		}
		else
		{
			mTvFansNo.setVisibility(View.GONE);
		}
		findViewById(R.id.rl_my_fans).setOnClickListener(this);
		// 选项卡标题初始化
		textView01=(TextView)findViewById(R.id.tv_friends);
		textView02=(TextView)findViewById(R.id.tv_fans);
		textView03=(TextView)findViewById(R.id.tv_focuson);
		textView01.setOnClickListener(this);
		textView02.setOnClickListener(this);
		textView03.setOnClickListener(this);
		
		// 找到容纳选项页的容器
		frameList01=(FrameLayout)findViewById(R.id.fl_tab01);
		frameList02=(FrameLayout)findViewById(R.id.fl_tab02);
		// Only the friends tab starts visible, matching the friendStatus set above.
		frameList02.setVisibility(View.GONE);
		frameList03=(RelativeLayout)findViewById(R.id.fl_tab03);
		frameList03.setVisibility(View.GONE);
		
		// 找到对应选项页的ListView
		listView01=(ListView)findViewById(R.id.lv_goods01);
		listView01.setOnItemLongClickListener(this);
		listView01.setOnItemClickListener(this);
		// 引用通讯录相关头视图
		View viewHead01 = getLayoutInflater().inflate(R.layout.friend_head_view, null);
		RelativeLayout rlTongXunLu=(RelativeLayout) viewHead01.findViewById(R.id.rl_tongxunlu);
		RelativeLayout rlQQ=(RelativeLayout) viewHead01.findViewById(R.id.rl_qq);
		RelativeLayout rlWechat=(RelativeLayout) viewHead01.findViewById(R.id.rl_wechat);
		rlTongXunLu.setOnClickListener(this);
		rlQQ.setOnClickListener(this);
		rlWechat.setOnClickListener(this);
		// 引用搜索相关视图
		etInputMsg=(EditText)findViewById(R.id.et_input_search);
		
		findViewById(R.id.btn_input_search).setOnClickListener(this);
		
		// The header takes position 0, so every list position is one ahead of its friendsList
		// index.
		listView01.addHeaderView(viewHead01);
		listView02=(ListView)findViewById(R.id.lv_goods02);
		listView03=(ListView)findViewById(R.id.lv_goods03);
		// 实例化适配器
		adapter01 = new FriendListAdapter(mContext);
		// 为ListView导入适配器
		listView01.setAdapter(adapter01);
		// The fans and follows adapters receive mHandler, unlike the friends adapter.
		adapter02 = new FansListAdapter(mContext, mHandler);
		// 为ListView导入适配器
		listView02.setAdapter(adapter02);
		adapter03 = new FocusOnListAdapter(mContext, mHandler);
		// 为ListView导入适配器
		listView03.setAdapter(adapter03);

		// 启动数据加载线程
		mThread = new UpdateThread();
		// Started after every adapter is set, so the result has an adapter to fill when it reaches
		// mHandler.
		mThread.start();
		
		initYouMengData();
	}

	// 友盟分享数据初始化
	private void initYouMengData() 
	{
		// setShareMedia is called once per platform below; postShare later chooses among them by
		// SHARE_MEDIA.
		controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
		String mShareTitle = getResources().getString(R.string.friend_invite_title);
		String mShareContent = getResources().getString(R.string.friend_invite_summary);
		umImage = new UMImage(mContext, R.drawable.ic_launcher);
		// 添加微信支持
		UMWXHandler wxHandler = new UMWXHandler(mContext,GlobalConfig.wxAppId,GlobalConfig.wxAppSecret);
		wxHandler.addToSocialSDK();
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		// 设置微信分享内容
		weixinContent.setShareContent(mShareContent);
		// 设置微信好友分享标题
		weixinContent.setTitle(mShareTitle);
		// 设置分享内容跳转URL
		weixinContent.setTargetUrl(targetUrl);
		controller.setShareMedia(weixinContent);
		
        // 添加QQ支持, 并且设置QQ分享内容的target url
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
	 * Loads the list for one tab and posts it with that tab code, letting the handler drop results
	 * for a tab the user has left.
	 */
	class UpdateThread extends Thread {
		// The tab to load, read when the thread is created on the main thread.
		private final int status = friendStatus;
		public void run() {

			ArrayList<FriendBean> list = new ArrayList<FriendBean>();

			// The tab code goes as a decimal string, e.g. CODE_FANS gives "1".
			BaseParserResult res = Transport.getInstance().getUserFrindsInfo(new StringBuilder(String.valueOf(status)).toString());
			// A negative code means the request itself failed; nothing is posted, so the shown
			// list is left as it was.
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					// A server error code also returns without posting anything.
					if (errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode+", "+errMsg);
						return;
					} else {
						// Without a "list" key an empty list is posted, which clears the tab.
						if (jObject.has("list")) {
							String listObj = jObject.get("list").toString();

							JSONArray jArray = new JSONArray(listObj);
							// Each item must have all twelve keys; a missing one throws
							// JSONException, caught below, and the items already parsed are still
							// posted.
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
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				// Posted even after a parse error, carrying whatever was collected.
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = list;
				// Lets handleMessage ignore this result if the user has switched tabs since the
				// thread was created.
				msg.arg1 = status;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Runs a user search by keyword; an empty keyword is what the follows tab itself sends.
	 */
	class UpdateThreadFocus extends Thread {
		
		private String keyWord="";
		
		public UpdateThreadFocus(String key){			
			keyWord=key;			
		}
		
		public void run() {

			ArrayList<FriendBean> list = new ArrayList<FriendBean>();

			// Only the keyword is filled in; the other four arguments are sent as empty strings.
			BaseParserResult res = Transport.getInstance().findFriends(keyWord, "", "", "", "");
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "获取失败：" + errCode + ", " + errMsg);
						return;
					} else {
						if (jObject.has("list")) {
							String listObj = jObject.get("list").toString();
							// A JSON null list turns into the text "null"; returning here posts
							// nothing, so the current follows list stays.
							if (listObj.equals("null")) {
								return;
							}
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
								friendBean.gender = item.getString(
										"gender");
								friendBean.issueCount = item.getInt("issueCount");
								friendBean.followerCount = item.getInt("followerCount");
								friendBean.storeCount = item.getInt("storeCount");
								
								list.add(friendBean);
								
							}
						}
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "获取异常：" + e.getMessage());
					e.printStackTrace();
				}
				// arg1 is left at 0, which equals CODE_FOCUSON, so the result is used only while
				// the follows tab is selected.
				Message msg = new Message();
				msg.what = MSG_REFRESH_END;
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}
	}


	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can update adapters.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_END:
				// arg1 is the tab the result was loaded for; focus results leave it at 0 (CODE_FOCUSON).
				if (null != msg.obj && msg.arg1 == friendStatus) {

					// The cast holds because both load threads put an ArrayList<FriendBean> in
					// obj.
					list = (ArrayList<FriendBean>) msg.obj;
					// 设置自定义Adapter适配器进行数据显示

					switch(friendStatus){
					case CODE_FOCUSON:
						adapter03.setData(list);
						adapter03.notifyDataSetChanged();
						break;
					case CODE_FANS:
						adapter02.setData(list);				
						adapter02.notifyDataSetChanged();
						break;
					case CODE_FRIENDS:
						// This is the only place friendsList changes, so a delete compares its
						// captured list against it.
						friendsList = list;
						adapter01.setData(list);					
						adapter01.notifyDataSetChanged();
						break;
					}

				}
				break;
				
			// arg1 is a zero-based index into friendsList, with the header row already subtracted.
			// It is sent only after the server confirms the delete.
			case MSG_LIST_FRIENDS:
				// Compared by reference: if a newer friends load replaced friendsList after the
				// delete began, arg1 may point at another friend, so the removal is dropped.
				if (msg.obj != friendsList) {
					break;
				}
				friendsList.remove(msg.arg1);
				adapter01.setData(friendsList);
				adapter01.notifyDataSetChanged();
				break;
				
			case MSG_LIST_FANS:
				// Removes index arg1 from the shared list; setData is then given the same list
				// again.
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
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_friends:
			textView01.setBackgroundResource(R.drawable.friends_friend_pressed);
			textView02.setBackgroundResource(R.drawable.friends_fans_normal);
			textView03.setBackgroundResource(R.drawable.friends_focuson_normal);
			frameList01.setVisibility(View.VISIBLE);
			frameList02.setVisibility(View.GONE);
			frameList03.setVisibility(View.GONE);
			// 请求好友列表
			
			friendStatus=CODE_FRIENDS;
			
			// A new load starts when the previous UpdateThread has finished or was loading another
			// tab, so quick taps on the same tab never run two at once.
			if(mThread!=null){
				// Example: tapping Friends while a Fans load runs gives status 1, not 2, so a new
				// friends load starts and the late fans result is dropped.
				if(!mThread.isAlive() || mThread.status != friendStatus){
					mThread=new UpdateThread();
					mThread.start();
				}
			}
			
			break;
		case R.id.rl_my_fans:
		case R.id.tv_fans:
			textView01.setBackgroundResource(R.drawable.friends_friend_normal);
			textView02.setBackgroundResource(R.drawable.friends_fans_pressed);
			textView03.setBackgroundResource(R.drawable.friends_focuson_normal);
			frameList01.setVisibility(View.GONE);
			frameList02.setVisibility(View.VISIBLE);
			frameList03.setVisibility(View.GONE);
			// 请求粉丝列表
			
			friendStatus=CODE_FANS;
			// Same reload rule as the friends tab, now checked against CODE_FANS.
			if(mThread!=null){
				if(!mThread.isAlive() || mThread.status != friendStatus){
					mThread=new UpdateThread();
					mThread.start();
				}
			}
			break;
		case R.id.tv_focuson:
			textView01.setBackgroundResource(R.drawable.friends_friend_normal);
			textView02.setBackgroundResource(R.drawable.friends_fans_normal);
			textView03.setBackgroundResource(R.drawable.friends_focuson_pressed);
			frameList01.setVisibility(View.GONE);
			frameList02.setVisibility(View.GONE);
			frameList03.setVisibility(View.VISIBLE);
			
			// 请求关注列表
			mThreadFocus=new UpdateThreadFocus("");
			mThreadFocus.start();
			
			// Set after the thread starts, yet its result is still accepted, since handleMessage
			// runs on this thread only after onClick returns.
			friendStatus=CODE_FOCUSON;
			break;
		case R.id.btn_input_search:
			String key=etInputMsg.getText().toString().trim();			
			// Blank input is ignored: "  " trims to an empty string and starts no search.
			if(key.length()>0){
				// Search results replace the follows list but do not change which tab is shown.
				friendStatus = CODE_FOCUSON;
				mThreadFocus=new UpdateThreadFocus(key);
				mThreadFocus.start();
				
			}
			break;
		case R.id.rl_tongxunlu:
			Intent intent = new Intent(mContext, PhoneNoListActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_qq:
			// The listeners are empty, so the share result is not acted on here.
			controller.postShare(mContext, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {		
				@Override
				public void onStart() {}
						
				@Override
				public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {}
	        });
			break;
		case R.id.rl_wechat:
			controller.postShare(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {		
				@Override
				public void onStart() {}
						
				@Override
				public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {}
	        });
			break;
		default:
			break;
		}
	}

	/**
	 * Position 0 is the header view; returning false leaves its long-press unhandled.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if (position < 1) {
			return false;
		}
		// The list position minus one is the zero-based index into friendsList, e.g. position 3
		// deletes friendsList.get(2).
		showDelFriendDialog(friendsList.get(position-1).friendId,position-1);
		
		return true;
	}
	/**
	 * Nothing is sent until the user confirms; cancel just closes the dialog.
	 */
	private void showDelFriendDialog(final String friend,final int pos){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定删除该好友吗？");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int arg1)
			{
				DelFriendThread delThread=new DelFriendThread(friend,pos);
				delThread.start();				
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	/**
	 * Deletes one friend on the server and then asks the handler to drop the row at pos.
	 */
	class DelFriendThread extends Thread{
		private String friendId=null;
		private int pos;
		/**
		 * Captured when the user confirms, on the main thread, so the handler can tell whether
		 * friendsList has since been replaced.
		 */
		private final ArrayList<FriendBean> target = friendsList;
		
		public DelFriendThread(String friendid, int position){
			friendId=friendid;
			pos=position;
		}
		@Override
		public void run() {
			
			BaseParserResult res = Transport.getInstance().delFriend(friendId);
			// On a transport or server failure only a toast is shown and the row stays.
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "删除好友失败");
					} else {
						Utility.showToast(mContext, "删除好友成功");
						// The removal is posted only after the server reports ErrCode 0.
						Message msg=new Message();
						msg.arg1=pos;
						msg.obj=target;
						msg.what=MSG_LIST_FRIENDS;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "异常：" + e.getMessage());
					e.printStackTrace();
				}				
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on the header view opens no detail screen; its own rows have click handlers in
		// onClick.
		if (position < 1) {
			return;
		}
		Intent intent = new Intent(mContext, FriendDetailActivity.class);
		
		// position includes the header row, so 1 is subtracted to read the tapped item from
		// friendsList.
		intent.putExtra("friend_uuid", friendsList.get(position - 1).friendId);
		intent.putExtra("name", friendsList.get(position - 1).nickname);
		intent.putExtra("figure", friendsList.get(position - 1).figure);
		mContext.startActivity(intent);
	}
}
