/*
 * Runs a compose-and-submit screen for a post. The user picks a category from a grid, attaches up
 * to three photos from the camera or gallery, and edits the subject and message. The subject is
 * generated from the user's nickname, mAddress and the chosen category. Photos come back through
 * onActivityResult as URIs, each with a soft-referenced thumbnail that PhotoAdapter reloads if it
 * was collected. On submit, buildTheme fills mTheme, a worker thread adds each photo as a Base64
 * attachment and calls Transport, and MyHandler handles the result on the main thread; on success
 * it opens ThemeSubmitResult, and this screen finishes when that returns.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.External;
import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WoYaoShaoShaoActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	/**
	 * The activity itself, used where inner classes and the worker thread need a Context.
	 */
	private Activity mContext = this;
	/**
	 * Holds only the latest submission worker; submitTheme interrupts and joins any earlier one
	 * before starting a new one.
	 */
	private Thread mThread = null;
	/**
	 * Rebuilt by buildTheme on each submit; the worker appends attachments, and the handler later
	 * fills point and themeId.
	 */
	private Theme mTheme = new Theme();
	/**
	 * Created during activity construction on the main thread, so messages sent from the worker
	 * are handled on the main thread.
	 */
	private MyHandler mHandler = new MyHandler();
	private GlobalConfig gConfig = GlobalConfig.getInstance();

	private List<Category> mListCategory = new ArrayList<Category>();
	private CategoryAdapter mAdapterCategory = new CategoryAdapter();
	private GridView mGridCategory = null;
	/**
	 * Index into mListCategory; it starts at 0 so updateSubject has a category before any tap, and
	 * onItemClick replaces it.
	 */
	private int mCurCategoryIndex = 0;
	private EditText mEditSubject;
	private EditText mEditMessage;
	/**
	 * An empty value selects the shorter subject wording; the value is also copied into the
	 * theme's lbs field.
	 */
	private String mAddress = "";

	/**
	 * Attached photos in order; this order sets both the photo grid layout and the upload order,
	 * and the click handlers cap the list at 3.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Thumbnail cache keyed by URI; soft references let the GC reclaim bitmaps under memory
	 * pressure, and PhotoAdapter decodes them again when that happens.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	private GridView mGridPhoto = null;
	private PhotoAdapter mAdapterPhoto = new PhotoAdapter();
	/**
	 * Output file for the camera; it is saved across recreation because the activity may be
	 * destroyed while the camera app runs.
	 */
	private Uri mPhotoUri;
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_SHARE_THEME = 3;
	private final int MSG_THEME_SUBMIT_DONE = 1;
	/**
	 * The value 2 selects photo-only mode (category button hidden, camera opened at once, subject
	 * without a category); any other value uses category mode.
	 */
	private int mMenuId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored first so that a camera result delivered after recreation still finds its target
		// file.
		if (savedInstanceState != null)
			mPhotoUri = savedInstanceState.getParcelable("photo_uri");
		setContentView(R.layout.activity_woyaoshaoshao);

		mGridCategory = (GridView) findViewById(R.id.grid_theme_submit_category);
		mGridCategory.setOnItemLongClickListener(this);
		mGridCategory.setOnItemClickListener(this);
		mGridCategory.setAdapter(mAdapterCategory);

		mGridPhoto = (GridView) findViewById(R.id.grid_theme_submit_photo);
		mGridPhoto.setAdapter(mAdapterPhoto);

		findViewById(R.id.btn_showMenu).setOnClickListener(this);
		findViewById(R.id.btn_theme_submit_pick_category).setOnClickListener(
				this);
		// Simulates a tap, which flips the category grid's visibility from its layout state; if
		// the grid starts hidden, the picker opens on launch.
		findViewById(R.id.btn_theme_submit_pick_category).performClick();
		findViewById(R.id.btn_theme_submit_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_theme_submit_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_theme_submit).setOnClickListener(this);
		mEditSubject = (EditText) findViewById(R.id.edit_theme_submit_subject);
		mEditSubject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGridCategory.setVisibility(View.GONE);
			}
		});
		mEditMessage = (EditText) findViewById(R.id.edit_theme_submit_message);
		mEditMessage.setOnClickListener(this);
		mEditMessage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mGridCategory.setVisibility(View.GONE);
				}
			}
		});

		if (mMenuId == 2) {
			findViewById(R.id.btn_theme_submit_pick_category).setVisibility(
					View.GONE);
			findViewById(R.id.btn_theme_submit_take_photo).performClick();
		} else
			initCategory();

		// In category mode this must follow initCategory, because updateSubject reads
		// mListCategory.get(mCurCategoryIndex) and would throw on an empty list.
		updateSubject();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photo_uri", mPhotoUri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showMenu:
			finish();
			break;
		case R.id.btn_theme_submit_pick_photo: {
			// Counts photos already attached; once there are three, a toast is shown and no picker
			// is launched.
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				return;
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_PICK_PHOTO);
		}
			break;
		case R.id.btn_theme_submit_take_photo: {
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The name is the cache root plus the current millisecond timestamp; mkdirs creates
			// the directory on first use.
			String dir = External.PATH_CACHE_ROOT;
			String photoName = dir + System.currentTimeMillis();
			File fp = new File(dir);
			if (!fp.exists())
				fp.mkdirs();
			fp = new File(photoName);
			// retry with a new timestamp while the file name is taken
			for (int i = 0; fp.exists() && i < 5; ++i) {
				// Up to five retries; the 10 ms sleep lets the timestamp advance, and after the
				// fifth retry the last name is used even if it exists.
				photoName = dir + System.currentTimeMillis();
				fp = new File(photoName);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mPhotoUri = Uri.fromFile(fp);
			// With EXTRA_OUTPUT the camera writes to this file, so onActivityResult takes the URI
			// from mPhotoUri rather than from the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
			break;
		case R.id.btn_theme_submit_pick_category: {
			// Each tap toggles the grid; when it is shown again, notifyDataSetChanged redraws the
			// highlight for the current category.
			if (mGridCategory.getVisibility() == View.VISIBLE)
				mGridCategory.setVisibility(View.GONE);
			else {
				mGridCategory.setVisibility(View.VISIBLE);
				mAdapterCategory.notifyDataSetChanged();
			}
		}
			break;
		case R.id.edit_theme_submit_message: {
			mGridCategory.setVisibility(View.GONE);
		}
			break;
		case R.id.btn_theme_submit: {
			// buildTheme must run first, because the worker started by submitTheme reads mTheme.
			buildTheme();
			submitTheme();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PICK_PHOTO:
		case REQUEST_TAKE_PHOTO: {
			// Stays null when the request is cancelled or fails, so nothing is added.
			Uri uri = null;
			if (requestCode == REQUEST_PICK_PHOTO
					&& resultCode == Activity.RESULT_OK) {
				uri = data.getData();
			} else if (requestCode == REQUEST_TAKE_PHOTO
					&& resultCode == Activity.RESULT_OK) {
				uri = mPhotoUri;
			}
			if (uri != null) {
				// Decoding here checks that the image is readable; only a successful decode adds
				// the URI, so unreadable picks are dropped without notice.
				Bitmap bm = Utility.getBitmapFromUri(mContext, uri, 14400);
				if (bm != null) {
					mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bm));
					mAdapterPhoto.notifyDataSetChanged();
				}
			}
		}
			break;
		// Whatever the result code, returning from the result screen closes this one.
		case REQUEST_SHARE_THEME:
			finish();
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid position equals the index in mListCategory, because CategoryAdapter maps
		// positions straight to list indexes.
		mCurCategoryIndex = position;
		mGridCategory.setVisibility(View.GONE);
		updateSubject();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		return false;
	}

	private void initCategory() {

		// Insertion order fixes each category's index, so the first entry is the default
		// selection.
		mListCategory
				.add(new Category("扶贫建议", R.drawable.theme_submit_category_04));
		mListCategory
				.add(new Category("电站现状", R.drawable.theme_submit_category_01));
		mListCategory
				.add(new Category("扶贫投诉", R.drawable.theme_submit_category_02));
		mListCategory
				.add(new Category("扶贫效果", R.drawable.theme_submit_category_03));
		mListCategory
				.add(new Category("施工现场", R.drawable.theme_submit_category_00));
		mListCategory
				.add(new Category("村级式", R.drawable.theme_submit_category_05));
		mListCategory
				.add(new Category("户用式", R.drawable.theme_submit_category_06));
		mListCategory
				.add(new Category("集中式", R.drawable.theme_submit_category_07));
	}

	private void updateSubject() {
		String subject = "";
		// For example, with an empty address photo mode gives the nickname plus a fixed suffix;
		// with address A it inserts "在A" between them.
		if (mMenuId == 2) {
			if (mAddress.length() == 0)
				subject = gConfig.user.nickname + "发表了随手拍";
			else
				subject = gConfig.user.nickname + "在" + mAddress + "发表了随手拍";
		} else {
			Category category = mListCategory.get(mCurCategoryIndex);
			if (mAddress.length() == 0)
				subject = gConfig.user.nickname + "发表了" + category.name + "的内容";
			else
				subject = gConfig.user.nickname + "在" + mAddress + "发表了"
						+ category.name + "的内容";
		}
		// Overwrites any manual edit to the subject; it runs again on every category pick.
		mEditSubject.setText(subject);
	}

	private void buildTheme() {
		// A new Theme each time, so fields from an earlier submit are replaced.
		mTheme = new Theme();
		mTheme.forumId = 42;
		mTheme.subject = mEditSubject.getText().toString();
		mTheme.message = mEditMessage.getText().toString();
		mTheme.subtype = 0;
		mTheme.lbs = mAddress;
	}

	private void submitTheme() {
		// The dialog cannot be cancelled by the user; the worker dismisses it once the transport
		// call returns.
		final ProgressDialog dialog = ProgressDialog.show(mContext, null,
				"正在发布", false, false);
		if (mThread != null) {
			// Joining blocks the main thread until the earlier worker ends, so two submissions
			// never run together.
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mThread = new Thread() {
			@Override
			public void run() {
				for (Uri uri : mListPhotoUri) {
					ThemeAttach attach = new ThemeAttach();
					// Each photo is decoded again from its URI with a larger limit than the
					// thumbnails, then encoded and attached in list order.
					Bitmap bm = Utility.getBitmapFromUri(mContext, uri, 307200);
					String imgStr = Utility.bitmaptoBase64(bm);
					attach.data = imgStr;
					mTheme.attachList.add(attach);
				}
				// Blocking network call, kept off the main thread; its result goes to MyHandler
				// inside the message.
				BaseParserResult ret = Transport.getInstance().submitTheme(
						mTheme);
				dialog.dismiss();
				Message msg = new Message();
				msg.what = MSG_THEME_SUBMIT_DONE;
				msg.obj = ret;
				mHandler.sendMessage(msg);
			}
		};
		mThread.start();
	}

	class Category {
		/**
		 * Label and icon resource for a grid item; view records the row most recently inflated for
		 * it.
		 */
		String name;
		int drawable;
		View view;

		public Category(String name, int drawable) {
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
			// A new row is inflated on every call rather than reusing convertView; the holder is
			// stored as the row's tag.
			ViewHolder holder = new ViewHolder();
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.theme_submit_grid_item, null);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.iv_theme_submit_grid_item_img);
			TextView tv = (TextView) convertView
					.findViewById(R.id.tv_theme_submit_grid_item_name);
			holder.ivImage = iv;
			holder.tvName = tv;
			convertView.setTag(holder);

			Category category = mListCategory.get(position);
			holder.ivImage.setBackgroundResource(category.drawable);
			holder.tvName.setText(category.name);
			category.view = convertView;
			// Only the current index gets a selected icon and red text; every other row is reset
			// to black, because rows are rebuilt.
			if (position == mCurCategoryIndex) {
				holder.ivImage.setSelected(true);
				holder.tvName.setTextColor(Color.RED);
			} else {
				holder.ivImage.setSelected(false);
				holder.tvName.setTextColor(Color.BLACK);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView ivImage;
			TextView tvName;
		}
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_THEME_SUBMIT_DONE: {
				BaseParserResult ret = (BaseParserResult) msg.obj;
				// Success requires a non-negative code and a JSON body; anything else shows the
				// network-failure toast.
				if (ret.code >= 0 && ret.data != null) {
					JSONObject jObject = ret.data;
					// These defaults apply if the keys are missing, so an absent ErrCode counts as
					// failure with the generic message.
					int errCode = -1;
					String errMsg = "发布失败";
					try {
						errCode = jObject.getInt("ErrCode");
						errMsg = jObject.getString("ErrMsg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (errCode == 0) {
						Toast.makeText(mContext, "发布成功", Toast.LENGTH_SHORT)
								.show();
						try {
							// These are copied into mTheme before it is passed to
							// ThemeSubmitResult, and that screen's return then finishes this one
							// through REQUEST_SHARE_THEME.
							mTheme.point = jObject.getString("point");
							mTheme.themeId = jObject.getInt("themeId");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(mContext,
								ThemeSubmitResult.class);
						intent.putExtra("extra_theme_parcel", mTheme);
						startActivityForResult(intent, REQUEST_SHARE_THEME);
					} else
						Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT)
								.show();
				} else
					Toast.makeText(mContext, "网络异常，发布失败",
							Toast.LENGTH_SHORT).show();
			}
				break;
			}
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
			convertView = mContext.getLayoutInflater().inflate(
					R.layout.theme_submit_photo_item, null);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.iv_theme_submit_photo_item_img);
			Uri uri = mListPhotoUri.get(position);
			Bitmap bm = null;
			// Uses the cached bitmap unless the entry is absent or its soft reference was cleared;
			// in that case it decodes with the same limit as onActivityResult and caches a fresh
			// reference.
			if (mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> sr = mMapPhoto.get(uri);
				bm = sr.get();
			}
			if (bm == null) {
				bm = Utility.getBitmapFromUri(mContext, mListPhotoUri.get(position),
						14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bm));
			}
			iv.setImageBitmap(bm);
			return convertView;
		}
	}
}
