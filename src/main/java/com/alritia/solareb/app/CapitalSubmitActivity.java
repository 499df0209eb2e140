/*
 * Collects a capital-offer form and posts it to the server as a Cash object. initialData() builds
 * two checkable item arrays, nature and mode, from string resources. Each field's preset ids from
 * mNatureIds/mModeIds mark which items start checked. Tapping either row opens a MulSelectList
 * over the same array, and onMulSelected rewrites the row's label from the items' checked flags.
 * submitCash() validates the text fields, turns the checked items into comma-separated ids, and
 * sends the request on a worker thread behind a progress dialog, finishing the screen only when
 * the server reports ErrCode 0.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Cash;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.MulSelectList;
import com.alritia.solareb.ui.MulSelectList.MulItem;
import com.alritia.solareb.ui.MulSelectList.OnMulSelectedListener;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

/**
 * 资金发布页面
 */
public class CapitalSubmitActivity extends BaseActivity implements OnClickListener, OnMulSelectedListener {

	private Activity mContext = this;

	//控件声明区域
	private EditText mEditEmail, mEditPhone, mEditContact, mEditAddress, mEditTotalScale, mEditOther, mEditExpected;
	private TextView mTvNature, mTvMode;
	/**
	 * A single Cash instance is reused. submitCash() overwrites every field it sends each time it
	 * is called.
	 */
	private Cash mCash = new Cash();

	// Capital Nature, Mode Id
	private int[] mNatureIds = {1},
	              mModeIds = {1};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capital_submit);
		initialView();
		initialData();
	}

	/**
	 * 初始化View
	 */
	private void initialView() {
		// 普通点击监听
		findViewById(R.id.btn_showMenu).setOnClickListener(this); 
		findViewById(R.id.container_capital_submit_nature).setOnClickListener(this); 
		findViewById(R.id.container_capital_submit_mode).setOnClickListener(this); 
		findViewById(R.id.btn_capital_submit).setOnClickListener(this); 
		// EditText
		mEditEmail = (EditText) findViewById(R.id.edit_capital_submit_email);
		mEditPhone = (EditText) findViewById(R.id.edit_capital_submit_phone);
		mEditContact = (EditText) findViewById(R.id.edit_capital_submit_contact);
		mEditAddress = (EditText) findViewById(R.id.edit_capital_submit_address);
		// TextView
		mTvNature = (TextView) findViewById(R.id.tv_capital_submit_nature);
		mTvMode = (TextView) findViewById(R.id.tv_capital_submit_mode);
		// EditText
		mEditTotalScale = (EditText) findViewById(R.id.edit_capital_submit_total_scale);
		mEditOther = (EditText) findViewById(R.id.edit_capital_submit_other);
		// EditText
		mEditExpected = (EditText) findViewById(R.id.edit_capital_submit_expected);
	}

	// MulSelectList 提供的数据
	MulItem[] mArrItemsNature = null;
	/**
	 * These arrays hold the selection state. The dialogs are given them through setItems,
	 * onMulSelected reads their checked flags to build the labels, and submitCash reads the same
	 * flags to build the id lists.
	 */
	MulItem[] mArrItemsMode = null;
	/**
	 * 初始化数据
	 */
	private void initialData() {
		// Nature
		String[] arrNames = mContext.getResources().getStringArray(R.array.capital_nature);
		// Ids are 1-based positions in the resource array. With three names the ids are 1, 2 and
		// 3, and the preset {1} starts only the first item checked.
		mArrItemsNature = new MulItem[arrNames.length];
		for (int i=0, number; i < mArrItemsNature.length; i++) {
			MulItem item = mArrItemsNature[i] = new MulItem();
			item.id = number = i+1;
			item.name = arrNames[i];
			item.checked = false;
			// Any id in the preset list checks the matching item. Ids beyond the array length are
			// simply never matched.
			for (int id : mNatureIds) {
				if (id == number) {
					item.checked = true;
					break;
				}
			}
		}
		// Mode
		arrNames = mContext.getResources().getStringArray(R.array.capital_mode);
		// Mode items are built in the same way from their own resource array and the mModeIds
		// presets.
		mArrItemsMode = new MulItem[arrNames.length];
		for (int i=0, number; i < mArrItemsMode.length; i++) {
			MulItem item = mArrItemsMode[i] = new MulItem();
			item.id = number = i+1;
			item.name = arrNames[i];
			item.checked = false;
			for (int id : mModeIds) {
				if (id == number) {
					item.checked = true;
					break;
				}
			}
		}
	}

	/**
	 * 处理多选列表
	 * @param user 独立标识
	 * @param ids 选中的ID
	 */
	@Override
	public void onMulSelected(Object user, int[] ids) {
		// The user object is the TextView passed to setOnMulSelectedListener, and its id decides
		// which item array to read. The ids argument is not used; the label comes from the items'
		// checked flags.
		TextView tv = (TextView) user;
		String strNames = "";
		MulItem[] items = null;
		switch (tv.getId()) {
		case R.id.tv_capital_submit_nature:
			items = mArrItemsNature;
			break;
		case R.id.tv_capital_submit_mode:
			items = mArrItemsMode;
			break;
		default:
			// An unknown view id leaves the label untouched.
			return;
		}
		// Checked names are joined with commas and no spaces. For example, with the first and
		// third items checked the label becomes "name1,name3". With none checked it becomes empty,
		// and submitCash then rejects the form.
		for (MulItem item:items) {
			if (item.checked) {
				if (strNames.length() == 0) {
					strNames += item.name;
				} else {
					strNames += ",";
					strNames += item.name;
				}
			}
		}
		tv.setText(strNames);
	}

	/**
	 * 控件点击响应事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showMenu:
			finish();
			break;
		case R.id.btn_capital_submit:
			submitCash();
			break;
		case R.id.container_capital_submit_nature:
			// Both dialogs use the same style and listener. They differ only in the item array and
			// in the TextView passed as the user tag.
			MulSelectList dialog1 = new MulSelectList(mContext, R.style.MyDialog);
			dialog1.setItems(mArrItemsNature);
			dialog1.setOnMulSelectedListener(mTvNature, this);
			dialog1.show();
			break;
		case R.id.container_capital_submit_mode:
			MulSelectList dialog2 = new MulSelectList(mContext, R.style.MyDialog);
			dialog2.setItems(mArrItemsMode);
			dialog2.setOnMulSelectedListener(mTvMode, this);
			dialog2.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交资金请求
	 */
	private void submitCash() {
		//getText
		String email = mEditEmail.getText().toString();
		String phone = mEditPhone.getText().toString();
		String contact = mEditContact.getText().toString();
		String address = mEditAddress.getText().toString();
		String nature = mTvNature.getText().toString();
		String mode = mTvMode.getText().toString();
		String totalScale = mEditTotalScale.getText().toString();
		String other = mEditOther.getText().toString();
		//判断是否空
		if (email.trim().length()==0||phone.trim().length()==0||contact.trim().length()==0||
				address.trim().length()==0||nature.trim().length()==0||mode.trim().length()==0||
				totalScale.trim().length()==0||other.trim().length()==0){
			// Whitespace-only input counts as empty. All eight fields, including the nature and
			// mode labels, are required; the expected-return field is not checked.
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}
		//获取投资预期
		String temp = mEditExpected.getText().toString();
		// The expected-return value is optional and is sent trimmed, possibly empty.
		mCash.investmentExpected = temp.trim();
		//传递数据
		mCash.subject = phone;
		mCash.pvemail = email;
		mCash.contacts = contact;
		mCash.address = address;
		//存储Nature的用户选择结果 => mCash.nature
		temp = "";
		// The same checked flags are turned into ids rather than names. For example, items 1 and 3
		// checked gives "1,3" for nature, and the mode list below is built the same way.
		for (MulItem item : mArrItemsNature) {
			if (item.checked) {
				if (temp.length() != 0) {
					temp += ",";
				}
				temp += item.id;
			}
		}
		mCash.nature = temp;
		//存储Mode的用户选择结果 => mCash.investments
		temp = "";
		for (MulItem item : mArrItemsMode) {
			if (item.checked) {
				if (temp.length() != 0) {
					temp += ",";
				}
				temp += item.id;
			}
		}
		mCash.investments = temp;
		mCash.investmentScale = totalScale;
		mCash.othernotes = other;
		
		// 提交到服务器
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		// The request runs on a new thread so the blocking Transport call stays off the UI thread.
		// The progress dialog is dismissed once the call returns, whatever the outcome.
		new Thread() {
			@Override
			public void run() {
				BaseParserResult res = Transport.getInstance().submitCash(mCash);
				dialog.dismiss();
				// A negative code means the request itself failed and carries a message. Otherwise
				// the JSON body is read, and only ErrCode 0 counts as success.
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
						} else {
							// 获得积分
							String point = jObject.getString("point");
							// The success reply must also contain a point field. If it is missing,
							// getString throws and the catch below reports it.
							Utility.showToast(mContext, "发布成功, 云币 +" + point);
							finish();
						}
					} catch (Exception e) {
						// Any JSON or access failure lands here. The screen stays open, so the
						// user can retry.
						Utility.showToast(mContext, "发布异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
}
