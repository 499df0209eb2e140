/*
 * Lets the user choose a city and returns it to the caller as the activity result. Every province
 * and city pair is loaded once from ExDatabase into mAllCities. CityAdapter shows the pairs that
 * match the search text and refilters on every edit. A header row shows the located city from
 * ApplicationX.mcity, or a failure hint. Tapping a city row, tapping the header's located city, or
 * confirming typed text finishes with RESULT_OK.
 */
package com.alritia.solareb.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.db.ExDatabase;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;

/**
 * 切换城市: opened for result when location is off. Lists every city of the bundled database
 * (grouped by province, as ui.CityPicker reads them), filtered by the search box; a tapped city,
 * the located city of the header, or the typed name comes back as "extra_picked_city".
 */
public class SwitchCityActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context mContext = this;

	private EditText mEditSearch;
	private ListView mLvCity;
	private CityAdapter mAdapter;

	/**
	 * Every {province, city} pair, in database order.
	 */
	private ArrayList<String[]> mAllCities = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_city);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_theme_filter_ok).setOnClickListener(this);
		mEditSearch = (EditText) findViewById(R.id.et_switch_city);
		mLvCity = (ListView) findViewById(R.id.city_list);

		View header = LayoutInflater.from(mContext).inflate(R.layout.header_switch_city, null);
		TextView tvFailed = (TextView) header.findViewById(R.id.tv_header_switch_city_failed);
		TextView tvGps = (TextView) header.findViewById(R.id.tv_header_switch_city_gps);
		// An empty mcity means no located city, so the header shows only the hint and its city
		// line is hidden.
		if (ApplicationX.mcity.length() > 0) {
			tvFailed.setText("当前定位城市");
			tvGps.setText(ApplicationX.mcity);
		} else {
			tvFailed.setText("定位失败，请打开定位或手动选择城市");
			tvGps.setVisibility(View.GONE);
		}
		// Added before setAdapter, so the list wraps the adapter with the header at position 0 and
		// city rows from position 1.
		mLvCity.addHeaderView(header);

		// mAllCities must be filled before the first filter call, which copies from it.
		loadCities();
		mAdapter = new CityAdapter();
		// An empty filter keeps every pair, since contains("") is always true.
		mAdapter.filter("");
		mLvCity.setAdapter(mAdapter);
		mLvCity.setOnItemClickListener(this);

		mEditSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so leading or trailing spaces do not hide matches.
				mAdapter.filter(s.toString().trim());
			}
		});
	}

	// Same queries as ui.CityPicker: the four municipalities have no city rows and stand for
	// themselves.
	private void loadCities() {
		String[] provinces = ExDatabase.provinceselect(mContext);
		for (String province : provinces) {
			String[] cities;
			if (province.equals("北京市") || province.equals("上海市")
					|| province.equals("天津市") || province.equals("重庆市")) {
				// Municipalities list only themselves with 市 removed, so "上海市" becomes the single
				// city "上海".
				cities = new String[] { province.replace("市", "") };
			} else {
				cities = ExDatabase.cityselect(mContext, province);
			}
			for (String city : cities) {
				mAllCities.add(new String[] { province, city });
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_theme_filter_ok: {
			// The typed text is returned as entered, even if it matches no listed city.
			String city = mEditSearch.getText().toString().trim();
			if (city.length() <= 0) {
				Utility.showToast(mContext, "请输入或选择城市");
				return;
			}
			pickCity(city);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition accounts for the header offset; the header was added without data, so
		// it yields null.
		Object item = parent.getItemAtPosition(position);
		if (item == null) {
			// the header row: the located city
			if (ApplicationX.mcity.length() > 0) {
				pickCity(ApplicationX.mcity);
			}
			return;
		}
		// Index 1 of the pair is the city name; the province is not returned.
		pickCity(((String[]) item)[1]);
	}

	private void pickCity(String city) {
		Intent intent = new Intent();
		intent.putExtra("extra_picked_city", city);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Rows of city_list_item: the province is shown above the first city of each province.
	 */
	class CityAdapter extends BaseAdapter {
		private ArrayList<String[]> list = new ArrayList<String[]>();

		// keeps the cities whose name or province contains the text
		public void filter(String text) {
			// A new list is built rather than cleared, so the previous list is left untouched.
			list = new ArrayList<String[]>();
			for (String[] item : mAllCities) {
				// Matching is a plain substring test on either field, so "江" keeps every city of
				// 江苏省 as well as any city whose own name contains it.
				if (item[0].contains(text) || item[1].contains(text)) {
					list.add(item);
				}
			}
			notifyDataSetChanged();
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
				convertView = LayoutInflater.from(mContext).inflate(R.layout.city_list_item, null);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String[] item = list.get(position);
			// The province heading appears when the province differs from the previous row's, so
			// after filtering a province still gets its heading above its first visible city; rows
			// 南京 then 苏州 of 江苏省 show it only above 南京.
			if (position == 0 || !list.get(position - 1)[0].equals(item[0])) {
				holder.alpha.setText(item[0]);
				holder.alpha.setVisibility(View.VISIBLE);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			holder.name.setText(item[1]);
			return convertView;
		}

		class ViewHolder {
			TextView alpha;
			TextView name;
		}
	}
}
