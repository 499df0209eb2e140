/*
 * Renders Contact rows for the conversation list, reusing row views through a ViewHolder stored as
 * the view tag. Each row shows the partner's nickname and avatar, chosen by comparing the current
 * user's id with the sender id, along with the latest message, its time and an unread count.
 */
package com.alritia.solareb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.bean.Contact;
import com.alritia.solareb.util.NetImageLoader;

import java.util.LinkedList;

public class ContactListAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	
	/**
	 * Starts empty so getCount returns 0 before any data arrives.
	 */
	private LinkedList<Contact> mList = new LinkedList<Contact>();
	private GlobalConfig gConfig = GlobalConfig.getInstance();
	private Context mContext;
	
	public ContactListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	class ViewHolder {
		public ImageView icon = null;
		public TextView name = null;
		public TextView count = null;
		public TextView time = null;
		public TextView message = null;
	}
	
	/**
	 * Keeps the caller's list itself; the caller must call notifyDataSetChanged for the change to
	 * show.
	 */
	public void setData(LinkedList<Contact> data) {
		mList = data;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up the child views only for a new row; recycled rows take their
		// holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.contact_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_contact_item_logo);
			holder.name = (TextView) convertView.findViewById(R.id.tv_contact_item_name);
			holder.count = (TextView) convertView.findViewById(R.id.tv_contact_item_count);
			holder.time = (TextView) convertView.findViewById(R.id.tv_contact_item_time);
			holder.message = (TextView) convertView.findViewById(R.id.tv_contact_item_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = mList.get(position);
		// The row shows the partner, the side that is not the current user.
		boolean sentByMe = gConfig.user.userId.equals(contact.fromUserId);
		holder.name.setText(sentByMe ? contact.toNickname : contact.fromNickname);
		holder.count.setText(contact.num);
		holder.time.setText(contact.createTime);
		holder.message.setText(contact.message);
		NetImageLoader.displayImage(sentByMe ? contact.toFigure : contact.fromFigure, holder.icon);
		// Hides the count when isnew is "1" or num is "0"; for example, isnew "0" with num "3"
		// shows "3". A null isnew or num would throw here.
		if(contact.isnew.equals("1") || contact.num.equals("0") ) {
			holder.count.setVisibility(View.GONE);
		} else {
			holder.count.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
}
