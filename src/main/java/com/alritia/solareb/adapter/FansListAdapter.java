/*
 * Lists FriendBean entries as rows with an avatar, a nickname and an accept control. Tapping a row
 * opens MessageActivity for that friend. Tapping accept starts an UpdateThread that calls
 * Transport.addFriend off the main thread. On ErrCode 0 it posts a message carrying the row
 * position to the Handler supplied by the owner. The adapter never changes its own list after an
 * accept; any update is left to whoever handles that message.
 */
package com.alritia.solareb.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.MessageActivity;
import com.alritia.solareb.bean.FriendBean;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.NetImageLoader;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;

import org.json.JSONObject;

public class FansListAdapter extends BaseAdapter {
	/**
	 * The what value of the message posted after a successful add; FocusOnListAdapter uses 101.
	 */
	private static final int MSG_FANS_REQUEST_FRIEND = 100;

	private ArrayList<FriendBean> list = new ArrayList<FriendBean>();
	private LayoutInflater mInflater = null;
	private GlobalConfig gConfig = GlobalConfig.getInstance();
	private Context mContext;
	/**
	 * Supplied by the owner, so the background thread can hand results back without touching the
	 * list itself.
	 */
	private final Handler mHandler;

	public FansListAdapter(Context context, Handler handler) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mHandler = handler;
	}

	class ViewHolder {
		public RelativeLayout rlBackground = null;
		public ImageView icon = null;
		public TextView nickname = null;
		public TextView message = null;
		public TextView accept = null;		
	}

	public void setData(ArrayList<FriendBean> data) {
		list = data;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fans_item, null);
			holder.rlBackground = (RelativeLayout) convertView.findViewById(R.id.rl_fans_item_bg);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_fans_item_icon);
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_fans_item_name);
			holder.message = (TextView) convertView.findViewById(R.id.tv_fans_item_msg);
			holder.accept = (TextView) convertView.findViewById(R.id.tv_fans_item_accept);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		NetImageLoader.displayImage(list.get(position).figure, holder.icon);
		holder.nickname.setText(list.get(position).nickname);
		holder.message.setText(list.get(position).birthday);
		// The birthday text is set but the view is always hidden.
		holder.message.setVisibility(View.GONE);
		holder.rlBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, MessageActivity.class);
				
				// The list is read at click time, so the row must still be at this index when the
				// user taps it.
				intent.putExtra("friend_uuid", list.get(position).friendId);
				intent.putExtra("friend_name", list.get(position).nickname);				
				mContext.startActivity(intent);
			}
		});
		holder.accept.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				// Starts a new thread for each tap; repeated taps send repeated addFriend
				// requests.
				UpdateThread thread = new UpdateThread(list.get(position).friendId, position);
				thread.start();			
			}
		});
		
		return convertView;
	}
	
	
	
	class UpdateThread extends Thread {

		private String friendId = null;
		private int pos;

		public UpdateThread(String friendid, int position) {
			friendId = friendid;
			pos = position;
		}

		@Override
		public void run() {
			BaseParserResult res = Transport.getInstance().addFriend(
					friendId);
			// A negative code means the request itself failed; nothing is posted to the handler.
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {

				try {
					JSONObject jObject = res.data;
					// A missing "ErrCode" throws, and the catch below shows the exception text
					// instead.
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "关注失败" );
					} else {
						Utility.showToast(mContext, "关注成功" );
						Message msg = new Message();
						// Carries the row index so the handler knows which entry was accepted.
						msg.arg1 = pos;
						msg.what = MSG_FANS_REQUEST_FRIEND;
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
