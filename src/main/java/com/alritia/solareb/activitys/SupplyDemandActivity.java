/*
 * Collects a supply or want-to-buy post. Two tabs set a numeric category, a dialog grid picks a
 * product type, and three text fields must be filled. Up to three photos can come from the camera
 * or the gallery. Results arrive in onActivityResult and feed a URI list plus a soft-reference
 * bitmap cache, which the attachment grid reads. On submit, a background thread decodes each
 * listed photo again, base64-encodes it into the shared Require, sends it through Transport and
 * reports the JSON reply in a toast, closing the screen on success.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Require;
import com.alritia.solareb.bean.SupplyDemand;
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

public class SupplyDemandActivity extends Activity implements View.OnClickListener{
	/**
	 * The activity itself, used as the Context and layout inflater by the adapters, the dialog and
	 * the upload thread.
	 */
	private Activity mContext = this;
	private TextView mTvTab01, mTvTab02;
	private TextView mTvSupplyType;
	private EditText mEditTitle, mEditBrand, mEditContent;
	private GridView mGridAttach;
	/**
	 * File URI the camera writes to. It is saved in onSaveInstanceState and restored in onCreate,
	 * so a result that arrives after the activity was recreated still finds the photo.
	 */
	private Uri mPhotoUri;
	/**
	 * One request object reused for every submit; the upload thread clears its attachList before
	 * refilling it.
	 */
	private Require mRequire = new Require();
	/**
	 * Starts at 12, so the supply tab counts as selected until the want-to-buy tab is tapped.
	 * submitRequire sends this value as the category string.
	 */
	private int supplyType = 12; //供应 12, 求购 13
	/**
	 * Stays -1 until a type is tapped, and submitRequire refuses to send while it is -1. The
	 * dialog sets it to grid position plus one, so the first type gives 1 and the twelfth gives
	 * 12. Only the type's displayed name is sent, as subtype.
	 */
	private int typeSupply = -1; //供应类型
	
	/**
	 * The twelve product types; the list index equals the grid position in the type dialog.
	 */
	private ArrayList<SupplyDemand> listType;
	
	private AttachAdapter mAdapterAttach = new AttachAdapter();
	/**
	 * Ordered attachments shared by the preview grid and the upload loop. The take and pick
	 * buttons refuse to launch once it holds 3.
	 */
	private List<Uri> mListPhotoUri = new ArrayList<Uri>();
	/**
	 * Preview bitmaps held softly, so the system may reclaim them under memory pressure;
	 * AttachAdapter decodes again on a miss.
	 */
	private Map<Uri, SoftReference<Bitmap>> mMapPhoto = new HashMap<Uri, SoftReference<Bitmap>>();
	
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		}
		
		setContentView(R.layout.activity_supply_demand);
		
		// Built before any click can open the type dialog, which indexes this list.
		this.listType=initTypes();
		
		initView();
	}
	
	private void initView() {
		findViewById(R.id.btn_showMenu).setOnClickListener(this);
		findViewById(R.id.btn_require_submit).setOnClickListener(this);
		mTvTab01 = (TextView) findViewById(R.id.supply_tab01_tv);
		mTvTab02 = (TextView) findViewById(R.id.supply_tab02_tv);
		mTvTab01.setOnClickListener(this);
		mTvTab02.setOnClickListener(this);
		
		findViewById(R.id.rl_require_submit_type).setOnClickListener(this);
		mTvSupplyType = (TextView) findViewById(R.id.tv_supply_type);
		
		mEditTitle = (EditText) findViewById(R.id.edit_require_submit_title);
		mEditBrand = (EditText) findViewById(R.id.edit_require_submit_brand);
		mEditContent = (EditText) findViewById(R.id.edit_require_submit_content);
		
		findViewById(R.id.container_dianzhan_new_take_photo).setOnClickListener(this);
		findViewById(R.id.container_dianzhan_new_pick_photo).setOnClickListener(this);
		mGridAttach = (GridView) findViewById(R.id.grid_supply_demand_attach);
		mGridAttach.setAdapter(mAdapterAttach);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes share one path; only the URI source differs. The gallery returns it
		// in data, while the camera wrote to mPhotoUri because that was passed as EXTRA_OUTPUT.
		switch(requestCode){
			case REQUEST_PICK_PHOTO:
			case REQUEST_TAKE_PHOTO: {
				Uri uri = null;
				if(requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK){
					uri = data.getData();
				}else if(requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK){
					uri = mPhotoUri;
				}
				
				// A cancelled result leaves the attachment list unchanged.
				if(uri == null) break;
				
				// The photo is kept only if it decodes; a failed decode drops it without a
				// message.
				Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 480 * 30);
				if(bitmap != null){
					mListPhotoUri.add(uri);
					mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
					mAdapterAttach.notifyDataSetChanged();
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_showMenu:
			finish();
			break;
		case R.id.btn_require_submit:
			submitRequire();
			break;
		case R.id.supply_tab01_tv: //求购
			mTvTab01.setBackgroundResource(R.drawable.tab_left_clicked);
			mTvTab02.setBackgroundResource(R.drawable.tab_right_normal);
			mTvTab01.setTextColor(getResources().getColor(R.color.white));
			mTvTab02.setTextColor(getResources().getColor(R.color.color_278000));
			supplyType = 13; 
			
			break;
		case R.id.supply_tab02_tv: //供应
			mTvTab01.setBackgroundResource(R.drawable.tab_left_normal);
			mTvTab02.setBackgroundResource(R.drawable.tab_right_clicked);
			mTvTab01.setTextColor(getResources().getColor(R.color.color_278000));
			mTvTab02.setTextColor(getResources().getColor(R.color.white));
			supplyType = 12;
			break;
		case R.id.rl_require_submit_type:
			showTypeSelectDialog();
			break;
		case R.id.container_dianzhan_new_take_photo: {
			// With 3 photos already listed this shows a toast and launches nothing; with 2 the
			// capture proceeds.
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}
			
			// Each capture gets a new cache file, and mPhotoUri is overwritten, so only the latest
			// capture is tracked.
			File file = Utility.genPhotoCacheFile();
			mPhotoUri = Uri.fromFile(file);
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mPhotoUri);
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		}
		break;
		case R.id.container_dianzhan_new_pick_photo: {
			if (mListPhotoUri.size() >= 3) {
				Utility.showToast(mContext, "一次最多添加3张图片");
				break;
			}

			// Opens the gallery restricted to images in external storage.
			Intent pickPhoto = new Intent(Intent.ACTION_PICK, null);
			pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(pickPhoto, REQUEST_PICK_PHOTO);
		}
		break;
		}
	}
	
	private void submitRequire() {
		// Checks run in order: title, brand, content, then type. The first one missing shows its
		// toast, and nothing is sent.
		String subject = mEditTitle.getText().toString().trim();
		String brand = mEditBrand.getText().toString().trim();
		String message = mEditContent.getText().toString().trim();
		
		if(subject.trim().length() == 0){ 
			Utility.showToast(mContext, "请填写标题");
		}else if(brand.trim().length() == 0){
			Utility.showToast(mContext, "请填写厂商或品牌");
		}else if(message.trim().length() == 0){
			Utility.showToast(mContext, "请填写内容");
		}else if(typeSupply == -1){
			Utility.showToast(mContext, "请选择供求类型");
		}else{
			// Category is the tab value as text, "12" for supply or "13" for want-to-buy.
			mRequire.category = new StringBuilder(String.valueOf(supplyType)).toString();
			mRequire.subject = subject;
			mRequire.company = brand;
			mRequire.message = message;
			// Subtype is the type name shown in the label, filled in by the dialog.
			mRequire.subtype=mTvSupplyType.getText().toString().trim();

			// Not cancelable, so the form cannot be edited or resubmitted while the thread runs;
			// it is dismissed once Transport returns.
			final ProgressDialog dialog = ProgressDialog.show(mContext, null, "正在发布", false, false);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Decodes each photo again with a different bound than the previews and
					// base64-encodes it, so the attachments follow mListPhotoUri in order.
					mRequire.attachList.clear();
					for(Uri uri : mListPhotoUri){
						ThemeAttach attach = new ThemeAttach();
						Bitmap bitmap = Utility.getBitmapFromUri(mContext, uri, 480 * 640);
						String base64Bitmap = Utility.bitmaptoBase64(bitmap);
						attach.data = base64Bitmap;
						mRequire.attachList.add(attach);
					}
					
					// Blocking call, which is why it runs off the UI thread.
					BaseParserResult res = Transport.getInstance().submitRequire(mRequire);
					dialog.dismiss();
					// A negative code is a transport-level failure and shows its message.
					// Otherwise the JSON reply is read: ErrCode 0 shows the awarded point and
					// finishes the activity, and a nonzero ErrCode shows the code and ErrMsg. A
					// missing key throws a JSONException, which the catch below turns into a
					// toast.
					if(res.code < 0){
						Utility.showToast(mContext, "发生错误：" + res.message);
					}else{
						try{
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");

							if(errCode != 0){
								Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
							}else{
								String point = jObject.getString("point");
								Utility.showToast(mContext, "发布成功, 云币 +" + point);
								finish();
							}
						}catch(Exception e){
							Utility.showToast(mContext, "发布异常：" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			};
			thread.start();
		}
	}

	private  Dialog showTypeSelectDialog(){
		// Touching outside does not close it; picking a type dismisses it.
		final Dialog dialog=new Dialog(mContext,R.style.MyTypeDialog);
		View view=mContext.getLayoutInflater().inflate(R.layout.supply_demand_types, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
		// Applied after show(), these attributes stretch the dialog window to full width and size
		// its height to the content.
		android.view.WindowManager.LayoutParams p= dialog.getWindow().getAttributes();
		p.width=WindowManager.LayoutParams.MATCH_PARENT;
		p.height=WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(p);
		
		GridView gridType=(GridView) view.findViewById(R.id.grid_supply_demand);
		TypeAdapter typeAdapter=new TypeAdapter();
		gridType.setAdapter(typeAdapter);
		
		gridType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// Tapping position 2 sets typeSupply to 3 and the label to the third type's name,
				// which later becomes the subtype.
				typeSupply = position+1;
				mTvSupplyType.setText(listType.get(position).resources_name);
			}
		});
		
		return dialog;
	}
	/**
	 * Renders listType as icon-and-name cells in the dialog grid.
	 */
	class TypeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listType.size();
		}

		@Override
		public Object getItem(int position) {
			return listType.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call rather than reusing convertView.
			View view = mContext.getLayoutInflater().inflate(R.layout.item_demand_supply_type, null);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_type_icon);
			TextView ivName=(TextView) view.findViewById(R.id.tv_type_name);
			SupplyDemand itemDemand= listType.get(position);
			ivImage.setBackgroundResource(itemDemand.resources_id);
			ivName.setText(itemDemand.resources_name);
			return view;
		}
		
	}
	
	/**
	 * The order here fixes each type's position, and so the typeSupply value picked in the dialog;
	 * the names become the sent subtype.
	 */
	private  ArrayList<SupplyDemand> initTypes() {
		ArrayList<SupplyDemand> list=new ArrayList<SupplyDemand>();
		list.add(new SupplyDemand(R.drawable.supply_type_00, "硅料"));
		list.add(new SupplyDemand(R.drawable.supply_type_01,"硅片"));
		list.add(new SupplyDemand(R.drawable.supply_type_02,"电池片"));
		list.add(new SupplyDemand(R.drawable.supply_type_03,"组件"));
		list.add(new SupplyDemand(R.drawable.supply_type_04,"逆变器 "));
		list.add(new SupplyDemand(R.drawable.supply_type_05,"支架"));
		list.add(new SupplyDemand(R.drawable.supply_type_06,"电缆"));
		list.add(new SupplyDemand(R.drawable.supply_type_07,"电站监控"));
		list.add(new SupplyDemand(R.drawable.supply_type_08,"电站运维"));
		list.add(new SupplyDemand(R.drawable.supply_type_09,"EPC总包"));
		list.add(new SupplyDemand(R.drawable.supply_type_10,"辅材"));
		list.add(new SupplyDemand(R.drawable.supply_type_11,"其它"));
		return list;
		
	}
	
	/**
	 * Shows one preview cell per listed photo, each with a delete button.
	 */
	class AttachAdapter extends BaseAdapter{
		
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
			// Inflates a new cell on every call and always shows the delete icon.
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_submit_photo_item, null);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img);
			ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_theme_submit_photo_item_img_del);
			ivDelete.setVisibility(View.VISIBLE);
			
			Uri uri = mListPhotoUri.get(position);
			Bitmap bitmap = null;
			if(mMapPhoto.containsKey(uri)){
				SoftReference<Bitmap> softReference = mMapPhoto.get(uri);
				bitmap = softReference.get();
			}
			
			// the cached bitmap may have been reclaimed, so decode it again
			if(bitmap == null){
				bitmap = Utility.getBitmapFromUri(mContext, mListPhotoUri.get(position), 480 * 30);
				mMapPhoto.put(uri, new SoftReference<Bitmap>(bitmap));
			}
			
			ivImage.setImageBitmap(bitmap);
			ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the photo by the position it was bound at, so it is neither shown
					// nor uploaded. The refresh rebinds every cell with its new position.
					mListPhotoUri.remove(position);
					notifyDataSetChanged();
				}
			});
			
			return view;
		}
	}
}
