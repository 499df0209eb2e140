/*
 * Runs a project submission form: text fields, four option groups chosen in MulSelectList dialogs,
 * and an optional photo, sent to the server on a worker thread. onActivityCreated builds the four
 * option arrays from string-array resources, and onCreateView binds the views and routes every
 * click to onClick. The same MulItem arrays are handed to the dialogs, read back by onMulSelected
 * to fill each label, and read again by submitProject to build comma-separated id strings. Photos
 * come back through onActivityResult, are decoded and shown, and are appended as base64
 * attachments to the single mProject instance that submitProject fills and sends.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.bean.Project;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.MulSelectList;
import com.alritia.solareb.util.Utility;

import java.io.File;

import org.json.JSONObject;

public class ProjectSubmit extends BaseFragment implements View.OnClickListener,
		MulSelectList.OnMulSelectedListener {

	/**
	 * Request codes let onActivityResult tell a camera capture from a gallery pick.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;

	private final int REQUEST_PICK_PHOTO = 2;

	private Activity mContext = null;
	/**
	 * Camera output target; it is saved in onSaveInstanceState and restored in onCreateView so it
	 * outlives a recreation of the fragment while the camera is in front, because onActivityResult
	 * reads it instead of the result intent.
	 */
	private Uri mPhotoUri = null;
	private Bitmap mPhoto = null;

	private ImageView mIvPhoto;
	private TextView mTvStatus;
	private TextView mTvMode;
	private TextView mTvCooperation;
	private TextView mTvNature;

	private EditText mEditName;
	private EditText mEditAddress;
	private EditText mEditOwner;
	private EditText mEditTotalScale;
	private EditText mEditCurrentScale;
	private EditText mEditIntroduce;
	private EditText mEditAdvantage;

	private EditText mEditContact;
	private EditText mEditPhone;
	private EditText mEditOfficePhone;
	private EditText mEditEmail;

	/**
	 * One Project is kept for the fragment's lifetime, so fields and attachments set earlier stay
	 * on it across repeated submissions.
	 */
	private Project mProject = new Project();
	/**
	 * Default selected ids; since item ids are index + 1, the value 1 pre-checks the first entry
	 * of each option list.
	 */
	private int[] mStatusIds = new int[] { 1 };
	private int[] mModeIds = new int[] { 1 };
	private int[] mCooperationIds = new int[] { 1 };
	private int[] mNatureIds = new int[] { 1 };
	/**
	 * The four item arrays are built in onActivityCreated and stay null before then; both the
	 * labels and the submitted ids are taken from their checked flags.
	 */
	MulSelectList.MulItem[] mArrItemsStatus = null;
	MulSelectList.MulItem[] mArrItemsMode = null;
	MulSelectList.MulItem[] mArrItemsCooperation = null;
	MulSelectList.MulItem[] mArrItemsNature = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = getActivity();

		// Example: a resource array of three names gives items with ids 1, 2 and 3, and with
		// mStatusIds = {1} only the first starts checked.
		String[] arrNames = mContext.getResources().getStringArray(
				R.array.project_status);
		mArrItemsStatus = new MulSelectList.MulItem[arrNames.length];
		for (int i = 0; i < mArrItemsStatus.length; i++) {
			MulSelectList.MulItem mi = mArrItemsStatus[i] = new MulSelectList.MulItem();
			mi.id = i + 1;
			mi.name = arrNames[i];
			mi.checked = false;
			// An item is checked when its id appears among the defaults; break stops at the first
			// match, so a repeated default id changes nothing.
			for (int id : mStatusIds) {
				if (id == mi.id) {
					mi.checked = true;
					break;
				}
			}
		}

		arrNames = mContext.getResources().getStringArray(R.array.project_mode);
		mArrItemsMode = new MulSelectList.MulItem[arrNames.length];
		for (int i = 0; i < mArrItemsMode.length; i++) {
			MulSelectList.MulItem mi = mArrItemsMode[i] = new MulSelectList.MulItem();
			mi.id = i + 1;
			mi.name = arrNames[i];
			mi.checked = false;
			for (int id : mModeIds) {
				if (id == mi.id) {
					mi.checked = true;
					break;
				}
			}
		}

		arrNames = mContext.getResources().getStringArray(
				R.array.project_cooperation);
		mArrItemsCooperation = new MulSelectList.MulItem[arrNames.length];
		for (int i = 0; i < mArrItemsCooperation.length; i++) {
			MulSelectList.MulItem mi = mArrItemsCooperation[i] = new MulSelectList.MulItem();
			mi.id = i + 1;
			mi.name = arrNames[i];
			mi.checked = false;
			for (int id : mCooperationIds) {
				if (id == mi.id) {
					mi.checked = true;
					break;
				}
			}
		}

		arrNames = mContext.getResources().getStringArray(R.array.project_nature);
		mArrItemsNature = new MulSelectList.MulItem[arrNames.length];
		for (int i = 0; i < mArrItemsNature.length; i++) {
			MulSelectList.MulItem mi = mArrItemsNature[i] = new MulSelectList.MulItem();
			mi.id = i + 1;
			mi.name = arrNames[i];
			mi.checked = false;
			for (int id : mNatureIds) {
				if (id == mi.id) {
					mi.checked = true;
					break;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores the camera file URI written by onSaveInstanceState.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("project_photo_uri");
		}
		View view = inflater.inflate(R.layout.project_submit, null);

		view.findViewById(R.id.btn_project_submit).setOnClickListener(this);

		view.findViewById(R.id.container_project_submit_status)
				.setOnClickListener(this);
		view.findViewById(R.id.container_project_submit_mode).setOnClickListener(
				this);
		view.findViewById(R.id.container_project_submit_cooperation)
				.setOnClickListener(this);
		view.findViewById(R.id.container_project_submit_nature)
				.setOnClickListener(this);

		mEditName = (EditText) view.findViewById(R.id.edit_project_submit_name);
		mEditAddress = (EditText) view
				.findViewById(R.id.edit_project_submit_address);
		mEditOwner = (EditText) view.findViewById(R.id.edit_project_submit_owner);
		mEditTotalScale = (EditText) view
				.findViewById(R.id.edit_project_submit_total_scale);
		mEditCurrentScale = (EditText) view
				.findViewById(R.id.edit_project_submit_current_scale);
		mTvStatus = (TextView) view.findViewById(R.id.tv_project_submit_status);
		mTvMode = (TextView) view.findViewById(R.id.tv_project_submit_mode);
		mTvCooperation = (TextView) view
				.findViewById(R.id.tv_project_submit_cooperation);
		mEditIntroduce = (EditText) view
				.findViewById(R.id.edit_project_submit_introduce);
		mEditAdvantage = (EditText) view
				.findViewById(R.id.edit_project_submit_advantage);
		mTvNature = (TextView) view.findViewById(R.id.tv_project_submit_nature);
		mEditContact = (EditText) view
				.findViewById(R.id.edit_project_submit_contact);
		mEditPhone = (EditText) view.findViewById(R.id.edit_project_submit_phone);
		mEditOfficePhone = (EditText) view
				.findViewById(R.id.edit_project_submit_office_phone);
		mEditEmail = (EditText) view.findViewById(R.id.edit_project_submit_email);

		mIvPhoto = (ImageView) view.findViewById(R.id.iv_project_submit_add_pic);
		mIvPhoto.setOnClickListener(this);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending camera URI for the restore in onCreateView.
		outState.putParcelable("project_photo_uri", mPhotoUri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_project_submit:
			submitProject();
			break;
		case R.id.container_project_submit_status:
			// The label TextView is passed as the listener's user object, and onMulSelected uses
			// its id to choose which item array to read.
			MulSelectList d1 = new MulSelectList(mContext, R.style.MyDialog);
			d1.setItems(mArrItemsStatus);
			d1.setOnMulSelectedListener(mTvStatus, this);
			d1.show();
			break;
		case R.id.container_project_submit_mode:
			MulSelectList d2 = new MulSelectList(mContext, R.style.MyDialog);
			d2.setItems(mArrItemsMode);
			// Only the mode dialog calls setEnableMulSelect(true); the other three keep whatever
			// MulSelectList uses when it is not called.
			d2.setEnableMulSelect(true);
			d2.setOnMulSelectedListener(mTvMode, this);
			d2.show();
			break;
		case R.id.container_project_submit_cooperation:
			MulSelectList d3 = new MulSelectList(mContext, R.style.MyDialog);
			d3.setItems(mArrItemsCooperation);
			d3.setOnMulSelectedListener(mTvCooperation, this);
			d3.show();
			break;
		case R.id.container_project_submit_nature:
			MulSelectList d4 = new MulSelectList(mContext, R.style.MyDialog);
			d4.setItems(mArrItemsNature);
			d4.setOnMulSelectedListener(mTvNature, this);
			d4.show();
			break;
		case R.id.iv_project_submit_add_pic:
			showAddPicDialog();
			break;
		}
	}

	@Override
	public void onMulSelected(Object user, int[] ids) {
		// The TextView's id picks the matching array; an unrecognised id returns without touching
		// the label.
		TextView tv = (TextView) user;
		String value = "";

		MulSelectList.MulItem[] items = null;
		switch (tv.getId()) {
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

		// Joins the names of checked items with commas and ignores the ids argument; example: A
		// checked, B not, C checked gives "A,C", and none checked gives an empty label, which
		// submitProject rejects.
		for (int i = 0; i < items.length; i++) {
			MulSelectList.MulItem mi = items[i];
			if (mi.checked) {
				if (value.length() == 0) {
					value += mi.name;
				} else {
					value += ",";
					value += mi.name;
				}
			}
		}
		tv.setText(value);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri = null;
		// Both request codes share this branch. A pick takes the URI from the returned intent, and
		// a capture uses mPhotoUri because the camera wrote to that file. Any result other than
		// RESULT_OK leaves uri null, so nothing changes.
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO:
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
				if (data != null) {
					uri = data.getData();
				}
			} else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
				uri = mPhotoUri;
			}
			if (uri != null) {
				// The number 307200 is passed straight to the decoding helper, and the decoded
				// bitmap is shown in place of the add-picture image.
				mPhoto = Utility.getBitmapFromUri(mContext, uri, 307200);
				mIvPhoto.setImageBitmap(mPhoto);

				// Each accepted photo adds a new attachment; earlier ones stay in attachList even
				// though the image view shows only the latest.
				ThemeAttach ta = new ThemeAttach();
				ta.data = Utility.bitmaptoBase64(mPhoto);
				mProject.attachList.add(ta);
			}

			break;
		}

		// The superclass receives every result, including codes this fragment does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a full-width dialog anchored at the bottom with take, pick and cancel buttons;
	 * onClick ignores the returned dialog.
	 */
	private Dialog showAddPicDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();

		View view = mContext.getLayoutInflater().inflate(
				R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button) view
				.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button) view
				.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle = (Button) view.findViewById(R.id.btn_personal_photo_cancle);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh cache file is made on each tap, and mPhotoUri is set before the camera
				// starts so the capture branch of onActivityResult can find it.
				File photoCacheFile = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(photoCacheFile);
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				dialog.dismiss();
			}
		});
		btnPickPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for a picker limited to image types in the external media store.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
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
		// Gravity and size are set on the window before show so the dialog opens at the bottom
		// edge and spans the screen width.
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();

		return dialog;
	}

	private void submitProject() {
		final String name = mEditName.getText().toString();
		final String address = mEditAddress.getText().toString();
		final String owner = mEditOwner.getText().toString();
		final String totalScale = mEditTotalScale.getText().toString();
		final String currentScale = mEditCurrentScale.getText().toString();
		final String status = mTvStatus.getText().toString();
		final String mode = mTvMode.getText().toString();
		final String cooperation = mTvCooperation.getText().toString();
		final String introduce = mEditIntroduce.getText().toString();
		final String advantage = mEditAdvantage.getText().toString();
		final String nature = mTvNature.getText().toString();
		final String contact = mEditContact.getText().toString();
		final String phone = mEditPhone.getText().toString();
		final String officePhone = mEditOfficePhone.getText().toString();
		final String email = mEditEmail.getText().toString();

		// Fields are checked in form order and the first empty one shows a toast and returns;
		// whitespace-only counts as empty, yet the untrimmed text is what gets sent. The
		// introduction and advantage fields are not checked and may be empty.
		if (name.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (address.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (owner.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (totalScale.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (currentScale.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (status.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (mode.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (cooperation.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (nature.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (contact.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (phone.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (officePhone.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else if (email.trim().length() == 0) {
			Utility.showToast(mContext, "信息填写不完整");
			return;
		}

		// The phone value is stored only in subject; the office phone goes to tels below.
		mProject.subject = phone;
		mProject.pvNames = name;// 项目名称
		mProject.pvAddress = address;// 项目地址
		mProject.coNatures = owner;// 资源所属方
		mProject.scales = totalScale;// 总装机容量
		mProject.current = currentScale;// 现阶段总装机容量

		// Builds the submitted ids from the checked flags; example: ids 1 and 3 checked gives
		// "1,3", with a comma only between entries.
		String ids = "";
		for (int i = 0; i < mArrItemsStatus.length; i++) {
			MulSelectList.MulItem mi = mArrItemsStatus[i];
			if (mi.checked) {
				if (ids.length() != 0) {
					ids += ",";
				}
				ids += mi.id;
			}
		}
		mProject.projectStatus = ids;// 项目状态

		ids = "";
		for (int i = 0; i < mArrItemsMode.length; i++) {
			MulSelectList.MulItem mi = mArrItemsMode[i];
			if (mi.checked) {
				if (ids.length() != 0) {
					ids += ",";
				}
				ids += mi.id;
			}
		}
		mProject.pvMode = ids;// 项目类型

		ids = "";
		for (int i = 0; i < mArrItemsCooperation.length; i++) {
			MulSelectList.MulItem mi = mArrItemsCooperation[i];
			if (mi.checked) {
				if (ids.length() != 0) {
					ids += ",";
				}
				ids += mi.id;
			}
		}
		mProject.cooperation = ids;// 合作方式

		mProject.pvText1 = introduce;// 项目简介
		mProject.pvText2 = advantage;// 项目优势

		ids = "";
		for (int i = 0; i < mArrItemsNature.length; i++) {
			MulSelectList.MulItem mi = mArrItemsNature[i];
			if (mi.checked) {
				if (ids.length() != 0) {
					ids += ",";
				}
				ids += mi.id;
			}
		}
		mProject.nature = ids;// 项目性质

		mProject.contact = contact;// 联系人
		mProject.tels = officePhone;// 办公电话
		mProject.pvemail = email;// 电子邮箱

		// The progress dialog is shown on the calling thread before the blocking request starts on
		// a worker thread.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				"请稍后");

		new Thread() {
			@Override
			public void run() {
				// Blocking network call; the progress dialog is dismissed once it returns,
				// whatever the outcome.
				BaseParserResult result = Transport.getInstance()
						.submitProject(mProject);
				dialog.dismiss();

				// A negative code shows the transport message. Otherwise the JSON body is read:
				// ErrCode 0 reads point, shows it, and switches the sliding activity with
				// showCenter(1), while a nonzero ErrCode shows the code and ErrMsg.
				if (result.code < 0) {
					Utility.showToast(mContext, "发生错误：" + result.message);
				} else {
					try {
						JSONObject jObject = result.data;

						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");

						if (errCode == 0) {
							String point = jObject.getString("point");
							Utility.showToast(mContext, "发布成功, 云币 +" + point);
							SlidingActivity.showCenter(1);
						} else {
							Utility.showToast(mContext, "发布失败：" + errCode + ", "
									+ errMsg);
						}
					} catch (Exception e) {
						// A JSON field that is absent or has the wrong type, or any other
						// exception while reading the response, ends here with a toast and a stack
						// trace.
						Utility.showToast(mContext, "发布异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
