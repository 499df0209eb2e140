/*
 * Collects a new power-station record from a long form and submits it from a background thread.
 * onCreate builds three checkable option arrays from string resources, then initViewActivity binds
 * the views and fills in name, phone and email from the logged-in user. onClick routes each tap to
 * one of several flows: photo capture or gallery pick, address picking (a map screen or a
 * province/city dialog), date pickers, a year wheel, or a multi-select dialog. onActivityResult
 * stores the returned photos and location in fields. submitNewStation copies everything into the
 * shared mStation, marks it incomplete when soft-required fields are blank, base64-encodes the
 * photos and posts it.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.External;
import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.StationDatabase;
import com.alritia.solareb.bean.ThemeAttach;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for every view registered in initViewActivity and as the listener for
 * all three multi-select dialogs. Because of this, onClick and onMulSelected both dispatch on view
 * ids.
 */
public class NewStationActivity extends BaseActivity implements
		View.OnClickListener, MulSelectList.OnMulSelectedListener {

	/**
	 * These codes tell results apart in onActivityResult. The take and pick codes share one branch
	 * there and differ only in where the photo URI comes from.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_PICK_PHOTO = 2;
	private static final int REQUEST_PICK_ADDRESS = 3;

	private int countryResCode = R.array.nations_asion;
	private int AreaSelCode = 1;
	private int countrySelCode = 1;
	private String mArea = "";
	/**
	 * Longitude and latitude are set only by the map picker result. If the province/city dialog is
	 * used instead, they stay empty strings and are submitted that way.
	 */
	private String mLongitude = "";
	private String mLatitude = "";
	/**
	 * mProvince and mCity are written by both address flows, so the most recent one wins.
	 * submitNewStation sends these two fields, not the text shown in the province/city field.
	 */
	private String mProvince = "";
	private String mCity = "";
	/**
	 * Holds the camera output file's URI between launching the camera and getting the result. It
	 * is saved in onSaveInstanceState and restored in onCreate so the take-photo result can still
	 * find the file if the activity is recreated in between.
	 */
	private Uri mPhotoUri = null;
	private Bitmap mPhoto = null;
	/**
	 * One record per activity instance, reused by every submit. Each submit overwrites the fields
	 * it sets, so a retry after a failure sends current form values.
	 */
	private StationDatabase mStation = new StationDatabase();
	private Activity mContext = null;
	private EditText mEditName = null;
	private EditText mEditMobile = null;
	private EditText mEditEmail = null;
	private EditText mEditTitle = null;
	private TextView mTvArea = null;
	private TextView mTvNation = null;
	private TextView mTvStationMark = null;
	private EditText mEditShifuN;
	private EditText mEditShifuT;
	private EditText mEditShifuS;
	private EditText mEditShengShi = null;
	private EditText mEditAddress = null;
	private TextView mTvBuideTime = null;
	private TextView mTvOperateTime = null;
	private TextView mTvOperateStatus = null;
	private EditText mEditEpcContactor = null;
	private EditText mEditEpcContact = null;
	private EditText mEditMacProduce = null;
	private EditText mEditPvService = null;
	private EditText mEditPvContact = null;
	private EditText mEditMacEfficiency;
	private EditText mEditZjpp = null;
	private TextView mTvFeedbackYear = null;
	private TextView mTvStationType = null;
	private EditText mEditScale = null;
	private EditText mEditInvestors = null;
	private EditText mEditInvestorsConInfo = null;
	private EditText mEditPvpower = null;
	private EditText mEditInvestAmount = null;
	private EditText mEditInstaller = null;
	private EditText mEditOperaters = null;
	private EditText mEditMonitorProvider = null;
	private EditText mEditDescription = null;
	private TextView mTvZujianType = null;
	private GridView mGridAttach;
	private ImageView mIvPhoto = null;
	/**
	 * The adapter reads mListPhotoUri directly, so the grid, the delete buttons and the upload
	 * loop all see the same ordered list.
	 */
	private AttachAdapter mAdapterAttach = new AttachAdapter();
	/**
	 * The two photo buttons in onClick refuse to add a photo once this list holds 3 or more
	 * entries.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	private boolean bMarkLocate;
	/**
	 * Thumbnail cache keyed by photo URI. Soft references let the VM reclaim bitmaps under memory
	 * pressure, and getView reloads any entry that has been cleared.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();

	/**
	 * Each array's item.checked flags are the single state read by onMulSelected (to show names)
	 * and by submitNewStation (to send ids). Each tap shows a new dialog over the same array.
	 */
	MulSelectList.MulItem[] mArrItemsZJtype = null;
	MulSelectList.MulItem[] mArrItemsNStype = null;
	MulSelectList.MulItem[] mArrItemsOpStatus = null;
	
	/**
	 * Ids listed here start out checked. Ids are 1-based positions in the resource array, so { 1 }
	 * preselects the first entry of each list.
	 */
	private int[] mStatusIds = { 1 };
	private int[] mNsTypeIds = { 1 };
	private int[] mOpStatusIds = { 1 };

	/**
	 * Captured once when the activity is created. Both date pickers always open on this date, not
	 * on a previously picked one.
	 */
	Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera file URI written by onSaveInstanceState. Without it, a recreated
		// activity would add nothing when the camera returns.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		setContentView(R.layout.new_station_submit_activity);
		mContext = this;

		{
			// Gives each option the id i + 1 and checks it if that id is in mStatusIds. For
			// example, three names give ids 1, 2 and 3, with only id 1 checked.
			String[] arrNames = mContext.getResources().getStringArray(
					R.array.zujian_type);
			mArrItemsZJtype = new MulSelectList.MulItem[arrNames.length];

			for (int i = 0; i < mArrItemsZJtype.length; i++) {
				MulSelectList.MulItem item;
				mArrItemsZJtype[i] = item = new MulSelectList.MulItem();

				item.id = i + 1;
				item.name = arrNames[i];
				item.checked = false;

				for (int j = 0; j < mStatusIds.length; j++) {
					if (mStatusIds[j] == item.id) {
						item.checked = true;
						break;
					}
				}
			}
		}

		{
			String[] arrNames = mContext.getResources().getStringArray(
					R.array.nstation_type);
			mArrItemsNStype = new MulSelectList.MulItem[arrNames.length];

			for (int i = 0; i < mArrItemsNStype.length; i++) {
				MulSelectList.MulItem item;
				mArrItemsNStype[i] = item = new MulSelectList.MulItem();

				item.id = i + 1;
				item.name = arrNames[i];
				item.checked = false;

				for (int j = 0; j < mNsTypeIds.length; j++) {
					if (mNsTypeIds[j] == item.id) {
						item.checked = true;
						break;
					}
				}
			}
		}
		
		{
			String[] arrNames = mContext.getResources().getStringArray(
					R.array.operate_status);
			mArrItemsOpStatus = new MulSelectList.MulItem[arrNames.length];

			for (int i = 0; i < mArrItemsOpStatus.length; i++) {
				MulSelectList.MulItem item;
				mArrItemsOpStatus[i] = item = new MulSelectList.MulItem();

				item.id = i + 1;
				item.name = arrNames[i];
				item.checked = false;

				for (int j = 0; j < mOpStatusIds.length; j++) {
					if (mOpStatusIds[j] == item.id) {
						item.checked = true;
						break;
					}
				}
			}
		}

		// Must run after setContentView, because every findViewById in it looks up views in that
		// layout.
		initViewActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}

	private void initViewActivity() {
		Button backBtn = (Button) findViewById(R.id.btn_showMenu);
		backBtn.setOnClickListener(this);

		mEditName = (EditText) findViewById(R.id.edit_nstation_name);
		mEditMobile = (EditText) findViewById(R.id.edit_nstation_mobile);
		mEditEmail = (EditText) findViewById(R.id.edit_nstation_email);
		mEditShifuN = (EditText) findViewById(R.id.edit_nstation_master_name);
		mEditShifuT = (EditText) findViewById(R.id.edit_nstation_master_phone);
		mEditShifuS = (EditText) findViewById(R.id.edit_nstation_master_idno);
		mEditTitle = (EditText) findViewById(R.id.edit_nstation_title);
		mTvArea = (TextView) findViewById(R.id.tv_mstation_area);
		mTvNation = (TextView) findViewById(R.id.tv_mstation_nation);
		mTvStationMark = (TextView) findViewById(R.id.tv_station_mark);
		findViewById(R.id.ll_nstation_station_mark).setOnClickListener(this);
		mEditShengShi = (EditText) findViewById(R.id.edit_nstation_shengshi);
		mEditAddress = (EditText) findViewById(R.id.edit_nstation_location);
		findViewById(R.id.ll_nstation_location).setOnClickListener(this);
		findViewById(R.id.ll_nstation_shengshi).setOnClickListener(this);
		mTvBuideTime = (TextView) findViewById(R.id.tv_buide_time);
		mTvOperateTime = (TextView) findViewById(R.id.tv_operate_time);
		mTvOperateStatus = (TextView) findViewById(R.id.tv_operate_status);
		findViewById(R.id.ll_nstation_buide_time).setOnClickListener(this);
		findViewById(R.id.ll_nstation_operate_time).setOnClickListener(this);
		findViewById(R.id.ll_nstation_operate_status).setOnClickListener(this);
		mEditEpcContactor = (EditText) findViewById(R.id.edit_nstation_epc_contactor);
		mEditEpcContact = (EditText) findViewById(R.id.edit_nstation_epc_contact);
		mEditMacProduce = (EditText) findViewById(R.id.edit_nstation_mac_produce);
		mEditPvService = (EditText) findViewById(R.id.edit_nstation_maintenance_provider);
		mEditPvContact = (EditText) findViewById(R.id.edit_nstation_maintenance_contact);
		findViewById(R.id.ll_nstation_station_feedback_year)
				.setOnClickListener(this);
		mEditZjpp = (EditText) findViewById(R.id.edit_nstation_mac_zjpp);
		findViewById(R.id.ll_nstation_station_type).setOnClickListener(this);
		mTvFeedbackYear = (TextView) findViewById(R.id.tv_station_feedback_year);
		mTvStationType = (TextView) findViewById(R.id.tv_station_type);
		mEditScale = (EditText) findViewById(R.id.edit_nstation_scale);
		mEditInvestors = (EditText) findViewById(R.id.edit_nstation_investors);
		mEditInvestorsConInfo = (EditText) findViewById(R.id.edit_nstation_investors_contactInfo);
		mEditPvpower = (EditText) findViewById(R.id.edit_nstation_pvpower);
		mEditInvestAmount = (EditText) findViewById(R.id.edit_nstation_investment_amount);
		mEditInstaller = (EditText) findViewById(R.id.edit_nstation_installer);
		mEditOperaters = (EditText) findViewById(R.id.edit_nstation_operaters);
		mEditMonitorProvider = (EditText) findViewById(R.id.edit_nstation_monitor_privider);
		findViewById(R.id.ll_nstation_zujian_type).setOnClickListener(this);
		mTvZujianType = (TextView) findViewById(R.id.tv_zujian_type);
		mEditDescription = (EditText) findViewById(R.id.edit_nstation_desc);
		findViewById(R.id.btn_nstation_submit).setOnClickListener(this);

		// Relies on GlobalConfig already holding a logged-in user. The user can still edit these
		// prefilled values before submitting.
		mEditName.setText(GlobalConfig.getInstance().user.realName);
		mEditMobile.setText(GlobalConfig.getInstance().user.phone);
		mEditEmail.setText(GlobalConfig.getInstance().user.email);

		mGridAttach = (GridView) findViewById(R.id.grid_dianzhan_new_attach);
		mGridAttach.setAdapter(mAdapterAttach);

		findViewById(R.id.container_dianzhan_new_pick_photo)
				.setOnClickListener(this);
		findViewById(R.id.container_dianzhan_new_take_photo)
				.setOnClickListener(this);
	}

	private String mcity = null;
	private StringBuffer sbAddress = new StringBuffer();

	/**
	 * Shows a full-width dialog where the user picks a province and city through CityPicker and
	 * types address details. On OK it copies the result into the form. The window is resized after
	 * show() so the width and height take effect on the shown window.
	 */
	private Dialog showEditAddressDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(
				R.layout.rooftop_dialog_address, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(layoutParams);

		final TextView tvSummary = (TextView) view
				.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails = (TextView) view
				.findViewById(R.id.edit_rooftop_dialog_address_details);

		view.findViewById(R.id.tv_rooftop_dialog_address_summary)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final CityPicker cityPicker = new CityPicker(mContext);
						cityPicker.show();

						WindowManager.LayoutParams layoutParams = cityPicker.getWindow()
								.getAttributes();
						layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
						layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
						cityPicker.getWindow().setAttributes(layoutParams);

						// The picked province and city go into mProvince and mCity, which
						// submitNewStation sends. They also go into the summary text, which the OK
						// button checks.
						cityPicker
								.setOnPickedListener(new CityPicker.OnCityPickedListener() {
									@Override
									public void onCityPicked(String province,
											String city) {
										sbAddress.append(province);
										sbAddress.append(city);
										mcity = city;
										mProvince = province;
										mCity = city;
										tvSummary.setText(province
												+ "," + city);
									}
								});

					}
				});

		view.findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// OK is blocked until the summary has text. In this code, that text is set
						// only by the city picker callback.
						if (tvSummary.getText().toString().trim().length() == 0) {
							ToastUtil.showShort(mContext,
									"请选择省、市信息");
						} else {
							sbAddress.append(editDetails
									.getText().toString());
							// The field shows only the city; the picked province and city are
							// submitted through mProvince and mCity.
							mEditShengShi.setText(mcity);
							
							String addr = editDetails
									.getText().toString();
							
							mEditAddress.setText(addr);
							// Marks the location as set in the same way as the map-picker path.
							// This label's text is one of the fields the submit completeness check
							// reads.
							mTvStationMark.setText("已标注");
							mTvStationMark.setTextColor(Color.rgb(255, 132, 0));

							dialog.dismiss();
						}
					}
				});

		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_showMenu: {
			finish();
		}
			break;
		case R.id.container_dianzhan_new_take_photo: {
			// Enforces the 3-photo limit before creating a cache file, so a blocked tap leaves
			// mPhotoUri unchanged.
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			File file = Utility.genPhotoCacheFile();
			// The camera writes to this file through EXTRA_OUTPUT. onActivityResult then takes the
			// URI from mPhotoUri rather than from the result Intent.
			mPhotoUri = Uri.fromFile(file);
			Intent takePhoto = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(takePhoto, REQUEST_TAKE_PHOTO);
		}
			break;
		case R.id.container_dianzhan_new_pick_photo: {
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			// Launch the gallery to pick a photo
			final Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
		}
			break;

		case R.id.ll_nstation_station_mark: {
			// PickAddress is expected to return the address, longitude, latitude, province and
			// city. The REQUEST_PICK_ADDRESS branch of onActivityResult reads all five.
			Intent componentName = new Intent(mContext, PickAddress.class);
			startActivityForResult(componentName, REQUEST_PICK_ADDRESS);
			break;
		}

		case R.id.ll_nstation_shengshi:
		case R.id.ll_nstation_location: {
			// Starts each dialog with an empty buffer so province, city and detail text from an
			// earlier dialog is not carried over.
			sbAddress = new StringBuffer();
			showEditAddressDialog();
		}
			break;

		case R.id.ll_nstation_buide_time:
			DatePickerDialog.OnDateSetListener buildDateListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// monthOfYear is 0-based, hence the + 1. A picked monthOfYear of 2 is shown as
					// 3月, and this text is sent as-is by submitNewStation.
					mTvBuideTime.setText(year + "年" + (monthOfYear + 1) + "月"
							+ dayOfMonth + "日");
				}

			};
			Dialog buildDateDialog = new DatePickerDialog(mContext, buildDateListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
			buildDateDialog.show();

			break;
		case R.id.ll_nstation_operate_time:
			DatePickerDialog.OnDateSetListener operateDateListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					mTvOperateTime.setText(year + "年" + (monthOfYear + 1) + "月"
							+ dayOfMonth + "日");
				}

			};
			Dialog operateDateDialog = new DatePickerDialog(mContext, operateDateListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE));
			operateDateDialog.show();
			break;
		case R.id.ll_nstation_station_feedback_year:
			selectFeedbackY(mContext);
			break;
		case R.id.ll_nstation_station_type: {
			// Passes the target TextView as the listener's user object. onMulSelected uses its id
			// to choose which option array to render.
			MulSelectList dlg = new MulSelectList(mContext, R.style.MyDialog);
			dlg.setItems(mArrItemsNStype);
			dlg.setOnMulSelectedListener(mTvStationType, this);
			dlg.show();
			break;
		}
		case R.id.ll_nstation_operate_status: {
			MulSelectList dlg = new MulSelectList(mContext, R.style.MyDialog);
			dlg.setItems(mArrItemsOpStatus);
			dlg.setOnMulSelectedListener(mTvOperateStatus, this);
			dlg.show();
			break;
		}
		case R.id.ll_nstation_zujian_type: {
			MulSelectList dlg = new MulSelectList(mContext, R.style.MyDialog);
			dlg.setItems(mArrItemsZJtype);
			dlg.setOnMulSelectedListener(mTvZujianType, this);
			dlg.show();
			break;
		}
		case R.id.btn_nstation_submit:
			submitNewStation();
			break;
		}
	}

	/**
	 * Shows a bottom-aligned wheel dialog for picking a number of years. The text is the wheel
	 * index plus one, so index 0 shows "1" and index 4 shows "5".
	 */
	private void selectFeedbackY(Context context) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.feedback_y_picker, null);
		Button btn_ok = (Button) view.findViewById(R.id.btn_city_picker_ok);
		Button btn_cancel = (Button) view
				.findViewById(R.id.btn_city_picker_cancel);

		final WheelView yearWheel = (WheelView) view
				.findViewById(R.id.province);
		yearWheel.setVisibleItems(7);

		NumericWheelAdapter adapter = new NumericWheelAdapter(1, 10);
		yearWheel.setAdapter(adapter);
		yearWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The year text follows the wheel. Cancel does not undo a change.
				mTvFeedbackYear.setText(String.valueOf(newValue + 1));
			}
		});

		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.create();
		alertDialog.setView(view);
		alertDialog.show();
		// Gravity and layout are applied after show(), once the dialog's window exists with its
		// content, to pin it full-width to the bottom.
		alertDialog.getWindow().setGravity(Gravity.BOTTOM);
		alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK writes the value again from the wheel's current index, so the text is correct
				// even if the change listener never fired.
				mTvFeedbackYear.setText(String.valueOf(yearWheel.getCurrentItem() + 1));
				alertDialog.dismiss();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PICK_PHOTO:
		case REQUEST_TAKE_PHOTO: {
			Uri uri = null;
			// A cancelled result matches neither branch and leaves uri null, so nothing is added.
			// A picked photo's URI comes from the result Intent; a camera photo's URI comes from
			// mPhotoUri.
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
				uri = data.getData();
			} else if (requestCode == REQUEST_TAKE_PHOTO
					&& resultCode == RESULT_OK) {
				uri = mPhotoUri;
			}
			if (uri != null) {
				// The URI is added only when this decode succeeds, so an unreadable image never
				// reaches the grid or the upload. This call uses a smaller size argument (14400)
				// than the upload in submitNewStation (307200).
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri,
						14400);
				if (bitmap != null) {
					mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
					mAdapterAttach.notifyDataSetChanged();
				}
			}
		}
			break;
		case REQUEST_PICK_ADDRESS: {
			if (resultCode == RESULT_OK && data != null) {
				String addr = data
						.getStringExtra(External.EXTRA_PICKED_ADDRESS);
				// Coordinates are stored as text. A missing extra defaults to 0 and becomes "0.0".
				mLongitude = new StringBuilder().append(
						data.getDoubleExtra(
								External.EXTRA_PICKED_LONGITUTE, 0)).toString();
				mLatitude = new StringBuilder().append(
						data.getDoubleExtra(External.EXTRA_PICKED_LATITUTE, 0))
						.toString();
				mProvince = data
						.getStringExtra("extra_picked_province");
				mCity = data.getStringExtra("extra_picked_city");
				// Builds the displayed area as province, a space, then city. For example, province
				// P and city C give "P C".
				mArea = new StringBuilder(String.valueOf(mProvince)).append(" ").append(mCity)
						.toString();

				mEditShengShi.setText(mArea);
				mEditAddress.setText(addr);
				mTvStationMark.setText("已标注");
				mTvStationMark.setTextColor(Color.rgb(255, 132, 0));

				// bMarkLocate is set to true only here, after a successful map pick.
				bMarkLocate = true;
			}

			break;
		}

		default:
			break;
		}
		// The base class is called after this activity's own handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Dialog showAddPicDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View view = mContext.getLayoutInflater().inflate(
				R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button) view
				.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button) view
				.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle = (Button) view
				.findViewById(R.id.btn_personal_photo_cancle);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File file = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(file);
				Intent takePhoto = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(takePhoto,
						REQUEST_TAKE_PHOTO);
				dialog.dismiss();
			}
		});

		btnPickPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launch the gallery to pick a photo
				final Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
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
		dialog.setView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
		return dialog;
	}

	/**
	 * Reads every field on the UI thread, then does the encoding and network work on a new thread.
	 * The name and subject are required and stop the submit. Other blank fields only mark the
	 * record as an incomplete draft through isedit.
	 */
	private void submitNewStation() {
		mStation.userid = GlobalConfig.getInstance().user.userId;
		mStation.name = mEditName.getText().toString().trim();
		
		mStation.subType ="0";
		
		mStation.clientType = "android";
		mStation.phoneId = mEditMobile.getText().toString().trim();
		mStation.email = mEditEmail.getText().toString().trim();
		mStation.shifun = mEditShifuN.getText().toString().trim();
		mStation.shifut = mEditShifuT.getText().toString().trim();
		mStation.shifus = mEditShifuS.getText().toString().trim();
		mStation.subject = mEditTitle.getText().toString().trim();
		
		// This value is read only by the completeness check below and is not copied into mStation.
		String area = mTvArea.getText().toString().trim();
		mStation.area = "1.1";
		mStation.country = mTvNation.getText().toString().trim();
		String stationMark = mTvStationMark.getText().toString().trim();
		mStation.province = mProvince;
		mStation.city = mCity;
		mStation.address = mEditAddress.getText().toString().trim();
		mStation.constructiontime = mTvBuideTime.getText().toString().trim();
		mStation.operatorstime = mTvOperateTime.getText().toString().trim();
		// 运作情况
		String operateStatus = mTvOperateStatus.getText().toString().trim();
		// The loop builds a comma-separated list of the checked option ids. For example, checked
		// ids 1 and 3 give "1,3", and nothing checked gives "".
		int i = 0;
		{
			String status = "";
			for (i = 0; i < mArrItemsOpStatus.length; i++) {
				MulSelectList.MulItem item = mArrItemsOpStatus[i];
				if (item.checked) {
					if (status.length() != 0)
						status += ",";
					status += item.id;
				}
			}
			mStation.operators = status;
		}
		
		mStation.epccontact = mEditEpcContactor.getText().toString().trim();
		mStation.epccontacts = mEditEpcContact.getText().toString().trim();
		mStation.inverterfirm = mEditMacProduce.getText().toString().trim();
		mStation.pvservice = mEditPvService.getText().toString().trim();
		mStation.pvcontact = mEditPvContact.getText().toString().trim();
		// The feedback-year text from the wheel dialog is submitted as pvefficient.
		mStation.pvefficient = mTvFeedbackYear.getText().toString().trim();
		// 电站类型
		{
			String status = "";
			for (i = 0; i < mArrItemsNStype.length; i++) {
				MulSelectList.MulItem item = mArrItemsNStype[i];
				if (item.checked) {
					if (status.length() != 0)
						status += ",";
					status += item.id;
				}
			}
			mStation.pvtype = status;
		}
		mStation.scale = mEditScale.getText().toString().trim();
		
		// pvvolume is submitted with the same text as scale.
		mStation.pvvolume = mStation.scale.toString();
		
		mStation.investors = mEditInvestors.getText().toString().trim();
		mStation.investorcontact = mEditInvestorsConInfo.getText().toString()
				.trim();
		mStation.pvpower = mEditPvpower.getText().toString().trim();
		mStation.investorssum = mEditInvestAmount.getText().toString().trim();
		mStation.mbrand = mEditZjpp.getText().toString().trim();
		mStation.installers = mEditInstaller.getText().toString().trim();
		mStation.operatorss = mEditOperaters.getText().toString().trim();
		mStation.systemsuppliers = mEditMonitorProvider.getText().toString()
				.trim();
		mStation.lng = mLongitude;
		mStation.lat = mLatitude;

		// 组件类型 多选
		{
			String status = "";
			for (i = 0; i < mArrItemsZJtype.length; i++) {
				MulSelectList.MulItem item = mArrItemsZJtype[i];
				if (item.checked) {
					if (status.length() != 0)
						status += ",";
					status += item.id;
				}
			}
			mStation.moduletype = status;
		}
		
		String zujianType = mTvZujianType.getText().toString().trim();
		mStation.message = mEditDescription.getText().toString().trim();
		
		// 检查数据
		if (mStation.name.length() == 0 ||
			mStation.subject.length() == 0
				) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}
		
		// If any of these fields is blank, the record is still sent but flagged with isedit "1",
		// which later selects the incomplete-save message.
		if (mStation.phoneId.length() == 0
				|| mStation.email.length() == 0
				|| area.length() == 0 
				|| mStation.country.length() == 0
				|| stationMark.length() == 0
				|| mStation.operatorstime.length() == 0
				|| mStation.inverterfirm.length() == 0
				|| mStation.scale.length() == 0
				|| mStation.investorssum.length() == 0
				|| zujianType.length() == 0
				|| mStation.message.length() == 0
				|| mStation.pvpower.length() == 0
				) {			
			mStation.isedit = "1";
		} else {
			// Takes the default value from a freshly constructed bean, so a complete submit clears
			// a "1" left by an earlier incomplete one.
			mStation.isedit = new StationDatabase().isedit;
		}
		
		// The progress dialog stays up until the background thread finishes and dismisses it,
		// whatever the outcome.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				"请稍后");
		new Thread() {

			@Override
			public void run() {

				// Each run clears mStation.attachList, which is created once with the activity,
				// and then adds every photo, so a second submit after a failed one sends each
				// photo once.
				mStation.attachList.clear();
				for (Uri uri : mListPhotoUri) {
					ThemeAttach attach = new ThemeAttach();
					// Each photo is decoded again at the larger size and base64-encoded here, on
					// the background thread, not from the thumbnail cache.
					Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri,
							307200);
					String base64Bitmap = Utility.bitmaptoBase64(bitmap);
					attach.data = base64Bitmap;
					mStation.attachList.add(attach);
				}
				// Blocks this thread until the server replies. A negative res.code means a
				// transport-level failure with a message.
				BaseParserResult res = Transport.getInstance().submitNStation02(mStation);
				
				dialog.dismiss();
				if (res.code < 0) {
					Utility.showToast(mContext,
							"发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						// A non-negative result is parsed as JSON. ErrCode 0 means success, and
						// any other code is shown together with ErrMsg.
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");

						if (errCode != 0) {
							Utility.showToast(mContext, "发布失败："
									+ errCode + ", " + errMsg);
						} else {
							// point is read only on success. If the key is missing, a
							// JSONException is thrown and reported by the catch below.
							String point = jObject.getString("point");
							
							
							// isedit is set to "1" by the completeness check above and reset to
							// the default otherwise, so only an incomplete submit reports an
							// incomplete save.
							if (mStation.isedit.equals("1")) {
								Utility.showToast(mContext, "填写信息已保存，但不完整，请进入个人中心-我的电站，编辑后再提交审核。");
								
							} else {
								Utility.showToast(mContext, "发布成功, " + "云币 +"
										+ point);
							}
							
							// The screen closes only after a successful response. Every failure
							// path keeps the form, so the user can submit again.
							finish();
						}

					} catch (Exception e) {

						// Catches JSON errors, such as missing keys or absent data, and shows the
						// exception message instead of closing the screen.
						Utility.showToast(mContext, "发布异常："
								+ e.getMessage());
						e.printStackTrace();
					}

				}

			}
		}.start();
	}

	@SuppressWarnings("unused")
	@Override
	public void onMulSelected(Object user, int[] ids) {
		
		TextView tv = (TextView)user;
		String value = "";
		MulSelectList.MulItem[] items = null;
		switch (tv.getId()) {
		case R.id.tv_operate_status:
			items = mArrItemsOpStatus;
			break;

		case R.id.tv_station_type:
			items = mArrItemsNStype;
			break;
			
		case R.id.tv_zujian_type:
			items = mArrItemsZJtype;
			break;

		default:
			return;
		}
		
		for (int i=0; i < items.length; i++) {
			MulSelectList.MulItem item = items[i];
			if (item.checked) {
				if (value.length() == 0) {
					value += item.name;
				} else {
					value += ",";
					value += item.name;
				}
			}
			
		}
		tv.setText(value);
	}
	
	/**
	 * Grid adapter backed directly by mListPhotoUri. Item ids are plain positions, so they shift
	 * when a photo is deleted.
	 */
	class AttachAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListPhotoUri.size();
		}

		@Override
		public Object getItem(int position) {
			return mListPhotoUri.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Inflates a fresh item view on every call and shows the delete icon on each one.
			View view = mContext.getLayoutInflater().inflate(
					R.layout.theme_submit_photo_item, null);
			ImageView ivImage = (ImageView) view
					.findViewById(R.id.iv_theme_submit_photo_item_img);
			ImageView ivDelete = (ImageView) view
					.findViewById(R.id.iv_theme_submit_photo_item_img_del);
			ivDelete.setVisibility(View.VISIBLE);

			Bitmap bitmap = null;
			Uri uri = mListPhotoUri.get(position);
			// Uses the cached bitmap if the soft reference still holds one. Otherwise it decodes
			// again at thumbnail size and caches the new bitmap.
			if (mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> softReference = mMapPhoto.get(uri);
				bitmap = softReference.get();
			}
			if (bitmap == null) {
				bitmap = Utility.getBitmapFromUri(mContext,
						mListPhotoUri.get(position),
						14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}
			ivImage.setImageBitmap(bitmap);

			ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes by the position captured when the view was bound.
					// notifyDataSetChanged then rebinds the grid, so later photos move down one
					// place and the upload loop sees the shorter list.
					mListPhotoUri.remove(position);
					notifyDataSetChanged();
				}
			});

			return view;
		}
	};

}
