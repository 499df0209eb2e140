/*
 * Shows a QR code screen with close and share buttons. onCreate wires the two buttons and then
 * decodes the qr_code drawable into a Bitmap. The share button passes that bitmap, together with a
 * fixed message, to ShareController through a Umeng social service.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.alritia.solareb.R;
import com.alritia.solareb.util.ShareController;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.InputStream;

/**扫一扫下载*/
public class QrCodeShareActivity extends FragmentActivity implements View.OnClickListener  {

	private Activity mContext = this;
	
	private Bitmap bitmap = null;
	
	private String shareMsg = "扫码下载光伏云APP，登录获赠100云币";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_share);
		
		initialView();
		initialData();
	}

	private void initialData() {
		// The drawable is read as a raw stream and decoded once per onCreate; the result is kept
		// in bitmap for every later share click.
		InputStream is = getResources().openRawResource(R.drawable.qr_code);
		BitmapDrawable bmpDraw = new BitmapDrawable(is);
		bitmap = bmpDraw.getBitmap();
	}

	private void initialView() {
		findViewById(R.id.qrcode_2close).setOnClickListener(this);
		findViewById(R.id.qrcode_2share).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			/**关闭*/
			case R.id.qrcode_2close:
				finish();
				break;
			
			/**分享*/
			case R.id.qrcode_2share:
				// The service is looked up again on each click using a fixed descriptor string,
				// and the same bitmap and shareMsg are sent each time.
				UMSocialService controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
				ShareController.shareImageText(controller, mContext, bitmap, shareMsg);
				break;
	
			default:
				break;
		}
		
	}
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	
}
