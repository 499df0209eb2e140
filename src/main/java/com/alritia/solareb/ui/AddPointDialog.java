/*
 * Shows a long, centered toast reading "+" plus the point value and 分, with an icon before the
 * text; a value of exactly "0" shows nothing.
 */
package com.alritia.solareb.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alritia.solareb.R;

public class AddPointDialog {
	public static void showDialog(Context context, String point) {
		// point must be non-null; the test compares text, so "00" still shows a toast.
		if(!point.equals("0")) {
				Toast toast = Toast.makeText(context,"+"+point+"分", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView imageCodeProject = new ImageView(context);
				imageCodeProject.setImageResource(R.drawable.personal_gold);
				// Index 0 puts the icon ahead of the toast's message.
				toastView.addView(imageCodeProject, 0);
				toast.show();
		}
    }
}
