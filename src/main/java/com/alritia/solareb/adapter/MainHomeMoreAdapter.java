/*
 * Supplies a grid or list with a fixed menu of eight entries, each pairing a label, an icon
 * drawable and a target activity class held in the static demos array. getCount, getItem and
 * getView all index that same array, so the position the widget passes in maps straight to an
 * entry, and the item id is simply the position. Rows are inflated once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package com.alritia.solareb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.app.CapitalSubmitActivity;
import com.alritia.solareb.app.JiamengSubmitActivity;
import com.alritia.solareb.app.NewStationActivity;
import com.alritia.solareb.app.ProjectSubmitActivity;
import com.alritia.solareb.app.RequireSubmitActivity;
import com.alritia.solareb.app.RooftopSubmitActivity;
import com.alritia.solareb.app.StatisticsActivity;
import com.alritia.solareb.app.WoYaoShaoShaoActivity;
import com.alritia.solareb.bean.MoreActivityInfo;

public class MainHomeMoreAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private Context mContext;
	/**
	 * Array order is display order, and since the array is public and static, a click handler
	 * elsewhere can read demos[position] to find the class to start. Adding an element is enough
	 * to add an entry, because getCount reads the array length.
	 */
	public static final MoreActivityInfo[] demos = { 
		new MoreActivityInfo("我有屋顶",R.drawable.woyou_wuding,RooftopSubmitActivity.class),
		new MoreActivityInfo("我有项目",R.drawable.woyou_xiangmu,ProjectSubmitActivity.class),
		new MoreActivityInfo("我有资金",R.drawable.woyou_zijin,CapitalSubmitActivity.class),
		new MoreActivityInfo("我要O2O",R.drawable.woyao_o2o,JiamengSubmitActivity.class),
		new MoreActivityInfo("电站接入",R.drawable.xinjian_dianzhan,NewStationActivity.class),
		new MoreActivityInfo("社区发布",R.drawable.woyao_shaoshao,WoYaoShaoShaoActivity.class),
		new MoreActivityInfo("供求发布",R.drawable.woyou_gongqiu,RequireSubmitActivity.class),
		new MoreActivityInfo("统计数据",R.drawable.dianzhan_tongji,StatisticsActivity.class),
		};

	public MainHomeMoreAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return demos.length;
	}

	@Override
	public Object getItem(int position) {
		return demos[position];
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
			// Inflating with a null parent means the layout params on the item's root are not
			// resolved against the parent.
			convertView = mInflater.inflate(R.layout.home_more_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.home_more_logo);
			holder.name = (TextView) convertView.findViewById(R.id.home_more_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon is set as the view's background rather than its image, so it is drawn stretched
		// to the view's bounds.
		holder.icon.setBackgroundResource(demos[position].icon);
		holder.name.setText(demos[position].title);
		return convertView;
	}

	/**
	 * Holds the two child views so a recycled row skips findViewById.
	 */
	class ViewHolder {
        public ImageView icon = null;
        public TextView name = null;
    }
}
