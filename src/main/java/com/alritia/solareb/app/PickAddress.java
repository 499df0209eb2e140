/*
 * Picks a place. The first usable Baidu location fix sets the coordinates, and a reverse geocode
 * of that point fills in province and city. The user then types the detailed address and submits.
 * The fields start from ApplicationX's values so a submit can work before any fix. The location
 * client stops after the first accepted fix and again in onDestroy, and tapping the location line
 * starts it again.
 */
package com.alritia.solareb.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.alritia.solareb.External;
import com.alritia.solareb.R;

/**
 * 地图选点: locates the device (Baidu location, one fix), reverse-geocodes the point to province
 * and city, and lets the user type the detailed address. Returns RESULT_OK with
 * External.EXTRA_PICKED_ADDRESS, the longitude and latitude as doubles (degrees, bd09ll),
 * "extra_picked_province" and "extra_picked_city" (full names such as "广东省", "广州市").
 */
public class PickAddress extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener {

	private Context mContext = this;

	private TextView mTvMyLocation;
	private EditText mEditAddress;

	/**
	 * Until the first fix, the values Advertise located at start-up (province and city there have
	 * 省/市 stripped).
	 */
	private double mLatitude = ApplicationX.mlatitude;
	private double mLongitude = ApplicationX.mlontitude;
	private String mProvince = ApplicationX.mprovice;
	private String mCity = ApplicationX.mcity;

	private GeoCoder mSearch = null;
	private LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_address);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_address_submit).setOnClickListener(this);
		mTvMyLocation = (TextView) findViewById(R.id.pick_address_my_location);
		mTvMyLocation.setOnClickListener(this);
		mEditAddress = (EditText) findViewById(R.id.pick_address_map_point);

		// Results of reverseGeoCode come back to onGetReverseGeoCodeResult on this activity.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// A 3000 ms scan span asks for a fix every three seconds; the listener stops the client
		// after the first one it accepts.
		option.setScanSpan(3000);
		mLocClient = new LocationClient(this);
		// The listener is registered before startLocate(), so the first fix cannot be missed.
		mLocClient.registerLocationListener(myListener);
		mLocClient.setLocOption(option);

		startLocate();
	}

	private void startLocate() {
		mTvMyLocation.setText("正在定位…");
		mLocClient.start();
	}

	@Override
	protected void onDestroy() {
		// Stops locating before the activity is torn down, so no fix arrives for a destroyed
		// screen.
		mLocClient.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Going back returns no data, so the caller gets RESULT_CANCELED with a null intent.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.pick_address_my_location:
			// locate again
			startLocate();
			break;
		case R.id.btn_address_submit: {
			String address = mEditAddress.getText().toString().trim();
			if (address.length() <= 0) {
				Toast.makeText(mContext, "请输入地址", Toast.LENGTH_SHORT).show();
				return;
			}
			// Province and city can be empty, either from the start-up values or from a geocode
			// result; the caller always gets both non-empty.
			if (mProvince.length() <= 0 || mCity.length() <= 0) {
				Toast.makeText(mContext, "正在定位，请稍候", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(External.EXTRA_PICKED_ADDRESS, address);
			// The coordinates are put as doubles, so the receiver must read them with
			// getDoubleExtra.
			intent.putExtra(External.EXTRA_PICKED_LONGITUTE, mLongitude);
			intent.putExtra(External.EXTRA_PICKED_LATITUTE, mLatitude);
			intent.putExtra("extra_picked_province", mProvince);
			intent.putExtra("extra_picked_city", mCity);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On failure the earlier province and city stay, but the line shows the new coordinates
		// from the fix.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(mContext, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			showLocation();
			return;
		}
		mProvince = result.getAddressDetail().province;
		mCity = result.getAddressDetail().city;
		showLocation();
		// an untouched address field starts from the located area
		if (mEditAddress.getText().toString().trim().length() <= 0) {
			// The cursor is moved to the end so typing continues after the pre-filled area.
			mEditAddress.setText(mProvince + mCity);
			mEditAddress.setSelection(mEditAddress.getText().length());
		}
	}

	private void showLocation() {
		// The line shows province, city and then longitude before latitude, matching the order the
		// extras are listed in.
		mTvMyLocation.setText(mProvince + " " + mCity + "  (" + mLongitude + ", " + mLatitude + ")");
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			int type = location.getLocType();
			// Only these four types count as a fix; any other result is ignored and the client
			// keeps scanning.
			if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
					&& type != BDLocation.TypeOffLineLocation && type != BDLocation.TypeCacheLocation)
				return;
			// one fix is enough
			mLocClient.stop();
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			// LatLng takes latitude first, the reverse of the order shown on screen.
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(mLatitude, mLongitude)));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
