/*
 * Renders the friend list as rows with an avatar, a nickname and a chat control, reusing row views
 * through a ViewHolder kept in the view tag. Only the chat control starts MessageActivity, passing
 * the friend's id and nickname.
 */
package com.alritia.solareb.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.app.MessageActivity;
import com.alritia.solareb.bean.FriendBean;
import com.alritia.solareb.util.NetImageLoader;

import java.util.ArrayList;

public class FriendListAdapter extends BaseAdapter {
	/**
	 * Empty until setData is called, so the list shows no rows at first.
	 */
	private ArrayList<FriendBean> list = new ArrayList<FriendBean>();
	private LayoutInflater mInflater = null;
	private GlobalConfig gConfig = GlobalConfig.getInstance();
	private Context mContext;

	public FriendListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	class ViewHolder {
		public RelativeLayout rlBackground = null;
		public ImageView icon = null;
		public TextView nickname = null;
		public TextView message = null;
		public TextView toChat = null;		
	}

	/**
	 * Keeps the caller's list object; callers must call notifyDataSetChanged to redraw.
	 */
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
			convertView = mInflater.inflate(R.layout.friend_item, null);
			// Looked up for layout, but unlike the fans and follow lists this row gets no click
			// listener, so tapping it does nothing.
			holder.rlBackground = (RelativeLayout) convertView.findViewById(R.id.rl_friend_item_bg);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_friend_item_icon);
			holder.nickname = (TextView) convertView.findViewById(R.id.tv_friend_item_name);
			holder.message = (TextView) convertView.findViewById(R.id.tv_friend_item_msg);
			holder.toChat = (TextView) convertView.findViewById(R.id.tv_friend_item_tochat);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		NetImageLoader.displayImage(list.get(position).figure, holder.icon);
		holder.nickname.setText(list.get(position).nickname);
		holder.message.setText(list.get(position).birthday);
		// The birthday text is assigned, but the view is always hidden.
		holder.message.setVisibility(View.GONE);
		holder.toChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MessageActivity.class);
				
				// The id and nickname are read from the list when the user taps, so the entry must
				// still be at this index then.
				intent.putExtra("friend_uuid", list.get(position).friendId);
				intent.putExtra("friend_name", list.get(position).nickname);				
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

}
