/*
 * Static helpers that show a short or long toast from text or from a string resource id.
 */
package com.alritia.solareb.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * ToastShort
	 *
	 */
	public static void showShort(Context context,String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The int overloads treat info as a string resource id, not a number to print.
	 */
	public static void showShort(Context context,int info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context,String info) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	public static void showLong(Context context,int info) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

}
