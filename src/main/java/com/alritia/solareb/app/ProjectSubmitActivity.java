/*
 * Collects a project listing from a form, lets the user attach photos, and submits it to the
 * server. onCreate restores the camera URI, binds the views, and builds four option lists from
 * string resources. The status, mode, cooperation and nature option arrays are shared across three
 * steps: they are handed to a MulSelectList dialog, read back by onMulSelected to fill a label,
 * and read again by submitProject to build id strings. Photo results append base64 attachments to
 * mProject, which submitProject fills with the form values and sends on a worker thread.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Project;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.MulSelectList;
import com.alritia.solareb.ui.MulSelectList.MulItem;
import com.alritia.solareb.ui.MulSelectList.OnMulSelectedListener;
import com.alritia.solareb.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class ProjectSubmitActivity extends BaseActivity implements OnClickListener, OnMulSelectedListener
{
	/**
	 * Request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;	// 拍照
	private final int REQUEST_PICK_PHOTO = 2;	// 从相册选择照片
	
	// data
	private Activity mContext = this;
	/**
	 * Holds the file URI the camera writes to; it is saved and restored because the activity can
	 * be recreated while the camera app is in front, and a null here would drop the captured
	 * photo.
	 */
	private Uri mPhotoUri = null;
	private Bitmap mPhoto = null;
	/**
	 * Lives for the whole activity, so each photo result adds to attachList; two photos picked in
	 * a row give two attachments.
	 */
	private Project mProject = new Project();
	/**
	 * Ids checked by default; ids start at 1, so 1 selects the first entry of each resource array.
	 */
	private int[] mStatusIds = new int[]{1};
	private int[] mModeIds = new int[] { 1 };
	private int[] mCooperationIds = new int[] { 1 };
	private int[] mNatureIds = new int[] { 1 };
	/**
	 * Each array is passed by reference to its picker dialog, and its checked flags are what both
	 * onMulSelected and submitProject read.
	 */
	MulItem[] mArrItemsStatus = null;
	MulItem[] mArrItemsMode = null;
	MulItem[] mArrItemsCooperation = null;
	MulItem[] mArrItemsNature = null;
	
	// view
	private EditText mEditName;
	private EditText mEditAddress;
	private EditText mEditOwner;
	private EditText mEditTotalScale;
	private EditText mEditCurrentScale;
	private TextView mTvStatus;
	private TextView mTvMode;
	private TextView mTvCooperation;
	private EditText mEditIntroduce;
	private EditText mEditAdvantage;
	private TextView mTvNature;
	private EditText mEditContact;
	private EditText mEditPhone;
	private EditText mEditOfficePhone;
	private EditText mEditEmail;
	private ImageView mIvPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the camera URI is restored; the option arrays are rebuilt from resources in
		// initialData.
		if (savedInstanceState != null)
		{
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		setContentView(R.layout.activity_project_submit);
		
		initialView();
		initialData();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}
	
	private void initialView()
	{
		findViewById(R.id.btn_showMenu).setOnClickListener(this);
		findViewById(R.id.btn_project_submit).setOnClickListener(this);
		findViewById(R.id.container_project_submit_status).setOnClickListener(this);
		findViewById(R.id.container_project_submit_mode).setOnClickListener(this);
		findViewById(R.id.container_project_submit_cooperation).setOnClickListener(this);
		findViewById(R.id.container_project_submit_nature).setOnClickListener(this);
		
		mEditName = (EditText) findViewById(R.id.edit_project_submit_name);
		mEditAddress = (EditText) findViewById(R.id.edit_project_submit_address);
		mEditOwner = (EditText) findViewById(R.id.edit_project_submit_owner);
		mEditTotalScale = (EditText) findViewById(R.id.edit_project_submit_total_scale);
		mEditCurrentScale = (EditText) findViewById(R.id.edit_project_submit_current_scale);
		mTvStatus = (TextView) findViewById(R.id.tv_project_submit_status);
		mTvMode = (TextView) findViewById(R.id.tv_project_submit_mode);
		mTvCooperation = (TextView) findViewById(R.id.tv_project_submit_cooperation);
		mEditIntroduce = (EditText) findViewById(R.id.edit_project_submit_introduce);
		mEditAdvantage = (EditText) findViewById(R.id.edit_project_submit_advantage);
		mTvNature = (TextView) findViewById(R.id.tv_project_submit_nature);
		mEditContact = (EditText) findViewById(R.id.edit_project_submit_contact);
		mEditPhone = (EditText) findViewById(R.id.edit_project_submit_phone);
		mEditOfficePhone = (EditText) findViewById(R.id.edit_project_submit_office_phone);
		mEditEmail = (EditText) findViewById(R.id.edit_project_submit_email);
		mIvPhoto = (ImageView) findViewById(R.id.iv_project_submit_add_pic);
		mIvPhoto.setOnClickListener(this);
	}
	
	/**
	 * Builds each option array with id = index + 1 and checks the items whose id appears in the
	 * matching default array; a three-name resource with defaults {1} gives ids 1, 2, 3 with only
	 * id 1 checked.
	 */
	private void initialData()
	{
		String[] arrNames = mContext.getResources().getStringArray(R.array.project_status);
		mArrItemsStatus = new MulItem[arrNames.length];
		MulItem item;
		for(int i=0; i<mArrItemsStatus.length; i++)
		{
			mArrItemsStatus[i] = item = new MulItem();
			item.id = i+1;
			item.name = arrNames[i];
			item.checked = false;
			// Linear scan of the defaults; break stops at the first match, so duplicate default
			// ids are harmless.
			for(int id : mStatusIds)
			{
				if(id == item.id)
				{
					item.checked = true;
					break;
				}
			}
		}
		
		arrNames = mContext.getResources().getStringArray(R.array.project_mode);
		mArrItemsMode = new MulItem[arrNames.length];
		for(int i=0; i<mArrItemsMode.length; i++)
		{
			mArrItemsMode[i] = item = new MulItem();
			item.id = i+1;
			item.name = arrNames[i];
			item.checked = false;
			for(int id : mModeIds)
			{
				if(id == item.id)
				{
					item.checked = true;
					break;
				}
			}
		}
		
		arrNames = mContext.getResources().getStringArray(R.array.project_cooperation);
		mArrItemsCooperation = new MulItem[arrNames.length];
		for(int i=0; i<mArrItemsCooperation.length; i++)
		{
			mArrItemsCooperation[i] = item = new MulItem();
			item.id = i+1;
			item.name = arrNames[i];
			item.checked = false;
			for(int id : mCooperationIds)
			{
				if(id == item.id)
				{
					item.checked = true;
					break;
				}
			}
		}
		
		arrNames = mContext.getResources().getStringArray(R.array.project_nature);
		mArrItemsNature = new MulItem[arrNames.length];
		for(int i=0; i<mArrItemsNature.length; i++)
		{
			mArrItemsNature[i] = item = new MulItem();
			item.id = i+1;
			item.name = arrNames[i];
			item.checked = false;
			for(int id : mNatureIds)
			{
				if(id == item.id)
				{
					item.checked = true;
					break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Dispatches on view id; the four containers open pickers, the image opens the photo
		// source sheet, and btn_showMenu closes the activity.
		switch(v.getId())
		{
		case R.id.btn_showMenu:
			finish();
			break;
		case R.id.btn_project_submit:
			submitProject();
			break;
		case R.id.container_project_submit_status:
		{
			// The label TextView is passed as the listener's user object so that onMulSelected can
			// tell which field the selection belongs to.
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsStatus);
			dialog.setOnMulSelectedListener(mTvStatus, this);
			dialog.show();
		}
		break;
		case R.id.container_project_submit_mode:
		{
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsMode);
			// Mode is the only picker that calls setEnableMulSelect(true); the other three leave
			// it at the dialog's default.
			dialog.setEnableMulSelect(true);
			dialog.setOnMulSelectedListener(mTvMode, this);
			dialog.show();
		}
		break;
		case R.id.container_project_submit_cooperation:
		{
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsCooperation);
			dialog.setOnMulSelectedListener(mTvCooperation, this);
			dialog.show();
		}
		break;
		case R.id.container_project_submit_nature:
		{
			MulSelectList dialog = new MulSelectList(mContext, R.style.MyDialog);
			dialog.setItems(mArrItemsNature);
			dialog.setOnMulSelectedListener(mTvNature, this);
			dialog.show();
		}
		break;
		case R.id.iv_project_submit_add_pic:
			showAddPicDialog();
			break;				
		}
	}

	/**
	 * The ids argument is not used; the label is rebuilt from the checked flags of the array
	 * chosen by the TextView's id. An unknown id returns with no change.
	 */
	@Override
	public void onMulSelected(Object user, int[] ids)
	{
		TextView tv = (TextView) user;
		String value = "";
		MulItem[] items = null;
		
		switch(tv.getId())
		{
		case R.id.tv_project_submit_status:
			items = mArrItemsStatus;
			break;
		case R.id.tv_project_submit_mode:
			items = mArrItemsMode;
			break;
		case R.id.tv_project_submit_cooperation:
			items = mArrItemsCooperation;
			break;
		case R.id.tv_project_submit_nature:
			items = mArrItemsNature;
			break;
		default:
			return;
		}
		
		for(int i=0; i<items.length; i++)
		{
			MulItem item = items[i];
			if(item.checked)
			{
				// Only the first name is written without a comma, so checked names A and C give
				// "A,C", and nothing checked gives an empty label.
				if(value.length() == 0)
					value += item.name;
				else
				{
					value += ",";
					value += item.name;
				}
			}
		}
		tv.setText(value);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both photo sources share one path; a cancelled or failed result leaves uri null, so the
		// preview and attachments stay unchanged.
		switch (requestCode)
		{
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO:
		{
			Uri uri = null;
			
			// A gallery pick returns its URI in the intent. The camera result uses mPhotoUri
			// instead, because the output location was chosen before launch and passed as
			// EXTRA_OUTPUT.
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK)
			{
				if (data != null)
				{
					uri = data.getData();
				}
			} else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK)
			{
				uri = mPhotoUri;
			}
			
			if (uri != null)
			{
				// The decoded bitmap replaces the preview, so the image view shows only the latest
				// photo.
				mPhoto = Utility.getBitmapFromUri(mContext, uri, 300 * 1024);
				mIvPhoto.setImageBitmap(mPhoto);

				// Each result appends a new base64 attachment, and none is ever removed, so
				// earlier photos are still sent even though they are no longer previewed.
				ThemeAttach attach = new ThemeAttach();
				attach.data = Utility.bitmaptoBase64(mPhoto);
				mProject.attachList.add(attach);
			}
		}
			break;
		default:
			break;
		}
		
		// The superclass is called for every request code after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 显示选择照片的对话框
	private Dialog showAddPicDialog()
	{
		// Builds a full-width sheet anchored at the bottom with take, pick and cancel buttons;
		// each button dismisses it.
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View view = mContext.getLayoutInflater().inflate(R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button) view.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button) view.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle = (Button) view.findViewById(R.id.btn_personal_photo_cancle);
		
		// 拍照
		btnTakePhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 生成存储照片的文件对象
				File file = Utility.genPhotoCacheFile();
				// Set before starting the camera so that onActivityResult, and any saved state,
				// can locate the file.
				mPhotoUri = Uri.fromFile(file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				dialog.dismiss();
			}
		});
		
		// 从相册选择照片
		btnPickPhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Picks from the external media store, limited to image MIME types.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, REQUEST_PICK_PHOTO);
				dialog.dismiss();
			}
		});
		
		btnCancle.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.setView(view);
		// Window gravity and layout are set on the created dialog just before show so that it
		// spans the width at the bottom.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
		// The returned dialog is not used by onClick.
		return dialog;
	}
	
	// 发布项目
	private void submitProject()
	{
		// Reads every input as text; the four picker fields are read from their labels, which hold
		// names rather than ids.
		String name = mEditName.getText().toString();
		String address = mEditAddress.getText().toString();
		String owner = mEditOwner.getText().toString();
		String totalScale = mEditTotalScale.getText().toString();
		String currentScale = mEditCurrentScale.getText().toString();
		String status = mTvStatus.getText().toString();
		String mode = mTvMode.getText().toString();
		String cooperation = mTvCooperation.getText().toString();
		String introduce = mEditIntroduce.getText().toString();
		String advantage = mEditAdvantage.getText().toString();
		String nature = mTvNature.getText().toString();
		String contact = mEditContact.getText().toString();
		String phone = mEditPhone.getText().toString();
		String officePhone = mEditOfficePhone.getText().toString();
		String email = mEditEmail.getText().toString();
		
		// 校验输入数据
		if(
				name.trim().length() == 0
				|| address.trim().length() == 0
				|| owner.trim().length() == 0
				|| totalScale.trim().length() == 0
				|| currentScale.trim().length() == 0
				|| status.trim().length() == 0
				|| mode.trim().length() == 0
				|| cooperation.trim().length() == 0
				|| nature.trim().length() == 0
				|| contact.trim().length() == 0
				|| phone.trim().length() == 0
				|| officePhone.trim().length() == 0
				|| email.trim().length() == 0
				)
		{
			// Reached when any required field is blank after trimming. Introduce and advantage are
			// the only inputs not checked, so they may be submitted empty.
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}
		
		// 业务数据
		mProject.subject = phone;
		// The mapping onto Project fields does not follow the input names; for example, the owner
		// input fills coNatures and the phone input fills subject.
		mProject.pvNames = name;
		mProject.pvAddress = address;
		mProject.coNatures = owner;
		mProject.scales = totalScale;
		mProject.current = currentScale;
		
		// Ids are joined in array order, not names; checked items with ids 1 and 3 give "1,3". The
		// same pattern repeats for mode, cooperation and nature.
		String results = "";
		MulItem item = null;
		
		// 项目情况
		for(int i=0; i<mArrItemsStatus.length; i++)
		{
			item = mArrItemsStatus[i];
			if(item.checked)
			{
				if(results.length() != 0)
					results += ",";
				results += item.id;
			}
		}
		mProject.projectStatus = results;
		
		// 模式
		results = "";
		for(int i=0; i<mArrItemsMode.length; i++)
		{
			item = mArrItemsMode[i];
			if(item.checked)
			{
				if(results.length() != 0)
					results += ",";
				results += item.id;
			}
		}
		mProject.pvMode = results;
		
		// 合作程度
		results = "";
		for(int i=0; i<mArrItemsCooperation.length; i++)
		{
			item = mArrItemsCooperation[i];
			if(item.checked)
			{
				if(results.length() != 0)
					results += ",";
				results += item.id;
			}
		}
		mProject.cooperation = results;
		
		mProject.pvText1 = introduce;
		mProject.pvText2 = advantage;
		
		// 项目性质
		results = "";
		for(int i=0; i<mArrItemsNature.length; i++)
		{
			item = mArrItemsNature[i];
			if(item.checked)
			{
				if(results.length() != 0)
					results += ",";
				results += item.id;
			}
		}
		mProject.nature = results;
		
		mProject.contact = contact;
		mProject.tels = officePhone;
		mProject.pvemail = email;
		
		// The modal progress dialog blocks input while the request runs on a separate thread,
		// which keeps the network call off the UI thread.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread(){
			public void run() {
				BaseParserResult res = Transport.getInstance().submitProject(mProject);
				dialog.dismiss();
				// A negative code is treated as a transport failure. Otherwise the JSON body
				// carries ErrCode and ErrMsg, and only ErrCode 0 counts as success.
				if(res.code < 0)
					Utility.showToast(mContext, "发生错误：" + res.message);
				else
				{
					try
					{
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if(errCode != 0)
						{
							// On a server rejection the activity stays open, and mProject keeps
							// its fields and attachments for another attempt.
							Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
							return;
						}
						
						// On success the "point" value from the response is shown in the toast,
						// and then the activity closes.
						String point = jObject.getString("point");
						Utility.showToast(mContext, "发布成功, 云币 +" + point);
						finish();
					} catch (Exception e)
					{
						// A missing key or a null data object throws inside the try block, and the
						// exception message is reported here instead of ending the thread
						// uncaught.
						Utility.showToast(mContext, "发布异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
