/*
 * Collects a rooftop installation request on one form and sends it to the server. The address and
 * install dialogs write their values straight into the shared mIntention and mirror them on the
 * form, while the contact, phone, email, property and message fields are read only at submit time.
 * Each photo taken or picked is decoded, shown in mIvPhoto and appended in Base64 to mIntention's
 * attach list. submitIntention validates in a fixed order, fills the remaining fields, and posts
 * mIntention on a worker thread, closing the screen only when the reply's ErrCode is 0.
 */
package com.alritia.solareb.app;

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
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Intention;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.CityPicker;
import com.alritia.solareb.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class RooftopSubmitActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes let onActivityResult tell a camera result from a gallery pick; both values are
	 * only compared, never sent anywhere.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	
	private Activity mContext = this;
	/**
	 * Camera output target, set just before the capture intent starts and read back when the
	 * result arrives; it is saved in onSaveInstanceState so it survives the activity being
	 * recreated while the camera is in front.
	 */
	private Uri mPhotoUri = null;
	private Bitmap mPhoto = null;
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
	 * One request object for the activity's lifetime, filled piecemeal by the dialogs, photo
	 * results and submitIntention, so values chosen in earlier dialogs persist until submit.
	 */
	private Intention mIntention = new Intention();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the URI here lets a capture result that arrives after recreation still find
		// the file the camera wrote.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		setContentView(R.layout.activity_rooftop_submit);
		
		initialViews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}
	
	private void initialViews() {
		findViewById(R.id.btn_showMenu).setOnClickListener(this);
		
		mEditContact = (EditText) findViewById(R.id.edit_rooftop_submit_name);
		mEditPhone = (EditText) findViewById(R.id.edit_rooftop_submit_phone);
		mEditEmail = (EditText) findViewById(R.id.edit_rooftop_submit_email);
		mEditProperty = (EditText) findViewById(R.id.tv_rooftop_submit_purpose_propertyownership);
		mTvAddress = (TextView) findViewById(R.id.tv_rooftop_submit_address);
		mTvInstallArea = (TextView) findViewById(R.id.tv_rooftop_submit_install_area);
		mTvInstallType = (TextView) findViewById(R.id.tv_rooftop_submit_install_type);
		mEtPurposeMessage = (EditText) findViewById(R.id.et_rooftop_submit_purpose_message);
		mIvPhoto = (ImageView) findViewById(R.id.iv_rooftop_submit_add_pic);
		
		mIvPhoto.setOnClickListener(this);
		findViewById(R.id.container_rooftop_submit_address).setOnClickListener(this);
		findViewById(R.id.container_rooftop_submit_install).setOnClickListener(this);
		findViewById(R.id.btn_rooftop_submit_submit).setOnClickListener(this);
		
		// The install type label starts as the first entry of the array, before the install dialog
		// is ever opened.
		String[] arrInstallType = getResources().getStringArray(R.array.rooftop_install_type);
		getResources().getStringArray(R.array.rooftop_purpose_type);
		mTvInstallType.setText(arrInstallType[0]);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PICK_PHOTO:
		case REQUEST_TAKE_PHOTO:
			Uri uri = null;

			// A gallery pick returns its URI in the result intent, while a capture returns nothing
			// useful there because the image was written to mPhotoUri.
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
				if (data != null) {
					uri = data.getData();
				}
			} else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
				uri = mPhotoUri;
			}
			
			// Cancelled or failed results leave uri null and change nothing. Each successful
			// result appends another attachment, so two picks send two images while the view shows
			// only the latest.
			if (uri != null) {
				// The size argument is 300 * 1024 = 307200.
				mPhoto = Utility.getBitmapFromUri(mContext, uri, 300 * 1024);
				mIvPhoto.setImageBitmap(mPhoto);
				
				ThemeAttach attach = new ThemeAttach();
				attach.data = Utility.bitmaptoBase64(mPhoto);
				mIntention.attachList.add(attach);
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showMenu:
			finish();
			break;
			
		case R.id.container_rooftop_submit_address:
			showEditAddressDialog();
			break;
			
		case R.id.container_rooftop_submit_install:
			showEditInstallDialog();
			break;
			
		case R.id.iv_rooftop_submit_add_pic:
			showAddPicDialog();
			break;
			
		case R.id.btn_rooftop_submit_submit:
			submitIntention();
			break;
		}
	}
	
	/**
	 * Province and city from the CityPicker are stored in mIntention as soon as they are picked,
	 * while the street details are stored only when OK is pressed.
	 */
	private Dialog showEditAddressDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		final View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_address, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		// The window is widened to full screen width with content height after show(), the same
		// sizing every dialog in this class uses.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		
		final TextView tvSummary = (TextView) view.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails = (TextView) view.findViewById(R.id.edit_rooftop_dialog_address_details);
		
		view.findViewById(R.id.tv_rooftop_dialog_address_summary).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CityPicker cityPicker = new CityPicker(mContext);
				cityPicker.show();
				
				WindowManager.LayoutParams params = cityPicker.getWindow().getAttributes();
				params.width = LayoutParams.MATCH_PARENT;
				params.height = LayoutParams.WRAP_CONTENT;
				cityPicker.getWindow().setAttributes(params);
				
				cityPicker.setOnPickedListener(new CityPicker.OnCityPickedListener() {
					@Override
					public void onCityPicked(String province, String city) {
						mIntention.province = province;
						mIntention.city = city;
						// The summary reads "province,city", with a comma between the two values.
						tvSummary.setText(province + "," + city);
					}
				});
			}
		});
		
		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIntention.address = editDetails.getText().toString();
				// The form label joins the three parts with no separator; province "A", city "B"
				// and details "C" show as "ABC".
				mTvAddress.setText(mIntention.province + mIntention.city + mIntention.address);
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * OK with an empty area shows a toast and keeps the dialog open; otherwise the area text and
	 * the spinner's selected item are stored and shown on the form.
	 */
	private Dialog showEditInstallDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_install, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		
		final EditText editArea = (EditText) view.findViewById(R.id.edit_rooftop_dialog_install_area);
		final Spinner spnType = (Spinner) view.findViewById(R.id.spn_rooftop_dialog_install_type);

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editArea.getText().toString().length() == 0) {
					Toast.makeText(mContext, "请输入安装面积", Toast.LENGTH_SHORT).show();
					return;
				}
				
				dialog.dismiss();
				
				mIntention.installArea = editArea.getText().toString();
				mIntention.installType = spnType.getSelectedItem().toString();
				
				// The label appends a unit suffix to the raw text, so an entry of "50" shows as
				// "50" followed by that suffix.
				mTvInstallArea.setText(mIntention.installArea + "平方米");
				mTvInstallType.setText(mIntention.installType);
			}
		});
		
		return dialog;
	}
	
	@SuppressWarnings("unused")
	private Dialog showEditIntentionDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_purpose, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		
		final EditText editMessage = (EditText) view.findViewById(R.id.edit_rooftop_dialog_purpose_message);
		final Spinner spnType = (Spinner) view.findViewById(R.id.spn_rooftop_dialog_purpose_type);

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				mIntention.intentMessage = editMessage.getText().toString();
				mIntention.intentType = spnType.getSelectedItem().toString();
			}
		});
		
		return dialog;
	}

	/**
	 * A bottom-aligned, full-width chooser offering camera, gallery or cancel; each button
	 * dismisses it after acting.
	 */
	private Dialog showAddPicDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View view = mContext.getLayoutInflater().inflate(R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button) view.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button) view.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle = (Button) view.findViewById(R.id.btn_personal_photo_cancle);
		
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URI is stored before the camera starts so the result handler, and any
				// restored state, can locate the output file.
				File file = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(file);
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				
				dialog.dismiss();
			}
		});
		
		btnPickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				
				startActivityForResult(intent, REQUEST_PICK_PHOTO);
				dialog.dismiss();
			}
		});
		
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The content view and window gravity and size are set before show() so the chooser
		// appears at the bottom at full width.
		dialog.setView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
		
		return dialog;
	}
	
	/**
	 * Checks run in order phone, contact, email, address label, install area, message; the first
	 * empty one shows a toast and nothing is sent.
	 */
	private void submitIntention() {
		// intentType is cleared and the message is taken from the form field, replacing any values
		// from the purpose dialog.
		mIntention.intentMessage = mEtPurposeMessage.getText().toString().trim();
		mIntention.intentType = "";
		
		if (mEditPhone.getText().length() == 0) {
			Toast.makeText(mContext, "请输入联系电话", Toast.LENGTH_SHORT).show();
		} else if (mEditContact.getText().length() == 0) {
			Toast.makeText(mContext, "请输入联系人", Toast.LENGTH_SHORT).show();
		} else if (mEditEmail.getText().length() == 0) {
			Toast.makeText(mContext, "请输入邮箱", Toast.LENGTH_SHORT).show();
		} else if (mTvAddress.getText().length() == 0) {
			Toast.makeText(mContext, "请输入联系地址", Toast.LENGTH_SHORT).show();
		} else if (mIntention.installArea.length() == 0) {
			Toast.makeText(mContext, "请输入安装面积", Toast.LENGTH_SHORT).show();
		} else if (mIntention.intentMessage.length() == 0) {
			Toast.makeText(mContext, "请输入意向信息", Toast.LENGTH_SHORT).show();
		} else {
			// These fields are copied only once every check has passed.
			mIntention.contact = mEditContact.getText().toString();
			mIntention.phoneId = mEditPhone.getText().toString();
			mIntention.email = mEditEmail.getText().toString();
			mIntention.property = mEditProperty.getText().toString().trim();
			final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
			
			// The network request runs off the main thread; the progress dialog stays up until it
			// returns.
			new Thread() {
				public void run() {
					final BaseParserResult res = Transport.getInstance().submitIntentionJson(mIntention);
					
					dialog.dismiss();
					
					// A negative code is a transport failure; otherwise the JSON reply's ErrCode
					// decides. 0 reports the awarded point value, and any missing key or parse
					// error is caught and reported.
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
								String point = jObject.getString("point");
								Utility.showToast(mContext, "发布成功, 云币 +" + point);
								// Only success closes the screen; on any error the form keeps its
								// contents so the user can retry.
								finish();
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
