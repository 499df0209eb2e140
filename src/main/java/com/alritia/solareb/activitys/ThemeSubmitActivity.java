/*
 * Builds a forum post from a category, a subject, a message and up to three photos, then submits
 * it on a background thread. initialView wires the grids and buttons, and category taps and the
 * mMenuId mode drive updateSubject, which fills the subject field. Photos come back through
 * onActivityResult and are kept as Uris with soft-referenced thumbnails that PhotoAdapter shows.
 * On submit, buildTheme copies the fields into mTheme, the worker in submitTheme encodes the
 * photos and calls Transport, and MyHandler handles the reply on the UI thread, opening the result
 * screen on success.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.app.ThemeSubmitResult;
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

public class ThemeSubmitActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener {

	private Activity mContext = this;
	/**
	 * Last submission worker; submitTheme interrupts and joins it before starting another.
	 */
	private Thread mThread = null;
	/**
	 * Replaced by buildTheme on each submit, then given attachments by the worker and point and
	 * themeId by the handler.
	 */
	private Theme mTheme = new Theme();

	/**
	 * Created in a field initializer on the UI thread, so messages sent from the worker are
	 * handled on that thread.
	 */
	private MyHandler mHandler = new MyHandler();
	// GlobalConfig
	private GlobalConfig gConfig = GlobalConfig.getInstance();

	// 专辑

	private List<Category> mListCategory = new ArrayList<Category>();
	private CategoryAdapter mAdapterCategory = new CategoryAdapter();
	private GridView mGridCategory = null;
	/**
	 * Index into mListCategory used by updateSubject and by CategoryAdapter to highlight the
	 * chosen item; starts at the first category.
	 */
	private int mCurCategoryIndex = 0;

	// 标题
	private EditText mEditSubject;
	/**
	 * While empty, updateSubject uses the wording without a place.
	 */
	private String mAddress = "";

	// 内容
	private EditText mEditMessage;

	// 图片
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Thumbnails keyed by Uri; soft references let the collector reclaim them, and PhotoAdapter
	 * decodes again when one is cleared.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	private GridView mGridPhoto = null;
	private PhotoAdapter mAdapterPhoto = new PhotoAdapter();
	/**
	 * Target file for a camera capture; it is saved in onSaveInstanceState so onActivityResult can
	 * still find the file if the activity is recreated while the camera runs.
	 */
	private Uri mPhotoUri;

	// 菜单选项
	private int mMenuId = 0;

	// common
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_SHARE_THEME = 3;

	private final int MSG_THEME_SUBMIT_DONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}

		setContentView(R.layout.activity_theme_submit);

		initialView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}

	private void initialView() {

		// A value of 2 selects the photo-first mode checked below and in updateSubject.
		mMenuId = getIntent().getIntExtra("mMenuId", 0);

		// 专辑
		mGridCategory = (GridView) findViewById(R.id.grid_theme_submit_category);
		mGridCategory.setOnItemLongClickListener(this);
		mGridCategory.setOnItemClickListener(this);
		mGridCategory.setAdapter(mAdapterCategory);

		// 图片
		mGridPhoto = (GridView) findViewById(R.id.grid_theme_submit_photo);
		mGridPhoto.setAdapter(mAdapterPhoto);

		// back
		findViewById(R.id.btn_back).setOnClickListener(this);

		// 选择专辑
		findViewById(R.id.btn_theme_submit_pick_category).setOnClickListener(
				this);
		// Runs the visibility toggle in onClick once, flipping the category grid from its layout
		// state.
		findViewById(R.id.btn_theme_submit_pick_category).performClick();

		// 选择图片
		findViewById(R.id.btn_theme_submit_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_theme_submit_pick_photo).setOnClickListener(this);

		// 提交按钮
		findViewById(R.id.btn_theme_submit).setOnClickListener(this);

		// 标题
		mEditSubject = (EditText) findViewById(R.id.edit_theme_submit_subject);

		// 正文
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

		// Mode 2 hides category picking and opens the camera at once, and mListCategory is never
		// filled, so updateSubject must take its mMenuId branch rather than index the empty list.
		if (mMenuId == 2) {
			findViewById(R.id.btn_theme_submit_pick_category).setVisibility(
					View.GONE);
			findViewById(R.id.btn_theme_submit_take_photo).performClick();
			mGridCategory.setVisibility(View.GONE);
		} else {
			initCategory();
		}

		// Must come after initCategory, since the non-photo branch reads
		// mListCategory.get(mCurCategoryIndex).
		updateSubject();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_theme_submit:
			// buildTheme runs first so the worker sends the text as it is at the moment of the
			// tap.
			buildTheme();
			submitTheme();
			break;
		case R.id.edit_theme_submit_message:
			mGridCategory.setVisibility(View.GONE);
			break;
		case R.id.btn_theme_submit_pick_photo:
			// The count covers only photos that decoded and were added, so cancelled or failed
			// picks do not use up a slot.
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}

			Intent pickPhoto = new Intent();
			pickPhoto.setAction(Intent.ACTION_PICK);
			pickPhoto.setType("image/*");
			startActivityForResult(pickPhoto, REQUEST_PICK_PHOTO);
			break;
		case R.id.btn_theme_submit_take_photo:
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String dirName = External.PATH_CACHE_ROOT;
			File dir = new File(dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The millisecond timestamp is appended directly to the directory string to form the
			// file path.
			String fileName = dirName + System.currentTimeMillis();
			File file = new File(fileName);

			// retry a few times to get a file name that doesn't exist yet
			int i = 0;
			// Up to five retries, sleeping 10 ms each so the timestamp moves on; if the name still
			// exists after that, it is used anyway.
			while (file.exists() && i < 5) {
				fileName = dirName + System.currentTimeMillis();
				file = new File(fileName);

				i++;

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			mPhotoUri = Uri.fromFile(file);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			break;
		case R.id.btn_theme_submit_pick_category:// 选择专辑

			if (mGridCategory.getVisibility() == View.VISIBLE) {
				mGridCategory.setVisibility(View.GONE);
			} else {
				mGridCategory.setVisibility(View.VISIBLE);
				mAdapterCategory.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
		case REQUEST_PICK_PHOTO:
			Uri uri = null;
			// Only RESULT_OK yields a Uri; a pick returns it in the Intent, while a capture was
			// written to mPhotoUri.
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
				uri = data.getData();
			} else if (requestCode == REQUEST_TAKE_PHOTO
					&& resultCode == RESULT_OK) {
				uri = mPhotoUri;
			}

			if (uri != null) {
				// Decoded with the same 14400 argument PhotoAdapter uses for thumbnails; the
				// upload decode uses 307200.
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri,
						14400);

				// A failed decode leaves the list, the map and the grid unchanged.
				if (bitmap != null) {
					mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
					mAdapterPhoto.notifyDataSetChanged();
				}

			}

			break;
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
		// For example, tapping position 3 makes the subject nickname + "发表了" + "项目评论" + "的内容" when
		// no address is set.
		mCurCategoryIndex = position;
		mGridCategory.setVisibility(View.GONE);
		updateSubject();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * List order sets the indices onClick and the adapter use, and index 0 is the default; the
	 * drawable numbers do not follow the positions.
	 */
	private void initCategory() {
		mListCategory.add(new Category("随便说说", R.drawable.theme_submit_category_01));
		mListCategory.add(new Category("我看家庭光伏", R.drawable.theme_submit_category_02));
		mListCategory.add(new Category("兴趣与关注", R.drawable.theme_submit_category_03));
		mListCategory.add(new Category("项目评论", R.drawable.theme_submit_category_04));
		mListCategory.add(new Category("最新产品", R.drawable.theme_submit_category_05));
		mListCategory.add(new Category("观点与观点", R.drawable.theme_submit_category_00));
		mListCategory.add(new Category("光伏口碑", R.drawable.theme_submit_category_06));
		mListCategory.add(new Category("我看绿色家园", R.drawable.theme_submit_category_07));
	}

	private void updateSubject() {

		String subject;

		// The subject is built from the nickname, the optional address and either the photo-mode
		// phrase or the chosen category name.
		if (mMenuId == 2) {
			if (mAddress.length() == 0) {
				subject =
						GlobalConfig.user.nickname + "发表了随手拍";
			} else {
				subject =
						GlobalConfig.user.nickname + "在" + mAddress + "发表了随手拍";
			}
		} else {
			Category category = mListCategory.get(mCurCategoryIndex);
			if (mAddress.length() == 0) {
				subject =
						GlobalConfig.user.nickname + "发表了" + category.name
								+ "的内容";
			} else {
				subject =
						GlobalConfig.user.nickname + "在" + mAddress + "发表了"
								+ category.name + "的内容";
			}
		}

		// Replaces whatever the user typed in the subject field.
		mEditSubject.setText(subject);
	}

	private void buildTheme() {
		mTheme = new Theme();
		// The same forumId and subtype are set on every post.
		mTheme.forumId = 42;
		mTheme.subject = mEditSubject.getText().toString();
		mTheme.message = mEditMessage.getText().toString();
		mTheme.subtype = 0;
		mTheme.lbs = mAddress;
	}

	private void submitTheme() {

		// Modal and not cancelable; the worker dismisses it once the transport call returns.
		final ProgressDialog dialog =
				ProgressDialog.show(mContext, null, "正在发布", false, false);

		// Stops an earlier worker before mTheme is shared again; join runs on the UI thread and
		// blocks it until that worker ends.
		if (mThread != null) {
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

				{
					Bitmap bitmap;
					// Each photo is decoded again with the larger argument, Base64-encoded and
					// appended to mTheme.attachList, reading mListPhotoUri from the worker thread.
					for (Uri uri : mListPhotoUri) {
						ThemeAttach attach = new ThemeAttach();
						bitmap =
								Utility.getBitmapFromUri(mContext, uri,
										307200);
						String base64Bitmap = Utility.bitmaptoBase64(bitmap);
						attach.data = base64Bitmap;
						mTheme.attachList.add(attach);
					}
				}

				// Blocking network call, which is why it runs off the UI thread.
				BaseParserResult ret =
						Transport.getInstance().submitTheme(mTheme);

				dialog.dismiss();

				// The result goes back through mHandler so toasts and navigation happen on the UI
				// thread.
				Message msg = new Message();
				msg.what = MSG_THEME_SUBMIT_DONE;
				msg.obj = ret;
				mHandler.sendMessage(msg);
			}
		};
		mThread.start();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_THEME_SUBMIT_DONE:
				BaseParserResult ret = (BaseParserResult) msg.obj;

				// A negative code or null data is treated as a network failure, and the JSON is
				// not read.
				if (ret.code < 0 || ret.data == null) {
					Toast.makeText(mContext, "网络异常，发布失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONObject jObject = ret.data;
					// These defaults stand if ErrCode is missing, which leads to the failure
					// toast; if only ErrMsg is missing, errCode is set and the default message
					// remains.
					int errCode = -1;
					String errMsg = "发布失败";
					try {
						errCode = jObject.getInt("ErrCode");
						errMsg = jObject.getString("ErrMsg");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (errCode == 0) {

						Toast.makeText(mContext, "发布成功", Toast.LENGTH_SHORT).show();

						try {
							// Read only on success; a missing key is logged and leaves that field
							// as it was.
							mTheme.point = jObject.getString("point");
							mTheme.themeId = jObject.getInt("themeId");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Intent intent =
								new Intent(mContext, ThemeSubmitResult.class);
						// The result screen receives mTheme, now holding the server's point and
						// themeId; this activity then finishes.
						intent.putExtra("extra_theme_parcel", mTheme);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT)
								.show();
					}

				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * The view field holds the last view the adapter inflated for this category.
	 */
	class Category {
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
			// Each call inflates a new item, ignoring convertView, and tags it with its holder.
			ViewHolder holder = new ViewHolder();
			View view =
					mContext.getLayoutInflater().inflate(
							R.layout.theme_submit_grid_item, null);
			ImageView ivImage =
					(ImageView) view
							.findViewById(R.id.iv_theme_submit_grid_item_img);
			TextView tvName =
					(TextView) view
							.findViewById(R.id.tv_theme_submit_grid_item_name);

			holder.ivImage = ivImage;
			holder.tvName = tvName;
			view.setTag(holder);

			Category category = mListCategory.get(position);
			holder.ivImage.setBackgroundResource(category.drawable);
			holder.tvName.setText(category.name);

			category.view = view;

			// The chosen category gets the selected image state and red text; every other one gets
			// black text.
			if (position == mCurCategoryIndex) {
				holder.ivImage.setSelected(true);
				holder.tvName.setTextColor(0xFFFF0000);
			} else {
				holder.ivImage.setSelected(false);
				holder.tvName.setTextColor(0xFF000000);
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
			View view =
					mContext.getLayoutInflater().inflate(
							R.layout.theme_submit_photo_item, null);
			ImageView ivImage =
					(ImageView) view
							.findViewById(R.id.iv_theme_submit_photo_item_img);
			Uri uri = mListPhotoUri.get(position);

			Bitmap bitmap = null;
			// Uses the cached bitmap if its soft reference still holds one; otherwise it decodes
			// the Uri again and caches the new bitmap.
			if (mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> softReference = mMapPhoto.get(uri);
				bitmap = softReference.get();
			}

			if (bitmap == null) {
				bitmap =
						Utility.getBitmapFromUri(mContext,
								mListPhotoUri.get(position),
								14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}

			ivImage.setImageBitmap(bitmap);

			return view;
		}

	}

}
