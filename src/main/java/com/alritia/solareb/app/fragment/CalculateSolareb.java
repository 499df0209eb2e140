/*
 * Collects a city, an installation type and an area, sends them to a remote power calculation and
 * opens a result screen with the returned figures. The city picker dialog in address_select writes
 * the pro and city fields. The five type buttons set mLocateType and mCategory. calculate checks
 * all of these, then on a worker thread looks up an area code, calls Transport and copies the JSON
 * reply into extras for CalculateSolarebResult, which it starts for a result. When that screen
 * returns RESULT_OK with the finish flag set to 1, the fragment asks SlidingActivity to show
 * center 5.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.CalculateSolarebResult;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.db.AreaCodeDB;
import com.alritia.solareb.db.ExDatabase;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.pickview.ArrayWheelAdapter;
import com.alritia.solareb.pickview.OnWheelChangedListener;
import com.alritia.solareb.pickview.WheelView;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

public class CalculateSolareb extends BaseFragment implements View.OnClickListener {
	private Activity mContext = null;
	/**
	 * Request code that onActivityResult matches, so only returns from the result screen are
	 * handled.
	 */
	private final int REQUEST_CAL_RESULT = 1;
	private Button mBtnAddress = null;
	private EditText mEditArea = null;
	/**
	 * Parsed area from the last calculate call, in the unit shown by mTvCalUnit: square metres, or
	 * mu for agriculture.
	 */
	private double mArea = 0;

	/**
	 * Written only by the picker's wheel listeners and OK handler; calculate reads them once the
	 * address button has text.
	 */
	private String pro, city;
	private String[] mProvinces, mCities;
	private Button mBtnWudingPing, mBtnWudingXie, mBtnDimianPing, mBtnDimianPo, mBtnNongye;
	/**
	 * 0 means no type button has been pressed yet, which calculate rejects.
	 */
	private int mLocateType = 0;	// 1: roof, 2: ground, 3: agriculture
	/**
	 * Category code sent to the server, 1 to 5 for the five buttons; the default is never sent
	 * alone because mLocateType must be set first.
	 */
	private int mCategory = 1;
	private TextView mTvCalUnit;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calculate_solareb, null);
		view.findViewById(R.id.btn_cal_city_select).setOnClickListener(this);
		view.findViewById(R.id.btn_cal_solareb).setOnClickListener(this);
		// The same button as above; its text doubles as the flag that a city was confirmed.
		mBtnAddress = (Button)view.findViewById(R.id.btn_cal_city_select);
		mEditArea = (EditText)view.findViewById(R.id.edit_cal_area);
		mBtnWudingPing = (Button)view.findViewById(R.id.btn_cal_wudingping);
		mBtnWudingXie = (Button)view.findViewById(R.id.btn_cal_wudingxie);
		mBtnDimianPing = (Button)view.findViewById(R.id.btn_cal_dimianping);
		mBtnDimianPo = (Button)view.findViewById(R.id.btn_cal_dimianpo);
		mBtnNongye = (Button)view.findViewById(R.id.btn_cal_nongye);
		mTvCalUnit = (TextView)view.findViewById(R.id.tv_cal_unit);
		mBtnWudingPing.setOnClickListener(this);
		mBtnWudingXie.setOnClickListener(this);
		mBtnDimianPing.setOnClickListener(this);
		mBtnDimianPo.setOnClickListener(this);
		mBtnNongye.setOnClickListener(this);
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
	}
	
	
	@Override
	public void onClick(View v) {
		// The five type buttons act as one choice: each case selects only its own button, sets the
		// unit label and pairs a location type with a category, e.g. sloped ground gives type 2,
		// category 4.
		switch(v.getId())
		{
		case R.id.btn_cal_city_select:
			address_select(mContext);
			break;
		case R.id.btn_cal_solareb:		//navi to result page
			calculate();
			break;
		case R.id.btn_cal_dimianpo:
			mTvCalUnit.setText("平方米");
			mBtnWudingPing.setSelected(false);
			mBtnWudingXie.setSelected(false);
			mBtnDimianPing.setSelected(false);
			mBtnDimianPo.setSelected(true);
			mBtnNongye.setSelected(false);
			mLocateType = 2;
			mCategory = 4;
			break;
		case R.id.btn_cal_wudingping:
			mTvCalUnit.setText("平方米");
			mBtnWudingPing.setSelected(true);
			mBtnWudingXie.setSelected(false);
			mBtnDimianPing.setSelected(false);
			mBtnDimianPo.setSelected(false);
			mBtnNongye.setSelected(false);
			mLocateType = 1;
			mCategory = 1;
			break;
		case R.id.btn_cal_nongye:
			mTvCalUnit.setText("亩    ");
			mBtnWudingPing.setSelected(false);
			mBtnWudingXie.setSelected(false);
			mBtnDimianPing.setSelected(false);
			mBtnDimianPo.setSelected(false);
			mBtnNongye.setSelected(true);
			mLocateType = 3;
			mCategory = 5;
			break;
		case R.id.btn_cal_wudingxie:
			mTvCalUnit.setText("平方米");
			mBtnWudingPing.setSelected(false);
			mBtnWudingXie.setSelected(true);
			mBtnDimianPing.setSelected(false);
			mBtnDimianPo.setSelected(false);
			mBtnNongye.setSelected(false);
			mLocateType = 1;
			mCategory = 2;
			break;
		case R.id.btn_cal_dimianping:
			mTvCalUnit.setText("平方米");
			mBtnWudingPing.setSelected(false);
			mBtnWudingXie.setSelected(false);
			mBtnDimianPing.setSelected(true);
			mBtnDimianPo.setSelected(false);
			mBtnNongye.setSelected(false);
			mLocateType = 2;
			mCategory = 3;
			break;
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only when the result screen finished with RESULT_OK.
		if(requestCode == REQUEST_CAL_RESULT && resultCode == Activity.RESULT_OK)
		{
			if(data != null)
			{
				// A missing extra defaults to 0, so nothing is switched.
				int finish = data.getIntExtra("extra_cal_result_finish", 0);
				if(finish == 1)
				{
					SlidingActivity.showCenter(5);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private void calculate()
	{
		String strAddress = mBtnAddress.getText().toString();
		// An empty button text means the picker's OK was never pressed.
		if(strAddress.trim().length() == 0)
		{
			Utility.showToast(mContext, "请选择城市");
			return;
		}
		
		String strArea = mEditArea.getText().toString();
		// Every character other than a digit or a dot is stripped, so "1,200" becomes "1200" and
		// "12.5m2" becomes "12.52". Empty text or "1.2.3" makes parseDouble throw, which shows the
		// toast.
		String reg = "[^0-9.]";
		try {
			reg = strArea.replaceAll(reg, "");
			mArea = Double.parseDouble(reg);
		} catch (Exception e) {
			Utility.showToast(mContext, "请输入有效的面积");
			return;
		}
		// Zero is rejected; a negative area cannot reach here because the minus sign was stripped.
		if(mArea == 0)
		{
			Utility.showToast(mContext, "请输入有效的面积");
			return;
		}
		if(mLocateType == 0)
		{
			Utility.showToast(mContext, "请选择安装位置");
			return;
		}
		
		// Shown on the UI thread and dismissed by the worker thread once the reply arrives.
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", "请稍后，云计算执行中");
		
		new Thread()
		{
			@Override
			public void run() {
				// Province and city suffixes are removed before the lookup, e.g. "河北省" becomes
				// "河北".
				String qPro = pro.replace("省", "").replace("市", "");
				String qCity = city.replace("市", "");
				String areaCode = AreaCodeDB.queryAreaCode(mContext, qPro, qCity);
				// Blocking network call, which is why it runs off the UI thread; category and area
				// are sent as strings.
				BaseParserResult res = Transport.getInstance().getPowerCalculate(String.valueOf(mCategory), areaCode, String.valueOf(mArea));
				dialog.dismiss();
				// A negative code is a transport failure, and its message is shown as is.
				if(res.code < 0)	//failure
				{
					Utility.showToast(mContext, "计算错误："+res.message);
				}
				else
				{
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						// A nonzero ErrCode is a rejection reported by the server inside a
						// successful reply.
						if(errCode != 0)
						{
							Utility.showToast(mContext, "计算失败："+errCode+", "+errMsg);
						}
						else
						{
							// All nine fields are read as strings; a missing key throws and ends
							// in the catch below.
							String moneyof25 = jObject.getString("income25");
							String powernum = jObject.getString("yearPowerOutput");
							String nongye = jObject.getString("incomeYearOfAgro");
							String time = jObject.getString("paybackPeriod");
							String powerpv = jObject.getString("dayPowerOutput");
							String zhuangji = jObject.getString("totalCapacity");
							String co2 = jObject.getString("carbonSink");
							String money = jObject.getString("yearPowerProfit");
							String touzi = jObject.getString("investmentAmount");
							
							Intent intent = new Intent(mContext, CalculateSolarebResult.class);
							// The setup label comes from the type and category pair: type 3 is
							// agriculture, type 2 with category 3 is flat ground, and type 1 with
							// category 1 is a flat roof.
							if(mLocateType == 3)
							{
								intent.putExtra("extra_cal_setup_style", "光伏农业");
							}
							else if(mLocateType == 2)
							{
								if(mCategory == 3)
							    	intent.putExtra("extra_cal_setup_style", "地面（平面）");
							    else
							    	intent.putExtra("extra_cal_setup_style", "地面（坡面向南）");
							}
							else if(mLocateType == 1)
							{
								if(mCategory == 1)
							    	intent.putExtra("extra_cal_setup_style", "屋顶（平面）");
							    else
							    	intent.putExtra("extra_cal_setup_style", "屋顶（斜面）");
							}
							intent.putExtra("extra_cal_mianji", mArea);
							// The text as typed plus the unit label, so the result screen can show
							// the user's input while extra_cal_mianji holds the parsed number.
							intent.putExtra("extra_cal_strmianji", strArea+mTvCalUnit.getText().toString());
							intent.putExtra("extra_cal_province", pro);
							intent.putExtra("extra_cal_city", city);
							intent.putExtra("extra_cal_zhuangji", zhuangji);
							intent.putExtra("extra_cal_powernum", powernum);
							intent.putExtra("extra_cal_touzi", touzi);
							intent.putExtra("extra_cal_powerpv", powerpv);
							intent.putExtra("extra_cal_money", money);
							intent.putExtra("extra_cal_moneyof25", moneyof25);
							intent.putExtra("extra_cal_co2", co2);
							intent.putExtra("extra_cal_time", time);
							intent.putExtra("extra_cal_nongye", nongye);
							
							intent.putExtra("extra_cal_location_type", mLocateType);
							startActivityForResult(intent, REQUEST_CAL_RESULT);
						}
					} catch (Exception e) {
						Utility.showToast(mContext, "计算异常："+e.getMessage());
						e.printStackTrace();
					}
				}
			}	
		}.start();
	}
	
	
	private void address_select(Context context)
	{
		// One-element arrays so the anonymous listeners below can write to them.
		final String[] province_name = new String[1];
		final String[] city_name = new String[1];
		// The province list is reloaded each time the picker opens.
		mProvinces = ExDatabase.provinceselect(context);
		
		final View dialog = LayoutInflater.from(context).inflate(R.layout.city_picker, null);
		Button btn_ok = (Button)dialog.findViewById(R.id.btn_city_picker_ok);
		Button btn_cancel = (Button)dialog.findViewById(R.id.btn_city_picker_cancel);
		final WheelView prosel = (WheelView)dialog.findViewById(R.id.province);
		final WheelView citysel = (WheelView)dialog.findViewById(R.id.city);
		
		prosel.setVisibleItems(7);
		prosel.setAdapter(new ArrayWheelAdapter<String>(mProvinces));
		
		prosel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				province_name[0] = mProvinces[newValue];
				pro = province_name[0];
				// These four municipalities get a single city entry, their name without "市",
				// instead of a database lookup.
				if(pro.equals("北京市") || pro.equals("上海市") || pro.equals("天津市") || pro.equals("重庆市"))
				{
					mCities = new String[1];
					mCities[0] = pro.replace("市", "");
				}
				else
				{
					mCities = ExDatabase.cityselect(context, pro);
				}
				// A new adapter replaces the city wheel's list each time the province changes.
				citysel.setAdapter(new ArrayWheelAdapter<String>(mCities));
			}
		});
		
		// The province wheel starts at index 2 and the city wheel at index 2.
		prosel.setCurrentItem(2);

		citysel.setVisibleItems(7);
		citysel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The city tracks wheel movement, but the OK handler sets it again from the
				// wheel's current item.
				city_name[0] = mCities[newValue];
				city = city_name[0];
			}
		});

		citysel.setCurrentItem(2);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setView(dialog);
		alertDialog.show();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// OK works out the city again: municipalities use their own name, and other
				// provinces take the city wheel's current index in mCities.
				if(pro.equals("北京市") || pro.equals("上海市") || pro.equals("天津市") || pro.equals("重庆市"))
				{
					mCities = new String[1];
					mCities[0] = pro.replace("市", "");
					city = mCities[0];
				}
				else
				{
					int cityIndex = citysel.getCurrentItem();
					city = mCities[cityIndex];
				}
				
				// Stored as "province,city"; this non-empty text is what calculate checks.
				mBtnAddress.setText(pro + "," + city);
				alertDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
}
