/*
 * Dialog listing named items with checkboxes, in single- or multi-select mode, that reports the
 * chosen ids to a listener on OK. setItems loads the list and seeds the working selection
 * mSelectedIds from each item's checked flag, and row clicks then toggle ids in that list and
 * redraw. The adapter draws checkboxes from mSelectedIds, so the display shows unconfirmed
 * choices. Only OK with a listener set copies the selection back into the items' checked flags,
 * reports it and dismisses; back dismisses without touching them.
 */
package com.alritia.solareb.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;

import java.util.ArrayList;
import java.util.List;

// Dialog: List with Multi-select
public class MulSelectList extends Dialog 
	implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Rows are matched to the selection by id, so items sharing an id select and deselect
	 * together.
	 */
	public static class MulItem {
		public int id = 0;
		public String name = "";
		public boolean checked = false;
		
		public MulItem() {}
	}
	
	// Listener for multi-select
	public interface OnMulSelectedListener {
		/**
		 * ids are in selection order, after those preselected, which come in item order.
		 */
		public void onMulSelected(Object user, int[] ids);
	}
	
	private Context mContext = null;
	private Object mUser = null;
	private OnMulSelectedListener mListener = null;
	private ListView mListView = null;
	private DataAdapter mAdapter = new DataAdapter();
	private List<MulItem> mListData = new ArrayList<MulItem>();
	/**
	 * When false, selecting a new item first clears every other selected id.
	 */
	private boolean mEnableMulSelect = false;
	private List<Integer> mSelectedIds = new ArrayList<Integer>();
	
	public MulSelectList(Context context) {
		super(context);
		mContext = context;
	}

	public MulSelectList(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public MulSelectList(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = LayoutInflater.from(mContext).inflate(R.layout.mul_select_list, null);
		setContentView(view);
		
		// Button click handlers and list setup
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		mListView = (ListView)view.findViewById(R.id.list_mul_select);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			dismiss();
			break;
		case R.id.btn_ok:
			// With no listener set, OK neither reports nor dismisses.
			if (null != mListener) {
				int[] ids = new int[mSelectedIds.size()];
				for (int i = 0; i < mSelectedIds.size(); i++) {
					ids[i] = mSelectedIds.get(i);
				}
				// update checked
				for (MulItem data : mListData) {
					if (mSelectedIds.contains(data.id)) {
						data.checked = true;
					} else {
						data.checked = false;
					}
				}
				mListener.onMulSelected(mUser, ids);
				dismiss();
			}
			break;
		default:
			break;
		}
	}
	
	class DataAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.mul_select_item, null);
				ViewHolder holder = new ViewHolder(); 
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_mul_select_item);
				holder.chkItem = (CheckBox) convertView.findViewById(R.id.chk_mul_select_item);
				convertView.setTag(holder);
			}
			
			MulItem data = mListData.get(position);
			// Rows are recycled, so the checkbox is set in both branches on every bind to avoid
			// showing a previous row's state.
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			
			holder.tvName.setText(data.name);
			holder.chkItem.setTag(data);
			if (mSelectedIds.contains(data.id)) {
				holder.chkItem.setChecked(true);
			} else {
				holder.chkItem.setChecked(false);
			}
			
			return convertView;
		}

		class ViewHolder {
			TextView tvName; // 项目名称
			CheckBox chkItem; // check
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Multi-select or single-select
		MulItem data = mListData.get(position);
		if (mSelectedIds.contains(data.id)) {
			// Passing an Integer makes remove delete by value; the int overload would delete by
			// position.
			if (!mSelectedIds.isEmpty()) { // inverse
				mSelectedIds.remove(Integer.valueOf(data.id));
			}
		} else {
			// Single-select example: with {3} selected, clicking id 5 gives {5}, and clicking 5
			// again gives {}.
			if (!mEnableMulSelect) { // single-select
				mSelectedIds.clear();
			}
			mSelectedIds.add(data.id);
		}
		// Redraws so the checkboxes follow mSelectedIds.
		mAdapter.notifyDataSetChanged();
	}
	
	public void setEnableMulSelect(boolean enable) {
		mEnableMulSelect = enable;
	}
	
	/**
	 * Replaces the rows and rebuilds the selection from the items' checked flags; the array's
	 * MulItem objects are stored as they are, not copied.
	 */
	public void setItems(MulItem[] arrItems) {
		mListData.clear();
		mSelectedIds.clear();
		for (MulItem item : arrItems) {
			mListData.add(item);
			if (item.checked) {
				mSelectedIds.add(item.id);
			}
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * user is handed back unchanged as the first argument of onMulSelected.
	 */
	public void setOnMulSelectedListener(Object user, OnMulSelectedListener listener) {
		mUser = user;
		mListener = listener;
	}
}
