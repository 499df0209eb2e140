/*
 * Lets the user pick filter options for one of three pages and returns them as an activity result.
 * onCreate takes the filter list of the page named by the fragment_name extra. It appends a filter
 * with id 1001 holding one 已接入 option when no such filter exists, then shows one row per filter,
 * each with its own inner list of options. Clicking an option flips its selected field in place,
 * except the 省市 option, which clears or picks a province and city. doFilter packs the keyword,
 * province, city and two flags derived from option names into the result intent; the first three
 * are static and carry over to the next opening.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.activitys.FaXianFragment;
import com.alritia.solareb.activitys.ZhouBianFragment;
import com.alritia.solareb.app.fragment.ThemePage;
import com.alritia.solareb.bean.ThemeFilter;
import com.alritia.solareb.bean.ThemeFilterOption;
import com.alritia.solareb.ui.CityPicker;

import java.util.List;

/**
 * 
 * 主题过滤页面
 * 
 */


public class ThemeFilterActvity extends BaseActivity implements View.OnClickListener {

	// 上次选择的关键词
	private static String mKeyWords = "";
	// 上次选择的省市
	private static String mProvince = "";
	/**
	 * Province and city are set together by the city picker and cleared together when the 省市
	 * option is deselected.
	 */
	private static String mCity = "";
	// 组件
	private Activity mContext = this;
	private ListView mLvFilterType = null;
	private List<ThemeFilter> mListFilter = null;
	private EditText mEditKeyWord = null;
	private TextView mTvEmptyView = null;
	
	/**
	 * True when the option named 已接入 is selected. It is recomputed from the options before the
	 * result is sent.
	 */
	private boolean isSecRenling = false;
	
	// 是否选中“已接入电量”
	private boolean isSelJrdl = false;
	// 滤镜类型配接器
	private FilterTypeAdapter mAdapterFilterType = new FilterTypeAdapter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_filter);
		
		findViewById(R.id.btn_theme_filter_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		mEditKeyWord = (EditText)findViewById(R.id.edit_theme_filter_keyword);
		mEditKeyWord.setText(mKeyWords);
		mTvEmptyView = (TextView)findViewById(R.id.tv_theme_filter_empty);
		
		
		mLvFilterType = (ListView)findViewById(R.id.list_theme_filter_type);
		mLvFilterType.setEmptyView(mTvEmptyView);
		// Any value other than faxian or zhoubian falls back to ThemePage's filters.
		String frag_name = getIntent().getStringExtra("fragment_name");
		if(frag_name.equals("faxian"))
			mListFilter = FaXianFragment.getCurFilter();
		else if(frag_name.equals("zhoubian"))
			mListFilter = ZhouBianFragment.getCurFilter();
		else
			mListFilter = ThemePage.getCurFilter();
		
		// 增加“是否接入”的筛选项
		ThemeFilter searchFlagFilter = new ThemeFilter();
		
		// Appending changes the list returned by getCurFilter, and the id check keeps the extra
		// filter from being added when that list already holds one. For example, filter ids [3,
		// 1001] return true, so nothing is added.
		if(!hasFilter(mListFilter, 1001)){
			searchFlagFilter.filterName = "是否接入发电量";
			searchFlagFilter.filterId = 1001;
			// Its name 已接入 is the one that updateSelectionFlags and the row adapter match to set
			// isSecRenling. It starts unselected.
			searchFlagFilter.optionList.add(new ThemeFilterOption("已接入", "1000", false));	
			
			mListFilter.add(searchFlagFilter);
		}
		
		mLvFilterType.setAdapter(mAdapterFilterType);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_theme_filter_ok:
			// 生成过滤条件，返回上一个页面
			doFilter();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	// 生成筛选条件
	private void doFilter() {
		// The keyword is saved to the static field first, so it is prefilled the next time this
		// screen opens.
		mKeyWords = mEditKeyWord.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("extra_theme_filter_keywords", mKeyWords);
		intent.putExtra("extra_picked_province", mProvince);
		intent.putExtra("extra_picked_city", mCity);
		
		// The flags are read from the options of every filter, whether or not their rows were drawn.
		updateSelectionFlags();
		intent.putExtra("isSecRenling", isSecRenling);
		intent.putExtra("isSelJrdl", isSelJrdl);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// 列表中是否已有指定的筛选项
	private static boolean hasFilter(List<ThemeFilter> list, int filterId) {
		// A null list counts as not containing the filter, and null entries are skipped.
		if (list == null) return false;
		for (ThemeFilter f : list) {
			if (f != null && f.filterId == filterId) return true;
		}
		return false;
	}
	
	// 根据选项状态更新“已接入”和“已接入电量”标志
	private void updateSelectionFlags() {
		if (mListFilter == null) return;
		// Every option of every filter is scanned. If several options share a name, the last one
		// decides. A flag keeps its previous value when no option has that name.
		for (ThemeFilter f : mListFilter) {
			if (f == null || f.optionList == null) continue;
			for (ThemeFilterOption o : f.optionList) {
				if ("已接入".equals(o.optionName)) isSecRenling = o.selected;
				if ("已接入电量".equals(o.optionName)) isSelJrdl = o.selected;
			}
		}
	}
	
	// 列表配接器
	class FilterAdapter extends BaseAdapter {
		private List<ThemeFilterOption> listOption = null;
		public FilterAdapter(List<ThemeFilterOption> option) {
			listOption = option;
		}
		
		@Override
		public int getCount() {
			return listOption == null ? 0 : listOption.size();
		}

		@Override
		public Object getItem(int position) {
			return listOption.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position and convertView is unused, so each call
			// reflects the option's current state.
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_filter_list_item, null);
			TextView tvName = (TextView)view.findViewById(R.id.tv_theme_filter_list_item_name);
			CheckBox chkSelected = (CheckBox)view.findViewById(R.id.chk_theme_filter_list_item_selected);
			TextView tvArea = (TextView)view.findViewById(R.id.tv_theme_filter_list_item_area);
			ThemeFilterOption option = listOption.get(position);
			
			if (option.optionName.equals("省市")) {
				// 过滤条件
				if (mProvince.length() > 0 && option.selected) {
					tvArea.setText(mProvince + ", " + mCity);
				}
			}
			
			chkSelected.setChecked(option.selected);
			tvName.setText(option.optionName);
			//是否已接入
			if(option.selected && option.optionName.equals("已接入")){
				isSecRenling = option.selected;
			}
			else if (!option.selected && option.optionName.equals("已接入")) {
				isSecRenling = option.selected;
			}
			
			if(option.selected && option.optionName.equals("已接入电量")){
				isSelJrdl = option.selected;
			}
			else if (!option.selected && option.optionName.equals("已接入电量")) {
				isSelJrdl = option.selected;
			}
			
			return view;
		}
		
	}
	
	// 筛选类型列表配接器
	class FilterTypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListFilter == null ? 0 : mListFilter.size();
		}

		@Override
		public Object getItem(int position) {
			return mListFilter.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each filter row hosts its own ListView, backed by a FilterAdapter over that filter's
			// optionList. Option clicks therefore change the ThemeFilterOption objects held in
			// mListFilter.
			final ThemeFilter filter = mListFilter.get(position);
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_filter_type, null);
			TextView tvOptionName = (TextView)view.findViewById(R.id.tv_theme_filter_type_title);
			ListView lvOption = (ListView)view.findViewById(R.id.list_theme_filter_option);
			
			tvOptionName.setText(filter.filterName);
			
			final FilterAdapter adapterOption = new FilterAdapter(filter.optionList);
			lvOption.setAdapter(adapterOption);
			
			lvOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					final ThemeFilterOption option = filter.optionList.get(position);
					
					// An unselected 省市 option does not flip directly: it becomes selected only
					// after the picker reports a choice. Deselecting it clears the province and
					// city.
					if (option.optionName.equals("省市")) {
						if (option.selected) {
							// 撤消已选择
							mProvince = "";
							mCity = "";
							// In this branch selected is true, so this line sets it to false.
							option.selected = !option.selected ? true : false;
							adapterOption.notifyDataSetChanged();
							
						} else {
							// 选择
							CityPicker cityPicker = new CityPicker(mContext);
							cityPicker.setOnPickedListener(new CityPicker.OnCityPickedListener() {
								@Override
								public void onCityPicked(String province, String city) {
									mProvince = province;
									mCity = city;
									// Runs later, when the picker returns a choice. The option was
									// unselected when the picker opened.
									option.selected = !option.selected;
									adapterOption.notifyDataSetChanged();
								}
							});
							cityPicker.show();
						}
						
						
					} else {
						option.selected = !option.selected ? true : false;
						// Only the inner option list is refreshed; the outer filter list is not
						// redrawn.
						adapterOption.notifyDataSetChanged();
					}
				}
				
			});			
			return view;
		}
		
	}

}
