package com.alritia.solareb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alritia.solareb.R;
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

	class ViewHolder {
		public TextView icon = null;
		public TextView subject = null;
		public TextView name = null;
	}

	public void setData2Adapter(LinkedList<StationDatabaseSaved> data) {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.renling_rubbish_list_item, null);
			holder.icon = (TextView) convertView.findViewById(R.id.tv_renling_rubbish_icon);
			holder.subject = (TextView) convertView.findViewById(R.id.tv_renling_rubbish_subject);
			holder.name = (TextView) convertView.findViewById(R.id.tv_renling_rubbish_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StationDatabaseSaved item = list.get(position);
		holder.icon.setText("电站");
		holder.subject.setText(item.subject);
		holder.name.setText(item.issuer + "  " + item.createTime);
		return convertView;
	}

}
