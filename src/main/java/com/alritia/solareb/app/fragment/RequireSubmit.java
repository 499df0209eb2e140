/*
 * Fragment screen for composing and posting a supply/demand entry with a category, subject,
 * message and optional photos. onCreateView wires the category and photo grids and the buttons,
 * then fills the category list. Camera or gallery results reach onActivityResult, which appends
 * the photo URI and caches a small bitmap that PhotoAdapter draws. submitRequire validates the
 * text, copies it into mRequire, and uploads on a worker thread, where each photo is re-decoded
 * and base64-encoded. mPhotoUri survives recreation through the saved instance state so that a
 * camera result can still find its output file.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.bean.Require;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 供求信息提交界面
 */
public class RequireSubmit extends BaseFragment implements
		OnClickListener, OnItemClickListener {

	/**
	 * Assigned in onActivityCreated; the adapters and submitRequire use it to inflate rows, decode
	 * bitmaps and show toasts.
	 */
	private Activity mContext = null;

	/**
	 * A single Require is reused across submits: its text fields are overwritten and attachList is
	 * rebuilt each time.
	 */
	private Require mRequire = new Require();

	// 主题分类
	class Category {
		public Category(int id, String name, int drawable) {
			this.id = id;
			this.name = name;
			this.drawable = drawable;
		}

		/**
		 * submitRequire sends this id as the category string, e.g. 12 becomes "12".
		 */
		int id;
		String name;
		int drawable;
		/**
		 * Set by CategoryAdapter.getView to the row most recently inflated for this category.
		 */
		View view;
	}

	/**
	 * Filled by initCategory; list indexes match GridView positions and mCurCategoryIndex.
	 */
	private List<Category> mListCategory = new ArrayList<Category>();

	class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListCategory.size();
		}

		@Override
		public Object getItem(int position) {
			return mListCategory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is built on every call, so each redraw styles the selection from the
			// current mCurCategoryIndex.
			ViewHolder holder = new ViewHolder();

			View view = mContext.getLayoutInflater()
					.inflate(R.layout.require_submit_grid_item, null);

			ImageView ivImage = (ImageView) view
					.findViewById(R.id.iv_require_submit_grid_item_img);
			TextView tvName = (TextView) view
					.findViewById(R.id.tv_require_submit_grid_item_name);

			holder.ivImage = ivImage;
			holder.tvName = tvName;
			view.setTag(holder);

			Category category = mListCategory.get(position);

			holder.ivImage.setBackgroundResource(category.drawable);
			holder.tvName.setText(category.name);

			// bind view
			category.view = view;

			// The chosen category (initially index 0) gets the selected image state and a red
			// label, and the rest revert to black. notifyDataSetChanged in onClick refreshes this
			// after a new pick.
			if (position == mCurCategoryIndex) {
				holder.ivImage.setSelected(true);
				holder.tvName.setTextColor(Color.RED);
			} else {
				holder.ivImage.setSelected(false);
				holder.tvName.setTextColor(Color.BLACK);
			}

			return view;
		}

		class ViewHolder {
			ImageView ivImage;
			TextView tvName;
		}
	}

	private CategoryAdapter mAdapterCategory = new CategoryAdapter();
	private GridView mGridCategory = null;
	private int mCurCategoryIndex = 0;

	// 选择图片列表
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Soft references let thumbnails be reclaimed under memory pressure; getView decodes again
	 * when a reference has been cleared.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	private GridView mGridPhoto = null;

	class PhotoAdapter extends BaseAdapter {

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
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = mContext.getLayoutInflater().inflate(
					R.layout.require_submit_photo_item, null);

			ImageView ivImage = (ImageView) view
					.findViewById(R.id.iv_require_submit_photo_item_img);

			Uri uri = mListPhotoUri.get(position);

			// get from cache
			Bitmap bitmap = null;
			// A missing key and a cleared reference both leave bitmap null, which triggers a fresh
			// decode with the same size argument as onActivityResult, stored back in the cache.
			if (mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> softReference = mMapPhoto.get(uri);
				bitmap = softReference.get();
			}

			if (bitmap == null) {
				bitmap = Utility.getBitmapFromUri(mContext,
						mListPhotoUri.get(position), 14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}
			
			ivImage.setImageBitmap(bitmap);

			return view;
		}

	}

	private PhotoAdapter mAdapterPhoto = new PhotoAdapter();
	private EditText mEditSubject;
	private EditText mEditMessage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The fragment lifecycle calls this after onCreateView, so mContext is set only once the
		// views exist.
		mContext = getActivity();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Restores the camera output URI so a result delivered after recreation still points at
		// the file the camera wrote.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("require_photo_uri");
		}
		View view = inflater.inflate(R.layout.require_submit, null);

		// category select
		mGridCategory = (GridView) view
				.findViewById(R.id.grid_require_submit_category);
		mGridCategory.setOnItemClickListener(this);
		mGridCategory.setAdapter(mAdapterCategory);

		// selected photo
		mGridPhoto = (GridView) view
				.findViewById(R.id.grid_require_submit_photo);
		mGridPhoto.setAdapter(mAdapterPhoto);

		// init button
		view.findViewById(R.id.btn_require_submit_pick_category)
				.setOnClickListener(this);
		// The simulated click goes through onClick and flips the grid's initial visibility from
		// the layout.
		view.findViewById(R.id.btn_require_submit_pick_category).performClick(); // invoke


		view.findViewById(R.id.btn_require_submit_take_photo)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_require_submit_pick_photo)
				.setOnClickListener(this);
		view.findViewById(R.id.btn_require_submit).setOnClickListener(this);

		// edit
		mEditSubject = (EditText) view
				.findViewById(R.id.edit_require_submit_subject);

		mEditMessage = (EditText) view
				.findViewById(R.id.edit_require_submit_message);
		mEditMessage.setOnClickListener(this);
		// Focusing the message field hides the category grid, just as tapping it does in onClick.
		mEditMessage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mGridCategory.setVisibility(View.GONE);
				}
			}
		});

		// init category
		initCategory();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreateView; mPhotoUri is null if no photo was taken.
		outState.putParcelable("require_photo_uri", mPhotoUri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_require_submit_pick_category:
			// Toggles the category grid; showing it also rebuilds the rows so the highlight
			// matches the current index.
			if (mGridCategory.getVisibility() == View.VISIBLE) {
				mGridCategory.setVisibility(View.GONE);
			} else {
				mGridCategory.setVisibility(View.VISIBLE);
				mAdapterCategory.notifyDataSetChanged();
			}
			break;
		case R.id.btn_require_submit_take_photo:
			File file = Utility.genPhotoCacheFile();
			// Kept in a field because the camera writes to this EXTRA_OUTPUT file and
			// onActivityResult reads the URI back from mPhotoUri.
			mPhotoUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			break;
		case R.id.btn_require_submit_pick_photo:
			Intent pickPhoto = new Intent();
			pickPhoto.setAction(Intent.ACTION_PICK);
			pickPhoto.setType("image/*");
			startActivityForResult(pickPhoto, REQUEST_PICK_PHOTO);
			break;
		case R.id.btn_require_submit:
			submitRequire();
			break;
		case R.id.edit_require_submit_message: // 发布内容是隐藏 category
			mGridCategory.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid position is the index into mListCategory that submitRequire reads; a pick also
		// closes the grid.
		mCurCategoryIndex = position;
		mGridCategory.setVisibility(View.GONE);
	}

	private Uri mPhotoUri;
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both requests share one path, and each needs RESULT_OK. A cancelled or failed result
		// leaves uri null and adds nothing. A picked photo's URI comes from the intent data; a
		// camera photo uses mPhotoUri.
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO:
			Uri uri = null;
			if (requestCode == REQUEST_PICK_PHOTO
					&& resultCode == Activity.RESULT_OK) {
				uri = data.getData(); // get photo
			} else if (requestCode == REQUEST_TAKE_PHOTO
					&& resultCode == Activity.RESULT_OK) {
				uri = mPhotoUri;
			}
			
			// add to list
			if (uri != null) {
				// Duplicates are kept: picking the same URI twice lists and uploads it twice, with
				// one shared cache entry.
				mListPhotoUri.add(uri);

				// set cache
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));

				// reset adapter
				mAdapterPhoto.notifyDataSetChanged();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化分类
	 */
	private void initCategory() {
		// Ids 12 and 13 are what the server receives; index 0 is the default selection.
		mListCategory.add(new Category(12, "我要供应", R.drawable.require_submit_category));
		mListCategory.add(new Category(13, "我要采购", R.drawable.require_submit_category));
	}

	/**
	 * 提交发布
	 */
	private void submitRequire() {
		String subject = mEditSubject.getText().toString();
		String message = mEditMessage.getText().toString();

		// Trimming rejects whitespace-only input, which shows a toast and sends nothing.
		if (subject.trim().length() == 0) {
			Utility.showToast(mContext, "请填写标题");
			return;
		}
		if (message.trim().length() == 0) {
			Utility.showToast(mContext, "请填写内容");
			return;
		}

		// mCurCategoryIndex starts at 0 and changes only through grid clicks, so it stays inside
		// the list.
		Category category = mListCategory.get(mCurCategoryIndex);

		mRequire.category = String.valueOf(category.id);
		mRequire.subject = subject;
		mRequire.message = message;

		// Not cancelable, so it blocks input until the worker thread dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				"正在发布", false, false);
		

		new Thread() {
			@Override
			public void run() {

				// attachList is rebuilt from the current photos on every submit.
				mRequire.attachList.clear();
				for (Uri uri : mListPhotoUri) {
					ThemeAttach attach = new ThemeAttach();
					// Uploads decode the original URI with a larger size argument instead of
					// reusing the cached thumbnails.
					Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri,
							307200); // 300*1024
					String base64Bitmap = Utility.bitmaptoBase64(bitmap);
					attach.data = base64Bitmap;

					mRequire.attachList.add(attach);
				}

				// The network call runs on this worker thread. A code below 0 is reported with
				// res.message; otherwise res.data holds ErrCode, ErrMsg and, on success, point.
				BaseParserResult res = Transport.getInstance().submitRequire(
						mRequire);

				// Dismissed before the result is examined, so the dialog closes whichever branch
				// follows.
				dialog.dismiss();

				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;

						// getInt and getString throw if a key is missing; the catch below reports
						// that as a toast.
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");

						if (errCode != 0) {
							Utility.showToast(mContext, "发布失败：" + errCode
									+ ", " + errMsg);
						} else {

							String point = jObject.getString("point");
							Utility.showToast(mContext, "发布成功, 云币 +" + point);

							// On success, the sliding activity switches to its center view at
							// index 1.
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
