/*
 * Collects a new solar-station submission on a form and sends it to the server. onCreateView binds
 * the form's views and fills in name, mobile and email from the logged-in user. onActivityCreated
 * builds the three multi-select option lists. onClick opens dialogs, pickers and child activities,
 * and their callbacks write their results into the fragment's fields and TextViews.
 * submitNewStation reads those fields into a fresh StationDatabase, attaches up to three photos as
 * Base64, and posts it on a background thread, flagging the record as an incomplete draft when
 * optional-but-expected data is missing.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.alritia.solareb.app.PickAddress;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.bean.StationDatabase;
import com.alritia.solareb.bean.ThemeAttach;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NewStationSubmit extends BaseFragment implements OnClickListener , OnMulSelectedListener{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * camera result, a gallery pick and a map-address pick apart.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_PICK_ADDRESS = 3;
	
	private GridView mGridAttach;
	/**
	 * Starts on the Asia list to match the default area index 1, which showAreaChoiceDialog maps
	 * from choice 0; the area dialog replaces it, and the nation dialog reads it.
	 */
	private int countryResCode = R.array.nations_asion;//记录已选择的国家资源id
	/**
	 * Both are the dialog choice index plus one, so they stay 1-based; submitNewStation joins them
	 * as "area.country".
	 */
	private int AreaSelCode = 1,countrySelCode = 1;//记录已选择的区域和国家序号
	/**
	 * Set only by a successful PickAddress result; submitNewStation treats false as missing
	 * location and saves the record as a draft.
	 */
	private boolean bMarkLocate;
	/**
	 * Longitude and latitude are kept as decimal-degree strings built in onActivityResult, and
	 * stay empty until the map picker returns.
	 */
	private String mArea = "", mLongitude = "", mLatitude = "";
	private String mProvince = "", mCity = "";
	
	private Bitmap mPhoto = null;
	private StationDatabase mStation = new StationDatabase();
	private Activity mContext = null;
	private EditText mEditName = null;
	private EditText mEditMobile = null;
	private EditText mEditEmail = null;
	private EditText mEditTitle = null;
	private TextView mTvArea = null;
	private TextView mTvNation = null;
	private TextView mTvStationMark = null;
	private EditText mEditShengShi = null;
	private EditText mEditAddress = null;
	private EditText mEditZjpp = null;
	private TextView mTvBuideTime = null;
	private TextView mTvOperateTime = null;
	private TextView mTvOperateStatus = null;
	private EditText mEditEpcContactor = null;
	private EditText mEditEpcContact = null;
	private EditText mEditMacProduce = null;
	private TextView mTvFeedbackYear = null;
	private TextView mTvStationType = null;
	private EditText mEditScale = null;
	private EditText mEditInvestors = null;
	private EditText mEditPvpower = null;
	private EditText mEditInvestAmount = null;
	private EditText mEditInstaller = null;
	private EditText mEditOperaters = null;
	private EditText mEditMonitorProvider = null;
	private EditText mEditDescription = null;
	private TextView mTvZujianType = null;
	
	private Uri mPhotoUri = null;
	/**
	 * Uris of the accepted attachments in the order they were added; its size enforces the
	 * three-photo limit and drives both the grid adapter and the upload loop.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	private AttachAdapter mAdapterAttach = new AttachAdapter();
	/**
	 * Thumbnail cache keyed by Uri; soft references let the GC free bitmaps under memory pressure,
	 * and AttachAdapter decodes again when one has been cleared.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	
	//组件类型
	MulItem[] mArrItemsZJtype = null;
	//电站类型
	MulItem[] mArrItemsNStype = null;
	//运营状况
	MulItem[] mArrItemsOpStatus = null;
	
	/**
	 * Runs after onCreateView, so mContext is already set here; each option list gets 1-based ids
	 * matching the position in its string array, and an item starts checked when its id appears in
	 * the matching preselect array.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		///----------------组件类型-----------------
		String[] arrNames = mContext.getResources().getStringArray(R.array.zujian_type);
		mArrItemsZJtype = new MulItem[arrNames.length];
		for (int i=0; i<mArrItemsZJtype.length; ++i){
			MulItem item = mArrItemsZJtype[i] = new MulItem();
			// Ids start at 1, so the first string in the array has id 1; these ids are what
			// submitNewStation sends.
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			
			// mStatusIds holds the preselected component-type ids; with its default {1}, only the
			// first component type starts checked.
			for (int checkId : mStatusIds){
				if (checkId == item.id){
					item.checked = true;
					break;
				}
			}
		}
		
		//------------------电站类型--------------
		arrNames = mContext.getResources().getStringArray(R.array.nstation_type);
		mArrItemsNStype = new MulItem[arrNames.length];
		for (int i=0; i<mArrItemsNStype.length; ++i){
			MulItem item = mArrItemsNStype[i] = new MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			
			for (int checkId : mNsTypeIds){
				if (checkId == item.id){
					item.checked = true;
					break;
				}
			}
		}
		
		///////////////////运营状况
		arrNames = mContext.getResources().getStringArray(R.array.operate_status);
		mArrItemsOpStatus = new MulItem[arrNames.length];
		for (int i=0; i<mArrItemsOpStatus.length; ++i){
			MulItem item = mArrItemsOpStatus[i] = new MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			
			for (int checkId : mOpStatusIds){
				if (checkId == item.id){
					item.checked = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Inflates the form, caches every field view, and routes all clickable rows and the submit
	 * button to this fragment's onClick.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		if (savedInstanceState != null) {
			// Restores the camera output Uri, so a fragment recreated while the camera app was
			// open can still find the photo when REQUEST_TAKE_PHOTO returns.
			mPhotoUri = savedInstanceState.getParcelable("new_station_photo_uri");
		}
		View view = inflater.inflate(R.layout.new_station_submit, null);
		
		mEditName = (EditText) view.findViewById(R.id.edit_nstation_name);
		mEditMobile = (EditText) view.findViewById(R.id.edit_nstation_mobile);
		mEditEmail = (EditText) view.findViewById(R.id.edit_nstation_email);
		mEditTitle = (EditText) view.findViewById(R.id.edit_nstation_title);
		mTvArea = (TextView) view.findViewById(R.id.tv_mstation_area);
		mTvNation = (TextView) view.findViewById(R.id.tv_mstation_nation);
		mTvStationMark = (TextView) view.findViewById(R.id.tv_station_mark);
		view.findViewById(R.id.ll_nstation_area).setOnClickListener(this);
		view.findViewById(R.id.ll_nstation_nation).setOnClickListener(this);
		view.findViewById(R.id.ll_nstation_station_mark).setOnClickListener(this);
		mEditShengShi = (EditText) view.findViewById(R.id.edit_nstation_shengshi);
		mEditAddress = (EditText) view.findViewById(R.id.edit_nstation_location);
		
		view.findViewById(R.id.ll_nstation_location).setOnClickListener(this);
		view.findViewById(R.id.ll_nstation_shengshi).setOnClickListener(this);
		
		mTvBuideTime = (TextView) view.findViewById(R.id.tv_buide_time);
		mTvOperateTime = (TextView) view.findViewById(R.id.tv_operate_time);
		mTvOperateStatus = (TextView) view.findViewById(R.id.tv_operate_status);
		view.findViewById(R.id.ll_nstation_buide_time).setOnClickListener(this);
		view.findViewById(R.id.ll_nstation_operate_time).setOnClickListener(this);
		mEditEpcContactor = (EditText) view.findViewById(R.id.edit_nstation_epc_contactor);
		mEditEpcContact = (EditText) view.findViewById(R.id.edit_nstation_epc_contact);
		mEditMacProduce = (EditText) view.findViewById(R.id.edit_nstation_mac_produce);
		
		view.findViewById(R.id.ll_nstation_station_feedback_year).setOnClickListener(this);
		mTvFeedbackYear = (TextView) view.findViewById(R.id.tv_station_feedback_year);
		mEditZjpp = (EditText) view.findViewById(R.id.edit_nstation_mac_zjpp);
		view.findViewById(R.id.ll_nstation_station_type).setOnClickListener(this);
		mTvStationType = (TextView) view.findViewById(R.id.tv_station_type);
		mEditScale = (EditText) view.findViewById(R.id.edit_nstation_scale);
		mEditInvestors = (EditText) view.findViewById(R.id.edit_nstation_investors);
		mEditPvpower = (EditText) view.findViewById(R.id.edit_nstation_pvpower);
		mEditInvestAmount = (EditText) view.findViewById(R.id.edit_nstation_investment_amount);
		mEditInstaller = (EditText) view.findViewById(R.id.edit_nstation_installer);
		mEditOperaters = (EditText) view.findViewById(R.id.edit_nstation_operaters);
		mEditMonitorProvider = (EditText) view.findViewById(R.id.edit_nstation_monitor_privider);
		view.findViewById(R.id.ll_nstation_zujian_type).setOnClickListener(this);
		mTvZujianType = (TextView) view.findViewById(R.id.tv_zujian_type);
		mEditDescription = (EditText) view.findViewById(R.id.edit_nstation_desc);
		view.findViewById(R.id.btn_nstation_submit).setOnClickListener(this);
		
		// Prefills the contact fields from the logged-in user held in GlobalConfig; the user can
		// still edit them before submitting.
		mEditName.setText(GlobalConfig.getInstance().user.realName);
		mEditMobile.setText(GlobalConfig.getInstance().user.phone);
		mEditEmail.setText(GlobalConfig.getInstance().user.email);
		
		//显示已添加的附件图片
		mGridAttach = (GridView) view.findViewById(R.id.grid_dianzhan_new_attach);
		mGridAttach.setAdapter(mAdapterAttach);
		
		//添加附件
		view.findViewById(R.id.container_dianzhan_new_pick_photo).setOnClickListener(this);
		view.findViewById(R.id.container_dianzhan_new_take_photo).setOnClickListener(this);
		return view;
	}
	/**
	 * Saves the pending camera output Uri; this is the only state kept across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("new_station_photo_uri", mPhotoUri);
	}
	/**
	 * Created once when the fragment is built, so both date pickers open at that moment's date
	 * rather than the last date picked.
	 */
	Calendar calendar = Calendar.getInstance();
	private String mcity = null;
	private StringBuffer sbAddress = new StringBuffer();
	/**
	 * Manual address entry: a province and city come from CityPicker, and free-text details come
	 * from the dialog's edit field. On OK it fills the city and address fields and marks the
	 * station as located in the text only.
	 */
	private Dialog showEditAddressDialog(){
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View v = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_address, null);
		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The width and height are changed after show() so the dialog spans the screen width
		// instead of keeping its default size.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		
		final TextView tvSummary = (TextView)v.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails = (TextView)v.findViewById(R.id.edit_rooftop_dialog_address_details);
		v.findViewById(R.id.tv_rooftop_dialog_address_summary).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						CityPicker picker = new CityPicker(mContext);
						picker.show();
						WindowManager.LayoutParams params = picker.getWindow().getAttributes();
						params.width = WindowManager.LayoutParams.MATCH_PARENT;
						params.height = WindowManager.LayoutParams.WRAP_CONTENT;
						picker.getWindow().setAttributes(params);
						picker.setOnPickedListener(new OnCityPickedListener() {	
							@Override
							public void onCityPicked(String province, String city) {
								// Picking again appends to sbAddress again, but mProvince, mCity
								// and the summary text are overwritten each time, so the last pick
								// wins for the submitted province and city.
								sbAddress.append(province);
								sbAddress.append(city);
								mcity = city;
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
				// OK is refused while the summary text is blank after trimming, which means until
				// a province and city have been picked.
				if(tvSummary.getText().toString().trim().length()==0){
					ToastUtil.showShort(mContext, "请选择省、市信息");
				}else{
					sbAddress.append(editDetails.getText().toString());
					// Only the city goes into the province-city field here, while the map picker
					// writes "province city". bMarkLocate is not set, so a submission that uses
					// only this dialog is still saved as a draft.
					mEditShengShi.setText(mcity);
					mEditAddress.setText(editDetails.getText().toString());
					mTvStationMark.setText("已标注");
					mTvStationMark.setTextColor(Color.rgb(255, 132, 0));
					dialog.dismiss();
				}
			}
		});
		return dialog;
	}
	/**
	 * Dispatches every clickable row of the form by view id; each case either opens a picker whose
	 * callback updates fields, or starts a child activity handled in onActivityResult.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.container_dianzhan_new_take_photo:
				// The limit counts photos already accepted; for example, with 3 in mListPhotoUri a
				// fourth request is refused before the camera starts.
				if (mListPhotoUri.size() >= 3){
					Utility.showToast(mContext, "一次最多添加3张图片");
					return;
				}
				File file = Utility.genPhotoCacheFile();
				// A fresh cache file for each shot; the camera writes to this Uri, and
				// onActivityResult reads it back from mPhotoUri because no data Uri is relied on
				// for captures.
				mPhotoUri = Uri.fromFile(file);
				//拍照
		        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		        startActivityForResult(takePhoto, REQUEST_TAKE_PHOTO);
				break;
			case R.id.container_dianzhan_new_pick_photo: {
				if (mListPhotoUri.size() >= 3){
					Utility.showToast(mContext, "一次最多添加3张图片");
					return;
				}
				//取照片
		        Intent pickPhoto = new Intent(Intent.ACTION_PICK, null);
		        // Opens the system gallery filtered to images; the chosen image's Uri comes back
		        // in data.getData().
		        pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		        startActivityForResult(pickPhoto, REQUEST_PICK_PHOTO);
				}break;
			case R.id.ll_nstation_area : 
				showAreaChoiceDialog();
				break;
			case R.id.ll_nstation_nation : 
				showNationChoiceDialog();
				break;
			case R.id.ll_nstation_station_mark : {
				Intent it = new Intent(mContext, PickAddress.class);
				startActivityForResult(it, REQUEST_PICK_ADDRESS);
			}break;
			case R.id.ll_nstation_shengshi :
			case R.id.ll_nstation_location : {
				// Clears the address accumulator before each new dialog, so parts from an earlier
				// dialog are not carried over.
				sbAddress= new StringBuffer();
				showEditAddressDialog();	
			} break;
			case R.id.ll_nstation_buide_time : {
				OnDateSetListener dateListener = new OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
						// monthOfYear is 0-based and gets one added with zero padding, so 8 gives
						// "-09" and 9 gives "-10"; the day is padded the same way, so 5 gives
						// "-05". The text is year-MM-dd.
						String m = "";
						if(monthOfYear<9)
							m = "-0"+(monthOfYear+1);
						else
							m = "-"+(monthOfYear+1);
						String d = "";
						if(dayOfMonth<10)
							d = "-0"+dayOfMonth;
						else
							d = "-"+dayOfMonth;
						mTvBuideTime.setText(year+m+d);
					}
				 };
				 
				// Uses the shared calendar, so the dialog opens at the fragment's creation date.
				Dialog dialog = new DatePickerDialog(mContext, dateListener, 
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}break;
			case R.id.ll_nstation_operate_time : {
				OnDateSetListener dateListener = new OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
						String m = "";
						if(monthOfYear<9)
							m = "-0"+(monthOfYear+1);
						else
							m = "-"+(monthOfYear+1);
						String d = "";
						if(dayOfMonth<10)
							d = "-0"+dayOfMonth;
						else
							d = "-"+dayOfMonth;
						mTvOperateTime.setText(year+m+d);
					}
				 };
				 
				Dialog dialog = new DatePickerDialog(mContext, dateListener, 
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}break;
			case R.id.ll_nstation_station_feedback_year : {
				selectFeedbackY(mContext);
			}break;
			case R.id.ll_nstation_station_type : {
				// The dialog gets the same MulItem array that onMulSelected and submitNewStation
				// later read, and the TextView is passed as the user object so onMulSelected knows
				// which list was edited.
				MulSelectList dlg = new MulSelectList(mContext, R.style.MyDialog);
				dlg.setItems(mArrItemsNStype);
				dlg.setOnMulSelectedListener(mTvStationType, this);
				dlg.show();
			}break;
			case R.id.ll_nstation_zujian_type : {
				MulSelectList dlg = new MulSelectList(mContext, R.style.MyDialog);
				dlg.setItems(mArrItemsZJtype);
				dlg.setOnMulSelectedListener(mTvZujianType, this);
				dlg.show();
			} break;
			case R.id.btn_nstation_submit : {//提交审核
				submitNewStation();
			}break;
		}
	}
	//选择回收年限
	private void selectFeedbackY(Context context) {
		
		// Bottom-sheet picker for the feedback year, 1 to 10. The value is written to
		// mTvFeedbackYear as the wheel scrolls, not on OK.
		final View dialog = LayoutInflater.from(context).inflate(
				R.layout.feedback_y_picker, null);
		Button btn_ok = (Button) dialog.findViewById(R.id.btn_city_picker_ok);
		Button btn_cancel = (Button) dialog
				.findViewById(R.id.btn_city_picker_cancel);

		
		final WheelView prosel = (WheelView) dialog.findViewById(R.id.province);
		prosel.setVisibleItems(7);
		// Shows the values 1 to 10 at indexes 0 to 9.
		prosel.setAdapter(new NumericWheelAdapter(1, 10));
		prosel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Converts the wheel index back to its displayed value; for example, index 4 shows
				// and stores "5". If the wheel is never scrolled, the field keeps its previous
				// text.
				mTvFeedbackYear.setText(String.valueOf(newValue + 1));
			}
		});
		final AlertDialog dialog1 = new AlertDialog.Builder(context).create();
		dialog1.setView(dialog);
		dialog1.show();
		dialog1.getWindow().setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		dialog1.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); // 此处可以设置dialog显示的布局

		// OK and Cancel both only dismiss, so Cancel does not undo a value already written while
		// scrolling.
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}
		});
	}

	//国家代码
    private void showNationChoiceDialog(){
        // Lists the nations of whichever region countryResCode currently points to; not
        // cancelable, so a choice must be made to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);   
        builder.setTitle("请选择国家");   
        builder.setCancelable(false); 
        
        // Always highlights the first entry, whatever was chosen before.
        builder.setSingleChoiceItems(countryResCode, 0, new DialogInterface.OnClickListener(){  
             @Override  
             public void onClick(DialogInterface dialog, int which) {
            	 // Stored 1-based to match AreaSelCode; for example, choosing the third entry
            	 // gives 3.
            	 countrySelCode = which + 1;
            	 mTvNation.setText(getResources().getStringArray(countryResCode)[which]);
            	 dialog.dismiss();
             }  
         });
         AlertDialog alertDialog = builder.create();  
         alertDialog.show();  
    }	
    
    /**
     * Picking an area switches the nation list used by the next nation dialog but does not reset
     * countrySelCode or the nation text, so the nation has to be picked again after changing area.
     */
    private void showAreaChoiceDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);   
        builder.setTitle("请选择区域");   
        builder.setCancelable(false); 
        builder.setSingleChoiceItems(R.array.area_select, 0, new DialogInterface.OnClickListener(){  
             @Override  
             public void onClick(DialogInterface dialog, int which) {  
            	 mTvArea.setText(getResources().getStringArray(R.array.area_select)[which]);
            	 AreaSelCode = which + 1;
            	 // Choices 0 to 3 map to the four regional nation arrays; any other index leaves
            	 // the previous list in place.
            	 switch (which) {
				case 0:
					countryResCode =  R.array.nations_asion;
					break;
				case 1:
					countryResCode =  R.array.nations_europe;
					break;
				case 2:
					countryResCode =  R.array.nations_america;
					break;
				case 3: 
					countryResCode =  R.array.nations_others;
					break;
				}
            	 dialog.dismiss();
             }  
         });
         AlertDialog alertDialog = builder.create();  
         alertDialog.show();  
    }  
    
	/**
	 * Receives the results of the camera, the gallery and PickAddress. Cancelled or failed results
	 * change nothing, and super is called for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case REQUEST_TAKE_PHOTO:
			case REQUEST_PICK_PHOTO:{
				Uri uri = null;
				// A gallery pick supplies its Uri in the intent, while a camera capture reuses the
				// file Uri created before launching the camera.
				if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK){
					uri = data.getData();
				}
				else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK){
					uri = mPhotoUri;
				}
				if (uri != null){
					// Decodes a thumbnail first; the photo is accepted only if decoding succeeds,
					// and the smaller size argument (14400) is reused by AttachAdapter, while the
					// upload decodes again with 307200.
					Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 480 * 30);
					if (bitmap != null){
						mListPhotoUri.add(uri);
						mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
						mAdapterAttach.notifyDataSetChanged();
					}
				}
			}break;
			case REQUEST_PICK_ADDRESS : {
				if (resultCode == Activity.RESULT_OK && data != null){
					String addr = data.getStringExtra(External.EXTRA_PICKED_ADDRESS);
					// Coordinates arrive as integer micro-degrees and are divided by one million;
					// for example, 1500000 becomes "1.5", and a missing extra gives "0.0".
					mLongitude = String.valueOf(data.getIntExtra(External.EXTRA_PICKED_LONGITUTE, 0) / 1E6);
					mLatitude = String.valueOf(data.getIntExtra(External.EXTRA_PICKED_LATITUTE, 0) / 1E6);
					
					mProvince = data.getStringExtra("extra_picked_province");
					mCity = data.getStringExtra("extra_picked_city");
					// The displayed area is "province city"; the province and city are also kept
					// separately for submission.
					mArea = mProvince + " " + mCity;
					mEditShengShi.setText(mArea);
					mEditAddress.setText(addr);
					mTvStationMark.setText("已标注");
					mTvStationMark.setTextColor(Color.rgb(255, 132, 0));
					// Only this path marks the location as picked for the completeness check in
					// submitNewStation.
					bMarkLocate = true;
					
				}
			}break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Preselected ids used by onActivityCreated: mStatusIds for component type, mNsTypeIds for
	 * station type, mOpStatusIds for operating status; each defaults to the first option.
	 */
	private int[] mStatusIds = new int[]{1};
	private int[] mNsTypeIds = new int[]{1};
	private int[] mOpStatusIds = new int[]{1};
	/**
	 * Builds a new StationDatabase from the current form state on every call, so attachments and
	 * flags from an earlier attempt are not reused. Then it validates the fields and uploads on a
	 * worker thread.
	 */
	private void submitNewStation(){
		mStation = new StationDatabase();
		mStation.userid = GlobalConfig.getInstance().user.userId;
		mStation.name = mEditName.getText().toString().trim();
		mStation.subType = "0";
		mStation.clientType = "android";
		mStation.phoneId = mEditMobile.getText().toString().trim();
		mStation.email = mEditEmail.getText().toString().trim();
		mStation.subject = mEditTitle.getText().toString().trim();
		String area = mTvArea.getText().toString().trim();
		// Joins the two 1-based codes; for example, area choice 1 and nation choice 3 give "2.4",
		// and untouched dialogs give "1.1".
		mStation.area = AreaSelCode+"."+countrySelCode;
		mStation.country = mTvNation.getText().toString().trim();
		String stationMark = mTvStationMark.getText().toString().trim();
		mStation.province = mProvince;
		mStation.city = mCity;
		mStation.address = mEditAddress.getText().toString().trim();
		mStation.constructiontime = mTvBuideTime.getText().toString().trim();
		mStation.operatorstime = mTvOperateTime.getText().toString().trim();
		
		mTvOperateStatus.getText().toString().trim();
		// Joins the ids of checked options with commas; for example, checked ids 1 and 3 give
		// "1,3", and nothing checked gives "". The same pattern follows for station type and
		// component type.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<mArrItemsOpStatus.length; ++i){
			MulItem item = mArrItemsOpStatus[i];
			if (item.checked){
				if (sb.length() != 0)
					sb.append(",");
				sb.append(item.id);
			}
		}
		mStation.operators = sb.toString();
		mStation.epccontact = mEditEpcContactor.getText().toString().trim();
		mStation.epccontacts = mEditEpcContact.getText().toString().trim();
		mStation.inverterfirm = mEditMacProduce.getText().toString().trim();
		mStation.pvefficient = mTvFeedbackYear.getText().toString().trim();
		mStation.mbrand = mEditZjpp.getText().toString().trim();
		
		sb = new StringBuilder();
		for (int i=0; i<mArrItemsNStype.length; ++i){
			MulItem item = mArrItemsNStype[i];
			if (item.checked){
				if (sb.length() != 0)
					sb.append(",");
				sb.append(item.id);
			}
		}
		mStation.pvtype = sb.toString();
		mStation.scale = mEditScale.getText().toString().trim();
		// The volume is sent equal to the scale text.
		mStation.pvvolume = mStation.scale;
		mStation.investors = mEditInvestors.getText().toString().trim();
		mStation.pvpower = mEditPvpower.getText().toString().trim();
		mStation.investorssum = mEditInvestAmount.getText().toString().trim();
		mStation.installers = mEditInstaller.getText().toString().trim();
		mStation.operatorss = mEditOperaters.getText().toString().trim();
		mStation.systemsuppliers = mEditMonitorProvider.getText().toString().trim();
		mStation.lng = mLongitude;
		mStation.lat = mLatitude;
		
		sb = new StringBuilder();
		for (int i=0; i<mArrItemsZJtype.length; ++i){
			MulItem item = mArrItemsZJtype[i];
			if (item.checked){
				if (sb.length() != 0)
					sb.append(",");
				sb.append(item.id);
			}
		}
		mStation.moduletype = sb.toString();
		String zujianType = mTvZujianType.getText().toString().trim();
		mStation.message = mEditDescription.getText().toString().trim();
		
		//检查各个字段信息是否完整
		if(mStation.name.length()==0 || mStation.subject.length()==0){
			Utility.showToast(mContext, "信息填写不完整");
			return ;
		}
		// Any other missing field, including an unpicked map location, still submits but with
		// isedit "1", which the success handler reports as a saved, incomplete draft; otherwise
		// isedit keeps the value a fresh StationDatabase gives it.
		if(mStation.phoneId.length()==0||mStation.email.length()==0||area.length()==0||mStation.country.length()==0
				||stationMark.length()==0||mStation.operatorstime.length()==0||mStation.inverterfirm.length()==0
				||mStation.pvefficient.length()==0||mStation.scale.length()==0||mStation.investorssum.length()==0
				||zujianType.length()==0||mStation.message.length()==0||(!bMarkLocate)||mStation.pvpower.length()==0){
			mStation.isedit = "1";
		}
		// Shown before the worker starts and dismissed once the server call returns.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread(){
			public void run() {
				// Attachments are appended to mStation.attachList, which starts empty because
				// mStation is created anew on each submit.
				for(Uri u : mListPhotoUri){
					ThemeAttach attach = new ThemeAttach();
					Bitmap bitmap = Utility.getBitmapFromUri(mContext, u, 480 * 640);
					attach.data = Utility.bitmaptoBase64(bitmap);
					mStation.attachList.add(attach);
				}
				// Photos are decoded at the larger size and Base64-encoded on this thread before
				// the single call to submitNStation02.
				BaseParserResult res = Transport.getInstance().submitNStation02(mStation);
				dialog.dismiss();
				// A negative code means the request itself failed; otherwise the JSON payload's
				// ErrCode decides success, and a nonzero value is shown along with ErrMsg.
				if (res.code < 0){
					Utility.showToast(mContext, "发生错误：" + res.message);
				}
				else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0){
							Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
						}
						else {
							// On success the server returns the points earned; draft submissions
							// get the save-and-edit-later message instead of the points message.
							String point = jObject.getString("point");
							if(mStation.isedit.equals("1")){
								Utility.showToast(mContext, "填写信息已保存，但不完整，请进入个人中心-我的电站，编辑后再提交审核。");
							}else{
								Utility.showToast(mContext, "发布成功, 云币 +"+point);
							}
							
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
	
	/**
	 * Redraws the label of the list that was edited, chosen by the TextView's id, as the checked
	 * option names joined by commas; for example, the first and third checked give "name1,name3".
	 * An unknown id is ignored.
	 */
	@Override
	public void onMulSelected(Object user, int[] ids) {
		TextView tv = (TextView)user;
		String value = "";
		MulItem[] items = null;
		switch (tv.getId()){
			case R.id.tv_zujian_type: {
				items = mArrItemsZJtype;
				break;
			}
			case R.id.tv_station_type: {
				items = mArrItemsNStype;
				break;
			}
			case R.id.tv_operate_status: {
				items = mArrItemsOpStatus;
				break;
			}
			default:
				return;
		}
		
		// Reads the checked flags from the same array that was handed to the dialog through
		// setItems.
		for (int i=0; i<items.length; ++i){
			MulItem item = items[i];
			if (item.checked){
				if (value.length() == 0){
					value += item.name;
				}
				else {
					value += ",";
					value += item.name;
				}
			}
		}
		tv.setText(value);
	}
	/**
	 * Feeds the attachment grid straight from mListPhotoUri, so notifyDataSetChanged after any
	 * change to that list refreshes the grid.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and always shows the delete icon.
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_submit_photo_item, null);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img);
			ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img_del);
			ivDelete.setVisibility(View.VISIBLE);
			
			Uri uri = mListPhotoUri.get(position);
			
			Bitmap bitmap = null;
			// Uses the cached thumbnail when its soft reference still holds one.
			if (mMapPhoto.containsKey(uri)){
				SoftReference<Bitmap> softReference = mMapPhoto.get(uri);
				bitmap = softReference.get();
			}
			// When the bitmap is missing or was collected, it is decoded again at thumbnail size
			// and re-cached under the same Uri.
			if (bitmap == null){
				bitmap = Utility.getBitmapFromUri(mContext, mListPhotoUri.get(position), 480 * 30);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}
			
			ivImage.setImageBitmap(bitmap);
			ivDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes by the captured position, so the grid is refreshed at once to
					// rebuild the rows with fresh positions; this also frees a slot under the
					// three-photo limit.
					mListPhotoUri.remove(position);
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
