/*
 * Runs one screen that either registers an account or resets a forgotten password, chosen by the
 * boolean intent extra is_register, which also shows the nickname row and sets the title. The code
 * button validates the phone, and then a worker thread requests an SMS code through Transport;
 * ErrCode 0 starts a countdown on mHandler that keeps the button disabled. OK validates the form,
 * and then a worker thread submits it through saveUserRegister. On success it stores the phone in
 * GlobalConfig and closes the screen.
 */
package com.alritia.solareb.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterForgetPwdActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext = this;

	Button mBtnOk;
	EditText mEtPhone, mEtVcode, mEtPwd01, mEtPwd02, mEtNickname;
	Button mBtnGetVcode;
	
	private TextView mTvTitle = null;
	private RelativeLayout mRlNickname = null;
	private LinearLayout loading = null;

	/**
	 * Static, so the remaining count is shared by every instance of this activity; it is set back
	 * to 90 only when a countdown runs out.
	 */
	private static int mLeftTimePhoneCode = 90;
	private boolean isRegisterFlag = false;

	private final int MSG_DISABLE_GET_PHONE_CODE = 1;
	/**
	 * Built during construction on the main thread, so messages sent from worker threads are
	 * handled where the button may be changed. Each tick shows the value, then decrements it and
	 * reposts itself a second later: 90 is shown first and 1 last, and the next tick re-enables
	 * the button and restores 90.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISABLE_GET_PHONE_CODE:
				if (mLeftTimePhoneCode > 0) {
					mBtnGetVcode.setEnabled(false);
					mBtnGetVcode.setText("获取验证码" + mLeftTimePhoneCode--);
					mBtnGetVcode.setBackgroundResource(R.drawable.btn_login_button_gray);
					mHandler.sendEmptyMessageDelayed(MSG_DISABLE_GET_PHONE_CODE, 1000);
				} else {
					mBtnGetVcode.setEnabled(true);
					mBtnGetVcode.setText("获取短信验证码");
					mBtnGetVcode.setBackgroundResource(R.drawable.btn_login_button);

					mLeftTimePhoneCode = 90;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_forgetpwd_activity);

		initialView();
	}

	private void initialView() {
		loading = (LinearLayout) findViewById(R.id.ll_loading);
		mBtnOk = (Button) findViewById(R.id.btn_register_ok);
		mBtnOk.setOnClickListener(this);
		
		mBtnGetVcode = (Button) findViewById(R.id.btn_get_vcode);
		mBtnGetVcode.setEnabled(true);
		mBtnGetVcode.setOnClickListener(this);

		mRlNickname = (RelativeLayout) findViewById(R.id.rl_body_nickname);
		mEtPhone = (EditText) findViewById(R.id.et_phone);
		mEtVcode = (EditText) findViewById(R.id.et_vcode);
		mEtPwd01 = (EditText) findViewById(R.id.et_password1);
		mEtPwd02 = (EditText) findViewById(R.id.et_password02);
		mEtNickname = (EditText) findViewById(R.id.et_nickname);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		// When the extra is absent, the screen uses forgot-password mode.
		isRegisterFlag = getIntent().getBooleanExtra("is_register", false);

		if (isRegisterFlag) {
			mRlNickname.setVisibility(View.VISIBLE);
		} else {
			mRlNickname.setVisibility(View.GONE);
			mEtPwd01.setHint("请输入新密码");
		}
		
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		String title = isRegisterFlag ? "账号注册" : "忘记密码";
		mTvTitle.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_get_vcode:
			final String phone = mEtPhone.getText().toString().trim();
			if (checkPhoneNum(phone)) {
				final ProgressDialog dialog = ProgressDialog.show(this, null, "请稍后...");
				// The blocking request runs off the main thread, and the dialog is dismissed once
				// getPhoneVerifyCode returns.
				new Thread() {
					@Override
					public void run() {
						getPhoneVerifyCode(phone);
						dialog.dismiss();
					}
				}.start();
			}
			break;
		case R.id.btn_register_ok:
			final String phone02 = mEtPhone.getText().toString().trim();
			final String vCode = mEtVcode.getText().toString().trim();
			final String pwd01 = mEtPwd01.getText().toString().trim();
			final String pwd02 = mEtPwd02.getText().toString().trim();
			final String nickname = mEtNickname.getText().toString().trim();

			// The phone is read again here instead of being reused from the code request.
			if (checkInputTxt(vCode, pwd01, pwd02, nickname)) {
				final ProgressDialog dialog = ProgressDialog.show(this, null, "请稍后...");
				new Thread() {
					@Override
					public void run() {
						checkVerifyCode(phone02, vCode, pwd01, nickname);
						dialog.dismiss();
					}
				}.start();
			}
			break;
		}
	}

	/**
	 * Both modes submit through saveUserRegister with an empty last argument. A negative res.code
	 * is a transport failure, and a nonzero ErrCode is a server rejection. A missing ErrCode or
	 * ErrMsg key throws into the catch, which toasts the exception message.
	 */
	private void checkVerifyCode(final String phone, String vCode, String pwd01, String nickname) {
		BaseParserResult res = Transport.getInstance().saveUserRegister(phone, vCode, pwd01, nickname, "");
		if (res.code < 0) {
			showToast("发生错误：" + res.message);

		} else {
			try {
				JSONObject jObject = res.data;
				int errCode = jObject.getInt("ErrCode");
				String errMsg = jObject.getString("ErrMsg");

				if (errCode != 0) {
					showToast("短信验证码错误：" + errCode + ", " + errMsg);

				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Pending ticks are dropped so the countdown cannot re-enable the
							// button after it shows verified.
							mHandler.removeMessages(MSG_DISABLE_GET_PHONE_CODE);
							mBtnGetVcode.setText("已验证");
							mBtnGetVcode.setEnabled(false);
							
							GlobalConfig.getInstance();
							GlobalConfig.user.phone = phone;
							finish();
							if (isRegisterFlag) {
								showToast("注册成功，请登录");
							} else {
								showToast("修改密码成功，请重新登录");
							}
						}
					});
				}

			} catch (Exception e) {
				showToast("短信验证码验证异常：" + e.getMessage());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Stops at the first failure, toasts it and focuses that field. The password must be nonempty
	 * and equal its trimmed confirmation, and the nickname is required only in register mode.
	 */
	private boolean checkInputTxt(String vCode, String pwd01, String pwd02, String nickname) {
		if (vCode.length() == 0) {
			ToastUtil.showShort(this, "请输入验证码");
			mEtVcode.requestFocus();
			return false;

		} else if (pwd01.length() == 0 || !pwd01.equals(pwd02)) {
			ToastUtil.showShort(this, "密码不符合要求，请输入密码");
			mEtPwd01.requestFocus();
			return false;

		} else if (isRegisterFlag && nickname.length() == 0) {
			ToastUtil.showShort(this, "请输入昵称");
			mEtNickname.requestFocus();
			return false;
			
		}

		return true;
	}

	/**
	 * This runs on a worker thread, so it reports through showToast and starts the countdown by
	 * messaging mHandler.
	 */
	private void getPhoneVerifyCode(String phone) {
		if (phone.trim().length() <= 0) {
			showToast("请填写手机号");

		} else {
			BaseParserResult res = Transport.getInstance().getSMSVerifyCode(phone);
			if (res.code < 0) {
				showToast("发生错误：" + res.message);

			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");

					// ErrCode 为 0 表示获取验证码成功，开始倒计时
					if (errCode != 0) {
						showToast("获取短信验证码错误：" + errMsg);
					} else {
						mHandler.sendEmptyMessage(MSG_DISABLE_GET_PHONE_CODE);
					}

				} catch (Exception e) {
					showToast("获取短信验证码异常：" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * An empty number only moves focus, while a number that fails checkMobileNumber is also
	 * cleared; both show the same prompt.
	 */
	private boolean checkPhoneNum(String phoneTemp) {
		if (phoneTemp.length() == 0) {
			ToastUtil.showShort(this, R.string.please_input_phonenumber);
			mEtPhone.requestFocus();
			return false;
		} else if (!checkMobileNumber(phoneTemp)) {
			ToastUtil.showShort(this, R.string.please_input_phonenumber);
			mEtPhone.setText("");
			mEtPhone.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Accepts an eleven-digit mobile number with one of the listed prefixes, or a landline made of
	 * 0 plus two or three digits, a hyphen and eight or seven digits. matches() needs the whole
	 * string, so 13800000000 passes (138 plus eight digits) and 12800000000 fails.
	 */
	public static boolean checkMobileNumber(String mobileNumber) {
		boolean flag = false;
		try {
			Pattern regex = Pattern
					.compile("^(((13[0-9])|(15([0-3]|[5-9]))|(14[5,7])|(17[0-9])|(18[0-9]))\\d{8})|(0\\d{2}-\\d{8})|(0\\d{3}-\\d{7})$");
			Matcher matcher = regex.matcher(mobileNumber);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Posts to the main thread so the worker threads started in onClick can call it.
	 */
	private void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
