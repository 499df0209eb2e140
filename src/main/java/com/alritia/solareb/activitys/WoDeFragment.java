/*
 * Shows the signed-in user's profile page: avatar, nickname, VIP mark, point total and a row of
 * counters, plus entries that open other screens. Each time the fragment resumes, a background
 * thread reloads the profile from the server into the shared global User object, and then posts a
 * message to MyHandler, which repaints the views from that object. Changing the avatar is a chain
 * of activity results: the camera or gallery feeds a crop step, and the cropped bitmap is uploaded
 * as Base64. mPhotoUri carries the camera's output file between launching the camera and handling
 * its result.
 */
package com.alritia.solareb.activitys;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.FriendsActivity;
import com.alritia.solareb.app.FriendsFansListActivity;
import com.alritia.solareb.app.JifenRecord;
import com.alritia.solareb.app.MyTheme;
import com.alritia.solareb.app.PersonalEdit;
import com.alritia.solareb.app.SettingActivity;
import com.alritia.solareb.app.fragment.BaseFragment;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 以碎片形式加载，个人主界面
 * */
public class WoDeFragment  extends BaseFragment implements OnClickListener{

	/**
	 * Set in onCreateView and used for intents, dialogs and runOnUiThread, so the fragment's code
	 * relies on it being non-null once the view exists.
	 */
	private Activity mContext = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * messages sent from the fetch thread run handleMessage on that thread.
	 */
	private MyHandler mHandler = new MyHandler();
	private TextView mTvYunBiNo;
	private TextView mTvName;
	private ImageView mivFingureVip;
	private TextView mTvFollowCount;	//粉丝数
	private TextView mTvFriendCount;	//关注数
	private TextView mTvIssueCount;		//发布数
	private TextView mTvStoreCount;		//收藏数
	private TextView mTvMutualCount;	//好友数
	private TextView mTvRenling;		//认领数目
	private TextView mTvWuding;		//屋顶数目
	private TextView mTvProject;		//项目数目
	private TextView mTvComment;		//评论数目
	private TextView mTvGongqiu;		//供求数目
	private ImageView mIvFingure;
	private TextView mTvMessageNew;
	/**
	 * Taken once at construction and shared with GlobalConfig; fetchUserInfo writes into this same
	 * object in place, and updatePersonal reads it back.
	 */
	private User gUser = GlobalConfig.getInstance().user;
	/**
	 * Target file of the camera capture; the camera writes there, so onActivityResult needs this
	 * value to find the photo.
	 */
	private Uri mPhotoUri = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The activity can be recreated while the camera is in front, so the pending photo URI is
		// restored from the bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("wode_photo_uri");
		}
		View view = inflater.inflate(R.layout.personal_wode,null);
		mTvMessageNew = (TextView)view.findViewById(R.id.tv_message_new_coming);
		// The badge shows for any count other than null or "0": "3" shows it, while "0" or null
		// hides it.
		if (ApplicationX.messageCount!=null && !ApplicationX.messageCount.equals("0")) {
			mTvMessageNew.setVisibility(View.VISIBLE);
		} else {
			mTvMessageNew.setVisibility(View.GONE);
		}
		//消息
		view.findViewById(R.id.rl_setting_message).setOnClickListener(this);
		
		//云币
		mTvYunBiNo = (TextView)view.findViewById(R.id.tv_setting_yunbi_no);
		
		//人名
		view.findViewById(R.id.rl_personal_info_edit).setOnClickListener(this);
		mTvName = (TextView)view.findViewById(R.id.tv_personal_info_nickname);
		
		mivFingureVip = (ImageView)view.findViewById(R.id.iv_personal_info_iconvip);
		//二维码
		view.findViewById(R.id.iv_personal_2share).setOnClickListener(this);
		
		//云币,云友
		view.findViewById(R.id.rl_setting_yunbi).setOnClickListener(this);
		view.findViewById(R.id.rl_setting_yunyou).setOnClickListener(this);
		
		//设置
		view.findViewById(R.id.btn_personal_setting).setOnClickListener(this);
		
		//我的各栏目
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
		view.findViewById(R.id.rl_person_invitecode).setOnClickListener(this);//邀请码
		//头像
		mIvFingure = (ImageView)view.findViewById(R.id.iv_personal_info_figure);
		// The avatar opens the camera/gallery picker rather than the profile editor.
		mIvFingure.setOnClickListener(this);
		
		//各项数目
		mTvFollowCount = (TextView)view.findViewById(R.id.tv_fensi_num);
		mTvFriendCount = (TextView)view.findViewById(R.id.tv_guanzhu_num);
		mTvIssueCount = (TextView)view.findViewById(R.id.tv_fabu_num);
		mTvStoreCount = (TextView)view.findViewById(R.id.tv_collection_num);
		mTvMutualCount = (TextView)view.findViewById(R.id.tv_haoyou_num);
		mTvRenling = (TextView)view.findViewById(R.id.tv_renling_num);
		mTvWuding = (TextView)view.findViewById(R.id.tv_wuding_num);
		mTvProject = (TextView)view.findViewById(R.id.tv_xiangmu_num);
		mTvComment = (TextView)view.findViewById(R.id.tv_pinglun_num);
		mTvGongqiu = (TextView)view.findViewById(R.id.tv_require_num);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreateView under the same key.
		outState.putParcelable("wode_photo_uri", mPhotoUri);
	}

	@Override
	public void onResume() { 
		super.onResume();
		// The network call runs off the UI thread; MSG_FINISH_FETCH is sent whether or not
		// fetchUserInfo succeeded, so the views are repainted from whatever gUser holds.
		new Thread() { 
			@Override
			public void run() { 
				fetchUserInfo();
				mHandler.sendEmptyMessage(MSG_FINISH_FETCH);
			}
		}.start();
	}	
	
	@Override
	public void onClick(View v) { 
		// One Intent variable, declared in the first case, is reused by every later case of the
		// switch.
		switch (v.getId()) {
		case R.id.btn_personal_setting:
			Intent intent = new Intent(mContext, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_personal_info_figure:
			showChangeFigureDialog();
			break;
		case R.id.rl_personal_info_edit:
			 intent = new Intent(mContext, PersonalEdit.class);
			startActivity(intent);
			break;
			
		case R.id.iv_personal_2share:
			intent = new Intent(mContext, QrCodeShareActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_setting_message:
			// Hides the badge locally as soon as the message list is opened;
			// ApplicationX.messageCount itself is not changed here.
			mTvMessageNew.setVisibility(View.GONE);
			intent = new Intent(mContext, MessageListActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_setting_yunyou:
			intent = new Intent(mContext, FriendsActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_setting_yunbi:
			intent = new Intent(mContext, JifenRecord.class);
			startActivity(intent);
			break;
		case R.id.rl_person_invitecode:
			intent = new Intent(mContext,CommonWebActivity.class);
			intent.putExtra("url", "http://buy.shop.example/users/login");
			startActivity(intent);
			break;
		
		//我的帖子
		case R.id.rl_person_renling:
			// Each of these rows opens MyTheme with type 0 and its own forumId; the comment and
			// collection rows below use types 1 and 2 with forumId 0.
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 69);
			startActivity(intent);
			break;
		case R.id.rl_person_wuding:
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 59);
			startActivity(intent);
			break;
		case R.id.rl_person_xiangmu:
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 49);
			startActivity(intent);
			break;
		case R.id.rl_person_gongqiu:
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 58);
			startActivity(intent);
			break;
		case R.id.rl_person_fabu:
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 0);
			intent.putExtra("forumId", 42);
			startActivity(intent);
			break;
		case R.id.rl_person_pinglun:
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 1);
			intent.putExtra("forumId", 0);
			startActivity(intent);
			break;
		case R.id.rl_person_collection:
			intent = new Intent(mContext, MyTheme.class);
			intent.putExtra("extra_mytheme_type", 2);
			intent.putExtra("forumId", 0);
			startActivity(intent);
			break;
		case R.id.rl_person_haoyou:
			// The friend, fan and follow rows open one list screen, told apart only by
			// friendStatus 2, 1 and 0.
			intent = new Intent(mContext, FriendsFansListActivity.class);
			intent.putExtra("friendStatus", 2);
			startActivity(intent);
			break;
		case R.id.rl_person_fensi:
			intent = new Intent(mContext, FriendsFansListActivity.class);
			intent.putExtra("friendStatus", 1);
			startActivity(intent);
			break;
		case R.id.rl_person_guanzhu:
			intent = new Intent(mContext, FriendsFansListActivity.class);
			intent.putExtra("friendStatus", 0);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) { 
		//拍照
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			// The camera wrote to mPhotoUri, so that URI is cropped instead of anything read from
			// data.
			startPhotoZoom(mPhotoUri);
		} else if (requestCode == REQUEST_PICK_PHOTO && resultCode ==Activity.RESULT_OK) {
			if (data!=null) { 
				// A picked image arrives as the content URI in data, which is cropped next.
				startPhotoZoom(data.getData());				
			}
		} else if (requestCode == REQUEST_CROP_PHOTO && resultCode ==Activity.RESULT_OK) {
			if (data!=null) { 
				// startPhotoZoom asks for return-data, so the cropped bitmap comes back inside the
				// extras under "data" rather than as a file.
				final Bitmap photo = data.getExtras().getParcelable("data");
				// Encoding runs on the UI thread before the upload thread starts; the same string
				// is both sent and cached.
				final String strPhoto = Utility.bitmaptoBase64(photo);
				final ProgressDialog dialog = ProgressDialog.show(mContext,null, "请稍后");
				new Thread() { 
					@Override
					public void run() { 
						// This blocking upload is why the work sits on its own thread, with the
						// progress dialog shown until the call returns.
						BaseParserResult res = Transport.getInstance().changeUserFigure(strPhoto);
						dialog.dismiss();
						// Errors are checked at two levels: a negative transport code, then a
						// non-zero ErrCode in the response body.
						if (res.code<0) { 
							showToast("发生错误："+res.message);
						} else {
							try { 
								JSONObject jObject = res.data;
								int errCode = jObject.getInt("ErrCode");
								String errMsg = jObject.getString("ErrMsg");
								if (errCode!=0) { 
									showToast("发生错误："+errCode+", "+errMsg);
								} else {
									showToast("保存成功");
									// View changes go through runOnUiThread because this code runs
									// on the upload thread.
									mContext.runOnUiThread(new Runnable() { 
										@Override
										public void run() { 
											mIvFingure.setImageBitmap(photo);
										}
									});
									// Caching the new Base64 in the shared user lets the next
									// updatePersonal show the new avatar before any refetch.
									gUser.figureData = strPhoto;
									mContext.runOnUiThread(new Runnable() { 
										
										@Override
										public void run() {
										}
									});

								}
							} catch (Exception e) { 
								// A response missing ErrCode or ErrMsg throws and ends up here as
								// a toast.
								showToast("发生错误："+e.getMessage());
								e.printStackTrace();
							}  
						}
						
					}
				}.start();
			}
		} else {
			// Any other request code, or a cancelled step, goes to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The three request codes must differ, because onActivityResult uses them to tell the capture,
	 * pick and crop steps apart.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private final int REQUEST_PICK_PHOTO = 2;
	private final int REQUEST_CROP_PHOTO = 3;
	/**
	 * Sends the image to the system crop action with a 1:1 aspect and a 350×350 output; its result
	 * comes back as REQUEST_CROP_PHOTO.
	 */
	private void startPhotoZoom(Uri uri) {  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        //设置裁剪  
        intent.putExtra("crop", "true");  
        //aspectX aspectY 是宽高的比例  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        //outputX,outputY 是剪裁图片的宽高  
        intent.putExtra("outputX", 350);  
        intent.putExtra("outputY", 350);  
        // With return-data set, the bitmap travels in the result Intent, which onActivityResult
        // reads from the extras.
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, REQUEST_CROP_PHOTO);  
    }  
	
	/**
	 * Builds a bottom-anchored, full-width dialog from a custom layout with take, pick and cancel
	 * buttons.
	 */
	private void showChangeFigureDialog() { 
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		LayoutInflater inflater = mContext.getLayoutInflater();
		View view = inflater.inflate(R.layout.personal_photo_select, null);
		Button btnTakePhoto = (Button)view.findViewById(R.id.btn_personal_take_photo);
		Button btnPickPhoto = (Button)view.findViewById(R.id.btn_personal_pick_photo);
		final Button btnCancle = (Button)view.findViewById(R.id.btn_personal_photo_cancle);
		btnTakePhoto.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				// Each capture gets a fresh cache file, and mPhotoUri is set before the camera
				// starts so the result handler can read it.
				File file = Utility.genPhotoCacheFile();
				mPhotoUri = Uri.fromFile(file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
				startActivityForResult(intent, REQUEST_TAKE_PHOTO);
			}
		});
		btnPickPhoto.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				Intent intent = new Intent(Intent.ACTION_PICK, null);
		        // Limits the gallery pick to images in external media storage.
		        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		        startActivityForResult(intent, REQUEST_PICK_PHOTO);
			}
		});
		btnCancle.setOnClickListener(new OnClickListener() { 
			
			@Override
			public void onClick(View arg0) { 
				dialog.dismiss();
			}
		});
		dialog.setView(view);
		// Gravity and layout are set on the dialog's window so it spans the screen width and sits
		// at the bottom.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
	
	
	/**
	 * Message codes for MyHandler; both lead to updatePersonal.
	 */
	private final int MSG_UPDATE_PERSONAL = 1;
	private final int MSG_FINISH_FETCH = 2;
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PERSONAL:
				updatePersonal();
				break;
				//fetchSuc
			case MSG_FINISH_FETCH:
				// With no break, this case falls into default, which only breaks, so the effect
				// matches MSG_UPDATE_PERSONAL.
				updatePersonal();
			default:
				break;
			}
			super.handleMessage(msg);
		}	
	}
	
	/**
	 * Repaints every profile view from gUser and must run on the UI thread; MyHandler calls it
	 * there.
	 */
	private void updatePersonal() {
		// The avatar is decoded from the cached Base64 each time, so an upload or fetch only needs
		// to update figureData.
		Bitmap bitmap = Utility.base64toBitmap(gUser.figureData);
		mIvFingure.setImageBitmap(bitmap);
		// vip holds the strings "true" or "false", mapped by fetchUserInfo from the server's "1"
		// or other value.
		if (GlobalConfig.getInstance().user.vip.equalsIgnoreCase("true")) {
			mivFingureVip.setBackgroundResource(R.drawable.is_vip_on);
		} else {
			mivFingureVip.setBackgroundResource(R.drawable.is_vip_off);
		}
		
		mTvName.setText(gUser.nickname);
		mTvYunBiNo.setText(gUser.pointtotal);
		
		// A "0" count leaves the view as it is; for example, followCount "5" shows 5, while "0"
		// keeps the previous text.
		if (!gUser.followCount.equals("0")) {
			mTvFollowCount.setText(gUser.followCount);
		}
		if (!gUser.friendCount.equals("0")) {
			mTvFriendCount.setText(gUser.friendCount);
		}
		if (!gUser.issuerCount.equals("0")) {
			mTvIssueCount.setText(gUser.issuerCount);
		}
		if (!gUser.storeCount.equals("0")) {
			mTvStoreCount.setText(gUser.storeCount);
		}
		if (!gUser.mutualCount.equals("0")) {
			mTvMutualCount.setText(gUser.mutualCount);
		}
		if (!gUser.powerStationCount.equals("0")) {
			mTvRenling.setText(gUser.powerStationCount);
		}
		if (!gUser.roofCount.equals("0")) {
			mTvWuding.setText(gUser.roofCount);
		}
		if (!gUser.projectCount.equals("0")) {
			mTvProject.setText(gUser.projectCount);
		}
		if (!gUser.commentCount.equals("0")) {
			mTvComment.setText(gUser.commentCount);
		}
		if (!gUser.demandCount.equals("0")) {
			mTvGongqiu.setText(gUser.demandCount);
		}
	}
	
	/**
	 * Safe to call from the upload thread, because the Toast is posted to the activity's UI
	 * thread.
	 */
	private void showToast(final String toast) {
		mContext.runOnUiThread(new Runnable() {  
			@Override
			public void run() {
				Toast.makeText(mContext,toast,Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Loads the profile into gUser and returns true only when the transport code is non-negative,
	 * ErrCode is 0 and every key was read; a missing key throws, and fields assigned before it
	 * keep their new values.
	 */
	private boolean fetchUserInfo() {
		boolean bRet = false;
		User user = gUser;
		BaseParserResult res = Transport.getInstance().getUserInfo();
		if (res.code>=0){ 
			try { 
				JSONObject jObject = res.data;
				int errCode = jObject.getInt("ErrCode");
				// ErrMsg is read only so that a missing key throws; its value is not used.
				jObject.getString("ErrMsg");
				if (errCode==0) { 
					JSONObject jItem = jObject.getJSONObject("item");
					user.birthday = jItem.getString("birthday");
					JSONArray jArrBindPlat = jItem.getJSONArray("BindingPlatList");
					// Only the first bound platform is kept; an empty array leaves platFlag and
					// platNickname as they were.
					if (jArrBindPlat.length()>0) {
						user.platFlag = jArrBindPlat.getJSONObject(0).getString("platFlag");
						user.platNickname = jArrBindPlat.getJSONObject(0).getString("nickName");
					}
					user.nickname = jItem.getString("nickname");
					user.friendCount = jItem.getString("friendCount");
					// address is assigned twice; the later "address" key overwrites this
					// "lastAddress" value.
					user.address = jItem.getString("lastAddress");
					user.height = jItem.getString("height");
					user.levelProgress = jItem.getString("levelProgress");
					user.level = jItem.getString("level");
					user.figure = jItem.getString("figure");
					// The avatar is downloaded on this background thread and stored as Base64 so
					// updatePersonal can decode it without network access.
					Bitmap bitmap = Utility.getHttpBitmap(user.figure);
					user.figureData = Utility.bitmaptoBase64(bitmap);
					user.pointtotal = jItem.getString("pointTotal");
					user.address = jItem.getString("address");
					user.email = jItem.getString("email");
					user.company = jItem.getString("company");
					user.userId = jItem.getString("userId");
					user.phone = jItem.getString("phoneId");
					user.gender = jItem.getString("gender");
					// Maps "1" to "true" and any other value to "false", the strings
					// updatePersonal compares against.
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
					bRet = true;
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}  
		}
		return bRet;
	}
}
