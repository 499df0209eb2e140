/*
 * Dialog with two linked wheels for choosing a province and a city, which reports the pair to a
 * listener on OK. Province names come from ExDatabase, and a province change reloads the city
 * wheel from the database, except for the four names checked in three places, which get a single
 * city entry made by dropping 市 from the name. The fields province, city and mCities are shared by
 * the wheel listeners and the OK handler, which rereads the city wheel position before reporting.
 * Cancel and OK both dismiss, and only OK calls the listener.
 */
package com.alritia.solareb.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alritia.solareb.R;
import com.alritia.solareb.db.ExDatabase;
import com.alritia.solareb.pickview.ArrayWheelAdapter;
import com.alritia.solareb.pickview.OnWheelChangedListener;
import com.alritia.solareb.pickview.WheelView;

public class CityPicker extends Dialog {

	private Context mContext = null;
	
	// Listener for picking city
	public interface OnCityPickedListener {
		/**
		 * Called after dismiss; city may be an empty string.
		 */
		public void onCityPicked(String province, String city);
	}
	private OnCityPickedListener mListener = null;
	
	private WheelView mWheelProvince = null;
	private WheelView mWheelCity = null;
	private String[] mProvinces;
	private String[] mCities;
	private String province;
	private String city;
	
	public CityPicker(Context context) {
		super(context);
		mContext = context;
	}

	public CityPicker(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public CityPicker(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}
	
	public void setOnPickedListener(OnCityPickedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Flips the window's input-method behaviour; for a focusable dialog this means it does not
	    // interact with the soft keyboard.
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
	    		WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	    
		// Must run before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// full width, height wraps content
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		winParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		winParams.alpha = 1.0f;
		getWindow().setAttributes(winParams);
		

		View view = LayoutInflater.from(mContext).inflate(R.layout.city_picker, null);
		setContentView(view);

		Button btn_ok = (Button)view.findViewById(R.id.btn_city_picker_ok);
		Button btn_cancel = (Button)view.findViewById(R.id.btn_city_picker_cancel);
		
		mWheelProvince = (WheelView)view.findViewById(R.id.province);
		mWheelProvince.setVisibleItems(7);
		mWheelCity = (WheelView)view.findViewById(R.id.city);
		mWheelCity.setVisibleItems(7);

		mProvinces = ExDatabase.provinceselect(mContext);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mProvinces);
		mWheelProvince.setAdapter(adapter);
		// 默认选中第三个省份
		mWheelProvince.setCurrentItem(2);
		// Needs at least three provinces; province and city are set directly because the change
		// listeners are attached later and do not fire for this initial selection.
		province = mProvinces[2];
		if (province.equals("北京市") || province.equals("上海市") 
				|| province.equals("天津市") ||province.equals("重庆市")) {
			// Each of these four names gets a one-entry city list, the name without 市, instead of
			// a database lookup.
			mCities = new String[] {province.replace("市", "")};
		} else {
			mCities = ExDatabase.cityselect(mContext, province);
		}
		adapter = new ArrayWheelAdapter<String>(mCities);
		mWheelCity.setAdapter(adapter);
		mWheelCity.setCurrentItem(0);
		// mCities must be non-empty here, or this index throws.
		city = mCities[0];
		
		// 关联省级和市级数据
		mWheelProvince.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				province = mProvinces[newValue];
				if (province.equals("北京市") || province.equals("上海市") 
						|| province.equals("天津市") ||province.equals("重庆市")) {
					mCities = new String[] {province.replace("市", "")};
				} else {
					mCities = ExDatabase.cityselect(mContext, province);
				}
				ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mCities);
				// The city wheel's position is not reset here, so city stays stale until the OK
				// handler rereads it.
				mWheelCity.setAdapter(adapter);
			}
		});
		mWheelCity.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				city = mCities[newValue];
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (province.equals("北京市") || province.equals("上海市") 
						|| province.equals("天津市") ||province.equals("重庆市")) {
					mCities = new String[] {province.replace("市", "")};
					city = mCities[0];
				} else {
					// The city wheel keeps its old position across list swaps, so it can point
					// past the end: position 5 with a 3-entry list gives an empty city.
					int nCur = mWheelCity.getCurrentItem();
					if (nCur < mCities.length) { 
						city = mCities[nCur];
					} else {
						city = "";
					}
				}

				// Dismisses first, so the listener runs with the dialog already closing.
				dismiss();
				
				if (null != mListener) {
					mListener.onCityPicked(province, city);
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
