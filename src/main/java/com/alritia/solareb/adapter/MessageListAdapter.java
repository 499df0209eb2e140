/*
 * Renders a chat conversation as rows, placing each Contact message on the left or right depending
 * on whether its sender id matches the signed-in user's id read at construction. Every row layout
 * contains both a left and a right bubble, and getView fills one and hides the other.
 * Long-pressing either message text opens a dialog whose one button copies that message to the
 * clipboard. Callers swap in a list with setData, which does not notify the adapter itself, so
 * they must refresh it afterwards.
 */
package com.alritia.solareb.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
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
import com.alritia.solareb.bean.Contact;
import com.alritia.solareb.util.NetImageLoader;

import java.util.LinkedList;

public class MessageListAdapter extends BaseAdapter {
	public static boolean clickLeftFlag = true;
	private LayoutInflater mInflater = null;
	/**
	 * Starts empty so getCount returns 0 before setData is called; setData then keeps the caller's
	 * own list object.
	 */
	private LinkedList<Contact> data = new LinkedList<Contact>();
	private Context mContext;
	/**
	 * Static, so every adapter instance shares the manager assigned by the most recent
	 * constructor.
	 */
	private static ClipboardManager cmb;
	private String userId;

	public MessageListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// The user must already be set in GlobalConfig, or this dereference throws; the id is read
		// only once, so the left/right split follows the user at construction time.
		userId = GlobalConfig.getInstance().user.userId;
		// 得到剪贴板管理器
 		cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

	}

	public void setData(LinkedList<Contact> data) {
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Contact getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.message_item, null);
			holder.leftRl = (RelativeLayout) convertView.findViewById(R.id.rl_message_item_left);
			holder.iconLeft = (ImageView) convertView.findViewById(R.id.iv_message_item_left);
			holder.timeLeft = (TextView) convertView.findViewById(R.id.tv_message_item_left_time);
			holder.messageLeft = (TextView) convertView.findViewById(R.id.tv_message_item_left_msg);
			holder.rightRl = (RelativeLayout) convertView.findViewById(R.id.rl_message_item_right);
			holder.iconRight = (ImageView) convertView.findViewById(R.id.iv_message_item_right);
			holder.timeRight = (TextView) convertView.findViewById(R.id.tv_message_item_right_time);
			holder.messageRight = (TextView) convertView.findViewById(R.id.tv_message_item_right_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the listeners below capture this row's message; listeners are reassigned on
		// every bind, so a recycled view never copies an earlier row's text.
		final Contact item = data.get(position);
		//长按复制
		holder.messageLeft.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog(item.getMessage());
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		holder.messageRight.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showCopyDialog(item.getMessage());
				return false;
			}
		});
		// Messages from anyone but the current user go left, all with the avatar in
		// MessageActivity.duiFangFigure, while the user's own go right with the message's
		// fromFigure. For example, with userId "7", a message whose fromUserId is "3" shows on the
		// left; a null fromUserId also lands left because equals returns false.
		if (!userId.equals(item.fromUserId)) {
			holder.messageLeft.setText(item.message);
			holder.timeLeft.setText(item.createTime);
			NetImageLoader.displayImage(MessageActivity.duiFangFigure, holder.iconLeft);
			holder.leftRl.setVisibility(View.VISIBLE);
			// Both visibilities are set on every bind because a reused row may last have shown the
			// other side.
			holder.rightRl.setVisibility(View.GONE);
		} else {
			holder.messageRight.setText(item.message);
			holder.timeRight.setText(item.createTime);
			NetImageLoader.displayImage(item.fromFigure, holder.iconRight);
			holder.leftRl.setVisibility(View.GONE);
			holder.rightRl.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * The dialog has only a positive button; closing it any other way copies nothing.
	 */
	private void showCopyDialog(final String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setPositiveButton("复制", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Replaces the current clipboard contents with the message as plain text.
				cmb.setText(text);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	class ViewHolder {
		public ImageView iconLeft = null;
		public TextView timeLeft = null;
		public TextView messageLeft = null;
		public ImageView iconRight = null;
		public TextView timeRight = null;
		public TextView messageRight = null;
		public RelativeLayout leftRl = null;
		public RelativeLayout rightRl = null;
	}
}
