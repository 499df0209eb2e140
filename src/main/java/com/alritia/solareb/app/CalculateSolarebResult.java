/*
 * Shows the solar-yield calculation results passed in through the launching Intent, and lets the
 * user share a text summary or finish with a result. onCreate binds the views, then init() copies
 * each Intent extra into a String field and onto its TextView. Those fields are shared state: the
 * share button reads them later through Init() to build mContent, so init() must have run first.
 * The intent button ends the screen with RESULT_OK and a flag extra for the caller, and the back
 * button goes through onBackPressed().
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.External;
import com.alritia.solareb.R;
import com.alritia.solareb.util.ScreenShot;
import com.alritia.solareb.util.ShareController;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

//计算成功之后跳转到此页面
public class CalculateSolarebResult extends BaseActivity implements OnClickListener {
	/**
	 * t01 to t09 are bound to ids of the same name, but t10 is bound to TextView09. t09 and t10
	 * are shown or hidden together in init().
	 */
	private TextView 			t01, t02, t03,t04,t05,t06,t07,t08,t09,t10;				//在模板上的控件
	public	Bitmap 				bmp, bitmap1;
	String mianji,strmianji,pro,city,powernum,zhuangji,touzi,powerpv,money,moneyof25,co2,time,nongye,setupstyle;//传递过来的计算结果
	String mContent;
	ListView list;
	Double x;
	boolean wuding;
	private Button btn_sendrs;
	private Button btn_yixiang;
	String text="您好，欢迎使用XYZ光伏收益计算器。";
	private String mPicPath ; 										// 点击分享后得到的截图路径
	private Activity mContext = null;								// 上下文对象


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculate_solareb_result);
		mContext = this;
		// The screenshot path is the cache root plus a fixed file name, so each share overwrites
		// the same file.
		mPicPath = External.PATH_CACHE_ROOT+"result"+".jpeg"; 
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		btn_sendrs  = (Button)findViewById(R.id.sendrs);
		btn_yixiang = (Button)findViewById(R.id.yixiang);
		t01 = (TextView) findViewById(R.id.t01);
		t02 = (TextView) findViewById(R.id.t02);
		t03 = (TextView) findViewById(R.id.t03);
		t04 = (TextView) findViewById(R.id.t04);
		t05 = (TextView) findViewById(R.id.t05);
		t06 = (TextView) findViewById(R.id.t06);
		t07 = (TextView) findViewById(R.id.t07);
		t08 = (TextView) findViewById(R.id.t08);
		t09 = (TextView) findViewById(R.id.t09);
		t10 = (TextView) findViewById(R.id.TextView09);

		//------------------------------打开此页面时即可得到计算结果--------------------------------------------//
		init();
		
		/**
		 * ---------------------------------分享-----------------------------------
		 */
		btn_sendrs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen is captured to mPicPath before the share text is built.
				ScreenShot.shoot(mContext, mPicPath);				// 屏幕截图
				// Init() builds mContent from the fields that init() filled in onCreate. It has to
				// run before shareText, which reads mContent.
				Init();
				// 友盟社会化组件
				UMSocialService mController = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
				// 分享文字
				ShareController.shareText(mController, mContext, mContent, null);
			}
		});
		
		//意向按钮
		btn_yixiang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The flag value 1 under this key lets the activity that started this one tell
				// that the user chose to finish from here.
				intent.putExtra("extra_cal_result_finish", 1);
				mContext.setResult(Activity.RESULT_OK, intent);
				mContext.finish();
			}
		});
	}
	
	
	/**
	 *  执行其他控件的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:									// 返回按钮
			// The back button goes through onBackPressed() rather than finish(), so any back
			// handling in the activity hierarchy still applies.
			onBackPressed();
			break;
		default:
			break;
		}
	}

	
	
	/**
	 * 获取传递过来的值，并显示到控件上
	 */
	private void init() { 
		Intent intent = mContext.getIntent();
		mianji			= intent.getStringExtra("extra_cal_mianji");										//安装面积
		strmianji       = intent.getStringExtra("extra_cal_strmianji");
		pro				= intent.getStringExtra("extra_cal_province");										//选择的省
		city			= intent.getStringExtra("extra_cal_city");											//城市
		powernum 		= intent.getStringExtra("extra_cal_powernum");										//单位发电量
		zhuangji 		= intent.getStringExtra("extra_cal_zhuangji");										//装机容量
		touzi 			= intent.getStringExtra("extra_cal_touzi");											//投资
		powerpv 		= intent.getStringExtra("extra_cal_powerpv");										//电价
		money 			= intent.getStringExtra("extra_cal_money");											//收益
		moneyof25 		= intent.getStringExtra("extra_cal_moneyof25");										//25年收益
		co2 			= intent.getStringExtra("extra_cal_co2");											//减少二氧化碳
		time 			= intent.getStringExtra("extra_cal_time");											//投资回报期
		nongye			= intent.getStringExtra("extra_cal_nongye");
		setupstyle 		= intent.getStringExtra("extra_cal_setup_style");									//选择的类型
		// A missing extra yields the default 0. Only the value 3 shows the t09/t10 pair and fills
		// t09 with the extra_cal_nongye value; every other value hides both with GONE, so they
		// take no layout space.
		int locationType= intent.getIntExtra("extra_cal_location_type", 0);
		if (locationType == 3) {
			t09.setVisibility(View.VISIBLE);
			t10.setVisibility(View.VISIBLE);
			t09.setText(nongye);
		} else {
			t09.setVisibility(View.GONE);
			t10.setVisibility(View.GONE);
		}
		// Each value is shown exactly as received. Nothing here parses or formats the numbers, so
		// the sender must supply display-ready text.
		t01.setText(powernum);							//单位发电
		t02.setText(powerpv);							//电价
		t03.setText(money);  							//年收益
		t04.setText(moneyof25);  						//25年收益
		t05.setText(touzi);  							//投资
		t06.setText(zhuangji);  						//装机容量
		t07.setText(time);  							//回报投资期
		t08.setText(co2);    							//减少二氧化碳排量 
	}
	
	// 生成分享时所配的文字
	private void Init() {
		// The share text combines province, city, setup type, area text, capacity, investment and
		// annual yield. Any extra that was absent from the Intent is concatenated as the literal
		// text null.
		mContent = "我在"+pro+city+"的"+setupstyle+"上，建面积为"+strmianji+"的光伏电站，" +
				"装机容量为"+zhuangji+",投资约 "+touzi+"，年收益"+money+"。测算光伏投资收益、了解更多光伏资讯请安装手机客户端: http://app.pvcalc.example";
	}

}
