/*
 * Builds and posts a forum thread from a form. The form has a category grid, a subject line built
 * from the user's nickname, optional address and chosen category, a message body, and up to three
 * photos taken with the camera or picked from the gallery. Photos are kept as a URI list plus a
 * map of soft-referenced thumbnails that the photo grid reloads when reclaimed. On submit,
 * buildTheme copies the form into a fresh Theme, and submitTheme Base64-encodes each photo on a
 * worker thread, sends the theme through Transport and posts the result to MyHandler, which opens
 * the result screen on success.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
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
import com.alritia.solareb.app.SlidingActivity;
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

public class ThemeSubmit extends MenuFragment 
									implements OnClickListener,
												OnItemClickListener,
												OnItemLongClickListener{
	/**
	 * Assigned in onActivityCreated and used by both adapters, the toasts and every bitmap load.
	 */
	private Activity 				mContext = null;
	/**
	 * The single submit worker; submitTheme interrupts and joins any previous one before starting
	 * a new one.
	 */
	private Thread					mThread = null;
	/**
	 * Replaced by buildTheme on every submit; the worker appends attachments to it, and the
	 * handler writes point and themeId into it before passing it to the result screen.
	 */
	private Theme 					mTheme = new Theme();
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment, which is where handleMessage runs.
	 */
	private MyHandler				mHandler = new MyHandler();
	private GlobalConfig   			gConfig = GlobalConfig.getInstance();
	
	
	// 广播分类列表
		private List<Category>	mListCategory = new ArrayList<Category>();
		private CategoryAdapter	mAdapterCategory = new CategoryAdapter();
		private GridView 		mGridCategory = null;
		/**
		 * Index into mListCategory; outside snapshot mode updateSubject reads the entry at this
		 * index, so it must stay within the list.
		 */
		private int				mCurCategoryIndex = 0;
		
		// 位置信息字符串，用于显示
		private String			mAddress = "";
		
		// 用于拍照的uri
		private Uri 					mPhotoUri;
		// 选中的照片
		private List<Uri>					mListPhotoUri = new ArrayList<Uri>();
		/**
		 * Soft references let the collector reclaim thumbnails under memory pressure;
		 * PhotoAdapter.getView reloads from the URI when a reference has been cleared.
		 */
		private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
		private GridView 				mGridPhoto = null;
		private PhotoAdapter			mAdapterPhoto = new PhotoAdapter();		
		
		// 正文、标题
		private EditText					mEditMessage;
		private EditText					mEditSubject;
		
	    // 请求码与消息标识符
		private final int REQUEST_TAKE_PHOTO = 1;
		private final int REQUEST_PICK_PHOTO = 2;
		private final int REQUEST_SHARE_THEME = 3;
		private final int MSG_THEME_SUBMIT_DONE = 1;
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// Restores the camera output URI saved in onSaveInstanceState; if the fragment is
		// recreated while the camera is open, a lost value would make onActivityResult add
		// nothing.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("theme_photo_uri");
		}
		View view = inflater.inflate(R.layout.theme_submit, null);
		
		
		mGridCategory = (GridView) view.findViewById(R.id.grid_theme_submit_category);
		mGridCategory.setOnItemLongClickListener(this);
		mGridCategory.setOnItemClickListener(this);
		mGridCategory.setAdapter(mAdapterCategory);
		
		mGridPhoto = (GridView) view.findViewById(R.id.grid_theme_submit_photo);
		mGridPhoto.setAdapter(mAdapterPhoto);
	
		
		view.findViewById(R.id.btn_theme_submit_pick_category).setOnClickListener(this);
		// Runs the pick_category branch of onClick once at setup, toggling the category grid from
		// its layout state.
		view.findViewById(R.id.btn_theme_submit_pick_category).performClick();
		
		view.findViewById(R.id.btn_theme_submit_take_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_theme_submit_pick_photo).setOnClickListener(this);
		view.findViewById(R.id.btn_theme_submit).setOnClickListener(this);	
		
		mEditSubject = (EditText) view.findViewById(R.id.edit_theme_submit_subject);
		mEditMessage = (EditText) view.findViewById(R.id.edit_theme_submit_message);
		mEditMessage.setOnClickListener(this);
		
		// Focusing the message box hides the category grid, as clicking it does in onClick.
		mEditMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					mGridCategory.setVisibility(View.GONE);
			}
		});
		
		// In mode 2 (snapshot posting) initCategory is skipped and the camera opens at once, so
		// mListCategory stays empty and updateSubject must take its branch that never indexes it.
		if (mMenuId == 2) {
			/* 发随手拍 */
			view.findViewById(R.id.btn_theme_submit_pick_category).setVisibility(View.GONE);
			view.findViewById(R.id.btn_theme_submit_take_photo).performClick();
		} else {
			initCategory();
		}
		// Must run after initCategory, because the category branch of updateSubject reads
		// mListCategory.get(mCurCategoryIndex).
		updateSubject();
		return view;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("theme_photo_uri", mPhotoUri);
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.btn_theme_submit_pick_category:
				if (mGridCategory.getVisibility() == View.VISIBLE) {
					mGridCategory.setVisibility(View.GONE);
				} else {
					mGridCategory.setVisibility(View.VISIBLE);
					mAdapterCategory.notifyDataSetChanged();
				}
				break;
			case R.id.btn_theme_submit_take_photo:
				// The three-photo limit counts only photos already accepted, so it is checked
				// before launching the camera or gallery.
				if (mListPhotoUri.size() >= 3) {
					Utility.showToast(mContext, "一次最多添加3张图片");
					break;
				}
				
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
				

				String folder = External.PATH_CACHE_ROOT; 
				File dir = new File(folder);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The name is the cache root followed directly by the current millisecond with no
				// separator added, so PATH_CACHE_ROOT must end with one for the file to land
				// inside the created folder.
				String fileName = folder + System.currentTimeMillis();
				File file = new File(fileName);
				// Up to five retries, 10 ms apart, to get a different timestamp when the name is
				// taken; after the fifth, the last name is used whether or not it exists.
				for (int i = 0; file.exists() && i < 5; i ++) {
					fileName = folder + System.currentTimeMillis();
					file = new File(fileName);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Kept in the field because onActivityResult reads the captured image from
				// mPhotoUri, not from the returned intent.
				mPhotoUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
				
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
				break;
			case R.id.btn_theme_submit_pick_photo:
				if (mListPhotoUri.size() >= 3) {
					Utility.showToast(mContext, "一次最多添加3张图片");
					break;
				}
				
				intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_PHOTO);
				break;

		// buildTheme must come first: the worker started by submitTheme adds attachments to the
		// Theme it creates.
		case R.id.btn_theme_submit:
			buildTheme();
			submitTheme();
			break;
			
		case R.id.edit_theme_submit_message:
			mGridCategory.setVisibility(View.GONE);
			break;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			/* 选取照片 */
			case REQUEST_TAKE_PHOTO:
			case REQUEST_PICK_PHOTO:
				Uri uri = null;
				// A cancelled or failed result leaves uri null, so nothing is added.
				if (requestCode == REQUEST_PICK_PHOTO &&
						resultCode == Activity.RESULT_OK) {
					
					uri = data.getData();
				} else if (requestCode == REQUEST_TAKE_PHOTO &&
						resultCode == Activity.RESULT_OK) {
					
					uri = mPhotoUri;
				}
				
				if(uri != null) {
					// A photo is accepted only if it decodes here; the same URI is decoded again
					// with a different size argument during submission.
					Bitmap bm = Utility.getBitmapFromUri(mContext, uri, 14400);
					
					if (bm != null) {
						mListPhotoUri.add(uri);
						mMapPhoto.put(uri, new SoftReference<Bitmap>(bm));
						mAdapterPhoto.notifyDataSetChanged();
					}
				}
				break;
				
				
			case REQUEST_SHARE_THEME:
				// Runs on return from the result screen, whatever its result code.
				SlidingActivity.showCenter(1);
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	// 选中一个分类，更新主题
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Changing category rebuilds the subject through setText, replacing any edits the user
		// made to it.
		mCurCategoryIndex = position;
		mGridCategory.setVisibility(View.GONE);
		
		updateSubject();
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		return false;
	}
	
	
	/**
	 * Label and icon for one grid entry; view holds the last row view CategoryAdapter built for
	 * it.
	 */
	class Category{
		String 		name;
		int			drawable;
		View		view;
		
		public Category(String _name, int _drawable) {
			name = _name;
			drawable = _drawable;
		}
	}
	
	// 照片适配器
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
			// Inflates a new row on every call rather than reusing convertView.
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_submit_photo_item, null);
			
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img);
			
			Uri uri = mListPhotoUri.get(position);
			Bitmap bm = null;
			if(mMapPhoto.containsKey(uri)) {
				SoftReference<Bitmap> r = mMapPhoto.get(uri);
				bm = r.get();
			}
			
			// Covers both a missing entry and a cleared reference; a null bitmap is stored too,
			// and since its get returns null the next call decodes again.
			if(bm == null) {
				bm = Utility.getBitmapFromUri(mContext, mListPhotoUri.get(position), 14400);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bm));
			}
			
			ivImage.setImageBitmap(bm);

			return view;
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
			ViewHolder holder = new ViewHolder();
			
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_submit_grid_item, null);
			
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_submit_grid_item_img);
			TextView tvName = (TextView) view.findViewById(R.id.tv_theme_submit_grid_item_name);
			
			holder.ivImage= ivImage;
			holder.tvName = tvName;
			view.setTag(holder);
			

			Category cate = mListCategory.get(position);
			holder.ivImage.setBackgroundResource(cate.drawable);
			holder.tvName.setText(cate.name);
			cate.view = view;
			
			
			// The selected entry gets the selected state on its icon and opaque red text; all
			// others are reset to unselected with black text.
			if(position == mCurCategoryIndex) {
				holder.ivImage.setSelected(true);
				holder.tvName.setTextColor(0xffff0000);
			}
			else {
				holder.ivImage.setSelected(false);
				holder.tvName.setTextColor(0xff000000);
			}
			return view;
		}
		
		
		class ViewHolder {
			ImageView ivImage;
			TextView tvName;
		}
	}
	
	
	/* 初始化类别 */
	private void initCategory() {
		// Insertion order defines the positions held in mCurCategoryIndex, so the default index 0
		// is the first entry; each call appends to the list without clearing it.
		mListCategory.add(new Category("随便说说", R.drawable.theme_submit_category_01));
		mListCategory.add(new Category("我看家庭光伏", R.drawable.theme_submit_category_02));
		mListCategory.add(new Category("兴趣与关注", R.drawable.theme_submit_category_03));
		mListCategory.add(new Category("项目评论", R.drawable.theme_submit_category_04));
		mListCategory.add(new Category("最新产品", R.drawable.theme_submit_category_05));
		mListCategory.add(new Category("观点与观点", R.drawable.theme_submit_category_00));
		mListCategory.add(new Category("光伏口碑", R.drawable.theme_submit_category_06));
		mListCategory.add(new Category("我看绿色家园", R.drawable.theme_submit_category_07));
	}
	
	/**
	 * With nickname N, no address and category 0, the subject becomes N + "发表了" + "随便说说" + "的内容";
	 * with an address A, "在" + A is inserted after N.
	 */
	private void updateSubject() {
		String subject = "";
		if (mMenuId == 2) {
			if(mAddress.length() == 0)
				// 发随手拍
				subject = GlobalConfig.user.nickname + "发表了随手拍";
			else
				subject = GlobalConfig.user.nickname + "在" + mAddress + "发表了随手拍";
		} else {
			Category cate = mListCategory.get(mCurCategoryIndex);
			if(mAddress.length() == 0)
				subject = GlobalConfig.user.nickname  + "发表了"
							+ cate.name
							+ "的内容";
			else
				subject = GlobalConfig.user.nickname + "在" + mAddress + "发表了"
						+ cate.name
						+ "的内容";				
		}
		mEditSubject.setText(subject);
	}
	
	/* 帖子内容打包 */
	private void buildTheme() {
		// A fresh Theme on each submit keeps attachments from an earlier attempt out of the new
		// post.
		mTheme = new Theme();

		mTheme.forumId = 42;
		mTheme.subject = mEditSubject.getText().toString();	// 标题
		mTheme.message = mEditMessage.getText().toString();	// 内容
		
		mTheme.subtype = 0;
		mTheme.lbs = mAddress;
	}
	
	private void submitTheme() {
		// Not cancelable, so it stays up until the worker dismisses it, blocking further taps on
		// the form.
		final ProgressDialog dialog =
				ProgressDialog.show(mContext,null, "正在发布", false,
						false);
		// An earlier worker is interrupted and then joined on the calling thread, which waits
		// until it finishes.
		if(mThread!= null) {
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mThread = new Thread() {
			public void run() {
				// 获取各个图片的base64,并放入theme中
				for(Uri uri : mListPhotoUri) {
					ThemeAttach ta = new ThemeAttach();
					// Photos are re-decoded from their URIs with a larger size argument than the
					// thumbnails, not taken from the thumbnail map.
					Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 307200);
					ta.data = Utility.bitmaptoBase64(bitmap);
					mTheme.attachList.add(ta);
				}
				
				BaseParserResult ret =
									Transport.
									getInstance().
										submitTheme(mTheme);
				// The dialog is dismissed here, before the result reaches the handler.
				dialog.dismiss();
				
				// The result goes to the handler so the toasts and the activity launch happen on
				// its looper thread.
				Message msg = new Message();
				msg.what = MSG_THEME_SUBMIT_DONE;
				msg.obj = ret;
				mHandler.sendMessage(msg);
			
			}
		};
	
		mThread.start();
	}
	
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_THEME_SUBMIT_DONE:
					BaseParserResult ret = (BaseParserResult)msg.obj;
					// A negative code or a missing JSON body is treated as a transport failure and
					// shown as a network error.
					if (ret.code < 0 || null == ret.data) {
						Toast.makeText(mContext, "网络异常，发布失败", Toast.LENGTH_SHORT).show();
						break;
					}
					
					JSONObject jObject = ret.data;
					// Defaults apply when parsing fails: without ErrCode, errCode stays -1 and the
					// default message is shown; with ErrCode but no ErrMsg, the default text is
					// kept.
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
						
						// 保存返回数据
						try {
							// Both reads share one try, so a missing point also leaves themeId
							// unread.
							mTheme.point = jObject.getString("point");
							mTheme.themeId = jObject.getInt("themeId");
						} catch (JSONException e) {
							e.printStackTrace();
						}
										
						// 跳转
						Intent intent = new Intent(mContext, ThemeSubmitResult.class);
						intent.putExtra("extra_theme_parcel", mTheme);
						// When this activity returns, the REQUEST_SHARE_THEME branch of
						// onActivityResult calls showCenter(1) again.
						startActivityForResult(intent, REQUEST_SHARE_THEME);
						SlidingActivity.showCenter(1);
						
					} else {
						Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();	
					}
					
					break;
				default:
					break;
			}
		}
		
		
	}
}
