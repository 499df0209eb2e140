/*
 * Activity that edits a previously saved power-station claim and sends it to the server through
 * Transport. onCreate fills the form from the signed-in user and then from
 * ApplicationX.appNrenlingSaved. The user can then set the station state in a single-select list,
 * the feedback year on a wheel, and the address through the PickAddress activity or a
 * province/city dialog, and can attach photos from the camera or gallery. On submit, checkFormData
 * copies every field into mRenling and marks it as a draft when a required field is empty. A
 * worker thread then Base64-encodes each listed photo, submits the request and posts the result to
 * MyHandler on the UI thread. mListPhotoUri and the mMapPhoto bitmap cache are shared by the photo
 * handlers, the grid adapter and the worker.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.External;
import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.RenLingSaved;
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.pickview.NumericWheelAdapter;
import com.alritia.solareb.pickview.OnWheelChangedListener;
import com.alritia.solareb.pickview.WheelView;
import com.alritia.solareb.ui.CityPicker;
import com.alritia.solareb.ui.CityPicker.OnCityPickedListener;
import com.alritia.solareb.ui.MulSelectList;
import com.alritia.solareb.ui.MulSelectList.MulItem;
import com.alritia.solareb.ui.MulSelectList.OnMulSelectedListener;
import com.alritia.solareb.ui.ToastUtil;
import com.alritia.solareb.util.Utility;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for every form control and receives the answer of the station-state
 * selection dialog.
 */
public class DianzhanRenlingUpdate extends BaseActivity implements
		OnClickListener, OnMulSelectedListener {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, so
	 * they must stay distinct.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_PICK_ADDRESS = 3;

	/**
	 * Message codes that tell MyHandler whether the result belongs to a complete claim or to an
	 * incomplete draft; the worker picks one from mRenling.isedit.
	 */
	private final int MSG_THEME_SUBMIT_DONE = 1;
	private final int MSG_THEME_SUBMIT_DRAFT = 99;

	private Activity mContext = this;
	/**
	 * Submit worker; a new submission interrupts and joins the previous one before starting.
	 */
	private Thread mThread = null;

	/**
	 * Constructed with the activity on the main thread, so messages sent from the worker are
	 * handled on the UI thread.
	 */
	private MyHandler mHandler = new MyHandler();

	/**
	 * Request object filled by checkFormData on the UI thread and then read by the worker thread.
	 */
	private Renling mRenling = new Renling();
	/**
	 * Set only from the PickAddress result, as province and city joined by a space; otherwise it
	 * stays empty.
	 */
	private String mArea = "";
	private String mLongitude = "";
	private String mLatitude = "";

	/**
	 * Taken from the saved claim, the city picker dialog or the PickAddress result, whichever ran
	 * last.
	 */
	private String mProvince = "";
	private String mCity = "";

	private EditText mEditName;
	private EditText mEditContact;
	private EditText mEditEmail;
	private EditText mEditZjrl;
	private EditText mEditNfdl;
	private EditText mEditXtjks;
	private EditText mEditEpcName;
	private EditText mEditEpcContact;
	private EditText mEditNbqcs;
	private EditText mEditZjpp;
	private EditText mEditComment;
	private EditText mEditInvestor;
	private EditText mEditInvestorContact;
	private EditText mEditPvService;
	private EditText mEditPvContact;

	private TextView mEditDzAddress;

	private TextView mTvFeedbackY;
	private TextView mTvDzState;
	private TextView mTvMarkLocate;
	private GridView mGridAttach;

	/**
	 * State options built in onCreate from the dianzhan_state string array; each item's id equals
	 * its array index.
	 */
	MulItem[] mArrItemsDzzt = null;

	/**
	 * Photo Uris in display order, read by the adapter and the worker; the add buttons refuse once
	 * it holds three.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Decoded previews keyed by Uri; soft references let memory be reclaimed, and the adapter
	 * decodes again when a reference has been cleared.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	/**
	 * Destination file for the camera; kept in the saved instance state so the result can still be
	 * found if the activity is recreated while the camera app is open.
	 */
	private Uri mPhotoUri = null;
	private AttachAdapter mAdapterAttach = new AttachAdapter();

	private boolean bMarkLocate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		setContentView(R.layout.dianzhan_renling);

		mEditName = (EditText) findViewById(R.id.edit_dianzhan_renling_name);
		mEditContact = (EditText) findViewById(R.id.edit_dianzhan_renling_contact);
		mEditEmail = (EditText) findViewById(R.id.edit_dianzhan_renling_email);
		mTvDzState = (TextView) findViewById(R.id.tv_dianzhan_renling_state);
		mEditZjrl = (EditText) findViewById(R.id.edit_dianzhan_renling_zjrl);
		mEditNfdl = (EditText) findViewById(R.id.edit_dianzhan_renling_nfdl);
		mEditXtjks = (EditText) findViewById(R.id.edit_dianzhan_renling_xtjks);
		mTvFeedbackY = (TextView) findViewById(R.id.tv_renling_feedback_year);
		mEditEpcName = (EditText) findViewById(R.id.edit_dianzhan_renling_epc_name);
		mEditEpcContact = (EditText) findViewById(R.id.edit_dianzhan_renling_epc_contact);
		mEditNbqcs = (EditText) findViewById(R.id.edit_dianzhan_renling_nbqcs);
		mEditZjpp = (EditText) findViewById(R.id.edit_dianzhan_renling_zjpp);
		mEditComment = (EditText) findViewById(R.id.edit_dianzhan_renling_comment);
		mTvMarkLocate = (TextView) findViewById(R.id.tv_dianzhan_renling_dlwz);
		mEditDzAddress = (TextView) findViewById(R.id.edit_dianzhan_renling_dzdz);
		mEditInvestor = (EditText) findViewById(R.id.edit_dianzhan_renling_investors);
		mEditInvestorContact = (EditText) findViewById(R.id.edit_dianzhan_renling_investorcontact);
		mEditPvService = (EditText) findViewById(R.id.edit_dianzhan_renling_pvservice);
		mEditPvContact = (EditText) findViewById(R.id.edit_dianzhan_renling_pvcontact);

		// Defaults from the signed-in user; initialSavedData runs later and overwrites them when a
		// saved claim exists.
		User user = GlobalConfig.getInstance().user;
		mEditName.setText(user.realName);
		mEditContact.setText(user.phone);
		mEditEmail.setText(user.email);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ll_renling_feedback_year).setOnClickListener(this);
		findViewById(R.id.btn_dianzhan_renling_submit).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_state).setOnClickListener(
				this);
		findViewById(R.id.container_dianzhan_renling_mark_locate)
				.setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_take_photo)
				.setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_pick_photo)
				.setOnClickListener(this);
		findViewById(R.id.rl_detail_address_click).setOnClickListener(this);
		mGridAttach = (GridView) findViewById(R.id.grid_dianzhan_renling_attach);
		mGridAttach.setAdapter(mAdapterAttach);

		String[] arrNames = mContext.getResources().getStringArray(
				R.array.dianzhan_state);
		mArrItemsDzzt = new MulItem[arrNames.length];
		for (int i = 0; i < arrNames.length; i++) {
			mArrItemsDzzt[i] = new MulItem();
			mArrItemsDzzt[i].id = i;
			mArrItemsDzzt[i].name = arrNames[i];
			mArrItemsDzzt[i].checked = false;
		}

		initialSavedData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}
	/**
	 * Copies the claim held in ApplicationX into the form fields and province/city, and turns its
	 * attachment file paths into Uris. It does nothing when no claim is saved. Restored Uris have
	 * no cached bitmap, so the adapter decodes or downloads them when it draws them.
	 */
	private void initialSavedData() {

		if (ApplicationX.appNrenlingSaved != null) {
			RenLingSaved mdata = ApplicationX.appNrenlingSaved;

			mEditName.setText(mdata.nickName);
			mEditContact.setText(mdata.phoneid);
			mEditEmail.setText(mdata.email);
			mTvDzState.setText(mdata.pvstatus);
			mEditZjrl.setText(mdata.pvvolume);
			mEditNfdl.setText(mdata.pvpower);
			mTvFeedbackY.setText(mdata.pvefficient);
			mEditEpcName.setText(mdata.epccontact);
			mEditEpcContact.setText(mdata.epccontacts);
			mEditZjpp.setText(mdata.mbrand);
			mEditNbqcs.setText(mdata.inverterfirm);
			mEditXtjks.setText(mdata.systemsuppliers);
			mEditComment.setText(mdata.comment);
			mEditDzAddress.setText(mdata.address);
			mEditInvestor.setText(mdata.investor);
			mEditInvestorContact.setText(mdata.investorcontact);
			mEditPvService.setText(mdata.pvservice);
			mEditPvContact.setText(mdata.pvcontact);
			mProvince = mdata.pro;
			mCity = mdata.city;
			if (mdata.attachList != null && !mdata.attachList.equals("null")&&mdata.attachList.size()>0) {

				for (int j = 0; j < mdata.attachList.size(); j++) {
					mListPhotoUri.add(Uri.parse(mdata.attachList.get(j).filepath));;
				}
			}
			mAdapterAttach.notifyDataSetChanged();

		}
	}
	private String mcity = null;
	/**
	 * Filled by the address dialog in the order province, city, details; onClick replaces it with
	 * an empty buffer before each dialog opens.
	 */
	StringBuffer sbAddress=new StringBuffer();
	/**
	 * Shows a full-width dialog for typing an address. Tapping the summary opens CityPicker, whose
	 * pick appends province and city to sbAddress and sets mProvince and mCity. OK then appends
	 * the detail text and writes the whole buffer into the address field; for example province
	 * "A", city "B" and details "C" give "ABC".
	 */
	private Dialog showEditAddressDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View content = mContext.getLayoutInflater().inflate(
				R.layout.rooftop_dialog_address, null);
		dialog.setContentView(content);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Window w = dialog.getWindow();
		LayoutParams lp = w.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		final TextView tvSummary = (TextView) content
				.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails = (TextView) content
				.findViewById(R.id.edit_rooftop_dialog_address_details);
		content.findViewById(R.id.tv_rooftop_dialog_address_summary)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						CityPicker cPicker = new CityPicker(mContext);
						cPicker.show();
						Window w = cPicker.getWindow();
						LayoutParams lp = w.getAttributes();
						lp.width = LayoutParams.MATCH_PARENT;
						lp.height = LayoutParams.WRAP_CONTENT;
						cPicker.getWindow().setAttributes(lp);
						cPicker.setOnPickedListener(new OnCityPickedListener() {
							@Override
							public void onCityPicked(String province, String city) {
								sbAddress.append(province);
								sbAddress.append(city);
								mcity=city;
								mProvince = province;
								mCity = city;
								tvSummary.setText(province + "," + city);
							}
						});
					}
				});
		content.findViewById(R.id.btn_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Confirmation is refused while the summary shows no text.
						if (tvSummary.getText().toString().trim().length() == 0) {
							ToastUtil.showShort(mContext, "请选择省、市信息");
						} else {
							sbAddress.append(editDetails.getText().toString());
							mEditDzAddress.setText(sbAddress
									.toString());
							// Shows the location as marked in orange, as the PickAddress result
							// does, but leaves the coordinates and mArea unchanged.
							mTvMarkLocate.setText("已标注");
							mTvMarkLocate.setTextColor(Color.rgb(255, 132, 0));
							dialog.dismiss();
						}
					}
				});
		return dialog;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			onBackPressed();
			break;

		case R.id.btn_dianzhan_renling_submit:
			submitRenling();
			break;

		case R.id.container_dianzhan_renling_state:
			// Multi-select is turned off, and the view id is passed as the tag that onMulSelected
			// receives to tell which list answered.
			MulSelectList dialog = new MulSelectList(mContext,
					R.style.MyDialog);
			dialog.setItems(mArrItemsDzzt);
			dialog.setEnableMulSelect(false);
			dialog.setOnMulSelectedListener(v.getId(), this);
			dialog.show();

			break;

		case R.id.ll_renling_feedback_year:
			selectFeedbackY(mContext);
			break;

		case R.id.container_dianzhan_renling_mark_locate:
			Intent intent = new Intent(this, PickAddress.class);
			startActivityForResult(intent, REQUEST_PICK_ADDRESS);
			break;
		case R.id.rl_detail_address_click:
			// A fresh buffer keeps the text from an earlier dialog out of the new address.
			sbAddress = new StringBuffer();
			showEditAddressDialog();
			break;
		case R.id.container_dianzhan_renling_take_photo:
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				return;
			}
			File file = Utility.genPhotoCacheFile();

			// The camera writes to this file because of EXTRA_OUTPUT, and onActivityResult reads
			// the photo back from mPhotoUri rather than from the result intent.
			mPhotoUri = Uri.fromFile(file);

			Intent takePhoto = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			takePhoto.putExtra(MediaStore.EXTRA_OUTPUT,
					mPhotoUri);
			this.startActivityForResult(takePhoto,
					REQUEST_TAKE_PHOTO);
			break;
		case R.id.container_dianzhan_renling_pick_photo:
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				return;
			}
			Intent pickPhoto = new Intent(Intent.ACTION_PICK, null);
			pickPhoto.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(pickPhoto,
					REQUEST_PICK_PHOTO);
			break;

		}
	}

	/**
	 * Shows a bottom dialog with a wheel built over NumericWheelAdapter(1, 10). The year text is
	 * updated while the wheel scrolls and again on OK, so Cancel closes the dialog without undoing
	 * what scrolling already wrote.
	 */
	private void selectFeedbackY(Context context) {
		View pickerView = LayoutInflater.from(context).inflate(
				R.layout.feedback_y_picker, null);
		final Button btn_ok = (Button) pickerView.findViewById(R.id.btn_city_picker_ok);
		final Button btn_cancel = (Button) pickerView.findViewById(R.id.btn_city_picker_cancel);
		final WheelView prosel = (WheelView) pickerView
				.findViewById(R.id.province);
		prosel.setVisibleItems(7);
		prosel.setAdapter(new NumericWheelAdapter(1, 10));
		prosel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is a zero-based index, so the displayed value is one higher: index 4
				// writes "5".
				mTvFeedbackY.setText((newValue+1) + "");
			}
		});

		final AlertDialog alertDialog = new Builder(context).create();
		alertDialog.setView(pickerView);
		alertDialog.show();
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		btn_ok.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mTvFeedbackY.setText((prosel.getCurrentItem()+1) + "");
				alertDialog.dismiss();				
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();				
			}
		});

	}

	@Override
	public void onMulSelected(Object user, int[] ids) {
		int id = (Integer) user;

		switch (id) {
		case R.id.container_dianzhan_renling_state:

			MulItem[] items = this.mArrItemsDzzt;

			String value = "";
			for (int i = 0; i < items.length; i++) {
				MulItem item = items[i];
				if (item.checked) {
					if (value.length() == 0) {
						value += item.name;
					} else {
						value += ",";
						value += item.name;
					}
				}
			}

			mTvDzState.setText(value);
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO:
			Uri uri = null;
			if (requestCode == REQUEST_PICK_PHOTO) {
				if (resultCode == Activity.RESULT_OK) {
					uri = data.getData();
				}
			} else if (requestCode == REQUEST_TAKE_PHOTO) {
				if (resultCode == Activity.RESULT_OK) {
					uri = mPhotoUri;
				}
			}
			if (uri != null) {
				// 480 * 30 = 14400 is passed as the decode limit for the preview. The Uri is
				// listed only if a bitmap comes back, and that bitmap is cached for the adapter.
				int maxPixel = 480 * 30;

				Bitmap bmp = Utility
						.getBitmapFromUri(mContext, uri, maxPixel);
				if (bmp != null) {
					mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bmp));
					mAdapterAttach.notifyDataSetChanged();
				}
			}
			break;
		case REQUEST_PICK_ADDRESS:

			if (resultCode == Activity.RESULT_OK && data != null) {
				String pickedAddress = data
						.getStringExtra(External.EXTRA_PICKED_ADDRESS);
				// A missing coordinate extra falls back to 0, which becomes the string "0.0".
				mLongitude = data.getDoubleExtra(
						External.EXTRA_PICKED_LONGITUTE, 0) + "";
				mLatitude = data.getDoubleExtra(
						External.EXTRA_PICKED_LATITUTE, 0) + "";
				mProvince = data.getStringExtra("extra_picked_province");
				mCity = data.getStringExtra("extra_picked_city");

				// For example, province "X" and city "Y" give "X Y".
				mArea = mProvince + " " + mCity;

				mEditDzAddress.setText(pickedAddress);
				mTvMarkLocate.setText("已标注");
				mTvMarkLocate.setTextColor(Color.rgb(255, 132, 0));
				bMarkLocate = true;
			}
			break;

		}
	}

	/**
	 * Validates the form and fills mRenling, then shows a progress dialog that cannot be cancelled
	 * and uploads on a worker thread. The worker dismisses the dialog and hands the result to
	 * mHandler.
	 */
	private void submitRenling() {
		if (!checkFormData()) {

			return;
		}

		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				"正在提交", false, false);
		// Any earlier worker is interrupted and waited for on the UI thread before listAttach is
		// rebuilt.
		if (mThread != null) {
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mThread = new Thread() {
			public void run() {
				// Attachments are rebuilt from the current photo list on every submission, so
				// deleted photos are not sent.
				mRenling.listAttach.clear();
				for (Uri uriFile : mListPhotoUri) {
					ThemeAttach attach = new ThemeAttach();
					// 300 * 1024 = 307200 is the decode limit for uploads.
					int maxLen = 300 * 1024;
					Bitmap bmp = Utility.getBitmapFromUri(
							mContext, uriFile, maxLen);
					// A Uri that does not decode locally is fetched over HTTP using its string
					// form.
					if (bmp == null) bmp = Utility.getHttpBitmap(uriFile.toString());

					String strEnc = Utility.bitmaptoBase64(bmp);
					attach.data = strEnc;
					mRenling.listAttach.add(attach);
				}

				BaseParserResult ret = Transport.getInstance()
						.submitRenlingUpdate(mRenling);
				dialog.dismiss();
				Message msg = new Message();
				// isedit "1" is set by checkFormData when a required field is empty, and it routes
				// the result to the draft handling.
				if(mRenling.isedit.equals("1"))
				{
					msg.what = MSG_THEME_SUBMIT_DRAFT;
				}else{
				msg.what = MSG_THEME_SUBMIT_DONE;
				}
				msg.obj = ret;
				mHandler.sendMessage(msg);
			}
		};
		mThread.start();

	}

	/**
	 * Only an empty name blocks submission: the do-while(false) body runs once, and break jumps to
	 * the return with bPass still false. Any other empty required field sets isedit to "1" so the
	 * claim goes out as a draft; otherwise isedit takes the default of a fresh Renling. Every
	 * field is then copied into mRenling.
	 */
	private boolean checkFormData() {
		boolean bPass = false;

		String name = mEditName.getText().toString().trim();
		String contact = mEditContact.getText().toString().trim();
		String email = mEditEmail.getText().toString().trim();
		String state = mTvDzState.getText().toString().trim();
		String zjrl = mEditZjrl.getText().toString().trim();
		String nfdl = mEditNfdl.getText().toString().trim();
		String xtjks = mEditXtjks.getText().toString().trim();
		mRenling.systemsuppliers = xtjks;
		String xtxl = mTvFeedbackY.getText().toString().trim();
		String epcName = mEditEpcName.getText().toString().trim();
		String epcContact = mEditEpcContact.getText().toString().trim();
		String nbqcs = mEditNbqcs.getText().toString().trim();
		String zjpp = mEditZjpp.getText().toString().trim();
		String comment = mEditComment.getText().toString().trim();
		String address = mEditDzAddress.getText().toString().trim();

		do {
			if (name.length() == 0) {
				Utility.showToast(mContext, "信息填写不完整");
				break;
			}
			// EPC name, EPC contact, system supplier, investor and PV service fields are not
			// checked here, so leaving them empty does not make a draft.
			if (name.trim().length() <= 0 || contact.trim().length() <= 0
					|| email.trim().length() <= 0
					|| state.trim().length() <= 0
					|| zjrl.trim().length() <= 0
					|| nfdl.trim().length() <= 0
					|| xtxl.length() <= 0
					|| nbqcs.trim().length() <= 0
					|| zjpp.trim().length() <= 0
					|| comment.trim().length() <= 0
					|| address.trim().length() <= 0) {
				mRenling.isedit = "1";
			} else {
				mRenling.isedit = new Renling().isedit;
			}
			mRenling.name = name;
			// Reads the Id of ApplicationX.appNrenlingSaved, so this screen expects a saved claim
			// to be set; the Id ties the request to that claim.
			mRenling.id = String.valueOf(ApplicationX.appNrenlingSaved.Id);
			mRenling.phoneId = contact;
			mRenling.email = email;
			mRenling.area = mArea;
			mRenling.address = address;
			mRenling.province = mProvince;
			mRenling.city = mCity;
			mRenling.message = comment;
			mRenling.pvstatus = state;
			mRenling.pvvolume = zjrl;
			mRenling.pvpower = nfdl;
			mRenling.epccontact = epcName;
			mRenling.epccontacts = epcContact;
			mRenling.inverterfirm = nbqcs;
			mRenling.mbrand = zjpp;
			mRenling.pvefficient = xtxl;
			mRenling.longitude = mLongitude;
			mRenling.latitude = mLatitude;
			mRenling.investor = mEditInvestor.getText().toString().trim();
			mRenling.investorcontact = mEditInvestorContact.getText().toString()
					.trim();
			mRenling.pvservice = mEditPvService.getText().toString().trim();
			mRenling.pvcontact = mEditPvContact.getText().toString().trim();

			bPass = true;
		} while (false);
		return bPass;
	}

	/**
	 * Grid adapter over mListPhotoUri; each cell shows the photo with a visible delete icon.
	 */
	class AttachAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListPhotoUri.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListPhotoUri.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// A new cell is inflated on every call; convertView is not reused.
			View v = mContext.getLayoutInflater().inflate(
					R.layout.theme_submit_photo_item, null);

			ImageView ivImage = (ImageView) v
					.findViewById(R.id.iv_theme_submit_photo_item_img);
			ImageView ivDelete = (ImageView) v
					.findViewById(R.id.iv_theme_submit_photo_item_img_del);

			ivDelete.setVisibility(View.VISIBLE);
			Uri uri = mListPhotoUri.get(position);
			Bitmap bmp = null;

			// The cached soft reference is tried first; a cleared reference yields null and falls
			// through to decoding.
			if (mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> sr = mMapPhoto.get(uri);
				bmp = sr.get();
			}

			if (bmp == null) {
				int maxPixel = 480 * 30;
				bmp = Utility.getBitmapFromUri(
						DianzhanRenlingUpdate.this,
						mListPhotoUri.get(position), maxPixel);
				// If the Uri cannot be decoded locally, it is treated as a remote URL, which
				// covers restored server attachments. The image loader fetches it on its own
				// threads and sets it on this cell when it arrives.
				if (bmp == null) {
					bmp = GlobalConfig.getInstance().getImageLoader().loadDrawableFromNet(ivImage,
							mListPhotoUri.get(position).toString());
				}
				// Whatever was obtained is cached; if it is null, the next getView for this Uri
				// tries again.
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bmp));
			}

			ivImage.setImageBitmap(bmp);
			ivDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Removing by position shifts later photos down one place;
					// notifyDataSetChanged redraws the cells so each delete listener captures its
					// new position.
					mListPhotoUri.remove(position);
					notifyDataSetChanged();
				}
			});

			return v;
		}
	}

	/**
	 * Reads the BaseParserResult posted by the worker. A negative code shows res.message.
	 * Otherwise ErrCode in res.data decides: 0 shows a toast and finishes the activity, any other
	 * value shows ErrCode and ErrMsg. A missing key makes JSONObject throw, and the catch shows
	 * the exception message.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			BaseParserResult res = (BaseParserResult) msg.obj;
			switch (msg.what) {
			case MSG_THEME_SUBMIT_DONE:
				if (res.code >= 0) {

					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode == 0) {
							// The point value from the response is shown in the success toast.
							String point = jObject.getString("point");
							Utility.showToast(mContext, "认领成功, 云币 +"
									+ point);

							DianzhanRenlingUpdate.this.finish();
						} else {
							Utility.showToast(mContext, "认领失败：" + errCode
									+ ", " + errMsg);
						}
					} catch (Exception e) {
						Utility.showToast(mContext, "认领异常：" + e.getMessage());
						e.printStackTrace();
					}

				} else {
					Utility.showToast(mContext, "发生错误：" + res.message);
				}
				break;
			// Mirrors the submit path, but on success it says the incomplete claim was saved and
			// must be edited from the personal center before it is submitted for review.
			case MSG_THEME_SUBMIT_DRAFT:
				if (res.code >= 0) {

					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode == 0) {
							String point = jObject.getString("point");
							Utility.showToast(mContext,
									"填写信息已保存，但不完整，请进入个人中心-我的认领，编辑后再提交审核。");

							DianzhanRenlingUpdate.this.finish();
						} else {
							Utility.showToast(mContext, "保存失败：" + errCode
									+ ", " + errMsg);
						}
					} catch (Exception e) {
						Utility.showToast(mContext, "保存异常：" + e.getMessage());
						e.printStackTrace();
					}

				} else {
					Utility.showToast(mContext, "发生错误：" + res.message);
				}
				break;

			}
		}
	}
}
