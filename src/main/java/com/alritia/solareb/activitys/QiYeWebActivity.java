/*
 * Shows a city's enterprise office page in a WebView. onCreate enables JavaScript and starts a
 * background thread that asks Transport for the area ids of the city name passed in the intent.
 * The thread parses the JSON reply and posts a message to mHandler, which loads either the page
 * for the first returned id or the nationwide page. HelloWebViewClient keeps link navigation
 * inside the view and shows the progress bar while a page loads.
 */
package com.alritia.solareb.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.bean.CityIdBean;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**企业办公*/
@SuppressLint("SetJavaScriptEnabled")
public class QiYeWebActivity extends BaseActivity{
	
	private Context mContext = this;
	
	private WebView mWebView = null;
	
	private WebSettings webSettings = null;
	
	private ProgressBar progressBar = null;
	
	/**
	 * Message codes from GetCityIdThread to mHandler: 6000 carries a CityIdBean in obj, while 6001
	 * carries nothing and selects the nationwide page.
	 */
	private static final int CODE_GET_ID_OK = 6000; 
	
	private static final int CODE_GET_QUANGUO = 6001;
	
	private static final String STR_QUANGUO = "http://enterprise.example/wap/index.php?moduleid=4";
	
	private static final String STR_QIYE_HEAD = "http://enterprise.example/wap/index.php?moduleid=4&areaid=";
	
	/**
	 * Created as a field while the activity is constructed on the main thread, so it is bound to
	 * the main looper and its loadUrl calls run on the UI thread even though the messages come
	 * from the worker thread.
	 */
	final Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case CODE_GET_ID_OK:
					if(msg.obj!=null){
						CityIdBean cityIdBean = (CityIdBean) msg.obj;
						// The id is appended after the areaid= parameter; an id of 12 yields the
						// head URL followed by 12.
						String url = STR_QIYE_HEAD + cityIdBean.getId();
						
						/**加载公司网址	*/
						webSettings.setJavaScriptEnabled(true);
						mWebView.loadUrl(url);
						
						// 接管webview中的响应
						mWebView.setWebViewClient(new HelloWebViewClient());
					}
					break;
				case CODE_GET_QUANGUO:
					
					/**加载公司网址	*/
					webSettings.setJavaScriptEnabled(true);
					mWebView.loadUrl(STR_QUANGUO);
					
					// 接管webview中的响应
					mWebView.setWebViewClient(new HelloWebViewClient());
					
					break;
				default:
					break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiye_web);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mWebView = (WebView) findViewById(R.id.adv_detail_webview);
		mWebView.setWebViewClient(new HelloWebViewClient());
		
		webSettings = mWebView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		// Null when the starting intent has no city_name extra; it is handed to getCityIds
		// unchanged.
		String cityName = getIntent().getStringExtra("city_name");
		
		// The lookup runs off the main thread, and its result reaches the WebView only through
		// mHandler.
		GetCityIdThread thread = new GetCityIdThread(cityName);
		thread.start();
	}

	class GetCityIdThread extends Thread{
		
		private String cityName = null;
		
		public GetCityIdThread(String cityName) {
			this.cityName = cityName;
		}
		
		@Override
		public void run() {
			LinkedList<CityIdBean> listTemp = new LinkedList<CityIdBean>();
			BaseParserResult res = Transport.getInstance().getCityIds(cityName);
			
			// A negative code marks a transport failure; nothing is posted, so the WebView stays
			// empty because onCreate loads no URL itself.
			if(res.code<0){
				Utility.showToast(mContext, "发生错误："+res.message);
			}else{
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					jObject.getString("ErrMsg");
					// A nonzero ErrCode ends the thread after the toast and also leaves the page
					// unloaded.
					if(errCode!=0){
						Utility.showToast(mContext, "失败");
						return;
					}
					String listObj = jObject.get("list").toString();
					JSONArray jArray = new JSONArray(listObj);
					// Every entry is parsed, but only the first bean is sent; an empty list falls
					// through to the nationwide page.
					if(jObject.has("list")&&jArray.length()>0){
						for (int i = 0; i < jArray.length(); i++) {
							CityIdBean bean = new CityIdBean();
							JSONObject item = jArray.getJSONObject(i);
							bean.setData(item.getString("data"));
							bean.setId(item.getString("id"));
							listTemp.add(bean);
						}
						Message msg = new Message();
						msg.what = CODE_GET_ID_OK;
						msg.obj = listTemp.get(0);
						mHandler.sendMessage(msg);
					}else{
						// 无对应城市时加载全国页面
						Message msg = new Message();
						msg.what = CODE_GET_QUANGUO;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					// JSON errors, such as a missing ErrCode key making getInt throw, end up here
					// and post no message.
					Utility.showToast(mContext, "异常："+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**Web视图*/
	private class HelloWebViewClient extends WebViewClient {
		/**
		 * Loading the URL into the same view and returning true keeps clicked links inside this
		 * WebView instead of handing them to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		/**
		 * The bar is shown when a page starts and hidden on either finish or error, so a failed
		 * load does not leave it visible.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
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
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			progressBar.setVisibility(View.GONE);
		}
	}
}
