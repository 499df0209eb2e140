/*
 * Shows the settings screen and checks for a newer app version in the background as soon as it
 * opens. A worker thread started in onCreate calls getVersion, which fills the three version
 * fields from the first entry of the server's list, then dismisses the progress dialog on the UI
 * thread. The update row compares mVersionName with the installed version name and offers the
 * download link when they differ. Other rows open feedback, about, mail and website screens, and
 * logout clears the login flag and ends the process.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.activitys.MainHomeActivity;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.ClickTimeSpanUtil;
import com.alritia.solareb.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Assigned in onCreate before the worker thread starts, so every thread sees a non-null
	 * activity.
	 */
	private Activity mContext = null;
	
	/**
	 * These stay empty until getVersion succeeds; while mVersionName is empty the update row does
	 * nothing.
	 */
	private String mVersionName = "";
	private String mVersionUrl = "";
	private String mVersionMsg = "";

	/**
	 * Kept so onDestroy can dismiss the dialog if the request is still running.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mContext = this;

		initialViews();

		// The progress dialog cannot be cancelled and stays up until the version request on the
		// worker thread finishes or the activity is destroyed.
		final ProgressDialog dialog =  ProgressDialog.show(mContext, null, "正在认证，请稍后", true, false);
		mProgressDialog = dialog;
		
		new Thread() {
			public void run() {
				// getVersion reports its own failures through showToast, so the thread only has to
				// close the dialog afterwards.
				if (!getVersion()) {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onDestroy may already have dismissed the dialog, hence the isShowing
						// check.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initialViews() {
		findViewById(R.id.btn_showMenu).setOnClickListener(this);
		findViewById(R.id.btn_settings_logout).setOnClickListener(this);
		findViewById(R.id.container_settings_fankui).setOnClickListener(this);
		findViewById(R.id.container_settings_update).setOnClickListener(this);
		findViewById(R.id.container_settings_email).setOnClickListener(this);
		findViewById(R.id.container_settings_website).setOnClickListener(this);
		findViewById(R.id.container_settings_about).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_showMenu:
			finish();
			break;
			
		case R.id.container_settings_fankui:
			Intent feedback = new Intent(mContext, FeedbackActivity.class);
			startActivity(feedback);
			break;
			
		case R.id.container_settings_update:
			if (mVersionName.length() > 0) {
				// Any difference between the names, older or newer, opens the update dialog.
				if (!mVersionName.equals(Utility.getVersionName(mContext))) {
					showUpdateVersion();
				} else {
					Toast.makeText(mContext, "当前是最新版本", 1).show();
				}
			}
			break;
			
		case R.id.container_settings_about:
			Intent about = new Intent(mContext, About.class);
			startActivity(about);
			break;
			
		case R.id.container_settings_email:
			Intent email = new Intent();
			email.setAction(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

			if (email.resolveActivity(mContext.getPackageManager()) != null) {
				startActivity(email);
			} else {
				Utility.showToast(mContext, "设备未配置或未安装邮箱程序");
			}
			break;
			
		case R.id.container_settings_website:
			Uri uri = Uri.parse("http://www.site.example");
			Intent website = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(website);
			break;

		case R.id.btn_settings_logout:
			// Rapid repeat taps are dropped so logOut runs once.
			if (!ClickTimeSpanUtil.isFastDoubleClick()) {
				logOut();
			}
			break;
		}
	}
	
	private void logOut() {
		Intent intent = new Intent(this, Welcome02Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		// commit writes the flag synchronously, so it is stored before System.exit ends the
		// process.
		SharedPreferences pref = GlobalConfig.getInstance().getPresistManager();
		pref.edit().putBoolean("pref_login_flag", false).commit();

		finish();
		// The home activity is closed through its static instance, leaving the welcome screen
		// started above.
		MainHomeActivity.mInstance.finish();

		System.exit(0);
	}
	
	private void showUpdateVersion() {
		// Posting to the UI thread lets this be called from any thread.
		mContext.runOnUiThread(
		new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mContext)
				.setTitle("发现新版本，是否升级?") 
				.setMessage(mVersionMsg.replaceAll("<br/>", "\r\n"))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						// Confirming opens the URL from the server in a viewer and closes the
						// settings screen.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVersionUrl));
						mContext.startActivity(intent);
						mContext.finish();
					} 
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton){
						return;
					} 
				}) 
				.create().show();
			}
		});
	}
	
	/**
	 * Runs on the worker thread and returns true only when ErrCode is 0 and the list is non-empty.
	 * The version fields change only in that case, and any missing key or parse error is caught
	 * and reported.
	 */
	private boolean getVersion() {
		boolean bResult = false;
		
		BaseParserResult res = Transport.getInstance().checkVersion();
		if (res.code < 0) {
			showToast("发生错误：" + res.message);
		} else {
			try {
				JSONObject jObject = res.data;
				int errCode = jObject.getInt("ErrCode");
				String errMsg = jObject.getString("ErrMsg");
				if (errCode != 0) {
					showToast("获取版本信息错误：" + errCode + ", " + errMsg);
				} else {
					JSONArray jList = jObject.getJSONArray("list");
					if (jList.length() <= 0) {
						showToast("未获取到版本信息");
					} else {
						JSONObject jVersion = jList.getJSONObject(0);
						mVersionName = jVersion.getString("title");
						mVersionUrl = jVersion.getString("content");
						mVersionMsg = jVersion.getString("remark");
						
						bResult = true;
					}
				}
			} catch (Exception e) {
				showToast("获取版本信息异常：" + e.getMessage());
				e.printStackTrace();
			}
		}
		
		return bResult;
	}
	
	/**
	 * Wraps Toast in runOnUiThread so getVersion can report errors from its worker thread.
	 */
	private void showToast(final String toast) {
		mContext.runOnUiThread(
		new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
