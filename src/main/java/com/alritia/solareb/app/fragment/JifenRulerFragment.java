/*
 * Shows the points rules in a full fragment using External.JIFEN_RULER, the same text the record
 * screen's dialog shows; when that value is null or empty, the layout's own text stays.
 */
package com.alritia.solareb.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alritia.solareb.External;
import com.alritia.solareb.R;

public class JifenRulerFragment extends BaseFragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.jifen_ruler, null);
		TextView tvRuler = (TextView) view.findViewById(R.id.tv_jifen_ruler);
		if (External.JIFEN_RULER != null && External.JIFEN_RULER.length() > 0) {
			tvRuler.setText(External.JIFEN_RULER);
		}
		return view;
	}

}
