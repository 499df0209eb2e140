/*
 * Builds a form for submitting or updating a solar station record: contact details, location,
 * dates, multi-select types, free-text fields and up to three photo attachments. onCreate builds
 * the three multi-select item arrays before the views are bound, because restoring a saved draft
 * from ApplicationX.appNstationSaved sets their checked flags and labels. Dialogs, the map picker
 * and photo results write into shared fields such as mProvince, mCity, mLongitude, mLatitude,
 * mListPhotoUri and mMapPhoto. submitNewStation copies everything into mStation, marks the record
 * incomplete when key fields are empty, then Base64-encodes the photos and sends the record on a
 * worker thread.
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
import com.alritia.solareb.bean.StationDatabaseSaved;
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

public class NewStationActivityUpdate extends BaseActivity implements View.OnClickListener, MulSelectList.OnMulSelectedListener {
	/**
	 * Set to true only in onActivityResult, after the map picker returns a successful result.
	 */
	private boolean bMarkLocate;//检测是否标注地址
	private GridView mGridAttach;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so the three
	 * values must stay distinct.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_PICK_ADDRESS = 3;
	/**
	 * Starts at 1 and may be replaced from a saved draft's archy_qy; submitNewStation joins it
	 * with countrySelCode as "area.country", so the defaults give "1.1".
	 */
	private int AreaSelCode = 1; //电站区域  编号   境内、境外电站  区域编号
	private int countrySelCode = 1; //国家   编号
	private String mArea="";
	/**
	 * Coordinates are kept as text and stay empty until a draft or the map picker fills them; they
	 * are submitted as lng and lat.
	 */
	private String mLongitude="";
	private String mLatitude="";
	/**
	 * Province and city can be set by the draft, the city picker in the address dialog, or the map
	 * picker; whichever ran last is submitted.
	 */
	private String mProvince="";
	private String mCity="";

	/**
	 * Target file for the camera shot. It is saved in onSaveInstanceState and restored in
	 * onCreate, so a capture result can still be matched if the activity is recreated while the
	 * camera is open.
	 */
	private Uri mPhotoUri=null;
	private Bitmap mPhoto = null;
	/**
	 * One record reused across submit attempts; each submit overwrites its form fields, while
	 * themeId is set only from a restored draft.
	 */
	private StationDatabase mStation = new StationDatabase();

	private Activity mContext=null;
	private EditText mEditName=null,mEditMobile=null,mEditEmail=null,mEditTitle=null;
	private TextView mTvArea=null,mTvNation=null;
	private TextView mTvStationMark=null;   //标注电站信息状态
	private EditText mEditShengShi=null;   //电站省市
	private EditText mEditAddress=null;		//电站详细地址
	private TextView mTvBuideTime=null,mTvOperateTime=null,mTvOperateStatus=null;//建成时间,投运时间,运营状态
	private EditText mEditEpcContactor=null,mEditEpcContact=null,mEditMacProduce=null,mEditPvService=null,mEditPvContact=null;
	private EditText mEditMacEfficiency=null,mEditZjpp=null; //逆变器效率,组件品牌
	private TextView mTvFeedbackYear=null;//反馈年限
	private TextView mTvStationType=null;//电站类型
	private EditText mEditScale=null,mEditInvestors=null,mEditInvestorsConInfo=null,mEditPvpower=null,mEditInvestAmount=null,mEditInstaller=null,mEditOperaters=null,mEditMonitorProvider=null,mEditDescription=null;	
	private TextView mTvZujianType=null;
	private ImageView mIvPhoto=null;

	private AttachAdapter mAdapterAttach = new AttachAdapter();
	/**
	 * Ordered attachment URIs, shown by the grid and encoded on submit; onClick refuses new photos
	 * once it holds 3.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Thumbnail cache keyed by URI; soft references may be cleared, in which case the adapter
	 * decodes the image again.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	/**
	 * Items for the three multi-select dialogs. Their ids are 1-based positions in the string
	 * arrays, and their checked flags are the selection state that is shown and submitted.
	 */
	MulSelectList.MulItem[] mArrItemsZJtype=null;
	MulSelectList.MulItem[] mArrItemsNStype=null;
	MulSelectList.MulItem[] mArrItemsOpStatus=null;
	/**
	 * Ids checked when the arrays are built; {1} pre-selects only the first option of each list.
	 */
	private int[] mStatusIds = {1};//组件类型
	private int[] mNsTypeIds = {1};//电站类型
	private int[] mOpStatusIds={1};
	/**
	 * Captured once when the activity is created, and used as the initial date of both date
	 * pickers.
	 */
	Calendar calendar = Calendar.getInstance();//日历对象
	/**
	 * City from the most recent pick in the address dialog; pressing OK writes it into the
	 * province/city field.
	 */
	private String mcity = null;
	//选择的地址
	private StringBuffer sbAddress = new StringBuffer();

	/**
	 * Restores the pending camera URI, builds the three item arrays, then binds the views. The
	 * arrays must exist first, because initViewActivity ends by restoring the draft into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		this.setContentView(R.layout.new_station_submit);
		mContext=this;
		// Each name gets id index + 1. For example, three names give ids 1, 2 and 3, and with
		// mStatusIds {1} only id 1 starts checked.
		String [] arrNames = mContext.getResources().getStringArray(R.array.zujian_type);
		mArrItemsZJtype = new MulSelectList.MulItem[arrNames.length];
		for(int i=0;i<mArrItemsZJtype.length;i++) {
			MulSelectList.MulItem item = mArrItemsZJtype[i] = new MulSelectList.MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			for(int checkId:mStatusIds) {
				if(checkId == item.id) {
					item.checked = true;
					break;
				}
			}
		}
//电站类型
		arrNames = mContext.getResources().getStringArray(R.array.nstation_type);
		mArrItemsNStype = new MulSelectList.MulItem[arrNames.length];
		for(int i=0;i<mArrItemsNStype.length;i++) {
			MulSelectList.MulItem item = mArrItemsNStype[i] = new MulSelectList.MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			for(int checkId:mNsTypeIds) {
				if(checkId == item.id) {
					item.checked = true;
					break;
				}
			}
		}
//运营状态
		arrNames = mContext.getResources().getStringArray(R.array.operate_status);
		mArrItemsOpStatus = new MulSelectList.MulItem[arrNames.length];
		for(int i=0;i<mArrItemsOpStatus.length;i++) {
			MulSelectList.MulItem item = mArrItemsOpStatus[i] = new MulSelectList.MulItem();
			item.id = i + 1;
			item.name = arrNames[i];
			item.checked = false;
			for(int checkId:mOpStatusIds) {
				if(checkId == item.id) {
					item.checked = true;
					break;
				}
			}
		}
		initViewActivity();

	}

	/**
	 * Keeps the camera output URI across recreation, because the capture result carries no URI of
	 * its own when EXTRA_OUTPUT is set.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}
//初始化页面
	private void initViewActivity() {
		Button backBtn = (Button)findViewById(R.id.btn_showMenu);
		backBtn.setOnClickListener(this);

		mEditName = (EditText)findViewById(R.id.edit_nstation_name);
		mEditMobile = (EditText)findViewById(R.id.edit_nstation_mobile);
		mEditEmail=(EditText)findViewById(R.id.edit_nstation_email);
		mEditTitle=(EditText)findViewById(R.id.edit_nstation_title);
		//电站信息
		mTvArea = (TextView)findViewById(R.id.tv_mstation_area);
		mTvNation = (TextView)findViewById(R.id.tv_mstation_nation);

		mTvStationMark=(TextView)findViewById(R.id.tv_station_mark);
		findViewById(R.id.ll_nstation_station_mark).setOnClickListener(this);
		mEditShengShi=(EditText)findViewById(R.id.edit_nstation_shengshi);
		mEditAddress=(EditText)findViewById(R.id.edit_nstation_location);
		findViewById(R.id.ll_nstation_location).setOnClickListener(this);
		findViewById(R.id.ll_nstation_shengshi).setOnClickListener(this);
		mTvBuideTime=(TextView)findViewById(R.id.tv_buide_time);
		mTvOperateTime=(TextView)findViewById(R.id.tv_operate_time);
		mTvOperateStatus=(TextView)findViewById(R.id.tv_operate_status);

		findViewById(R.id.ll_nstation_buide_time).setOnClickListener(this);
		findViewById(R.id.ll_nstation_operate_time).setOnClickListener(this);
		findViewById(R.id.ll_nstation_operate_status).setOnClickListener(this);

		//运维信息
		mEditEpcContactor=(EditText)findViewById(R.id.edit_nstation_epc_contactor);
		mEditEpcContact=(EditText)findViewById(R.id.edit_nstation_epc_contact);
		mEditMacProduce=(EditText)findViewById(R.id.edit_nstation_mac_produce);
		mEditPvService=(EditText)findViewById(R.id.edit_nstation_maintenance_provider);
		mEditPvContact=(EditText)findViewById(R.id.edit_nstation_maintenance_contact);
		findViewById(R.id.ll_nstation_station_feedback_year).setOnClickListener(this);
		mEditZjpp=(EditText)findViewById(R.id.edit_nstation_mac_zjpp);
		findViewById(R.id.ll_nstation_station_type).setOnClickListener(this);
		//反馈年限，电站类型
		mTvFeedbackYear=(TextView)findViewById(R.id.tv_station_feedback_year);
		mTvStationType=(TextView)findViewById(R.id.tv_station_type);

		mEditScale=(EditText)findViewById(R.id.edit_nstation_scale);
		mEditInvestors=(EditText)findViewById(R.id.edit_nstation_investors);
		mEditInvestorsConInfo=(EditText)findViewById(R.id.edit_nstation_investors_contactInfo);
		mEditPvpower=(EditText)findViewById(R.id.edit_nstation_pvpower);
		mEditInvestAmount=(EditText)findViewById(R.id.edit_nstation_investment_amount);
		mEditInstaller=(EditText)findViewById(R.id.edit_nstation_installer);
		mEditOperaters=(EditText)findViewById(R.id.edit_nstation_operaters);
		mEditMonitorProvider=(EditText)findViewById(R.id.edit_nstation_monitor_privider);
		findViewById(R.id.ll_nstation_zujian_type).setOnClickListener(this);
		mTvZujianType=(TextView)findViewById(R.id.tv_zujian_type);
		mEditDescription=(EditText)findViewById(R.id.edit_nstation_desc);
		findViewById(R.id.btn_nstation_submit).setOnClickListener(this);

		// A saved draft overwrites these three fields, because initialSavedData2Views runs
		// afterwards.
		mEditName.setText(GlobalConfig.getInstance().user.realName);
		mEditMobile.setText(GlobalConfig.getInstance().user.phone);
		mEditEmail.setText(GlobalConfig.getInstance().user.email);

		mGridAttach = (GridView) findViewById(R.id.grid_dianzhan_new_attach);
		mGridAttach.setAdapter(mAdapterAttach);

		findViewById(R.id.container_dianzhan_new_pick_photo).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_new_take_photo).setOnClickListener(this);

		// Must stay last: it writes into the views bound above and into the item arrays built in
		// onCreate.
		initialSavedData2Views();


	}
//回填已保存的电站数据
	private void initialSavedData2Views() {

		if (ApplicationX.appNstationSaved == null) {
			return;
		}

		StationDatabaseSaved savedStation = ApplicationX.appNstationSaved;
		mEditName.setText(savedStation.issuer);
		mEditMobile.setText(savedStation.phoneid);
		mEditEpcContact.setText(savedStation.epccontacts);
		mStation.themeId =savedStation.themeId;
		mEditScale.setText(savedStation.scale);
		mEditInvestors.setText(savedStation.investors);
		mTvBuideTime.setText(savedStation.constructiontime.replace("[br/]", ""));

		mEditTitle.setText(savedStation.subject);
		mTvOperateTime.setText(savedStation.operatorstime.replace("[br/]", ""));
		mTvFeedbackYear.setText(savedStation.pvefficient);
		mLongitude=savedStation.lng;
		mLatitude=savedStation.lat;
		mProvince=savedStation.province;
		mCity=savedStation.city;
		mEditInstaller.setText(savedStation.installers);
		// pvtype and moduletype hold the checked 1-based ids joined by commas, e.g. "1,3".
		for (MulSelectList.MulItem item : mArrItemsNStype) item.checked = ("," + savedStation.pvtype + ",").contains("," + item.id + ",");
		// onMulSelected reads only the checked flags, so passing null ids just rebuilds the label,
		// e.g. "TypeA,TypeC".
		onMulSelected(mTvStationType, null);

		mEditMonitorProvider.setText(savedStation.systemsuppliers);
		mEditDescription.setText(savedStation.Supplements);
		mEditInvestAmount.setText(savedStation.investorssum);
		mEditMacProduce.setText(savedStation.inverterfirm);
		mEditEpcContactor.setText(savedStation.epccontact);
		mEditPvpower.setText(savedStation.pvpower);
		for (MulSelectList.MulItem item : mArrItemsZJtype) item.checked = ("," + savedStation.moduletype + ",").contains("," + item.id + ",");
		onMulSelected(mTvZujianType, null);

		mEditOperaters.setText(savedStation.operators);
		mEditEmail.setText(savedStation.emailpv);
		mTvNation.setText(savedStation.country.replace("[br/]", ""));
		// Shown as "province,city", while the raw values in mProvince and mCity are what gets
		// submitted.
		mEditShengShi.setText(savedStation.province.replace("[br/]", "")+","+savedStation.city.replace("[br/]",""));
		mEditAddress.setText(savedStation.addressss);
		for (MulSelectList.MulItem item : mArrItemsOpStatus) item.checked = ("," + savedStation.operator11 + ",").contains("," + item.id + ",");
		onMulSelected(mTvOperateStatus, null);
		mEditZjpp.setText(savedStation.mbrand);
		mEditPvService.setText(savedStation.pvservice);
		mEditPvContact.setText(savedStation.pvcontact);
		mEditInvestorsConInfo.setText(savedStation.investorcontact);

		// Saved attachments keep only their file path; they are parsed as URIs here, and the
		// adapter loads them later, over HTTP when no local decode works.
		if (savedStation.attachList != null&&!savedStation.attachList.equals("null")&&savedStation.attachList.size()>0) {
			for (int j = 0; j < savedStation.attachList.size(); j++) {
				mListPhotoUri.add(Uri.parse(savedStation.attachList.get(j).filepath));
			}
		}
		// The first character of archy_qy is taken as a 1-based area code. For example, "2.5"
		// gives code 2 and shows area_select[1]; the area code and the country code after the dot
		// (5) are kept for the submit. This is applied only when the value contains a dot.
		if(savedStation.archy_qy!=null&&savedStation.archy_qy.length() > 0&&savedStation.archy_qy.contains(".")){
			String areaCode = savedStation.archy_qy.substring(0, 1);
			int areaCodes=Integer.parseInt(areaCode);
			mTvArea.setText(getResources().getStringArray(R.array.area_select)[areaCodes-1]);
			AreaSelCode = areaCodes;
			countrySelCode = Integer.parseInt(savedStation.archy_qy.substring(savedStation.archy_qy.indexOf(".") + 1));
		}
		if(savedStation.addressss!=null&&savedStation.addressss.length() > 0) {
			mEditAddress.setText(savedStation.addressss);
			mTvStationMark.setText("已标注");
			mTvStationMark.setTextColor(Color.rgb(255, 132, 0));
		}
		// Refreshes the grid so the restored attachment URIs appear.
		mAdapterAttach.notifyDataSetChanged();
	}

	/**
	 * Shows a full-width address dialog that cannot be dismissed by an outside tap. Tapping the
	 * summary opens a CityPicker, and OK needs a non-empty summary before it writes the city and
	 * detail address into the form and marks the station as located. The dialog is returned after
	 * it is already shown.
	 */
	private Dialog showEditAddressDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
		View view = mContext.getLayoutInflater().inflate(R.layout.rooftop_dialog_address, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
		// The width and height are changed after show(), here and for the CityPicker below.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height=WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(params);
		final TextView tvSummary = (TextView) view.findViewById(R.id.tv_rooftop_dialog_address_summary);
		final TextView editDetails = (TextView) view.findViewById(R.id.edit_rooftop_dialog_address_details);

		(view.findViewById(R.id.tv_rooftop_dialog_address_summary))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final CityPicker cityPicker = new CityPicker(mContext);
						cityPicker.show();

						WindowManager.LayoutParams params = cityPicker.getWindow().getAttributes();
						params.width = WindowManager.LayoutParams.MATCH_PARENT;
						params.height=WindowManager.LayoutParams.WRAP_CONTENT;
						cityPicker.getWindow().setAttributes(params);

						cityPicker.setOnPickedListener(new CityPicker.OnCityPickedListener() {

							@Override
							public void onCityPicked(String province,
													 String city) {

								// Each pick appends to sbAddress, so picking twice in one dialog
								// leaves both province/city pairs in it; the summary and the
								// shared fields keep only the last pick.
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

		(view.findViewById(R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With an empty trimmed summary, OK only shows a toast and leaves the
						// dialog open.
						if (tvSummary.getText().toString().trim().length() == 0){
							ToastUtil.showShort(mContext, "请选择省、市信息");
							return;
						}
						sbAddress.append(editDetails.getText().toString());
						// Only the picked city is written into the province/city field; the
						// picked province and city are submitted through mProvince and mCity.
						mEditShengShi.setText(mcity);
						String addr = editDetails.getText().toString();
						mEditAddress.setText(addr);
						mTvStationMark.setText("已标注");
						mTvStationMark.setTextColor(Color.rgb(255, 132, 0));
						dialog.dismiss();
					}
				});
		return dialog;
	}

	/**
	 * Dispatches all registered rows and buttons by view id; ids without a case are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showMenu:
			this.finish();
			break;
		case R.id.container_dianzhan_new_take_photo:	{
			// The limit is checked before the camera is launched; once three URIs are listed, both
			// the camera and the gallery are refused with a toast.
			if (mListPhotoUri.size()>=3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			// The camera writes into a new cache file, and mPhotoUri remembers it so
			// onActivityResult can use it as the result.
			File file = Utility.genPhotoCacheFile();
			mPhotoUri = Uri.fromFile(file);
			Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			break; }
		case R.id.container_dianzhan_new_pick_photo:		{
			if (mListPhotoUri.size()>=3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
			break; }
		//电站标注
		case R.id.ll_nstation_station_mark:
		{
			// The returned address, coordinates, province and city are handled in the
			// REQUEST_PICK_ADDRESS branch of onActivityResult.
			Intent intent=new Intent(mContext,PickAddress.class);
			startActivityForResult(intent, REQUEST_PICK_ADDRESS);
			break;
		}
		case R.id.ll_nstation_shengshi:
		case R.id.ll_nstation_location:
		{
			// A fresh buffer, so text from an earlier dialog does not carry over.
			sbAddress = new StringBuffer();
			showEditAddressDialog();
			break;
		}
		case R.id.ll_nstation_buide_time:
		{
			DatePickerDialog.OnDateSetListener listener5=new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker datePicker, int year,
						int month, int day) {
					// DatePicker months are 0-based, so month 0 is shown as 1月.
					mTvBuideTime.setText(year + "年" + (month + 1) + "月" + day+"日");
				}
			};
			Dialog dialog5=new DatePickerDialog(mContext, listener5, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog5.show();
			break;
		}
		case R.id.ll_nstation_operate_time:
		{
			DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker datePicker, int year,
						int month, int day) {
					mTvOperateTime.setText(year + "年" + (month + 1) + "月" + day+"日");
				}
			};
			Dialog dialog4=new DatePickerDialog(mContext, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dialog4.show();
			break;
		}
		case R.id.ll_nstation_station_feedback_year:
			selectFeedbackY(mContext);
			break;
		case R.id.ll_nstation_station_type:
		{
			// The dialog edits the checked flags of the array it is given, then calls
			// onMulSelected with the label TextView as the user object, which picks the array
			// again by view id.
			MulSelectList dialog2 = new MulSelectList(mContext, R.style.MyDialog);
			dialog2.setItems(mArrItemsNStype);
			dialog2.setOnMulSelectedListener(mTvStationType, this);
			dialog2.show();
			break;
		}
		case R.id.ll_nstation_operate_status:{
			MulSelectList dialog3 = new MulSelectList(mContext, R.style.MyDialog);
			dialog3.setItems(mArrItemsOpStatus);
			dialog3.setOnMulSelectedListener(mTvOperateStatus, this);
			dialog3.show();
			break;
		}
		case R.id.ll_nstation_zujian_type:{
			MulSelectList dialog1 = new MulSelectList(mContext, R.style.MyDialog);
			dialog1.setItems(mArrItemsZJtype);
			dialog1.setOnMulSelectedListener(mTvZujianType, this);
			dialog1.show();
			break;
		}
		case R.id.btn_nstation_submit: {
			submitNewStation();
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Bottom-sheet wheel for the feedback years 1 to 10. The label follows the wheel, and OK sets
	 * it to the wheel's value.
	 */
	private void selectFeedbackY(Context context){
		//从xml中定义
		View dialog = LayoutInflater.from(context).inflate(R.layout.feedback_y_picker, null);
		Button btn_ok = (Button) dialog.findViewById(R.id.btn_city_picker_ok);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_city_picker_cancel);
		//获取控件引用
		WheelView prosel = (WheelView) dialog.findViewById(R.id.province);
		prosel.setVisibleItems(7);
		// The change listener and OK both map wheel index i to i + 1, so index 0 shows 1 and index
		// 9 shows 10.
		prosel.setAdapter(new NumericWheelAdapter(1, 10));
		prosel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				mTvFeedbackYear.setText((newValue + 1) + "");
			}
		});
		AlertDialog dialog1 = new AlertDialog.Builder(context).create();
		dialog1.setView(dialog);
		dialog1.show();
		dialog1.getWindow().setGravity(Gravity.BOTTOM);
		dialog1.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTvFeedbackYear.setText((prosel.getCurrentItem() + 1) + "");
				dialog1.dismiss();
			}

		});
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}

		});

	}

	//返回函数
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageData) {
		switch (requestCode) {
		case REQUEST_PICK_PHOTO:
		case REQUEST_TAKE_PHOTO:
			Uri uri = null;
			// A gallery pick returns its URI in the intent data, while a capture uses the file URI
			// prepared before launch.
			if (requestCode==REQUEST_PICK_PHOTO && resultCode==Activity.RESULT_OK) {
				uri = imageData.getData();
			} else if (requestCode==REQUEST_TAKE_PHOTO && resultCode==Activity.RESULT_OK) {				
				uri = mPhotoUri;
			}
			if (uri != null) {
				// Uses the same 200*72 argument as the adapter's thumbnail decode, and caches the
				// bitmap so the grid does not decode it again.
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 200*72);
				if (bitmap != null) {
					this.mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
					this.mAdapterAttach.notifyDataSetChanged();
				}
			}
			break;
		case REQUEST_PICK_ADDRESS:
			if(resultCode==RESULT_OK&&imageData!=null){
				String addr=imageData.getStringExtra(External.EXTRA_PICKED_ADDRESS);	
				// A missing extra defaults to 0, which String.valueOf turns into "0.0".
				mLongitude=new StringBuilder(String.valueOf(imageData.getDoubleExtra(External.EXTRA_PICKED_LONGITUTE, 0))).toString();//经度
				mLatitude=new StringBuilder(String.valueOf(imageData.getDoubleExtra(External.EXTRA_PICKED_LATITUTE, 0))).toString();//纬度		
				mProvince=imageData.getStringExtra("extra_picked_province");
				mCity=imageData.getStringExtra("extra_picked_city");
				// Joined with a space, e.g. "ProvinceA CityB"; a null province becomes "null"
				// through String.valueOf.
				mArea= new StringBuilder(String.valueOf(mProvince)).append(" ").append(mCity).toString();
				mEditShengShi.setText(mArea);
				mEditAddress.setText(addr);	
				mTvStationMark.setText("已标注");
				mTvStationMark.setTextColor(Color.rgb(255, 132, 0));
				// The map picker sets mLongitude/mLatitude and mProvince/mCity, the values
				// submitted.
				bMarkLocate = true;	
			}			
			break;	
		default:
			break;
		}
		// The superclass sees every result after this activity has handled it.
		super.onActivityResult(requestCode, resultCode, imageData);
	}

	/**
	 * Bottom-sheet chooser with take-photo, pick-photo and cancel buttons; each button dismisses
	 * the sheet after acting. The returned dialog is already shown.
	 */
	private Dialog showAddPicDialog() {		
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View view = mContext.getLayoutInflater().inflate(R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button)view.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button)view.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle =(Button)view.findViewById(R.id.btn_personal_photo_cancle);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(file);
				Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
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

		dialog.setView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);		
		dialog.show();
		return dialog;
	}


//提交信息，发送信息
	private void submitNewStation() {
		mStation.userid = GlobalConfig.getInstance().user.userId;
		mStation.name = mEditName.getText().toString().trim();
		// Fixed values sent with every submission.
		mStation.subType = "0";
		mStation.clientType = "android";
		mStation.phoneId = mEditMobile.getText().toString().trim();
		mStation.email = mEditEmail.getText().toString().trim();
		mStation.subject=mEditTitle.getText().toString().trim();

		String area = mTvArea.getText().toString().trim();
		// The area is always built from AreaSelCode and countrySelCode, default "1.1" or the
		// restored draft's. The displayed area text is used only for the emptiness check below.
		mStation.area = new StringBuilder(String.valueOf(AreaSelCode)).append(".").append(countrySelCode).toString();//电站地区
		mStation.country = mTvNation.getText().toString().trim();
		String stationMark = mTvStationMark.getText().toString().trim();//标注状态
		mStation.province =mProvince;
		mStation.city =mCity;
		mStation.address=mEditAddress.getText().toString().trim();

		mStation.constructiontime=mTvBuideTime.getText().toString().trim();
		mStation.operatorstime= mTvOperateTime.getText().toString().trim();
		mTvOperateStatus.getText().toString().trim();
		// Joins checked ids in array order without a trailing comma; checked ids 1 and 3 give
		// "1,3", the same format initialSavedData2Views parses.
		String checkIds = "";
		for(int i=0;i<mArrItemsOpStatus.length;i++) {
			MulSelectList.MulItem item = mArrItemsOpStatus[i];
			if( ! item.checked)
				continue;
			if(checkIds.length() != 0)
				 checkIds += ",";
			checkIds += item.id;
		}
		mStation.operators = checkIds;

		mStation.epccontact = mEditEpcContactor.getText().toString().trim();
		mStation.epccontacts = mEditEpcContact.getText().toString().trim();
		mStation.inverterfirm = mEditMacProduce.getText().toString().trim();
		mStation.pvservice = mEditPvService.getText().toString().trim();
		mStation.pvcontact = mEditPvContact.getText().toString().trim();
		mStation.pvefficient = mTvFeedbackYear.getText().toString().trim();

		checkIds = "";
		for(int i=0;i<mArrItemsNStype.length;i++) {
			MulSelectList.MulItem item = mArrItemsNStype[i];
			if( ! item.checked)
				continue;
			if(checkIds.length() != 0)
				checkIds += ",";
			checkIds += item.id;
		}
		mStation.pvtype = checkIds;
		mStation.scale = mEditScale.getText().toString().trim();
		// Both scale and pvvolume take the scale field's text.
		mStation.pvvolume = mEditScale.getText().toString().trim();
		mStation.investors = mEditInvestors.getText().toString().trim();
		mStation.investorcontact = mEditInvestorsConInfo.getText().toString().trim();
		mStation.pvpower = mEditPvpower.getText().toString().trim();
		mStation.investorssum = mEditInvestAmount.getText().toString().trim();
		mStation.mbrand = mEditZjpp.getText().toString().trim();
		mStation.installers = mEditInstaller.getText().toString().trim();
		mStation.operatorss = mEditOperaters.getText().toString().trim();
		mStation.systemsuppliers = mEditMonitorProvider.getText().toString().trim();
		mStation.lng=mLongitude;//经度
		mStation.lat=mLatitude;//纬度
		checkIds = "";
		for(int i=0;i<mArrItemsZJtype.length;i++) {
			MulSelectList.MulItem item = mArrItemsZJtype[i];
			if( ! item.checked)
				continue;
			if(checkIds.length() != 0)
				checkIds += ",";
			checkIds += item.id;
		}
		mStation.moduletype = checkIds;
		String zujianType = mTvZujianType.getText().toString().trim();
		mStation.message = mEditDescription.getText().toString().trim();//备注

		// A missing name or subject blocks the submission entirely; nothing is sent.
		if (mStation.name.length()==0||mStation.subject.length()==0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}
		// These empty fields do not block sending; they mark the record with isedit "1" as
		// incomplete, otherwise it takes the default isedit of a new StationDatabase.
		if (mStation.phoneId.length()==0 || mStation.email.length()==0 
				|| area.length()==0 || mStation.country.length()==0
				|| stationMark.length()==0 || mStation.operatorstime.length()==0 
				|| mStation.inverterfirm.length()==0 || mStation.scale.length()==0
				|| mStation.investorssum.length()==0 
				|| zujianType.length()==0 
				|| mStation.message.length()==0 || mStation.pvpower.length()==0) {
			mStation.isedit = "1";
		} else {
			mStation.isedit = new StationDatabase().isedit;
		}

		// Modal progress dialog, dismissed by the worker thread once the transport call returns.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");

		new Thread() {
			@Override
			public void run() {
				// Cleared first so a repeated submit does not send attachments twice. Each URI is
				// decoded locally with a 300*1024 argument, then fetched over HTTP if that fails,
				// and the result is stored as Base64 in a new ThemeAttach.
				mStation.attachList.clear();
				for(Uri puri:mListPhotoUri) {
					ThemeAttach item = new ThemeAttach();
						Bitmap bitmap = Utility.getBitmapFromUri(mContext, puri, 300*1024);
						if (bitmap == null) bitmap = Utility.getHttpBitmap(puri.toString());
					String base64Bitmap = Utility.bitmaptoBase64(bitmap);
						item.data = base64Bitmap;
						mStation.attachList.add(item);	
				}

				// Blocking network call, which is why the whole block runs off the UI thread.
				BaseParserResult res = Transport.getInstance().submitNStationUpdate(mStation);
				dialog.dismiss();
				// A negative code means the request itself failed. Otherwise the JSON ErrCode
				// decides: non-zero shows ErrCode and ErrMsg, while zero reads point, shows a
				// message that depends on isedit, and closes the activity. JSON errors are caught
				// and shown.
				if(res.code < 0) {
					Utility.showToast(mContext, "发生错误："+res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if( errCode != 0 ) {
							Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
						} else {
							String point = jObject.getString("point");
							if (mStation.isedit.equals("1")){
								Utility.showToast(mContext, "填写信息已保存，但不完整，请进入个人中心-我的电站，编辑后再提交审核。");
							}else{
								Utility.showToast(mContext, "发布成功, 云币 +" + point);
							}
							NewStationActivityUpdate.this.finish();
						}
					} catch(Exception e){
						Utility.showToast(mContext, "发布异常："+e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Finds the item array by the label's view id and returns for unknown ids. It then joins the
	 * checked names in array order, e.g. names A, B, C with the first and third checked give
	 * "A,C".
	 */
	@Override
	public void onMulSelected(Object user, int[] ids) {
		TextView tv = (TextView) user;
		String value = "";
		MulSelectList.MulItem arrItems[] = null;
		switch(tv.getId()) {
		case R.id.tv_zujian_type:
			arrItems = mArrItemsZJtype;
			break;
		case R.id.tv_station_type:
			arrItems = mArrItemsNStype;
			break;
		case R.id.tv_operate_status:
			arrItems = mArrItemsOpStatus;
			break;
		default :return;
		}
		for(int i=0;i<arrItems.length;i++) {
			MulSelectList.MulItem item = arrItems[i];
			if( ! item.checked)
				continue;
			if(value.length() == 0)
				value += item.name;
			else
				value += "," + item.name;
		}
		tv.setText(value);
	}

	/**
	 * Grid adapter over mListPhotoUri. Each cell shows a cached, decoded or downloaded thumbnail
	 * and has a delete button.
	 */
	class AttachAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return NewStationActivityUpdate.this.mListPhotoUri.size();
		}
		@Override
		public Object getItem(int position) {
			return NewStationActivityUpdate.this.mListPhotoUri.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call; convertView is not reused.
			View view = NewStationActivityUpdate.this.mContext.getLayoutInflater().inflate(R.layout.theme_submit_photo_item, null);
			ImageView ivImage =(ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img);
			ImageView ivDelete =(ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img_del);
			ivDelete.setVisibility(View.VISIBLE);
			
			Uri uri = NewStationActivityUpdate.this.mListPhotoUri.get(position);
			Bitmap bitmap = null;
			if(NewStationActivityUpdate.this.mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> softReference = NewStationActivityUpdate.this.mMapPhoto.get(uri);
				bitmap = softReference.get();
			}
			if(bitmap == null) {
				// URIs that are not local, such as restored attachment paths, are fetched over
				// HTTP by the image loader's threads after the local decode fails, and set on this
				// cell when they arrive. The result is cached even when it is null.
				bitmap = Utility.getBitmapFromUri(NewStationActivityUpdate.this.mContext, NewStationActivityUpdate.this.mListPhotoUri.get(position), 200*72);
				if(bitmap == null) {
					bitmap = GlobalConfig.getInstance().getImageLoader().loadDrawableFromNet(ivImage, NewStationActivityUpdate.this.mListPhotoUri.get(position).toString());
				}
				NewStationActivityUpdate.this.mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}
			ivImage.setImageBitmap(bitmap);
			
			ivDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the URI at this cell's position and rebuilds the grid, which also
					// frees a slot under the 3-photo limit.
					NewStationActivityUpdate.this.mListPhotoUri.remove(position);
					AttachAdapter.this.notifyDataSetChanged();
				}
			});
			return view;
		}
	}  
}
