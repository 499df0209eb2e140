/*
 * Feeds a ListView of saved claim drafts, and its static row helper builds the shared row layout
 * for both draft lists, NStationGarbageAdapter included. Each row shows a fixed type label, the
 * draft's subject, and the nickname and creation time separated by two spaces.
 */
package com.alritia.solareb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.bean.RenLingSaved;

import java.util.LinkedList;

/**
 * 草稿箱: the saved claim drafts, in the order given. Rows take no clicks, so the list's item
 * click gets the position of the draft.
 */
public class RenLingGarbageAdapter extends BaseAdapter {
	private LinkedList<RenLingSaved> list = new LinkedList<RenLingSaved>();
	private LayoutInflater mInflater = null;

	public RenLingGarbageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		public TextView icon = null;
		public TextView subject = null;
		public TextView name = null;
	}

	/**
	 * Keeps the caller's list itself and does not refresh the view, so callers must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setData2Adapter(LinkedList<RenLingSaved> data) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		RenLingSaved item = list.get(position);
		return row(mInflater, convertView, "认领", item.subject, item.nickName + "  " + item.createTime);
	}

	/** One row of the drafts box (renling_rubbish_list_item), for both of its lists. */
	static View row(LayoutInflater inflater, View convertView, String icon, String subject, String name) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as tag, so the three views are looked up
		// only when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the item's root layout params are ignored and the
			// list supplies its own.
			convertView = inflater.inflate(R.layout.renling_rubbish_list_item, null);
			holder.icon = (TextView) convertView.findViewById(R.id.tv_renling_rubbish_icon);
			holder.subject = (TextView) convertView.findViewById(R.id.tv_renling_rubbish_subject);
			holder.name = (TextView) convertView.findViewById(R.id.tv_renling_rubbish_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All three texts are set on every call, so a recycled row never keeps an earlier draft's
		// text.
		holder.icon.setText(icon);
		holder.subject.setText(subject);
		holder.name.setText(name);
		return convertView;
	}

}
