/*
 * Shows the outcome of publishing a theme and lets the user share it through the Umeng social
 * service. onCreate reads the published Theme from the intent and shows the points earned. It
 * shows a hint when the logged-in user has an empty email, address, company or phone, and it
 * registers a post listener on the share controller. The share button passes the theme id, subject
 * and figure to ShareController. When a share completes, the listener maps the platform to a type,
 * reports a successful share to the server on a background thread and finishes the activity;
 * onDestroy removes the listener.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.ShareController;
import com.alritia.solareb.util.Utility;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.json.JSONObject;

/**
 * 主题发布结果Actvity
 */
public class ThemeSubmitResult extends BaseActivity implements View.OnClickListener {
	private Activity mContext = null;
	private Theme mTheme = null;
	private UMSocialService mController = null;
	private SocializeListeners.SnsPostListener mSnsListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_submit_result);
		mContext = this;
		
		// 分享
		findViewById(R.id.btn_theme_submit_result_share).setOnClickListener(this);
		
		// 返回
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		// 发布主题获得的云币点数
		TextView tvResult = (TextView)findViewById(R.id.tv_theme_submit_result);
		mTheme = (Theme) getIntent().getParcelableExtra("extra_theme_parcel");
		
		// Without the extra, a default Theme is used so that point, themeId, subject and figure
		// can still be read below without null checks.
		if (mTheme == null) {
			mTheme = new Theme();
		}
		
		tvResult.setText("主题发布成功! 云币 +" + mTheme.point);
		
		// 获取当前登录用户的信息
		GlobalConfig.getInstance();
		// The check below assumes this user and its four string fields are non-null; any one empty
		// field is enough to show the hint.
		User user = GlobalConfig.user;
		
		// 显示完善个人资料提示语
		if (user.email.length() == 0 || user.address.length() == 0 || user.company.length() == 0 || user.phone.length() == 0) {
			findViewById(R.id.tv_theme_submit_result_hint).setVisibility(View.VISIBLE);
		}
		
		// 注册主题分享回调监听器
		mController = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
		mSnsListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// The type defaults to 1 for platforms not listed, e.g. a share to SINA reports
				// type 3 and WEIXIN_CIRCLE reports 2.
				int type = 1;
				if (platform.compareTo(SHARE_MEDIA.WEIXIN) == 0 || platform.compareTo(SHARE_MEDIA.WEIXIN_CIRCLE) == 0) {
					type = 2;
				} else if (platform.compareTo(SHARE_MEDIA.SINA) == 0 || platform.compareTo(SHARE_MEDIA.TENCENT) == 0) {
					type = 3;
				}
				
				// Only code 200 is reported to the server; the activity finishes whatever the code
				// is.
				if (eCode == 200) {
					shareTheme(type);
				}
				
				mContext.finish();
			}
		};
		mController.registerListener(mSnsListener);
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener that onCreate registered before the activity is torn down.
		mController.unregisterListener(mSnsListener);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_theme_submit_result_share: {
			ShareController.shareTheme(mController, this, String.valueOf(mTheme.themeId), mTheme.subject, mTheme.figure);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 共享主题
	 * @param type  类型(2, 微信, 3, 微博, 其他平台为1)
	 */
	private void shareTheme(final int type) {
		// The network call runs off the main thread, and its result is shown as a toast from
		// inside this thread.
		new Thread() {
			@Override
			public void run() {	
				BaseParserResult res = Transport.getInstance().shareTheme(mTheme.themeId, type);
				// A negative code means the request itself failed; otherwise the JSON body carries
				// ErrCode and ErrMsg, plus the points earned on success.
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "主题分享失败：" + errCode + ", " + errMsg);
						} else {
							int point = jObject.getInt("point");
							Utility.showToast(mContext, "分享成功：云币+" + point);
						}
					} catch (Exception e) {
						// This is also reached when a key is missing or data is null, so such
						// replies show a toast instead of ending the thread with an exception.
						Utility.showToast(mContext, "主题分享异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
