/*
 * Collects an application form with contact, company and agency details; the region comes from a
 * CityPicker dialog that fills both the label and mJiameng's province and city. Submitting checks
 * that every field is non-blank, copies the texts into the same Jiameng object and sends it from a
 * background thread through Transport, with a progress dialog shown meanwhile. The reply's ErrCode
 * decides between a failure toast and a success toast showing the awarded points, followed by
 * SlidingActivity.showCenter(1).
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.bean.Jiameng;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.CityPicker;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

public class JiamengSubmit extends BaseFragment implements
		android.view.View.OnClickListener {
	/**
	 * One Jiameng object lives as long as the fragment. The picker writes province and city, and
	 * each submit writes the other fields, so values from an earlier pick or submit carry over.
	 */
	private Jiameng mJiameng = new Jiameng();
	private Activity mContext = null;

	private EditText mEditName = null;
	private EditText mEditJob = null;
	private EditText mEditPhone = null;
	private EditText mEditEmail = null;
	private EditText mEditCompanyName = null;
	private EditText mEditCompanyAddress = null;
	private TextView mTvAgancyRegion = null;
	private EditText mEditAgancyAdvantage = null;
	private EditText mEditRegisteCapital = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();

		View view = inflater.inflate(R.layout.jiameng_submit, null);

		mEditName = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_name);
		mEditJob = (EditText) view.findViewById(R.id.edit_jiameng_submit_job);
		mEditPhone = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_phone);
		mEditEmail = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_email);
		mEditCompanyName = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_company_name);
		mEditCompanyAddress = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_company_address);
		mTvAgancyRegion = (TextView) view
				.findViewById(R.id.tv_jiameng_submit_agency_region);
		mEditAgancyAdvantage = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_agency_advantage);
		mEditRegisteCapital = (EditText) view
				.findViewById(R.id.edit_jiameng_submit_register_capital);

		view.findViewById(R.id.container_jiameng_submit_agency_region)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_jiameng_submit).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_jiameng_submit:
			submitJiameng();
			break;
		case R.id.container_jiameng_submit_agency_region:
			CityPicker cityPicker = new CityPicker(mContext);
			cityPicker.show();

			// The width is changed after show(), on the dialog's own window, so the picker spans
			// the full screen width.
			WindowManager.LayoutParams lp = cityPicker.getWindow()
					.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			cityPicker.getWindow().setAttributes(lp);

			cityPicker
					.setOnPickedListener(new CityPicker.OnCityPickedListener() {
						@Override
						public void onCityPicked(String sProvice, String sCity) {
							// The label serves only the blank check in submitJiameng; the values
							// sent are the province and city stored below.
							mTvAgancyRegion.setText(sProvice + " " + sCity);
							mJiameng.province = sProvice;
							mJiameng.city = sCity;
						}
					});
			break;
		}
	}

	private void submitJiameng() {
		String sName = mEditName.getText().toString();
		String sJob = mEditJob.getText().toString();
		String sPhone = mEditPhone.getText().toString();
		String sEmail = mEditEmail.getText().toString();
		String sCompanyName = mEditCompanyName.getText().toString();
		String sCompanyAddress = mEditCompanyAddress.getText().toString();
		String sAgancyRegion = mTvAgancyRegion.getText().toString();
		String sAgancyAdvantage = mEditAgancyAdvantage.getText().toString();
		String sRegisteCapital = mEditRegisteCapital.getText().toString();
		// The blank check uses trimmed text, but the untrimmed strings are stored, so a name typed
		// as "  abc  " passes and is sent with its spaces. The region counts as filled whenever
		// its label has any non-blank text.
		if (sName.trim().length() == 0 || sJob.trim().length() == 0
				|| sPhone.trim().length() == 0
				|| sEmail.trim().length() == 0
				|| sCompanyName.trim().length() == 0
				|| sCompanyAddress.trim().length() == 0
				|| sAgancyRegion.trim().length() == 0
				|| sAgancyAdvantage.trim().length() == 0
				|| sRegisteCapital.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}
		mJiameng.name = sName;
		mJiameng.job = sJob;
		mJiameng.phoneId = sPhone;
		mJiameng.email = sEmail;
		mJiameng.companyname = sCompanyName;
		mJiameng.address = sCompanyAddress;
		mJiameng.strengths = sAgancyAdvantage;
		mJiameng.capital = sRegisteCapital;

		// Shown before the worker starts and dismissed right after submitJiameng returns, before
		// the reply is inspected.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				"请稍后");
		new Thread() {
			@Override
			public void run() {
				BaseParserResult res = Transport.getInstance().submitJiameng(
						mJiameng);
				dialog.dismiss();
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "发布失败：" + errCode
									+ ", " + errMsg);
						} else {
							// A missing "point" throws, so the exception toast is shown and
							// showCenter is not called.
							String point = jObject.getString("point");
							Utility.showToast(mContext, "发布成功, 云币 +"
									+ point);
							SlidingActivity.showCenter(1);
						}
					} catch (Exception ex) {
						Utility.showToast(mContext, "发布异常："
								+ ex.getMessage());
						ex.printStackTrace();
					}
				}
			};
		}.start();

	}

}
