/*
 * Shows the current user's profile screen and lets the user change the avatar. On each resume a
 * worker thread fetches the user record from the server into the shared GlobalConfig user object,
 * then posts to a main-thread handler that copies those fields into the views. Taps on the profile
 * rows open other screens, most of them MyTheme or FriendsFansListActivity, with extras that pick
 * what to list. Tapping the avatar starts a chain of activity results: camera capture or gallery
 * pick, then the system crop action, then a background upload of the cropped bitmap as Base64.
 * After a successful upload the avatar view, the cached user data and the MainMenu profile adapter
 * are refreshed.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.FriendsFansListActivity;
import com.alritia.solareb.app.JifenRecord;
import com.alritia.solareb.app.MyInviteCode;
import com.alritia.solareb.app.MyTheme;
import com.alritia.solareb.app.PersonalEdit;
import com.alritia.solareb.app.SettingActivity;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Personal extends BaseFragment implements OnClickListener{

	private TextView mTvName,  mTvJifen;  //名字、金币
	//title,level,部分数量
	private TextView mTvLevelStatus,mTvLevel,mTvFollowCount,mTvFriendCount,mTvIssueCount,mTvStoreCount,
					mTvMutualCount,mTvRenling,mTvWuding,mTvProject,mTvComment,mTvGongqiu;
	
	/**
	 * Avatar view and the VIP badge; the badge is only made visible by updatePersonal when the
	 * user's vip flag is "true".
	 */
	private ImageView mIvFingure,mivFingureVip;
	/**
	 * Set from getActivity() in onCreateView and used by worker threads for dialogs, intents and
	 * runOnUiThread, so those threads rely on the fragment having been attached first.
	 */
	private Activity mContext = null;
	/**
	 * Created with the no-argument Handler constructor during field initialisation, so it is bound
	 * to the looper of the thread that constructs the fragment; handleMessage, and thus
	 * updatePersonal, run on that thread.
	 */
	private MyHandler mHandler = new MyHandler();
	/**
	 * Captured once when the fragment is constructed; fetchUserInfo fills this same object in
	 * place, and updatePersonal reads from it.
	 */
	private User gUser = GlobalConfig.getInstance().user;
	/**
	 * File URI the camera writes into, kept so the REQUEST_TAKE_PHOTO result can hand it to the
	 * crop step.
	 */
	private Uri mPhotoUri = null;
	
	/**
	 * Message codes for mHandler; both end in updatePersonal.
	 */
	private final int MSG_UPDATE_PERSONAL = 1;
	private final int MSG_FINISH_FETCH = 2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they are a separate
	 * namespace from the message codes, so sharing the values 1 and 2 does not clash.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_CROP_PHOTO = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mContext = getActivity();
		// Restores the camera target saved in onSaveInstanceState, so a capture still finds its
		// file if the fragment was recreated while the camera app was in front.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("personal_photo_uri");
		}
		// Inflated without a parent, so the root's XML layout parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.personal, null);
		
		// 初始化各控件
		view.findViewById(R.id.tv_personal_yunbi_detail).setOnClickListener(this);
		view.findViewById(R.id.ll_person_info_modify).setOnClickListener(this);
		view.findViewById(R.id.btn_personal_setting).setOnClickListener(this);
		view.findViewById(R.id.rl_person_renling).setOnClickListener(this);
		view.findViewById(R.id.rl_person_wuding).setOnClickListener(this);
		view.findViewById(R.id.rl_person_xiangmu).setOnClickListener(this);
		view.findViewById(R.id.rl_person_gongqiu).setOnClickListener(this);
		view.findViewById(R.id.rl_person_fabu).setOnClickListener(this);
		view.findViewById(R.id.rl_person_pinglun).setOnClickListener(this);
		view.findViewById(R.id.rl_person_collection).setOnClickListener(this);
		view.findViewById(R.id.rl_person_haoyou).setOnClickListener(this);
		view.findViewById(R.id.rl_person_fensi).setOnClickListener(this);
		view.findViewById(R.id.rl_person_guanzhu).setOnClickListener(this);
		view.findViewById(R.id.rl_person_invitecode).setOnClickListener(this);
		
		mivFingureVip = (ImageView) view.findViewById(R.id.iv_personal_info_iconvip);
		mIvFingure = (ImageView) view.findViewById(R.id.iv_personal_info_figure);
		mIvFingure.setOnClickListener(this);
		mTvName = (TextView) view.findViewById(R.id.tv_personal_info_name);
		mTvJifen = (TextView) view.findViewById(R.id.tv_personal_info_jifen);
		
		mTvLevelStatus = (TextView) view.findViewById(R.id.iv_person_level_status);
		mTvLevel = (TextView) view.findViewById(R.id.iv_person_level);
		
		mTvFollowCount = (TextView) view.findViewById(R.id.tv_fensi_num);
		mTvFriendCount = (TextView) view.findViewById(R.id.tv_guanzhu_num);
		mTvIssueCount = (TextView) view.findViewById(R.id.tv_fabu_num);
		mTvStoreCount = (TextView) view.findViewById(R.id.tv_collection_num);
		mTvMutualCount = (TextView) view.findViewById(R.id.tv_haoyou_num);
		mTvRenling = (TextView) view.findViewById(R.id.tv_renling_num);
		mTvWuding = (TextView) view.findViewById(R.id.tv_wuding_num);
		mTvProject = (TextView) view.findViewById(R.id.tv_xiangmu_num);
		mTvComment = (TextView) view.findViewById(R.id.tv_pinglun_num);
		mTvGongqiu = (TextView) view.findViewById(R.id.tv_require_num);
		// user figure.
        mIvFingure.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreateView; without it a recreated fragment would pass a
		// null URI to the crop step.
		outState.putParcelable("personal_photo_uri", mPhotoUri);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//启动线程从网络读取个人信息.
		new Thread() {
			@Override
			public void run() {
				fetchUserInfo();
				mHandler.sendEmptyMessage(MSG_FINISH_FETCH);
			};
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_personal_setting:
			// The whole switch body is one block, so this declaration of intent stays in scope for
			// the later cases, and each of them assigns it before use.
			Intent intent = new Intent(mContext, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_personal_info_figure:
			showChangeFigureDialog();
			break;
		case R.id.ll_person_info_modify:{
			Intent intentEdit = new Intent(mContext, PersonalEdit.class);
			startActivity(intentEdit);
			}break;
		case R.id.tv_personal_yunbi_detail:{
			Intent intentJifen = new Intent(mContext, JifenRecord.class);
			startActivity(intentJifen);
			}break;
			//我的主题
		case R.id.rl_person_renling:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 69);
			startActivity(intent);
		}break;
		case R.id.rl_person_wuding:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 59);
			startActivity(intent);
		}break;
		case R.id.rl_person_xiangmu:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 49);
			startActivity(intent);
		}break;
		case R.id.rl_person_gongqiu:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 58);
			startActivity(intent);
		}break;
		case R.id.rl_person_fabu:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 42);
			startActivity(intent);
		}break;
		case R.id.rl_person_pinglun:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 1);
			intent.putExtra("forumId", 0);
			startActivity(intent);
		}break;
		case R.id.rl_person_collection:{
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 2);
			intent.putExtra("forumId", 0);
			startActivity(intent);
		}break;
		case R.id.rl_person_haoyou:{
			// Friends, fans and followed rows share one activity and differ only by friendStatus:
			// 2, 1 and 0.
			intent = new Intent(mContext, FriendsFansListActivity.class);
			intent.putExtra("friendStatus", 2);
			startActivity(intent);
		}break;
		case R.id.rl_person_fensi:{
			intent = new Intent(mContext, FriendsFansListActivity.class);
			intent.putExtra("friendStatus", 1);
			startActivity(intent);
		}break;
		case R.id.rl_person_guanzhu:{
			intent = new Intent(mContext, FriendsFansListActivity.class);
			intent.putExtra("friendStatus", 0);
			startActivity(intent);
		}break;
		case R.id.rl_person_invitecode:{
			Intent intentInviteCode = new Intent(mContext, MyInviteCode.class);
			startActivity(intentInviteCode);
		}break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera was told to write to the file behind mPhotoUri through EXTRA_OUTPUT, so the
		// saved URI is cropped rather than anything in data.
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
    		startPhotoZoom(mPhotoUri);
		}else if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
    		// A gallery pick returns the chosen image's URI in data; a null result is ignored.
    		if (data != null) {
                Uri uri = data.getData();
                startPhotoZoom(uri);
            }
		}else if(requestCode == REQUEST_CROP_PHOTO && resultCode == Activity.RESULT_OK){
    		// Because the crop request set return-data to true, the cropped bitmap comes back in
    		// the result extras under "data".
    		if (data != null) {
                Bundle extras = data.getExtras(); // 得到图片的全部信息
                final Bitmap photo = extras.getParcelable("data");
                // The bitmap is Base64-encoded on the main thread before the upload thread starts,
                // and the same string is reused as the cached figure data.
                final String strPhoto = Utility.bitmaptoBase64(photo);
                final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
                new Thread(){
                	public void run() {
                		// Blocking network upload, kept off the main thread; the progress dialog
                		// is dismissed whether the call succeeds or fails.
                		final BaseParserResult res = Transport.getInstance().changeUserFigure(strPhoto);
                		dialog.dismiss();
                		// A negative code is a transport or parser failure; otherwise the server's
                		// own result is read from ErrCode, where 0 means success.
                		if (res.code < 0) {
                        	showToast("发生错误：" +res.message);
                		} else {
                			try {
                                JSONObject jObject = res.data;
                                int errCode = jObject.getInt("ErrCode");
                    			String errMsg = jObject.getString("ErrMsg");
                                if (errCode != 0) {
                                	showToast("发生错误："+errCode+", "+errMsg);
                                } else {
                                	showToast("保存成功");
                                	// View changes must run on the main thread, hence the post
                                	// from this worker thread.
                                	mContext.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
		                                    mIvFingure.setImageBitmap(photo);
										}
									});
                                	// Updating the cached figure lets updatePersonal and the
                                	// profile adapter show the new picture without fetching it
                                	// again.
                                	gUser.figureData = strPhoto;
                                	
                                	mContext.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											MainMenu.mProfileAdapter.notifyDataSetChanged();
										}
									});
                                }
                			} catch (Exception e) {
                				// Covers a missing ErrCode, ErrMsg or data object in the response,
                				// which the JSON accessors report by throwing.
                				showToast("发生错误："+e.getMessage());
                                e.printStackTrace();
                        	}
                		}
                	};
                }.start();
            }
		}else {
			// Cancelled results and unknown request codes fall through to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//截图
	private void startPhotoZoom(Uri uri) {
        // The crop request asks for a 1:1 selection scaled to 350 by 350 pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 350);// 输出图片大小
        intent.putExtra("outputY", 350);
        // Makes the crop activity return the bitmap itself in the result intent, which the
        // REQUEST_CROP_PHOTO branch relies on.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }
	
	//修改个人头像
	private void showChangeFigureDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View view = mContext.getLayoutInflater().inflate(R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button) view.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button) view.findViewById(R.id.btn_personal_pick_photo);
		Button btnCancle = (Button) view.findViewById(R.id.btn_personal_photo_cancle);
		btnTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh cache file per capture; its URI is stored in mPhotoUri before the camera
				// starts, so onActivityResult can find it.
				File file = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			}
		});
		btnPickPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks from external image storage; the chosen URI is then cropped.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
			}
		});
		btnCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setView(view);
		// The dialog is placed at the bottom of the screen at full width, with its height fitting
		// the three buttons.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
	
	//更新个人信息
	private void updatePersonal(){
		// Decodes the Base64 avatar that fetchUserInfo or the crop upload stored in gUser.
		Bitmap bitmap = Utility.base64toBitmap(gUser.figureData);
		mIvFingure.setImageBitmap(bitmap);
	
		// The vip string is "true" or "false", as mapped by fetchUserInfo from the server's "1".
		if (GlobalConfig.getInstance().user.vip.equalsIgnoreCase("true")) {
			mivFingureVip.setVisibility(View.VISIBLE);
		}
		mTvName.setText(gUser.nickname);
		mTvJifen.setText(gUser.pointtotal);
		
    	// Refreshes the side-menu profile list so it picks up the same gUser data; this runs on
    	// the handler's thread.
    	MainMenu.mProfileAdapter.notifyDataSetChanged();

    	// A count of "0" leaves the view's existing text untouched, so zero counts show whatever
    	// the layout or an earlier update put there.
    	if ( !gUser.followCount.equals("0") )
    		mTvFollowCount.setText(gUser.followCount);
    	if ( !gUser.friendCount.equals("0") )
    		mTvFriendCount.setText(gUser.friendCount);
    	if ( !gUser.issuerCount.equals("0") )
    		mTvIssueCount.setText(gUser.issuerCount);
    	if ( !gUser.storeCount.equals("0") )
    		mTvStoreCount.setText(gUser.storeCount);
    	if ( !gUser.mutualCount.equals("0") )
    		mTvMutualCount.setText(gUser.mutualCount);
    	if ( !gUser.powerStationCount.equals("0") )
    		mTvRenling.setText(gUser.powerStationCount);
    	if ( !gUser.roofCount.equals("0") )
    		mTvWuding.setText(gUser.roofCount);
       	if ( !gUser.projectCount.equals("0") )
    		mTvProject.setText(gUser.projectCount);
       	if ( !gUser.commentCount.equals("0") )
    		mTvComment.setText(gUser.commentCount);
       	if ( !gUser.demandCount.equals("0") )
    		mTvGongqiu.setText(gUser.demandCount);
       	// Experience and level are always written, including zero values.
       	mTvLevelStatus.setText(gUser.experience);
       	mTvLevel.setText(gUser.level);
	}
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Both message codes lead to the same refresh.
			switch (msg.what) {
			case MSG_UPDATE_PERSONAL:
            	updatePersonal();
				break;
			case MSG_FINISH_FETCH:
            	updatePersonal();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	//显示一个toast.
    private void showToast(final String toast){
    	// Called from worker threads, so the toast is posted to the activity's main thread.
    	mContext.runOnUiThread(new Runnable() {
            public void run(){
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //获取用户信息
    private boolean fetchUserInfo(){
    	// Becomes true only after every field below has been read without error.
    	boolean ret = false;
    	User user = gUser;
    	// Blocking network call, so this method must run off the main thread, as onResume
    	// arranges.
    	BaseParserResult res = Transport.getInstance().getUserInfo();
		if (res.code < 0) {
        	showToast("发生错误：" +res.message);
		} else {
			try {
           		JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
    			String errMsg = jObject.getString("ErrMsg");
                if (errCode != 0) {
                	showToast("发生错误："+errCode+", "+errMsg);
                } else {
                	// Fields are written into the shared user one by one; if a later key is
                	// missing, the exception leaves the earlier fields updated and ret false.
                	JSONObject jItem = jObject.getJSONObject("item");
                	user.birthday = jItem.getString("birthday");
                	// Only the first bound platform is kept; if the list is empty, the previous
                	// platform fields stay as they were.
                	JSONArray jArrBindPlat = jItem.getJSONArray("BindingPlatList");
                	if (jArrBindPlat.length() > 0) {
                		user.platFlag = jArrBindPlat.getJSONObject(0).getString("platFlag");
                		user.platNickname = jArrBindPlat.getJSONObject(0).getString("nickName");
                	}
                	user.nickname = jItem.getString("nickname");
                	user.friendCount = jItem.getString("friendCount");
                	user.address = jItem.getString("lastAddress");
                	user.height = jItem.getString("height");
                	user.levelProgress = jItem.getString("levelProgress");
                	user.level = jItem.getString("level");
                	user.figure = jItem.getString("figure");
                	// A second network request downloads the avatar, which is cached as Base64 for
                	// updatePersonal.
                	Bitmap bitmap = Utility.getHttpBitmap(user.figure); 
                	user.figureData = Utility.bitmaptoBase64(bitmap);
                	user.pointtotal = jItem.getString("pointTotal");
                	user.address = jItem.getString("address");
                	user.email = jItem.getString("email");
                	user.company = jItem.getString("company");
                	user.userId = jItem.getString("userId");
                	user.phone = jItem.getString("phoneId");
                	user.gender = jItem.getString("gender");
                	// Maps the server's "1" to "true" and any other value to "false", the form
                	// that updatePersonal checks.
                	user.vip = jItem.getString("vip").equals("1")?"true":"false";
                	user.issuerCount = jItem.getString("issueCount");
                	user.experience = jItem.getString("experience");
                	user.followCount = jItem.getString("followerCount");
                	user.storeCount = jItem.getString("storeCount");
                	user.mutualCount = jItem.getString("mutualCount");
                	user.projectCount = jItem.getString("projectCount");
                	user.demandCount = jItem.getString("demandCount");
                	user.roofCount = jItem.getString("roofCount");
                	user.powerStationCount = jItem.getString("powerStationCount");
                	user.commentCount = jItem.getString("commentCount");
                	ret = true;
                }
			} catch (Exception e) {
				showToast("发生错误："+e.getMessage());
                e.printStackTrace();
        	}
		}
    	return ret;
    }
	
}
