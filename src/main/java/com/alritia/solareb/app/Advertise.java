/*
 * Splash screen that shows a cached advertisement image, counts down five seconds and then
 * forwards its launch intent to MainHomeActivity. On creation it also starts push notifications
 * with a custom notification layout, and requests a location whose first usable result is
 * reverse-geocoded into the province and city kept in ApplicationX's static fields. A background
 * thread downloads the current advertisement and passes the bitmap to mHandler, which writes it
 * over the cached file, so a new image appears on the next launch rather than this one. Tapping
 * the countdown label skips the wait.
 */
package com.alritia.solareb.app;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.activitys.MainHomeActivity;
import com.alritia.solareb.bean.Advertisement;
import com.alritia.solareb.net.parser.AdvertiseParser;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.service.Utils;
import com.alritia.solareb.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Advertise extends BaseActivity implements View.OnClickListener,OnGetGeoCoderResultListener {
	private String TAG = "Advertise";
	private ImageView mIvAdvertise;
	private TextView mTvLeftTime;
	private Advertise mContext = null;
	private static final int CODE_FINISH = 0;
	private static final int CODE_ADV = 1;
	/**
	 * Seconds left; decremented on each CODE_FINISH message before it is shown.
	 */
	private int showAdvTime = 5;
	/**
	 * Fixed path on external storage; onCreate creates its parent directory before the first read
	 * or write.
	 */
	private String mAdPath = Environment.getExternalStorageDirectory() + "/Android/data/com.alritia.solareb/adv/default_advertise";
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the activity, since the handler is built in a field
			// initializer with no looper argument, so touching views here is allowed.
			switch(msg.what){
			case CODE_FINISH:
				// Trace: starting at 5, the first tick shows "4s" and the fifth tick reaches 0 and
				// navigates, about five seconds after onCreate.
				showAdvTime--;
				if(showAdvTime > 0){
					mHandler.sendEmptyMessageDelayed(CODE_FINISH, 1000);
					mTvLeftTime.setText("跳过 "+showAdvTime+"s");
				}else{
					// Reusing the launch intent carries any extras the splash was started with
					// through to the home screen.
					Intent intent = getIntent();
					intent.setClass(Advertise.this, MainHomeActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			case CODE_ADV:
				Bitmap bm = (Bitmap) msg.obj;
				if (bm != null) {
					FileOutputStream b = null;
					try {
						// The old file is deleted before rewriting; if compress throws, the
						// exception is only printed and whatever was written stays for the next
						// launch, where a null decode is skipped.
						File file = new File(mAdPath);
						if(file.exists()){
							file.delete();
						}
						b = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.PNG, 100, b);// 把数据写入文件
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (b != null)
								b.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertise);
		mContext = this;
		PushSettings.enableDebugMode(this, true);
		// Push work is started with the value looked up under the name api_key.
		PushManager.startWork(getApplicationContext(), 0,
				Utils.getMetaValue(this, "api_key"));
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		// Resource ids are found by name at runtime, so renaming any of these resources yields 0
		// without a compile error.
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(resource.getIdentifier(
				"notification_custom_builder", "layout", pkgName), resource.getIdentifier("notification_icon", "id",
				pkgName), resource.getIdentifier("notification_title", "id", pkgName), resource.getIdentifier(
				"notification_text", "id", pkgName));
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		cBuilder.setNotificationDefaults(Notification.DEFAULT_VIBRATE);
		cBuilder.setStatusbarIcon(R.drawable.ic_launcher);
		cBuilder.setLayoutDrawable(resource.getIdentifier("simple_notification_icon", "drawable", pkgName));
		cBuilder.setNotificationSound(Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6").toString());
		PushManager.setNotificationBuilder(this, 101, cBuilder);

		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// 定位初始化
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a location every 3000 ms; the listener stops the client after the first usable
		// result.
		option.setScanSpan(3000);
		mLocClient = new LocationClient(this);
		// 注册监听函数
		mLocClient.registerLocationListener(myListener);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		mIvAdvertise = (ImageView) findViewById(R.id.iv_advertise);
		mTvLeftTime = (TextView) findViewById(R.id.tv_advertise_lefttime);
		mTvLeftTime.setOnClickListener(this);
		
		// A missing or undecodable cache file just leaves the layout's default image in place.
		try{
			File file = new File(mAdPath);
			File parent = new File(file.getParent());
			if(!parent.exists()){
				parent.mkdirs();
			}
			if(file.exists()){
				Bitmap bm = BitmapFactory.decodeFile(mAdPath);
				if(bm != null){
					mIvAdvertise.setImageBitmap(bm);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		//刷新广告图片
		new UpdateThread().start();
		
		// Starts the countdown; onClick and onDestroy remove pending ticks so the home screen is
		// not started twice or after the activity is gone.
		mHandler.sendEmptyMessageDelayed(CODE_FINISH, 1000);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_advertise_lefttime:
			// Removing the pending tick first keeps the handler from also starting
			// MainHomeActivity.
			mHandler.removeMessages(CODE_FINISH);
			Intent intent = getIntent();
			intent.setClass(this, MainHomeActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeMessages(CODE_FINISH);
		super.onDestroy();
	}
	
	class UpdateThread extends Thread{

		@Override
		public void run() {
			// Runs off the main thread because it does network work; a negative code leaves the
			// cache untouched, and only the first advertisement is used, its content field being
			// fetched as an image.
			BaseParserResult res = Transport.getInstance().getAdvertise(17);
			if(res.code >= 0){
				List<Advertisement> lAds = AdvertiseParser.parse(res.data);
				if(lAds.size() > 0){
					Advertisement advertisement = lAds.get(0);
					
					Bitmap bm = Utility.getHttpBitmap(advertisement.content);
					
					if (bm != null) {
						Message msg = new Message();
						msg.what = CODE_ADV;
						msg.obj = bm;
						// The bitmap travels in msg.obj to the CODE_ADV branch; nothing is sent
						// when the download yields null.
						mHandler.sendMessage(msg);
					}
				}
			}
		}
	}
	// 搜索相关
	private GeoCoder mSearch = null;
	private LocationClient mLocClient;
	private MyLocationListenner myListener = new MyLocationListenner();
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Only the failure case is handled, with a toast; a successful result does nothing here.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(mContext, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(mContext, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}else{
			// replaceAll removes every occurrence of the character, not just a trailing one, and
			// the result replaces whatever the static field held.
			ApplicationX.mcity = result.getAddressDetail().city.replaceAll("市", "");
			ApplicationX.mprovice = result.getAddressDetail().province.replaceAll("省", "");
			Log.v("advertise", "mprovice:"+ ApplicationX.mprovice);
			Log.v("advertise", "mcity:"+ ApplicationX.mcity);
		}
		
	}
	
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null)
				return;
			// Only GPS, network, offline and cached result types are used; any other type returns
			// early and the client keeps scanning.
			int type = location.getLocType();
			if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
					&& type != BDLocation.TypeOffLineLocation && type != BDLocation.TypeCacheLocation)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// Stopping here makes the first accepted result the only one; its coordinates go to
			// reverse geocoding, which answers in onGetReverseGeoCodeResult.
			mLocClient.stop();
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}

	}
}
