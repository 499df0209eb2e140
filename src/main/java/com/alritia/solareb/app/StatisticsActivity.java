/*
 * Shows solar installation statistics fetched from the server. onCreate binds six pairs of count
 * views plus one area view and starts UpdateTask. The task shows a progress dialog, calls
 * Transport.getStatistics in the background, then fills the views on the UI thread. Entries of the
 * response's list are gathered into a map from id to data, and each view reads a fixed id.
 * onDestroy dismisses the task's dialog if one was made, so it is not left open over a finished
 * activity.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 太阳能数据统计
 */
public class StatisticsActivity extends BaseActivity implements View.OnClickListener {
	// 组件
	private TextView mTvAnZhuangNo_001 = null;
	private TextView mTvZhuangjiNo_001 = null;
	private TextView mTvAnZhuangNo_002 = null;
	private TextView mTvZhuangjiNo_002 = null;
	private TextView mTvAnZhuangNo_003 = null;
	private TextView mTvZhuangjiNo_003 = null;
	private TextView mTvAnZhuangNo_004 = null;
	private TextView mTvZhuangjiNo_004 = null;
	private TextView mTvAnZhuangNo_005 = null;
	private TextView mTvZhuangjiNo_005 = null;
	private TextView mTvAnZhuangNo_006 = null;
	private TextView mTvZhuangjiNo_006 = null;
	private TextView mTvIntention = null;
	
	/**
	 * Set to this activity by the field initializer. The task uses it for the dialog and for
	 * toasts.
	 */
	private Activity mContext = this;
	
	private UpdateTask mUpdateTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		
		findViewById(R.id.btn_menu_back).setOnClickListener(this);
		
		mTvAnZhuangNo_001 = (TextView)findViewById(R.id.tv_statistics_01_anzhuang_no);
		mTvZhuangjiNo_001 = (TextView)findViewById(R.id.tv_statistics_01_zhuangji_no);
		
		mTvAnZhuangNo_002 = (TextView)findViewById(R.id.tv_statistics_02_anzhuang_no);
		mTvZhuangjiNo_002 = (TextView)findViewById(R.id.tv_statistics_02_zhuangji_no);
		
		mTvAnZhuangNo_003 = (TextView)findViewById(R.id.tv_statistics_03_anzhuang_no);
		mTvZhuangjiNo_003 = (TextView)findViewById(R.id.tv_statistics_03_zhuangji_no);
		
		mTvAnZhuangNo_004 = (TextView)findViewById(R.id.tv_statistics_04_anzhuang_no);
		mTvZhuangjiNo_004 = (TextView)findViewById(R.id.tv_statistics_04_zhuangji_no);
		
		mTvAnZhuangNo_005 = (TextView)findViewById(R.id.tv_statistics_05_anzhuang_no);
		mTvZhuangjiNo_005 = (TextView)findViewById(R.id.tv_statistics_05_zhuangji_no);
		
		mTvAnZhuangNo_006 = (TextView)findViewById(R.id.tv_statistics_06_anzhuang_no);
		mTvZhuangjiNo_006 = (TextView)findViewById(R.id.tv_statistics_06_zhuangji_no);
		
		mTvIntention = (TextView)findViewById(R.id.tv_statistics_intention);
		
		// The task is kept in a field so that onDestroy can reach its dialog.
		mUpdateTask = new UpdateTask();
		mUpdateTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		// dialog stays null until onPreExecute runs.
		if (mUpdateTask != null && mUpdateTask.dialog != null) {
			mUpdateTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu_back:
			finish();
			break;
		}
	}
	
	// 加载统计数据Task
	class UpdateTask extends AsyncTask<Void, Integer, BaseParserResult> {
		/**
		 * Created in onPreExecute. It is dismissed in onPostExecute and, if still referenced, in
		 * onDestroy.
		 */
		ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(mContext, "", "请稍候，正在获取云端数据");
		}

		@Override
		protected BaseParserResult doInBackground(Void... params) {
			return Transport.getInstance().getStatistics();
		}

		@Override
		protected void onPostExecute(BaseParserResult res) {
			// The dialog is closed before any branch, so both failure and success remove it.
			dialog.dismiss();
			// A negative code is a transport failure and shows the result's message. Otherwise the
			// ErrCode in the JSON body decides the outcome.
			if (res.code < 0) {
				// 失败
				Utility.showToast(mContext, "发生错误：" + res.message);
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode == 0) {
						// 成功
						HashMap<String, String> mapData = new HashMap<String, String>();
						JSONArray jArray = jObject.getJSONArray("list");
						// Each list entry adds one id-to-data pair, and a repeated id keeps the
						// data of its last entry. For example, the entry {id: sum_dz_ch, data: 12}
						// makes mTvAnZhuangNo_001 show 12.
						for (int i = 0;i < jArray.length();i++) {
							JSONObject jItem = jArray.getJSONObject(i);
							String key = jItem.getString("id");
							String value = jItem.getString("data");
							mapData.put(key, value);
						}
						
						mTvAnZhuangNo_001.setText(mapData.get("sum_dz_ch"));
						mTvZhuangjiNo_001.setText(mapData.get("sum_dzzj_ch"));
						
						mTvAnZhuangNo_002.setText(mapData.get("sum_dz_ch_home"));
						mTvZhuangjiNo_002.setText(mapData.get("sum_dzzj_ch_home"));
						
						mTvAnZhuangNo_003.setText(mapData.get("sum_dz_ch_industry"));
						mTvZhuangjiNo_003.setText(mapData.get("sum_dzzj_ch_industry"));
						
						mTvAnZhuangNo_004.setText(mapData.get("sum_dz_ch_ground"));
						mTvZhuangjiNo_004.setText(mapData.get("sum_dzzj_ch_ground"));
						
						mTvAnZhuangNo_005.setText(mapData.get("sum_dz_ch_agriculture"));
						mTvZhuangjiNo_005.setText(mapData.get("sum_dzzj_ch_agriculture"));
						
						mTvAnZhuangNo_006.setText(mapData.get("sum_dz_ch_off_grid"));
						mTvZhuangjiNo_006.setText(mapData.get("sum_dzzj_ch_off_grid"));
						
						// If no entry has this id, string concatenation produces the text null
						// followed by the unit.
						mTvIntention.setText(mapData.get("sum_wt_areas") + " 平方米");
					} else {
						// 获取到错误
						Utility.showToast(mContext, "获取统计信息错误：" + errCode + ", " + errMsg);
					}
				} catch (Exception e) {
					// A missing ErrCode, ErrMsg or list field, or a list entry that is not an
					// object, ends up here and is reported with the exception message.
					Utility.showToast(mContext, "获取统计信息异常：" + e.getMessage());
					e.printStackTrace();
				}
			} 
		}
	}

}
