/*
 * Collects a capital-offer form (contact details, two multi-choice lists, scale and notes), checks
 * it and sends it to the server as a Cash object. onActivityCreated builds the two choice lists
 * from string-array resources. onCreateView binds the fields. Tapping a choice row opens a
 * MulSelectList dialog over the same item array, and onMulSelected then shows the checked names.
 * The submit button reads the fields and the checked flags into mCash, then posts it on a
 * background thread and reports the server's ErrCode.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.bean.Cash;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.MulSelectList;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

public class CapitalSubmit extends BaseFragment
implements View.OnClickListener, MulSelectList.OnMulSelectedListener{
	private Activity mContext = null;
	private Cash mCash = new Cash();
	
	private EditText mEditEmail, mEditPhone, mEditContact, 
		mEditAddress, mEditTotalScale, mEditOther, mEditExpected;
	private TextView mTvNature, mTvMode;
	/**
	 * Ids that start out checked. Ids are 1-based positions in the resource arrays, so the default
	 * {1} pre-checks only the first entry of each list.
	 */
	private int[] mNatureIds = {1}, mModeIds = {1};
	MulSelectList.MulItem[] mArrItemsNature = null;
	MulSelectList.MulItem[] mArrItemsMode = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		
		// Each item's id is its index plus one, so a three-name array yields ids 1, 2 and 3. An
		// item is checked only if its id appears in mNatureIds (or mModeIds for the second list).
		// These arrays are shared with the dialogs and later read by submitCash.
		int i = 0;
		String[] arrNames = mContext.getResources().getStringArray(R.array.capital_nature);
		mArrItemsNature = new MulSelectList.MulItem[arrNames.length];
		for (i = 0; i < mArrItemsNature.length; i++) {
			MulSelectList.MulItem item = mArrItemsNature[i] = new MulSelectList.MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			for (int tid : mNatureIds) {
				if (tid == item.id) {
					item.checked = true;
					break;
				}
			}
		}
		arrNames = mContext.getResources().getStringArray(R.array.capital_mode);
		mArrItemsMode = new MulSelectList.MulItem[arrNames.length];
		for (i = 0; i < mArrItemsMode.length; i++) {
			MulSelectList.MulItem item = mArrItemsMode[i] = new MulSelectList.MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			for (int tid : mModeIds) {
				if (tid == item.id) {
					item.checked = true;
					break;
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied
		// against the container.
		View view = inflater.inflate(R.layout.capital_submit, null);
		view.findViewById(R.id.container_capital_submit_nature).setOnClickListener(this);
		view.findViewById(R.id.container_capital_submit_mode).setOnClickListener(this);
		view.findViewById(R.id.btn_capital_submit).setOnClickListener(this);
		
		mEditEmail = (EditText) view.findViewById(R.id.edit_capital_submit_email);
		mEditPhone = (EditText) view.findViewById(R.id.edit_capital_submit_phone);
		mEditContact = (EditText) view.findViewById(R.id.edit_capital_submit_contact);
		mEditAddress = (EditText) view.findViewById(R.id.edit_capital_submit_address);
		mTvNature = (TextView) view.findViewById(R.id.tv_capital_submit_nature);
		mTvMode = (TextView) view.findViewById(R.id.tv_capital_submit_mode);
		mEditTotalScale = (EditText) view.findViewById(R.id.edit_capital_submit_total_scale);
		mEditOther = (EditText) view.findViewById(R.id.edit_capital_submit_other);
		mEditExpected = (EditText) view.findViewById(R.id.edit_capital_submit_expected);
		return view;
	}
	
	/**
	 * Rebuilds the summary text from the items' checked flags rather than from arrId. The TextView
	 * passed as user when the dialog opened picks which array to read. Checked names are joined
	 * with commas, for example "A,B". If nothing is checked the text becomes empty, which
	 * submitCash then rejects.
	 */
	@Override
	public void onMulSelected(Object user, int[] arrId) {
		TextView tv = (TextView) user;
		int i = 0;
		MulSelectList.MulItem[] arrItems = null;
		int vid = tv.getId();
		switch (vid) {
		case R.id.tv_capital_submit_nature:
			arrItems = mArrItemsNature;
			break;
		case R.id.tv_capital_submit_mode:
			arrItems = mArrItemsMode;
			break;
		}
		// A view id that matches neither list leaves the text unchanged.
		if (arrItems == null) return;
		
		String s = "";
		for (i = 0; i < arrItems.length; i++) {
			MulSelectList.MulItem item = arrItems[i];
			if (item.checked) {
				if (s.length() == 0) {
					s += item.name;
				} else {
					s += ",";
					s += item.name;
				}
			}
		}
		tv.setText(s);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.container_capital_submit_nature:
		{
			// The dialog works on the fragment's own item array. mTvNature is passed as the user
			// object so onMulSelected can tell which list changed.
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsNature);
			dialog.setOnMulSelectedListener(mTvNature, this);
			dialog.show();
			break;
		}
		case R.id.container_capital_submit_mode:
		{
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsMode);
			dialog.setOnMulSelectedListener(mTvMode, this);
			dialog.show();
			break;
		}
		case R.id.btn_capital_submit:
			submitCash();
			break;
		}
	}
	
	private void submitCash() {
		String email = mEditEmail.getText().toString();
		String phone = mEditPhone.getText().toString();
		String contact = mEditContact.getText().toString();
		String address = mEditAddress.getText().toString();
		String nature = mTvNature.getText().toString();
		String mode = mTvMode.getText().toString();
		String totalScale = mEditTotalScale.getText().toString();
		String other = mEditOther.getText().toString();
		
		// Every field except the expected-investment one is required. Whitespace-only input counts
		// as empty, and an empty nature or mode summary also blocks submission.
		if (email.trim().length() == 0
				|| phone.trim().length() == 0
				|| contact.trim().length() == 0
				|| address.trim().length() == 0
				|| nature.trim().length() == 0
				|| mode.trim().length() == 0
				|| totalScale.trim().length() == 0
				|| other.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}
		
		// The expected value is optional and is the only field stored trimmed; the others are kept
		// exactly as typed.
		mCash.investmentExpected = mEditExpected.getText().toString().trim();
		
		// The phone number goes into the subject field of Cash.
		mCash.subject = phone;
		mCash.pvemail = email;
		mCash.contacts = contact;
		mCash.address = address;
		
		String s = "";
		int i = 0;
		// Sends checked ids, not display names. For example, items 1 and 3 checked give "1,3".
		for (i = 0; i < mArrItemsNature.length; i++) {
			MulSelectList.MulItem item = mArrItemsNature[i];
			if (item.checked) {
				if (s.length() != 0) s += ",";
				s += item.id;
			}
		}
		mCash.nature = s;

		s = "";
		for (i = 0; i < mArrItemsMode.length; i++) {
			MulSelectList.MulItem item = mArrItemsMode[i];
			if (item.checked) {
				if (s.length() != 0) s += ",";
				s += item.id;
			}
		}
		mCash.investments = s;
		mCash.investmentScale = totalScale;
		mCash.othernotes = other;
		
		// The modal progress dialog stays up until the background request returns. The network
		// call runs off the UI thread.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread() {
			@Override
			public void run() {
				BaseParserResult res = Transport.getInstance().submitCash(mCash);
				dialog.dismiss();
				
				// A negative code is a transport-level failure, and its message is shown without
				// the JSON being read.
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
					return;
				}
				try {
					JSONObject jObject = res.data;
					// getInt and getString throw if a key is missing; the catch below turns that
					// into an error toast.
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					
					// An ErrCode of 0 means success. The returned point value is then shown and
					// SlidingActivity.showCenter(1) is called.
					if (errCode != 0) {
						Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
					} else {
						String point = jObject.getString("point");	// 增加的点数
						Utility.showToast(mContext, "发布成功, 云币 +" + point);
						SlidingActivity.showCenter(1);
					}
				} catch (Exception e) {
					Utility.showToast(mContext, "发布异常：" + e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();
	}
}
