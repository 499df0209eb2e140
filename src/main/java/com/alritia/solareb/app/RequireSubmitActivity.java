/*
 * A form screen for posting a request: the user picks one of two categories from a grid, types a
 * subject and a message, attaches photos from the gallery or the camera, and submits. Each photo's
 * URI is added in order to mListPhotoUri, and a small decoded copy is cached under a soft
 * reference in mMapPhoto, which PhotoAdapter reads and refills as needed. Submitting checks the
 * text, fills mRequire, then on a worker thread decodes each photo at a larger size,
 * base64-encodes it, sends everything through Transport and reports the JSON result with toasts.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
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

public class RequireSubmitActivity extends Activity implements
		OnClickListener, OnItemClickListener {
	/**
	 * Alias for this, so the inner adapters and the worker thread can reach the activity.
	 */
	private Activity mContext = this;
	/**
	 * One Require object is reused for every submit attempt; its attachList is cleared at the
	 * start of each run.
	 */
	private Require mRequire = new Require();
	// Category
	private List<Category> mListCategory = new ArrayList<Category>();
	private CategoryAdapter mAdapterCategory = new CategoryAdapter();
	private GridView mGridCategory = null;
	/**
	 * Index into mListCategory. It starts at 0, so the first category is sent if the user never
	 * taps one; CategoryAdapter highlights this position.
	 */
	private int mCurCategoryIndex = 0;

	/**
	 * Gives the order and count of the photo grid; entries are only ever added.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Thumbnails may be reclaimed by the garbage collector at any time, so readers must handle a
	 * null from get().
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	private GridView mGridPhoto = null;
	private PhotoAdapter mAdapterPhoto = new PhotoAdapter();

	/**
	 * Both request codes share one case in onActivityResult and are told apart there.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private EditText mEditSubject;
	private EditText mEditMessage;
	/**
	 * Set just before the camera starts and read back when the camera returns, which may be after
	 * this activity has been recreated.
	 */
	private Uri mPhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera output URI saved in onSaveInstanceState. Without it, a photo
		// taken after recreation would be lost because uri would be null.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		setContentView(R.layout.activity_require_submit);

		mGridCategory = (GridView) findViewById(R.id.grid_require_submit_category);
		mGridCategory.setOnItemClickListener(this);
		mGridCategory.setAdapter(mAdapterCategory);

		mGridPhoto = (GridView) findViewById(R.id.grid_require_submit_photo);
		mGridPhoto.setAdapter(mAdapterPhoto);

		findViewById(R.id.btn_require_submit_pick_category).setOnClickListener(
				this);
		// Runs the category toggle once through onClick, so the grid starts in the opposite
		// visibility to the layout's default.
		findViewById(R.id.btn_require_submit_pick_category).performClick();

		findViewById(R.id.btn_require_submit_take_photo).setOnClickListener(
				this);

		findViewById(R.id.btn_require_submit_pick_photo).setOnClickListener(
				this);

		findViewById(R.id.btn_require_submit).setOnClickListener(this);

		Button btnBack = (Button) findViewById(R.id.btn_showMenu);
		btnBack.setOnClickListener(this);

		mEditSubject = (EditText) findViewById(R.id.edit_require_submit_subject);
		mEditMessage = (EditText) findViewById(R.id.edit_require_submit_message);
		
		mEditMessage.setOnClickListener(this);
		// Focusing the message box hides the category grid, the same as clicking it does.
		mEditMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mGridCategory.setVisibility(View.GONE);
				}
			}
		});

		// The adapter reads mListCategory lazily, so entries added here after setAdapter still
		// appear when the grid is laid out.
		initCategory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}

	private void initCategory() {
		// Grid positions follow list order (0 and 1); the numeric id, not the position, becomes
		// mRequire.category.
		mListCategory.add(new Category(12, "我要供应",
				R.drawable.require_submit_category));
		mListCategory.add(new Category(13, "我要采购",
				R.drawable.require_submit_category));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PICK_PHOTO:
		case REQUEST_TAKE_PHOTO: {
			Uri uri = null;
			// -1 is Activity.RESULT_OK. A cancelled pick or capture leaves uri null, so nothing is
			// added.
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == -1) {
				uri = data.getData();
			} else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == -1) {
				uri = mPhotoUri;
			}

			if (uri != null) {
				mListPhotoUri.add(uri);
				// Decodes with the smaller size argument (14400) used for grid thumbnails;
				// submitRequire decodes again with 307200.
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri,
						14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
				mAdapterPhoto.notifyDataSetChanged();
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The highlight is redrawn on the next time the grid is shown, because that toggle calls
		// notifyDataSetChanged.
		mCurCategoryIndex = position;
		mGridCategory.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showMenu:
			finish();
			break;
		case R.id.btn_require_submit:
			submitRequire();
			break;
		case R.id.edit_require_submit_message:
			mGridCategory.setVisibility(View.GONE);
			break;
		case R.id.btn_require_submit_pick_photo: {
			Intent pickPhoto = new Intent();
			pickPhoto.setAction(Intent.ACTION_PICK);
			pickPhoto.setType("image/*");
			startActivityForResult(pickPhoto, REQUEST_PICK_PHOTO);
			break;
		}
		case R.id.btn_require_submit_take_photo: {
			// The camera writes the full image to this file instead of returning it in the result
			// Intent.
			File file = Utility.genPhotoCacheFile();
			mPhotoUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			break;
		}
		case R.id.btn_require_submit_pick_category:
			// Showing the grid refreshes it, so the highlighted cell matches mCurCategoryIndex.
			if (mGridCategory.getVisibility() == View.VISIBLE) {
				mGridCategory.setVisibility(View.GONE);
			} else {
				mGridCategory.setVisibility(View.VISIBLE);
				mAdapterCategory.notifyDataSetChanged();
			}
			break;
		}
	}

	private void submitRequire() {
		String subject = mEditSubject.getText().toString();
		String message = mEditMessage.getText().toString();
		// Whitespace-only input counts as empty. Only the first failed check shows a toast, and
		// nothing is sent.
		if (subject.trim().length() == 0) {
			Utility.showToast(mContext, "请填写标题");
		} else if (message.trim().length() == 0) {
			Utility.showToast(mContext, "请填写内容");
		} else {
			Category category = mListCategory.get(mCurCategoryIndex);
			mRequire.category = String.valueOf(category.id);
			mRequire.subject = subject;
			mRequire.message = message;
			// The dialog cannot be cancelled, so it blocks repeat submits until the worker thread
			// dismisses it.
			final ProgressDialog dialog = ProgressDialog.show(mContext, null,
					"正在发布", false, false);
			// Photo decoding, base64 encoding and the network call all run on this worker thread.
			// The toasts and finish() below are called from it too.
			new Thread() {
				public void run() {
					// Clearing first stops a retry after a failure from sending the same
					// attachments twice.
					mRequire.attachList.clear();
					for (Uri uri : mListPhotoUri) {
						ThemeAttach attach = new ThemeAttach();
						// Each photo is decoded again from its URI rather than taken from the
						// thumbnail cache, so a larger image is sent.
						Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri,
								307200);
						String base64Bitmap = Utility.bitmaptoBase64(bitmap);
						attach.data = base64Bitmap;
						mRequire.attachList.add(attach);
					}
					BaseParserResult res = Transport.getInstance()
							.submitRequire(mRequire);
					dialog.dismiss();
					// A negative code signals a transport failure with its own message. Otherwise
					// the body must contain ErrCode and ErrMsg, plus point on success; a missing
					// key throws and is reported by the catch below.
					if (res.code < 0) {
						Utility.showToast(mContext, "发生错误：" + res.message);
					} else {
						try {
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");
							if (errCode != 0) {
								Utility.showToast(mContext, "发布失败：" + errCode
										+ ", " + errMsg);
							} else {
								String point = jObject.getString("point");
								Utility.showToast(mContext,
										"发布成功, 云币 +" + point);
								// The screen closes only on ErrCode 0; on any failure the form
								// stays open for another try.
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

	/**
	 * getView stores the most recently built row for this category in view.
	 */
	class Category {
		int id;
		View view;
		String name;
		int drawable;

		public Category(int id, String name, int drawable) {
			this.id = id;
			this.name = name;
			this.drawable = drawable;
		}
	}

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
			// convertView is ignored, so every call inflates a fresh row and tags it with a new
			// holder.
			ViewHolder holder = new ViewHolder();

			View view = mContext.getLayoutInflater().inflate(
					R.layout.require_submit_grid_item, null);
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
			category.view = view;

			// Only the row at mCurCategoryIndex is marked selected and drawn with red text; every
			// other row is reset to black.
			if (position == mCurCategoryIndex) {
				holder.ivImage.setSelected(true);
				holder.tvName.setTextColor(0xFFFF0000);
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

			Bitmap bitmap = null;
			Uri uri = mListPhotoUri.get(position);
			// A key can be present while its referent was collected. In that case, and for a
			// missing key, the thumbnail is decoded again at 14400 and stored back.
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

			return view;
		}
	}
}
