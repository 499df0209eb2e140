/*
 * Collects the fields of a Jiameng form, lets the user pick a province and city in a CityPicker
 * dialog, and submits a filled Jiameng through Transport on a background thread. submitJiameng
 * checks that all nine fields are non-blank, copies them into mJiameng, shows a progress dialog
 * and starts the request. When the reply has ErrCode 0 it shows the returned "point" value and
 * closes the activity. Province and city come only from the picker callback, so mJiameng keeps the
 * last pick.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Jiameng;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.CityPicker;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

public class JiamengSubmitActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * One instance is reused for every submit attempt; fields are overwritten each time.
	 */
	private Jiameng mJiameng = new Jiameng();
	
	private Activity mContext = this;
	//请输入您的姓名
    private EditText mEditName = null;
    //输入您的职务
    private EditText mEditJob = null;
    //输入您的手机号码
    private EditText mEditPhone = null;
    //输入邮箱
    private EditText mEditEmail = null;
    //输入公司名称
    private EditText mEditCompanyName = null;
    //输入企业现地址
    private EditText mEditCompanyAddress = null;
    //输入代理区域
    private TextView mTvAgancyRegion = null;
    //输入加盟优势
    private EditText mEditAgancyAdvantage = null;
    //输入注册资金
    private EditText mEditRegisteCapital = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jiameng_submit);
		
		initialViews();
	}
	
	private void initialViews(){
		mEditName = (EditText) findViewById(R.id.edit_jiameng_submit_name);
		mEditJob  = (EditText) findViewById(R.id.edit_jiameng_submit_job);
		mEditPhone= (EditText) findViewById(R.id.edit_jiameng_submit_phone);
		mEditEmail= (EditText) findViewById(R.id.edit_jiameng_submit_email);
		mEditCompanyName = (EditText) findViewById(R.id.edit_jiameng_submit_company_name);
		mEditCompanyAddress = (EditText) findViewById(R.id.edit_jiameng_submit_company_address);
		// A TextView, not an EditText: only the picker callback fills it.
		mTvAgancyRegion    = (TextView) findViewById(R.id.tv_jiameng_submit_agency_region);
		mEditAgancyAdvantage = (EditText)findViewById(R.id.edit_jiameng_submit_agency_advantage);
		mEditRegisteCapital = (EditText) findViewById(R.id.edit_jiameng_submit_register_capital);
		
		findViewById(R.id.container_jiameng_submit_agency_region).setOnClickListener(this);
		findViewById(R.id.btn_jiameng_submit).setOnClickListener(this);
		// This button closes the activity.
		findViewById(R.id.btn_showMenu).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_showMenu:
			finish();
			break;
		case R.id.btn_jiameng_submit:
			submitJiameng();
			break;
		case R.id.container_jiameng_submit_agency_region:{
			CityPicker cityPicker = new CityPicker(mContext);
			cityPicker.show();
			
			// Attributes are changed after show(): width MATCH_PARENT stretches the dialog across
			// the window, height wraps its content.
			WindowManager.LayoutParams params = cityPicker.getWindow().getAttributes();
			params.width  = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			cityPicker.getWindow().setAttributes(params);
			
			cityPicker.setOnPickedListener(new CityPicker.OnCityPickedListener(){

				@Override
				public void onCityPicked(String selectedProvince, String selectedCity) {
					// Joined with a space; this text counts toward the required-field check, so a
					// pick is needed before submit.
					mTvAgancyRegion.setText(selectedProvince + " " + selectedCity);
					mJiameng.province = selectedProvince;
					mJiameng.city = selectedCity;
				}
				
			});
			break;
		}
		}
	}
	
	private void submitJiameng() {
		String name = mEditName.getText().toString();
		String job  = mEditJob.getText().toString();
		String phone= mEditPhone.getText().toString();
		String email= mEditEmail.getText().toString();
		String companyName = mEditCompanyName.getText().toString();
		String companyAddress = mEditCompanyAddress.getText().toString();
		String agancyRegion = mTvAgancyRegion.getText().toString();
		String agancyAdvantage = mEditAgancyAdvantage.getText().toString();
		String registeCapital = mEditRegisteCapital.getText().toString();
		// trim() makes whitespace-only input count as empty, e.g. "  " has length 0.
		if(name.trim().length() == 0 || job.trim().length() == 0 || phone.trim().length() == 0 || email.trim().length() == 0 ||
				companyName.trim().length() == 0 || companyAddress.trim().length() == 0 || agancyRegion.trim().length() == 0 ||
				agancyAdvantage.trim().length() ==0 || registeCapital.trim().length() == 0){
			Utility.showToast(mContext, "信息填写不完整");
		}else{
			// The region text is not copied; province and city were already set by the picker.
			mJiameng.name = name;
			mJiameng.job  = job;
			mJiameng.phoneId = phone;
			mJiameng.email = email;
			mJiameng.companyname = companyName;
			mJiameng.address = companyAddress;
			mJiameng.strengths = agancyAdvantage;
			mJiameng.capital = registeCapital;
			
        	// Shown before the thread starts and dismissed as soon as the request returns, before
        	// any result branch.
        	final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
        	new Thread() {
        		@Override
        		public void run() {
        			Transport mTransport = Transport.getInstance();
        			
        			BaseParserResult res = mTransport.submitJiameng(mJiameng);
        			dialog.dismiss();
        			if(res.code < 0) {
        				// 请求出错
        				Utility.showToast(mContext, "发生错误：" + res.message);
        			} else {
        				try {
        					// ErrCode
        					JSONObject jObject = res.data;
        					int errCode = jObject.getInt("ErrCode");
        					String errMsg = jObject.getString("ErrMsg");
        					
        					if(errCode != 0) {
        						Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
        						return;
        					} else {
        						// 成功
        						String point = jObject.getString("point");
        						Utility.showToast(mContext, "发布成功, 云币 +" + point);
        						// Only the success path closes the activity; after errors the form
        						// stays filled for another try.
        						finish();
        					}
        				} catch(Exception e) {
        					Utility.showToast(mContext, "发布异常：" + e.getMessage());
        					e.printStackTrace();
        				}
        			}
        		}
        	}.start();
		}
	}
}
