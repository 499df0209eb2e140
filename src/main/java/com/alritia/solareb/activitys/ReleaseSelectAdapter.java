/*
 * Supplies four fixed publishing choices, each an icon and a title, from the static demos array.
 * getView inflates the home_more_item row only when no recycled view is given. It caches the row's
 * child views in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
 */
package com.alritia.solareb.activitys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.app.NewStationActivity;
import com.alritia.solareb.app.WoYaoShaoShaoActivity;
import com.alritia.solareb.bean.MoreActivityInfo;

public class ReleaseSelectAdapter extends BaseAdapter{
	
	/**
	 * Shared by every adapter instance. It is created with four null slots and filled by the
	 * static block at the end of the class, which runs right after this initializer during class
	 * loading, so the adapter never reads an empty slot.
	 */
	public static final MoreActivityInfo[] demos = new MoreActivityInfo[4];
	
	private ReleaseSelectActivity ac = null;
	
	 private LayoutInflater mInflater = null;
	 private Context mContext = null;
	 
	 public ReleaseSelectAdapter(Context c, ReleaseSelectActivity ac){
		 mInflater=LayoutInflater.from(c);
		 mContext = c;
		 this.ac = ac;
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
		// The position doubles as the id, so id 0 is the first entry in demos.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(null==convertView){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.home_more_item, null);
			
			holder.rlBg = (RelativeLayout) convertView.findViewById(R.id.rl_phone_item_bg);
			holder.icon = (ImageView) convertView.findViewById(R.id.home_more_logo);
			holder.name = (TextView) convertView.findViewById(R.id.home_more_txt);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The icon and title are set on every call, because a recycled row still shows the values
		// of the position it last displayed.
		final MoreActivityInfo item = demos[position];
		holder.icon.setBackgroundResource(item.icon);
		holder.name.setText(item.title);
		
		return convertView;
	}
	
	class ViewHolder{
		public RelativeLayout rlBg = null;
		public ImageView icon = null;
		public TextView name = null;
	}
	
	static {
		// Each entry pairs a title and drawable with an activity class, and the array order is the
		// display order.
		demos[0] = new MoreActivityInfo("电站交流", R.drawable.release_select_04, WoYaoShaoShaoActivity.class);
		demos[1] = new MoreActivityInfo("创客行动", R.drawable.release_select_01, CommonWebActivity.class);
		demos[2] = new MoreActivityInfo("电站接入", R.drawable.release_select_02, NewStationActivity.class);
		demos[3] = new MoreActivityInfo("供求发布", R.drawable.release_select_03, SupplyDemandActivity.class);
	}
	 
}
