package com.alritia.solareb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alritia.solareb.bean.StationDatabaseSaved;

import java.util.LinkedList;

/**
 * 草稿箱: the saved new-station drafts, in the order given. Rows take no clicks, so the list's item
 * click gets the position of the draft.
 */
public class NStationGarbageAdapter extends BaseAdapter {
	private LinkedList<StationDatabaseSaved> list = new LinkedList<StationDatabaseSaved>();
	private LayoutInflater mInflater = null;

	public NStationGarbageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setData2Adapter(LinkedList<StationDatabaseSaved> data) {
		// The caller's list is used itself, not a copy; call notifyDataSetChanged after setting or
		// changing it.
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
		// The id is the position, so item clicks report the draft's index in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StationDatabaseSaved item = list.get(position);
		// Shares the claim drafts' row layout; "电站" in the icon marks a station draft, and the
		// second line is the issuer and the time joined by two spaces.
		return RenLingGarbageAdapter.row(mInflater, convertView, "电站", item.subject, item.issuer + "  " + item.createTime);
	}

}
