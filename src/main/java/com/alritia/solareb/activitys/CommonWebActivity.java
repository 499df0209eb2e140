/*
 * Loads a page into a WebView and can offer a share button. The URL comes from the "url" extra, or
 * from "content_url" when "url" is absent. The nested client keeps link navigation inside the view
 * and switches the progress bar on and off around each load. The share text defaults to fixed
 * text, and a "title" extra replaces it; the link is shared only when sharing is enabled.
 */
package com.alritia.solareb.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.alritia.solareb.R;
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.util.ShareController;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

@SuppressLint("SetJavaScriptEnabled")
public class CommonWebActivity extends BaseActivity implements View.OnClickListener{
	
	private Activity mContext = this;
	private ProgressBar progressBar = null;
	private Button btn_2share = null;
	private String msgShare = "提交屋顶土地资源光伏云匹配合适的投融资和资源关系，根据区域、个人资源、项目特点一对一支持，认证光伏云创客可获得各项开发费用垫付和支持，确保项目有效开发，达成个人、企业任务和平台效应的多赢。\n\n" +
	"光伏云APP下载：http://app.pvcloud.example\n光伏云服务咨询电话：4001234567\n光伏云服务咨询QQ：123456789";
	private String urlShare = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_web);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		String url = getIntent().getStringExtra("url");
		if (url == null) url = getIntent().getStringExtra("content_url");
		WebView mWebView = (WebView)findViewById(R.id.adv_detail_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new HelloWebViewClient());
		btn_2share = (Button)findViewById(R.id.btn_2share);
		// A "wap_share" extra, if present, decides visibility; otherwise "need_share" decides,
		// with false as the default. For example, sending only need_share=true shows the button.
		boolean isShowWapShare = getIntent().getBooleanExtra("wap_share", getIntent().getBooleanExtra("need_share", false));
		btn_2share.setVisibility(isShowWapShare?View.VISIBLE : View.GONE);
		btn_2share.setOnClickListener(this);
		// When sharing is off, urlShare stays null, but the button is hidden then anyway.
		if(isShowWapShare) urlShare = url;
		if (getIntent().getStringExtra("title") != null) msgShare = getIntent().getStringExtra("title");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_2share:
			UMSocialService controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share",
	                RequestType.SOCIAL);
			ShareController.shareText(controller, mContext, msgShare, urlShare);
			break;
		}
	}
		/**
		 * Loading the URL itself and returning true keeps clicked links inside this WebView
		 * instead of handing them to another app.
		 */
		private class HelloWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown when each page starts loading, and hidden again on finish or on error, so
				// a failed load does not leave it visible.
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
			}
		}
}
