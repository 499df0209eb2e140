/*
 * Collects a claim on one power station, passed in the launching intent as a Theme, and submits
 * it. The user fills text fields and picks several values: a station state from a single-select
 * list, a feedback year from a 1–10 wheel, a location from the PickAddress screen or a
 * province/city dialog, and up to three photos from the camera or gallery, shown in a grid. On
 * submit, checkFormData copies every field into the shared mRenling. A worker thread then
 * Base64-encodes the photos, sends the claim through Transport and posts the result to MyHandler,
 * which reports success or a saved draft and closes the screen when the server's ErrCode is 0.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.pickview.NumericWheelAdapter;
import com.alritia.solareb.pickview.OnWheelChangedListener;
import com.alritia.solareb.pickview.WheelView;
import com.alritia.solareb.ui.CityPicker;
import com.alritia.solareb.ui.MulSelectList;
import com.alritia.solareb.ui.ToastUtil;
import com.alritia.solareb.util.Utility;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DianzhanRenling extends BaseActivity implements OnClickListener,
 MulSelectList.OnMulSelectedListener {

	/**
	 * The request codes are only matched in onActivityResult and the message codes only in
	 * MyHandler, so MSG_THEME_SUBMIT_DONE sharing the value 1 with REQUEST_TAKE_PHOTO causes no
	 * clash.
	 */
	private final int REQUEST_TAKE_PHOTO      = 1;
	private final int REQUEST_PICK_PHOTO      = 2;
	private final int REQUEST_PICK_ADDRESS    = 3;
	private final int MSG_THEME_SUBMIT_DONE   = 1;
	private final int MSG_THEME_SUBMIT_DRAFT   =99;
	
	private Activity mContext = this;
	/**
	 * At most one submit thread is kept; submitRenling interrupts and joins the previous one
	 * before starting another.
	 */
	private Thread     mThread = null;
	private MyHandler mHandler = new MyHandler();
	private Theme       mTheme = null;
	/**
	 * Written on the UI thread by checkFormData and read by the submit thread, which also refills
	 * its listAttach.
	 */
	private Renling     mRenling = new Renling();
	private EditText     mEditName;
	private EditText     mEditContact;
	private EditText     mEditEmail;
	private EditText     mEditZjrl;
	private EditText     mEditNfdl;
	private EditText     mEditXtjks;
	private EditText     mEditEpcName;
	private EditText     mEditEpcContact;
	private EditText     mEditNbqcs;
	private EditText     mEditZjpp;
	private EditText     mEditComment;
	private EditText     mEditInvestor;
	private EditText     mEditInvestorContact;
	private EditText	 mEditPvService;
	private EditText	 mEditPvContact;
	private TextView     mTvDzState;
	private TextView     mTvMarkLocate;
	private TextView     mEditDzAddress;
	private TextView     mTvFeedbackY;
	private boolean      bMarkLocate;
	/**
	 * Set only from the PickAddress result as "province city" joined by a space; the manual
	 * address dialog updates mProvince and mCity but leaves this unchanged.
	 */
	private String       mArea        = "";
	private String       mLongitude   = "";
	private String        mLatitude   = "";
	private String       mProvince    = "";
	private String       mCity        = "";
	
	
	/**
	 * Built in onCreate from the dianzhan_state string array, with id equal to the array index.
	 * MulSelectList flips the checked flags in place, and onMulSelected reads them back.
	 */
	MulSelectList.MulItem[] mArrItemsDzzt = null;
	/**
	 * Ordered attachments, capped at three by the checks in onClick before any picker is launched.
	 * The grid adapter displays this list and the submit thread uploads it.
	 */
	private List<Uri>                         mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Thumbnail cache held through soft references, so the garbage collector may drop bitmaps
	 * under memory pressure; AttachAdapter decodes them again when that happens.
	 */
	private Map<Uri, SoftReference<Bitmap>>   mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	/**
	 * The camera writes into this file. The camera result is read from here rather than from the
	 * returned intent, and the value is kept in the saved instance state in case the activity is
	 * recreated while the camera is open.
	 */
	private Uri                               mPhotoUri   = null;

	private GridView            mGridAttach;
	private AttachAdapter       mAdapterAttach = new AttachAdapter();

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else so that a camera result arriving after recreation still
		// finds its target file.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		setContentView(R.layout.dianzhan_renling);
		
		mEditName  = (EditText) findViewById(R.id.edit_dianzhan_renling_name);
		mEditContact   = (EditText) findViewById(R.id.edit_dianzhan_renling_contact);
		mEditEmail   = (EditText) findViewById(R.id.edit_dianzhan_renling_email);
		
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
		mTvMarkLocate  = (TextView) findViewById(R.id.tv_dianzhan_renling_dlwz);
		mEditDzAddress = (TextView) findViewById(R.id.edit_dianzhan_renling_dzdz);
		mEditInvestor = (EditText)findViewById(R.id.edit_dianzhan_renling_investors);
		mEditInvestorContact = (EditText) findViewById(R.id.edit_dianzhan_renling_investorcontact);
		mEditPvService = (EditText) findViewById(R.id.edit_dianzhan_renling_pvservice);
		mEditPvContact = (EditText) findViewById(R.id.edit_dianzhan_renling_pvcontact);
		
		// Name, contact and email are prefilled from the logged-in user held in GlobalConfig; the
		// user can still edit them.
		User user = GlobalConfig.getInstance().user;
		mEditName.setText(user.realName);
		mEditContact.setText(user.phone);
		mEditEmail.setText(user.email);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ll_renling_feedback_year).setOnClickListener(this);
		findViewById(R.id.btn_dianzhan_renling_submit).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_state).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_mark_locate).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_take_photo).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_renling_pick_photo).setOnClickListener(this);
		findViewById(R.id.rl_detail_address_click).setOnClickListener(this);
		
		mGridAttach   = (GridView) findViewById(R.id.grid_dianzhan_renling_attach);
		mGridAttach.setAdapter(mAdapterAttach);
		
		// The theme's themeId later becomes mRenling.id in checkFormData.
		mTheme = getIntent().getParcelableExtra("extra_theme_parcel");
		if(mTheme == null) {
			Utility.showToast(mContext, "电站参数非法，请重试", 1);
			finish();
		}

			
		String[] arrNames = mContext.getResources().getStringArray(R.array.dianzhan_state);

		// Every item starts unchecked, so the state field stays blank until the user chooses one.
		mArrItemsDzzt = new MulSelectList.MulItem[arrNames.length];
		for(int i = 0; i < arrNames.length; ++i) {
			mArrItemsDzzt[i] = new MulSelectList.MulItem();
			mArrItemsDzzt[i].id   = i;
			mArrItemsDzzt[i].name = arrNames[i];
			mArrItemsDzzt[i].checked = false;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}
	
	/**
	 * Manual address entry. The caller resets sbAddress first. Picking a city replaces the buffer
	 * with province plus city (no separator), and OK appends the detail text. For example,
	 * province "A", city "B" and detail "5" give "AB5" in mEditDzAddress. This path does not touch
	 * mLongitude or mLatitude, so coordinates from an earlier PickAddress result are kept.
	 */
	private Dialog showEditAddressDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View v = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_address, null);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Window attributes are applied after show() so the dialog spans the full screen width.
		LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width  = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		final TextView tvSummary = (TextView) v.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails  = (TextView) v.findViewById(R.id.edit_rooftop_dialog_address_details);
		
		v.findViewById(R.id.tv_rooftop_dialog_address_summary).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CityPicker cityPicker = new CityPicker(mContext);
				cityPicker.show();
				
				android.view.WindowManager.LayoutParams lp = cityPicker.getWindow().getAttributes();
				lp.width  = LayoutParams.MATCH_PARENT;
				lp.height = LayoutParams.WRAP_CONTENT;
				cityPicker.getWindow().setAttributes(lp);
				
				cityPicker.setOnPickedListener(new CityPicker.OnCityPickedListener() {
					@Override
					public void onCityPicked(String province, String city) {
						// 重新选择时替换之前的省市
						sbAddress.setLength(0);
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

		v.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK is refused while the summary is blank, which is the case until a city has
				// been picked in this dialog.
				if(tvSummary.getText().toString().trim().length() == 0) {
					ToastUtil.showShort(mContext, "请选择省、市信息");
					return;
				}
				sbAddress.append(editDetails.getText().toString());
				mEditDzAddress.setText(sbAddress.toString());
				mTvMarkLocate.setText("已标注");
				mTvMarkLocate.setTextColor(Color.rgb(0xff, 0x84, 0x00));
				dialog.dismiss();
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
		// Single-select mode. The view id is passed as the tag so that onMulSelected can tell
		// which list answered.
		case R.id.container_dianzhan_renling_state: {
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsDzzt);
			dialog.setEnableMulSelect(false);
			dialog.setOnMulSelectedListener(v.getId(), this);
			dialog.show();
			break;
		}	
		case R.id.ll_renling_feedback_year:
			selectFeedbackY(mContext);

			break;
		case R.id.container_dianzhan_renling_mark_locate: {
			Intent intent = new Intent(this, PickAddress.class);
			startActivityForResult(intent, REQUEST_PICK_ADDRESS);
			break;
		}
		case R.id.rl_detail_address_click: {
			// A fresh buffer each time the dialog opens, so text left over from an earlier dialog
			// is not carried into the new address.
			sbAddress = new StringBuffer();
			showEditAddressDialog();
			break;
		}
		case R.id.container_dianzhan_renling_take_photo: {
			// The cap counts photos already attached, so with two present one more capture is
			// allowed and a fourth attempt is refused.
			if(mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			
			// The URI is stored before the camera starts because onActivityResult and
			// onSaveInstanceState both read it from the field.
			File file = Utility.genPhotoCacheFile();
			mPhotoUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			break;
		}
			
		case R.id.container_dianzhan_renling_pick_photo: {
			if(mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
			break;
		}
			
		default:
			break;
		}
	}
	// 年限选择弹框
	private void selectFeedbackY(Context context) {
		// The wheel lists 1 to 10. Both scrolling and OK write into mTvFeedbackY, so Cancel closes
		// the dialog but leaves the last scrolled value in place. For example, if current item 4
		// is showing when Cancel is pressed, the field keeps "5".
		View view = LayoutInflater.from(context).inflate(R.layout.feedback_y_picker, null);
		final Button btn_ok = (Button) view.findViewById(R.id.btn_city_picker_ok);
		final Button btn_cancel = (Button) view.findViewById(R.id.btn_city_picker_cancel);
		
		final WheelView prosel = (WheelView) view.findViewById(R.id.province);
		prosel.setVisibleItems(7);
		prosel.setAdapter(new NumericWheelAdapter(1, 10));
		prosel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mTvFeedbackY.setText(""+(1+newValue)); // 0 作为索引 所以+1
			}
		});
		
		final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
		alertDialog.setView(view);
		alertDialog.show();
		
		// Gravity and layout take effect only once the dialog window exists, hence after show().
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				mTvFeedbackY.setText(""+(1+prosel.getCurrentItem()));
				alertDialog.dismiss();
			}
		});
		
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
	
	@Override
	public void onMulSelected(Object tag, int[] ids) {
		// The ids array is ignored. The result is rebuilt from the checked flags on mArrItemsDzzt
		// and joined with commas, so checked items named "a" and "c" give "a,c". In single-select
		// mode this is normally one name.
		int vid = (Integer)tag;
		switch(vid) {
		case R.id.container_dianzhan_renling_state: {
			MulSelectList.MulItem[] items = mArrItemsDzzt;
			String sel = "";
			for(int i = 0; i < items.length; ++i) {
				MulSelectList.MulItem item = items[i];
				if(item.checked) {
					if(sel.length() == 0) {
						sel += item.name;
					} else {
						sel += ",";
						sel += item.name;
					}
				}
			}
			
			mTvDzState.setText(sel);
			break;
		}
		
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO: {
			Uri uri = null;
			// A result other than RESULT_OK leaves uri null, so a cancelled camera or gallery adds
			// nothing.
			if(requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
				uri = data.getData();
			} else if(requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
				uri = mPhotoUri;
			}
			
			if(uri != null) {
				// A photo is listed and cached only if it decodes at the thumbnail bound of 14400,
				// so an image that cannot be decoded never reaches the grid or the upload.
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 14400);
				if(bitmap != null) {
					mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
					mAdapterAttach.notifyDataSetChanged();
				}
			}
			break;
		}
		
		case REQUEST_PICK_ADDRESS: {
			if(resultCode != Activity.RESULT_OK || data == null) {
				break;
			}
			
			String addr = data.getStringExtra(External.EXTRA_PICKED_ADDRESS);
			// A missing coordinate extra defaults to 0.0, which is sent as the string "0.0".
			mLongitude  = String.valueOf(data.getDoubleExtra(External.EXTRA_PICKED_LONGITUTE, 0.0));
			mLatitude   = String.valueOf(data.getDoubleExtra(External.EXTRA_PICKED_LATITUTE, 0.0));
			mProvince   = data.getStringExtra("extra_picked_province");
			mCity       = data.getStringExtra("extra_picked_city");
			// For example, province "P" and city "C" make mArea "P C".
			mArea       = mProvince + " " + mCity;
			
			mEditDzAddress.setText(addr);
			mTvMarkLocate.setText("已标注");
			mTvMarkLocate.setTextColor(Color.rgb(0xff, 0x84, 0x00));
			// Set only on this path; the manual address dialog changes the label but not this
			// flag.
			bMarkLocate = true;
			break;
		}
		
		default:
			break;
		}
	}
	private String mcity = null;
	/**
	 * Holds the manual address while the dialog is open: first province plus city, then the
	 * details appended on OK.
	 */
	private StringBuffer sbAddress=new StringBuffer();
	private void submitRenling() {
		if(!checkFormData()) {
			return;
		}
		
		// Shown as non-cancelable and dismissed by the worker thread once the network call
		// returns.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "正在提交", false, false);
		if(mThread != null) {
			mThread.interrupt();
			// join waits for the earlier run to finish, so two threads never clear and refill
			// mRenling.listAttach at the same time.
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mThread = new Thread() {
			@Override
			public void run() {
				// mRenling.listAttach is cleared and then filled with the current photos on every
				// run, so each submit sends them only once. Each
				// photo is decoded again at a larger bound (1024*300) than the 14400 used for
				// thumbnails.
				mRenling.listAttach.clear();
				for(Uri uri: mListPhotoUri) {
					ThemeAttach item = new ThemeAttach();
					Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 1024*300);
					String data = Utility.bitmaptoBase64(bitmap);
					item.data = data;
					mRenling.listAttach.add(item);
				}
				// The network call runs on this worker thread, and the result is handed to
				// MyHandler as msg.obj for display on the main thread.
				BaseParserResult ret = Transport.getInstance().submitRenling(mRenling);
				dialog.dismiss();
				
				Message msg = new Message();
				// The message type follows the isedit value set in checkFormData: "1" gives the
				// draft message, any other value the completed-claim message.
				if(mRenling.isedit.equals("1")){
					msg.what = MSG_THEME_SUBMIT_DRAFT;
				}else {
					msg.what = MSG_THEME_SUBMIT_DONE;
				}
				
				msg.obj = ret;
				mHandler.sendMessage(msg);
			}
		};
		
		mThread.start();
	}
	
	private boolean checkFormData() {
		String name    = mEditName.getText().toString().trim();
		String contact = mEditContact.getText().toString().trim();
		String email   = mEditEmail.getText().toString().trim();
		String state   = mTvDzState.getText().toString().trim();
		String zjrl    = mEditZjrl.getText().toString().trim();
		String nfdl    = mEditNfdl.getText().toString().trim();
		String xtjks   = mEditXtjks.getText().toString().trim(); 
		// Assigned before the name check, so this value is stored even when validation then fails.
		mRenling.systemsuppliers = xtjks ;
		String xtxl     = mTvFeedbackY.getText().toString().trim();
		String epcName  = mEditEpcName.getText().toString().trim();
		String epcContact = mEditEpcContact.getText().toString().trim();
		String nbqcs      = mEditNbqcs.getText().toString().trim();
		String zjpp       = mEditZjpp.getText().toString().trim();
		String comment    = mEditComment.getText().toString().trim();
		String address    = mEditDzAddress.getText().toString().trim();
		
		// A blank name is the only case that stops submission; every other blank field only turns
		// the claim into a draft below.
		if(name.length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return false;
		}
		
		// Any blank field among these marks the claim as a draft (isedit = "1"), so it is still
		// submitted but saved as incomplete. Investor, EPC, PV service and year fields do not
		// count toward this check. Otherwise isedit goes back to the default of a new Renling, so
		// a complete later submit is not sent as a draft.
		if(name.trim().length()<=0 || contact.trim().length()<=0 || email.trim().length()<=0 
		|| state.trim().length()<=0|| zjrl.trim().length()<=0 ||nfdl.trim().length()<=0
		|| nbqcs.trim().length()<=0  ||zjpp.trim().length()<=0 ||comment.trim().length()<=0||address.trim().length()<=0){
			mRenling.isedit = "1"; //表示草稿
		} else {
			mRenling.isedit = new Renling().isedit;
		}
		
		// Every field is copied each time, so a resubmit sends current values. The feedback year
		// goes into pvefficient. Longitude and latitude remain "" if PickAddress was never used.
		mRenling.name       = name;
		mRenling.id         = String.valueOf(mTheme.themeId);
		mRenling.phoneId    = contact;
		mRenling.email      = email;
		mRenling.area       = mArea;
		mRenling.address    = address;
		mRenling.province   = mProvince;
		mRenling.city       = mCity;
		mRenling.message    = comment;
		mRenling.pvstatus   = state;
		mRenling.pvvolume   = zjrl;
		mRenling.pvpower    = nfdl;
		mRenling.epccontact = epcName;
		mRenling.epccontacts= epcContact;
		mRenling.inverterfirm = nbqcs;
		mRenling.mbrand       = zjpp;
		mRenling.pvefficient  = xtxl;
		mRenling.longitude    = mLongitude;
		mRenling.latitude     = mLatitude;
		mRenling.investor     = mEditInvestor.getText().toString().trim();
		mRenling.investorcontact = mEditInvestorContact.getText().toString().trim();
		mRenling.pvservice = mEditPvService.getText().toString().trim();
		mRenling.pvcontact = mEditPvContact.getText().toString().trim();
		
		return true;
	}
	
	/**
	 * Constructed during field initialization on the UI thread, so handleMessage runs there and
	 * may touch views and finish the activity.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			BaseParserResult res = (BaseParserResult) msg.obj;
			switch (msg.what) {
			case MSG_THEME_SUBMIT_DONE: {
				// A negative code means the transport itself failed, and res.message is shown.
				// Otherwise the server's JSON decides the outcome through ErrCode and ErrMsg.
				if(res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
					break;
				}
				
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg  = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "认领失败：" + errCode + ", " + errMsg);
						break;
					}
					
					// getString throws if "point" is absent. The exception toast then appears and
					// the activity stays open, even though ErrCode was 0.
					String point = jObject.getString("point");
					Utility.showToast(mContext, "认领成功, 云币 +" + point);
					DianzhanRenling.this.finish();
				} catch (Exception e) {
					Utility.showToast(mContext, "认领异常：" + e.getMessage());
					e.printStackTrace();
				}
				break;
			}case MSG_THEME_SUBMIT_DRAFT:{
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
					break;
				}
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode != 0) {
						Utility.showToast(mContext, "保存失败：" + errCode + ", " + errMsg);
						break;
					}
				
					// The value is discarded, but a missing "point" still ends in the exception
					// branch, as in the completed case.
					jObject.getString("point");
					Utility.showToast(mContext,	"填写信息已保存，但不完整，请进入个人中心-我的认领，编辑后再提交审核。");
					DianzhanRenling.this.finish();
				} catch (Exception e) {
					Utility.showToast(mContext, "保存异常：" + e.getMessage());
					e.printStackTrace();
				}
				break;
			}
				
				default:
					break;
			}
		}
	}
	
	// attach(图片)的Adapter实现类
	class AttachAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The grid size follows mListPhotoUri directly, so any list change needs
			// notifyDataSetChanged to show.
			return mListPhotoUri.size();
		}

		@Override
		public Object getItem(int position) {
			return mListPhotoUri.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids because entries have no stable key; after a delete the later
			// items shift down one.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView, which is
			// acceptable for at most three items.
			View v = mContext.getLayoutInflater().inflate(R.layout.theme_submit_photo_item, null);
			ImageView ivImage = (ImageView) v.findViewById(R.id.iv_theme_submit_photo_item_img);
			ImageView ivDelete = (ImageView) v.findViewById(R.id.iv_theme_submit_photo_item_img_del);
			ivDelete.setVisibility(View.VISIBLE);
			
			Uri uri = mListPhotoUri.get(position);
			Bitmap bitmap = null;
			if(mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> ref = mMapPhoto.get(uri);
				bitmap = ref.get();
			}
			
			// The soft reference may have been cleared, so the thumbnail is decoded again at the
			// same 14400 bound and cached anew.
			if(bitmap == null) {
				bitmap = Utility.getBitmapFromUri(mContext, mListPhotoUri.get(position), 14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}
			ivImage.setImageBitmap(bitmap);
			ivDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the URI drops the photo from both the grid and the next upload. The
					// refresh rebinds the remaining rows so their delete handlers capture the new
					// positions.
					mListPhotoUri.remove(position);
					AttachAdapter.this.notifyDataSetChanged();
				}
			});
			
			return v;
		}
	}
}
