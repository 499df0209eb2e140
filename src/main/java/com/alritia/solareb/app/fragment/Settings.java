/*
 * Settings screen whose rows open the about page, an email composer, the project website in a
 * browser, or log out. All registered views share one onClick, which switches on the view id.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.app.About;
import com.alritia.solareb.util.Utility;

public class Settings extends BaseFragment implements OnClickListener 
{
	private Activity mContext = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Cached here because every click handler needs a Context and runs after the view exists.
		mContext = getActivity();

		View view = inflater.inflate(R.layout.settings, null);
		view.findViewById(R.id.btn_settings_logout).setOnClickListener(this);
		view.findViewById(R.id.container_settings_fankui).setOnClickListener(this);
		view.findViewById(R.id.container_settings_email).setOnClickListener(this);
		view.findViewById(R.id.container_settings_website).setOnClickListener(this);
		view.findViewById(R.id.container_settings_about).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.container_settings_about:
		{
			Intent about = new Intent(mContext, About.class);
			startActivity(about);
		} break;

		case R.id.container_settings_email:
		{
			Intent email = new Intent();
			email.setAction(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@pv-cloud.example"});
			
			// Starts the composer only if some app can handle ACTION_SEND with an email MIME type.
			// Otherwise it shows a toast instead of letting startActivity throw.
			if(email.resolveActivity(mContext.getPackageManager())!=null) 
			{
				startActivity(email);
			}
			else 
			{
				Utility.showToast(mContext, "设备未配置或未安装邮箱程序");
			}
		} break;

		case R.id.container_settings_website:
		{
			Uri uri = Uri.parse("http://www.pv-cloud.example");            
	        Intent website = new Intent(Intent.ACTION_VIEW,uri);
	        startActivity(website);
		} break;

		case R.id.btn_settings_logout:
		{
			logOut();
		} break;

		default:
		{
		} break;

		}
	}

	/**
	 * Clears the saved login flag, then closes the activity and ends the process. commit() writes
	 * synchronously, so the flag is stored before System.exit stops the process, which an
	 * asynchronous apply() would not guarantee.
	 */
	private void logOut()
	{
		SharedPreferences pref = GlobalConfig.getInstance().getPresistManager();
		pref.edit().putBoolean("pref_login_flag", false).commit();

		getActivity().finish();
		System.exit(0);
	}
}
