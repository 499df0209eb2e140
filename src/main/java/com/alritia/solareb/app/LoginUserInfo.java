/*
 * Collects the email, phone number, SMS code and invite code needed to finish a login, choosing
 * which inputs appear from a mode string passed in the launching intent. onCreate sets the visible
 * fields and two flags that say whether the invite code and the SMS code still need server
 * verification. Button clicks run blocking Transport calls on new threads behind a progress
 * dialog, and toasts, field updates and the SMS-button countdown go back to the UI thread through
 * showToast, runOnUiThread and MyHandler. Binding verifies any pending codes, binds the account,
 * reloads the profile into GlobalConfig.user, saves the login state and opens Advertise, stopping
 * with a toast at the first failure.
 */
package com.alritia.solareb.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network call here is started only from the worker threads created in onClick, so the
 * methods that call Transport must not be called on the UI thread.
 */
public class LoginUserInfo extends BaseActivity implements View.OnClickListener {

	
	/**
	 * mHandler is built in a field initializer with the no-argument Handler constructor, so the
	 * handler is bound to the thread that creates the activity instance. handleMessage therefore
	 * runs on the UI thread even when getPhoneVerifyCode sends from a worker thread.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case MSG_DISABLE_GET_PHONE_CODE:
				// Post-decrement means the button shows the current value and then lowers it, so
				// the first tick from 90 displays 90 and leaves 89.
				if (mLeftTimePhoneCode > 0) {
					mBtnGetPhoneCode.setEnabled(false);
					mBtnGetPhoneCode.setText("" + (mLeftTimePhoneCode--));
					// Re-posts itself once a second while the count is above zero, so the button
					// shows 90, 89, … 1 and is re-enabled on the tick that finds 0.
					mHandler.sendEmptyMessageDelayed(MSG_DISABLE_GET_PHONE_CODE, 1000);
				} else {
					mBtnGetPhoneCode.setEnabled(true);
					mBtnGetPhoneCode.setText("获取短信验证码");
					// Reset so that the next successful SMS request starts another full countdown
					// from 90.
					mLeftTimePhoneCode = 90;
				}
				break;
				
				default:
					break;
					
			}
			super.handleMessage(msg);
		}

	}

	
	/**
	 * Shared by the countdown and bindUserInfo, which removes pending ticks once the SMS code is
	 * verified.
	 */
	private MyHandler mHandler = new MyHandler();
	
	private EditText mEditEmail, mEditPhone, mEditPhoneVerifyCode, mEditInviteCode;
	
	private View mViewEmailLable, mViewPhoneLable, mViewPhoneVerifyCodeLable, mViewInviteCodeLable;
	
	/**
	 * Never null after onCreate; an empty or unrecognised value leaves the inflated layout and
	 * both flags false.
	 */
	private String mVerifyMode = "";
	
	/**
	 * Seconds left before the SMS-code button is enabled again; only MyHandler changes it.
	 */
	private int mLeftTimePhoneCode = 90;
	
	/**
	 * True means bindUserInfo skips the invite-code check, either because the mode doesn't ask for
	 * it or because it already passed; once true it stays true for this screen.
	 */
	private boolean mbInviteChecked = false;
	
	/**
	 * Same rule as mbInviteChecked, but for the SMS-code check in bindUserInfo.
	 */
	private boolean mbPhoneCodeChecked = false;
	
	private Button mBtnGetPhoneCode;
	
	private final int  MSG_DISABLE_GET_PHONE_CODE = 1;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_userinfo);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		mEditEmail = (EditText) findViewById(R.id.edit_login_userinfo_email);
		mEditPhone = (EditText) findViewById(R.id.edit_login_userinfo_phone);
		mEditPhoneVerifyCode = (EditText) findViewById(R.id.edit_login_userinfo_phone_verify_code);
		mEditInviteCode = (EditText) findViewById(R.id.edit_login_userinfo_invite_code);

		mBtnGetPhoneCode = (Button) findViewById(R.id.btn_login_userinfo_get_phone_verify_code);
		
		mBtnGetPhoneCode.setOnClickListener(this);
		findViewById(R.id.btn_login_userinfo_get_email_verify_code).setOnClickListener(this);
		findViewById(R.id.btn_login_userinfo_bind).setOnClickListener(this);
		
		mViewEmailLable = findViewById(R.id.tv_login_userinfo_email_lable);
		mViewPhoneLable = findViewById(R.id.tv_login_userinfo_phone_lable);
		mViewPhoneVerifyCodeLable = findViewById(R.id.tv_login_userinfo_phone_verify_code_lable);
		mViewInviteCodeLable = findViewById(R.id.tv_login_userinfo_invite_code_lable);
		
		
		// Read only once, at creation; the layout and both flags depend only on this value.
		mVerifyMode = getIntent().getStringExtra("extra_verify_mode");
		
		// Turning null into empty lets the equals chain below run without a null check; empty
		// matches no branch.
		if (mVerifyMode == null) {
			mVerifyMode = "";
		}
		
		
		// These three modes, like any value not listed, leave both flags false, so bindUserInfo
		// verifies the invite code and then the SMS code before binding.
		if (mVerifyMode.equals("E0001") || mVerifyMode.equals("E0002") || mVerifyMode.equals("E0006")) {
			// 保持默认布局
			
		} else if (mVerifyMode.equals("E7001")) {
			// 仅EMAIL验证
			mViewEmailLable.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mViewPhoneLable.setVisibility(View.GONE);
			mEditPhone.setVisibility(View.GONE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.GONE);
			mEditInviteCode.setVisibility(View.GONE);
			
			// With neither the SMS code nor the invite code on screen, both are marked as
			// satisfied, so bindUserInfo goes straight to the bind call.
			mbPhoneCodeChecked = true;
			mbInviteChecked = true;
		} else if (mVerifyMode.equals("E7002")) {
			// 仅手机验证
			mViewEmailLable.setVisibility(View.GONE);
			mEditEmail.setVisibility(View.GONE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.GONE);
			mEditInviteCode.setVisibility(View.GONE);
			
			mbPhoneCodeChecked = true;
			mbInviteChecked = true;
		} else if (mVerifyMode.equals("E7003")) {
			// 需要手机验证码, 不需要EMAIL验证码
			mViewEmailLable.setVisibility(View.GONE);
			mEditEmail.setVisibility(View.GONE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.VISIBLE);
			mEditPhoneVerifyCode.setVisibility(View.VISIBLE);
			mBtnGetPhoneCode.setVisibility(View.VISIBLE);
			mViewInviteCodeLable.setVisibility(View.GONE);
			mEditInviteCode.setVisibility(View.GONE);
			
			// Only the SMS code must be verified by bindUserInfo; the invite check is skipped.
			mbPhoneCodeChecked = false;
			mbInviteChecked = true;
		} else if (mVerifyMode.equals("E7004")) {
			// 需要邀请码，EMAIL和手机都不需要
			mViewEmailLable.setVisibility(View.GONE);
			mEditEmail.setVisibility(View.GONE);
			mViewPhoneLable.setVisibility(View.GONE);
			mEditPhone.setVisibility(View.GONE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.VISIBLE);
			mEditInviteCode.setVisibility(View.VISIBLE);
			
			mbPhoneCodeChecked = true;
			mbInviteChecked = false;
		} else if (mVerifyMode.equals("E7005")) {
			// 需要EMAIL验证码, 不需要手机验证码
			mViewEmailLable.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			// The phone field is shown although no SMS code is collected, so its text still
			// reaches the bind call.
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.GONE);
			mEditInviteCode.setVisibility(View.GONE);
			
			mbPhoneCodeChecked = true;
			mbInviteChecked = true;
		} else if (mVerifyMode.equals("E7006")) {
			// 需要EMAIL验证码和手机验证码
			mViewEmailLable.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.VISIBLE);
			mEditPhoneVerifyCode.setVisibility(View.VISIBLE);
			mBtnGetPhoneCode.setVisibility(View.VISIBLE);
			mViewInviteCodeLable.setVisibility(View.GONE);
			mEditInviteCode.setVisibility(View.GONE);
			
			mbPhoneCodeChecked = false;
			mbInviteChecked = true;
		} else if (mVerifyMode.equals("E7007")) {
			// 需要EMAIL验证码和邀请码，不需要手机验证
			mViewEmailLable.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mViewPhoneLable.setVisibility(View.GONE);
			mEditPhone.setVisibility(View.GONE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.VISIBLE);
			mEditInviteCode.setVisibility(View.VISIBLE);
			
			mbPhoneCodeChecked = true;
			mbInviteChecked = false;
		} else if (mVerifyMode.equals("E7008")) {
			// 需要手机号和邀请码，不需要EMAIL验证
			mViewEmailLable.setVisibility(View.GONE);
			mEditEmail.setVisibility(View.GONE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.VISIBLE);
			mEditInviteCode.setVisibility(View.VISIBLE);
			
			mbPhoneCodeChecked = true;
			mbInviteChecked = false;
		} else if (mVerifyMode.equals("E7009")) {
			// 需要手机验证码和邀请码，不需要EMAIL验证
			mViewEmailLable.setVisibility(View.GONE);
			mEditEmail.setVisibility(View.GONE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.VISIBLE);
			mEditPhoneVerifyCode.setVisibility(View.VISIBLE);
			mBtnGetPhoneCode.setVisibility(View.VISIBLE);
			mViewInviteCodeLable.setVisibility(View.VISIBLE);
			mEditInviteCode.setVisibility(View.VISIBLE);
			
			// Both checks are pending here: bindUserInfo verifies the invite code first and then
			// the SMS code.
			mbPhoneCodeChecked = false;
			mbInviteChecked = false;
		} else if (mVerifyMode.equals("E7010")) {
			// 需要邮箱验证和邀请码，不需要手机验证
			mViewEmailLable.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.GONE);
			mEditPhoneVerifyCode.setVisibility(View.GONE);
			mBtnGetPhoneCode.setVisibility(View.GONE);
			mViewInviteCodeLable.setVisibility(View.VISIBLE);
			mEditInviteCode.setVisibility(View.VISIBLE);
			
			mbPhoneCodeChecked = true;
			mbInviteChecked = false;
		} else if (mVerifyMode.equals("E7011")) {
			// 需要邮箱验证，手机验证和邀请码
			mViewEmailLable.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mViewPhoneLable.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mViewPhoneVerifyCodeLable.setVisibility(View.VISIBLE);
			mEditPhoneVerifyCode.setVisibility(View.VISIBLE);
			mBtnGetPhoneCode.setVisibility(View.VISIBLE);
			mViewInviteCodeLable.setVisibility(View.VISIBLE);
			mEditInviteCode.setVisibility(View.VISIBLE);
			
			mbPhoneCodeChecked = false;
			mbInviteChecked = false;
		}
		
	}

	

	@Override
	public void onClick(View v) {
		
		// Each action shows a progress dialog and runs its blocking method on a new thread; the
		// dialog is dismissed once that method returns.
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_login_userinfo_get_email_verify_code:
			
			final ProgressDialog dlg = ProgressDialog.show(this, null, "请稍后...");
			
			new Thread() {
				@Override
				public void run() {
					getEmailVerifyCode();
					dlg.dismiss();
				}
			}.start();
			break;
		case R.id.btn_login_userinfo_get_phone_verify_code:
			
			final ProgressDialog dlg2 = ProgressDialog.show(this, null, "请稍后...");
			
			new Thread() {

				@Override
				public void run() {
					getPhoneVerifyCode();
					dlg2.dismiss();
				}
				
			}.start();
			break;
		case R.id.btn_login_userinfo_bind:
			
			final ProgressDialog dlg3 = ProgressDialog.show(this, null, "请稍后...");
			
			new Thread() {
				@Override
				public void run() {
					bindUserInfo();
					
					dlg3.dismiss();
				}
			}.start();
			break;
		}
	}

	
	@Override
	public void onBackPressed() {
		
		// Back always goes to Login and finishes this screen, so it is not left on the back stack.
		Intent intent = new Intent(this, Login.class);
		
		startActivity(intent);
		
		finish();
	}



	private void getEmailVerifyCode() {
		
		String email = mEditEmail.getText().toString();
		
		// Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
		if (email.trim().length() <= 0) {
			showToast("请填写邮箱");
			return ;
		}
		
		// 验证邮箱格式，暂略，直接下一步
		
		BaseParserResult res = Transport.getInstance().getEmailVerifyCode(email);
		
		// A negative code means the request itself failed; otherwise data holds the server JSON
		// with ErrCode and ErrMsg.
		if (res.code < 0) {
			showToast("发生错误：" + res.message);
		} else {
			try {
				JSONObject jObject = res.data;
				
				int errCode = jObject.getInt("ErrCode");
				String errMsg = jObject.getString("ErrMsg");
				
				
				// A zero ErrCode ends the method silently: no toast and no countdown, unlike the
				// SMS path.
				if (errCode != 0) {
					
					showToast("获取邮箱验证码错误：" + errCode + ", " + errMsg);
					return ;
				}
				
			
			} catch (Exception e) {
				// A missing key or a wrong type in the reply JSON lands here as a JSONException.
				showToast("获取邮箱验证码异常：" + e.getMessage());
				e.printStackTrace();
				return ;
			}
			
			
		}
		
	}
	private void getPhoneVerifyCode() {
		
		String phone = mEditPhone.getText().toString();
		
		if (phone.trim().length() <= 0) {
			showToast("请填写手机号");
			return ;
		}
		//验证手机号格式，暂略，直接下一步
		BaseParserResult res = Transport.getInstance().getSMSVerifyCode(phone);
		if (res.code < 0) {
			showToast("发生错误：" + res.message);
		} else {
			try {
				JSONObject jObject = res.data;
				
				int errCode = jObject.getInt("ErrCode");
				String errMsg = jObject.getString("ErrMsg");
				
				if (errCode != 0) {
					showToast("获取短信验证码错误：" + errMsg);
					return ;
				} else {
					// Only a zero ErrCode starts the countdown; the message is handled on the UI
					// thread by mHandler.
					mHandler.sendEmptyMessage(MSG_DISABLE_GET_PHONE_CODE);
				}
				
			} catch (Exception e) {
				showToast("获取短信验证码异常：" + e.getMessage());
				e.printStackTrace();
				return ;
			}
			
			
		}
		
	}
	
	/**
	 * Runs on a worker thread and goes in order: invite check if mbInviteChecked is false, SMS
	 * check if mbPhoneCodeChecked is false, bind, profile reload, saved login state, then
	 * Advertise. Each failure shows a toast and returns. Because passed checks set their flags,
	 * pressing bind again resumes at the first unfinished step. Field contents are not checked for
	 * emptiness here.
	 */
	private void bindUserInfo() {
		
		GlobalConfig.getInstance();
		// The shared user object is changed in place by the profile fields read below.
		User user = GlobalConfig.user;
		String  phoneVerifyCode, phone, email, inviteCode;
		
		phoneVerifyCode = mEditPhoneVerifyCode.getText().toString();
		phone = mEditPhone.getText().toString();
		email = mEditEmail.getText().toString();
		
		inviteCode = mEditInviteCode.getText().toString();
		
		if (mbInviteChecked == false) {
			// The invite code is sent only for this verification; the bind call below does not
			// take it.
			BaseParserResult res = Transport.getInstance().verifyInviteCode(inviteCode);
			if (res.code < 0) {
				showToast("发生错误：" + res.message);
				return ;
			}
			try {
				JSONObject jObject = res.data;
				
				int errCode = jObject.getInt("ErrCode");
				// The invite reply is read from SubErrMsg, not ErrMsg, so a reply without that key
				// goes to the exception toast.
				String suberrMsg = jObject.getString("SubErrMsg");
				
				if (errCode != 0) {
					showToast("邀请码验证错误：" + suberrMsg);
					return ;
				} else {
					// Set before the UI update, so a retry skips this check even though the field
					// then holds the suffixed text.
					mbInviteChecked = true;
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// For example, "ABC123" becomes "ABC123 (已验证)" and the field is locked
							// against editing.
							mEditInviteCode.setText(inviteCode + " (已验证)");
							mEditInviteCode.setEnabled(false);
							
						}
					});
					
				}
				
				
			} catch (Exception e) {
				showToast("邀请码验证异常：" + e.getMessage());
				e.printStackTrace();
				return ;
			}
		}
		
		if (mbPhoneCodeChecked == false) {
			BaseParserResult res = Transport.getInstance().verifyPhone(phone, phoneVerifyCode);
			if (res.code < 0) {
				showToast("发生错误：" + res.message);
				return ;
			}
		
			try {
				JSONObject jObject = res.data;
				
				int errCode = jObject.getInt("ErrCode");
				String errMsg = jObject.getString("ErrMsg");
				
				if (errCode != 0) {
					showToast("短信验证码错误：" + errCode + ", " + errMsg);
					return ;
				} else {
					mbPhoneCodeChecked = true;
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stops the countdown so that a pending tick cannot enable the button
							// again or overwrite its verified text.
							mHandler.removeMessages(MSG_DISABLE_GET_PHONE_CODE);
							mBtnGetPhoneCode.setText("已验证");
							mBtnGetPhoneCode.setEnabled(false);
							mEditPhoneVerifyCode.setEnabled(false);
						}
					});
				}
				
			} catch (Exception e) {
				showToast("短信验证码验证异常：" + e.getMessage());
				e.printStackTrace();
				return ;
			}
			
		}
		
		// Reached only when both flags are true. Email, phone and code are sent as typed, even for
		// fields the mode hid.
		BaseParserResult res = Transport.getInstance().bindUserInfo(email, phone, phoneVerifyCode);
		// On transport failure the toast shows and the method runs to its end without saving
		// anything or navigating.
		if (res.code < 0) {
			showToast("发生错误：" + res.message);
		} else  {
			
			try {
				JSONObject jObject = res.data;
				
				int errCode = jObject.getInt("ErrCode");
				String errMsg = jObject.getString("ErrMsg");
				
				if (errCode != 0) {
					showToast("绑定错误：" + errCode + ", " + errMsg);
					return ;
				}
			} catch (Exception e) {
				showToast("绑定异常：" + e.getMessage());
				e.printStackTrace();
				return ;
			}
			
			// The profile is reloaded only after a successful bind. A failure from here on leaves
			// the account bound, but nothing is saved locally and the screen stays.
			res = Transport.getInstance().getUserInfo();
			if (res.code < 0) {
				showToast("发生错误：" + res.message);
				return ;
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					
					if (errCode != 0) {
						showToast("获取用户信息错误：" + errCode + ", " + errMsg);
						return ;
					}
					
					JSONObject jItem = jObject.getJSONObject("item");
					
					
					// For example, "19900305" parses to a Date whose getYear() is 90 and
					// getMonth() is 2, giving "1990-03-05". Text that doesn't fit the pattern
					// throws ParseException into the catch below.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
					Date date = format.parse(jItem.getString("birthday"));
					user.birthday = String.format("%04d-%02d-%02d",date.getYear()+1900, date.getMonth()+1, date.getDate());
					
					JSONArray jArrBindPlat = jItem.getJSONArray("BindingPlatList");
					
					// Only the first bound platform is used; an empty list leaves platFlag and
					// platNickname as they were.
					if (jArrBindPlat.length() > 0) {
						user.platFlag = jArrBindPlat.getJSONObject(0).getString("platFlag");
						user.platNickname = jArrBindPlat.getJSONObject(0).getString("nickName");
					}
					
					user.realName = jItem.getString("realname");
					user.nickname = jItem.getString("nickname");
					user.friendCount = jItem.getString("friendCount");
					user.address = jItem.getString("lastAddress");
					
					user.height = jItem.getString("height");
					user.levelProgress = jItem.getString("levelProgress"); 
					user.level = jItem.getString("level");
					user.figure = jItem.getString("figure");
					
					// This blocking call on the worker thread passes user.figure to getHttpBitmap
					// and keeps the Base64 form from bitmaptoBase64 in figureData.
					Bitmap bitmap = Utility.getHttpBitmap(user.figure);
					user.figureData = Utility.bitmaptoBase64(bitmap);
					
					user.pointtotal = jItem.getString("pointTotal");
					user.address = jItem.getString("address");
					
					user.email = jItem.getString("email");
					user.company = jItem.getString("company");
					user.occupation = jItem.getString("occupation");
					user.userId = jItem.getString("userId");
					user.phone = jItem.getString("phoneId");
					user.gender = jItem.getString("gender");
					// Any value other than "1" becomes "false".
					user.vip = jItem.getString("vip").equals("1") ? "true" : "false";
					
					user.issuerCount = jItem.getString("issueCount");
					user.experience = jItem.getString("experience");
					user.followCount = jItem.getString("followerCount");
					
					user.storeCount = jItem.getString("storeCount");
					user.projectCount = jItem.getString("projectCount");
					user.demandCount = jItem.getString("demandCount");
					user.roofCount = jItem.getString("roofCount");
					user.powerStationCount = jItem.getString("powerStationCount");
					user.commentCount = jItem.getString("commentCount");

					
				} catch (Exception e) {
					// Any missing key or parse failure stops here, leaving user with the fields
					// set before the failing one and the login flag not saved.
					showToast("获取用户信息异常：" + e.getMessage());
					e.printStackTrace();
					return ;
				}
			}
			
			
			// Reached only after both the bind and the profile reload succeeded.
			SharedPreferences pref = GlobalConfig.getInstance().getPresistManager();
			
			// commit writes synchronously, so both values are stored before the next screen
			// starts; they are two separate commits.
			pref.edit().putBoolean("pref_login_flag", true).commit();
			pref.edit().putString("pref_userid", user.userId).commit();
			
			Intent intent = new Intent(this, Advertise.class);
			
			startActivity(intent);
			
			// Finishing removes this screen, so back from Advertise does not return here.
			finish();
			
			return ;
		}
		
		
	}
	
	
	/**
	 * 检查表单格式是否正确，完整
	 * @return true，完整且格式正确，false，不完整或格式不正确
	 */
	private boolean  checkFormDataFormat() {
		String email, phone, phoneVerifyCode, inviteCode;
		
		email = mEditEmail.getText().toString();
		phone = mEditPhone.getText().toString();
		phoneVerifyCode = mEditPhoneVerifyCode.getText().toString();
		inviteCode = mEditInviteCode.getText().toString();
		
		// All four fields are required whatever the mode, even ones onCreate hid.
		if (email.trim().length() <= 0 || phone.trim().length() <= 0 || phoneVerifyCode.trim().length() <= 0 ||
				inviteCode.trim().length() <= 0) {
			showToast("请填写完整信息");
			return false;
		}
		
		// The pattern needs word, dot, plus or minus characters, an @, a label and at least one
		// dot-prefixed label after it, so a domain without any dot fails.
		if (email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") == false) {
			showToast("Email格式不正确");
			return false;
		}
		
		return true;
		
	}



	private void showToast(final String toast) {
		// Can be called from worker threads because the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(LoginUserInfo.this, toast, Toast.LENGTH_SHORT).show();
			}
		});

	}
	
}
