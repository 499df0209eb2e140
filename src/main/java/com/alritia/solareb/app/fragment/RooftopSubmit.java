/*
 * Collects a rooftop installation intention from the user and posts it to the server. Plain text
 * fields are read only at submit time, while the address, install area and type, and photos come
 * through dialogs or other activities that write into the shared mIntention as soon as each one is
 * confirmed. Taking or picking a photo starts another activity, and onActivityResult decodes the
 * returned image, shows it and adds a Base64 attachment to mIntention. submitIntention checks the
 * required fields in a fixed order, then sends mIntention on a worker thread and reports the
 * server's ErrCode.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.bean.Intention;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.CityPicker;
import com.alritia.solareb.ui.CityPicker.OnCityPickedListener;
import com.alritia.solareb.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class RooftopSubmit  extends BaseFragment implements OnClickListener 
{	
	/**
	 * Both request codes share one branch in onActivityResult, which tells them apart again to
	 * decide where the image URI comes from.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;

	/**
	 * Assigned in onActivityCreated, which runs after onCreateView, so it is only used from click
	 * handlers and results that come later.
	 */
	private Activity mContext = null;

	/**
	 * Target file URI handed to the camera. It is saved in onSaveInstanceState and restored in
	 * onCreateView, so the capture result can still be found if this fragment is recreated while
	 * the camera activity is in front.
	 */
	private Uri   mPhotoUri = null;
	private Bitmap mPhoto   = null;

	private EditText mEditContact = null;
	private EditText mEditPhone = null;
	private EditText mEditEmail = null;
	private EditText mEditProperty = null;
	private TextView mTvAddress = null;
	private TextView mTvInstallArea = null;
	private TextView mTvInstallType = null;
	private EditText mEtPurposeMessage = null;
	private ImageView mIvPhoto = null;

	/**
	 * Shared accumulator: each dialog and photo result writes its part here, and submitIntention
	 * fills the remaining fields and sends this one object.
	 */
	private Intention mIntention = new Intention();

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Restores the pending camera URI saved by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			mPhotoUri = savedInstanceState.getParcelable("rooftop_photo_uri");
		}
		View view = inflater.inflate(R.layout.rooftop_submit, null);

		mEditContact       = (EditText) view.findViewById(R.id.edit_rooftop_submit_name);
		mEditPhone         = (EditText) view.findViewById(R.id.edit_rooftop_submit_phone);
		mEditEmail         = (EditText) view.findViewById(R.id.edit_rooftop_submit_email);
        mEditProperty      = (EditText) view.findViewById(R.id.tv_rooftop_submit_purpose_propertyownership);
		mTvAddress	       = (TextView) view.findViewById(R.id.tv_rooftop_submit_address);
		mTvInstallArea	   = (TextView) view.findViewById(R.id.tv_rooftop_submit_install_area);
		mTvInstallType	   = (TextView) view.findViewById(R.id.tv_rooftop_submit_install_type);
		mEtPurposeMessage  = (EditText) view.findViewById(R.id.et_rooftop_submit_purpose_message);
		mIvPhoto = (ImageView)  view.findViewById(R.id.iv_rooftop_submit_add_pic);

		mIvPhoto.setOnClickListener(this);
		view.findViewById(R.id.container_rooftop_submit_address).setOnClickListener(this);
		view.findViewById(R.id.container_rooftop_submit_install).setOnClickListener(this);
		view.findViewById(R.id.btn_rooftop_submit_submit).setOnClickListener(this);

		// Default install type is the first entry
		String[] arrInstallType  = getResources().getStringArray(R.array.rooftop_install_type);
		String[] arrPurposeType  = getResources().getStringArray(R.array.rooftop_purpose_type);

		// Only the label gets the default. mIntention.installType keeps its initial value until
		// the install dialog is confirmed, and submitIntention does not check it.
		mTvInstallType.setText(arrInstallType[0]);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the camera target URI across recreation. It may be null if no photo was ever
		// taken.
		outState.putParcelable("rooftop_photo_uri", mPhotoUri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO:
		{
			Uri uri = null;

			// For a pick, the image URI is in the returned Intent, so a null Intent leaves uri
			// null. Any result other than RESULT_OK, such as a cancel, also leaves uri null and
			// nothing changes.
			if ((requestCode == REQUEST_PICK_PHOTO) && (resultCode == Activity.RESULT_OK))
			{
				if (data != null)
				{
					uri = data.getData();
				}
			}

			else if ((requestCode == REQUEST_TAKE_PHOTO) && (resultCode == Activity.RESULT_OK))
			{
				// A capture with EXTRA_OUTPUT returns no usable data, so the image is read back
				// from the file URI set before the camera was launched.
				uri = mPhotoUri;
			}

			if (uri != null)
			{
				// The image is decoded with a 640*480 size argument, and the result is both shown
				// and encoded, so what is sent matches what is displayed.
				mPhoto = Utility.getBitmapFromUri(mContext, uri, 640*480);
				mIvPhoto.setImageBitmap(mPhoto);

				ThemeAttach attach = new ThemeAttach();
				attach.data = Utility.bitmaptoBase64(mPhoto);
				// Attachments are appended, never replaced. Adding two photos shows only the
				// second but sends both.
				mIntention.attachList.add(attach);
			}

		} break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.container_rooftop_submit_address:
		{
			showEditAddressDialog();
		} break;

		case R.id.container_rooftop_submit_install:
		{
			showEditInstallDialog();
		} break;

		case R.id.iv_rooftop_submit_add_pic:
		{
			showAddPicDialog();
		} break;

		case R.id.btn_rooftop_submit_submit:
		{
			submitIntention();
		} break;
		}
	}

	/**
	 * Province and city are written into mIntention the moment the picker reports them, even if
	 * this dialog is later left without pressing OK. OK then stores the typed details and rebuilds
	 * the address label.
	 */
	private Dialog showEditAddressDialog()
	{
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_address, null);

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Stretches the dialog to the full screen width while its height follows the content.
		LayoutParams p = dialog.getWindow().getAttributes();
		p.width = LayoutParams.MATCH_PARENT;
		p.height = LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(p);

		final TextView tvSummary = (TextView) view.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails = (TextView) view.findViewById(R.id.edit_rooftop_dialog_address_details);

		view.findViewById(R.id.tv_rooftop_dialog_address_summary).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CityPicker cityPicker = new CityPicker(mContext);
				cityPicker.show();

				LayoutParams p = cityPicker.getWindow().getAttributes();
				p.width = LayoutParams.MATCH_PARENT;
				p.height = LayoutParams.WRAP_CONTENT;
				cityPicker.getWindow().setAttributes(p);

				cityPicker.setOnPickedListener(new OnCityPickedListener()
				{
					@Override
					public void onCityPicked(String province, String city)
					{
						mIntention.province = province;
						mIntention.city = city;
						tvSummary.setText(province + "," +  city);
					}
				});
			}
		});

		view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mIntention.address = editDetails.getText().toString();
				// The three parts are joined with no separator. submitIntention only checks that
				// this label is non-empty, so pressing OK here once is enough to pass the address
				// check.
				mTvAddress.setText(mIntention.province + mIntention.city + mIntention.address);
				dialog.dismiss();
			}
		});

		return dialog;
	}

	private Dialog showEditInstallDialog()
	{
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_install, null);

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		LayoutParams p = dialog.getWindow().getAttributes();
		p.width = LayoutParams.MATCH_PARENT;
		p.height = LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(p);

		final EditText editArea = (EditText) view.findViewById(R.id.edit_rooftop_dialog_install_area);
		final Spinner spnType   = (Spinner)  view.findViewById(R.id.spn_rooftop_dialog_install_type);
		view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty area keeps the dialog open with a toast. Any non-empty text is accepted
				// as it is, with no numeric check, and the label appends a square-metre unit.
				if(editArea.getText().toString().length() == 0) 
				{
					Toast.makeText(mContext, "请输入安装面积", Toast.LENGTH_SHORT).show();
				}
				else {
					dialog.dismiss();

					mIntention.installArea = editArea.getText().toString();
					mIntention.installType = spnType.getSelectedItem().toString();	    		
					mTvInstallArea.setText(mIntention.installArea + "平方米");
					mTvInstallType.setText(mIntention.installType);
				}
			}
		});

		return dialog;
	}

	/**
	 * Writes intentMessage and intentType. submitIntention overwrites both from the purpose text
	 * box and an empty type, so values set here do not reach the request.
	 */
	private Dialog showEditIntentionDialog()
	{
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_purpose, null);

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		LayoutParams p = dialog.getWindow().getAttributes();
		p.width = LayoutParams.MATCH_PARENT;
		p.height = LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(p);

		final EditText editMessage = (EditText) view.findViewById(R.id.edit_rooftop_dialog_purpose_message);
		final Spinner spnType      = (Spinner)  view.findViewById(R.id.spn_rooftop_dialog_purpose_type);
		view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

				mIntention.intentMessage = editMessage.getText().toString();
				mIntention.intentType = spnType.getSelectedItem().toString();
			}
		});

		return dialog;
	}

	/**
	 * Three-button chooser anchored to the bottom of the screen. Gravity and width are set on the
	 * window before show() so it opens in that position.
	 */
	private Dialog showAddPicDialog()
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
		final AlertDialog dialog = builder.create();

		View view = mContext.getLayoutInflater().inflate(R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button) view.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button) view.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle    = (Button) view.findViewById(R.id.btn_personal_photo_cancle);

		btnTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The URI must be stored before launching the camera, because onActivityResult
				// reads it back from the field rather than from the result.
				File file = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(file);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

				startActivityForResult(intent, REQUEST_TAKE_PHOTO);

				dialog.dismiss();
			}
		});

		btnPickPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Asks a gallery-type activity to return one image from external storage. The
				// chosen URI comes back in the result's data.
				Intent intent = new Intent("android.intent.action.PICK", null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

				startActivityForResult(intent, REQUEST_PICK_PHOTO);

				dialog.dismiss();
			}
		});

		btnCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setView(view);

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();

		return dialog;
	}

	/**
	 * Validation order is phone, contact, email, address label, install area, then purpose
	 * message, and only the first missing item is reported. Install area comes from mIntention and
	 * so counts as present only after the install dialog is confirmed. The raw 0 durations equal
	 * Toast.LENGTH_SHORT.
	 */
	private void submitIntention()
	{
		mIntention.intentMessage = mEtPurposeMessage.getText().toString().trim();
		// Always cleared, so the type from the purpose dialog is never sent.
		mIntention.intentType = "";

		if (mEditPhone.getText().length() == 0)
		{
			Toast.makeText(mContext, "请输入联系电话", Toast.LENGTH_SHORT).show();
		}
		else if (mEditContact.getText().length() == 0)
		{
			Toast.makeText(mContext, "请输入联系人",  0).show();
		}
		else if (mEditEmail.getText().length() == 0)
		{
			Toast.makeText(mContext, "请输入邮箱",  0).show();
		}
		else if (mTvAddress.getText().length() == 0)
		{
			Toast.makeText(mContext, "请输入联系地址", 0).show();
		}
		else if (mIntention.installArea.length() == 0)
		{
			Toast.makeText(mContext, "请输入安装面积",  0).show();
		}
		else if (mIntention.intentMessage.length() == 0)
		{
			Toast.makeText(mContext, "请输入意向信息",  0).show();
		}
		else {
			mIntention.contact = mEditContact.getText().toString();
			mIntention.phoneId = mEditPhone.getText().toString();
			mIntention.email = mEditEmail.getText().toString();
			mIntention.property = mEditProperty.getText().toString().trim();

			// The progress dialog covers the screen until the worker thread has its response.
			final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");

			new Thread()
			{
				@Override
				public void run()
				{
					// The network request runs on this worker thread, not the UI thread.
					BaseParserResult res = Transport.getInstance().submitIntentionJson(mIntention);

					dialog.dismiss();

					// A negative code is a transport-level failure carrying its own message.
					// Otherwise the body is read as JSON, where ErrCode 0 means success and the
					// reward is read from "point". A missing key throws and ends in the exception
					// toast.
					if (res.code < 0)
					{
						Utility.showToast(mContext, "发生错误：" + res.message);
					}
					else {
						try {
							JSONObject jObject = res.data;
							int    errCode = jObject.getInt("ErrCode");
							String errMsg  = jObject.getString("ErrMsg");

							if (errCode != 0)
							{
								Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
							}
							else {
								String point = jObject.getString("point");
								Utility.showToast(mContext, "发布成功, 云币 +" + point);

								// success
								SlidingActivity.showCenter(1);
							}
						} catch (Exception e) {
							Utility.showToast(mContext, "发布异常：" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}.start();

		}
	}
}
