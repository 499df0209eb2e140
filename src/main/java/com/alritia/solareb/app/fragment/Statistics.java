/*
 * Fetches aggregate statistics from the server each time the view is created and shows them in
 * seven labels. UpdateTask makes the request off the UI thread behind a progress dialog.
 * onPostExecute turns the response's list of id/data pairs into a map and looks up seven fixed
 * ids, adding a unit to each. A negative transport code, a non-zero ErrCode or a parsing exception
 * ends in a toast and leaves the labels unchanged.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Statistics extends BaseFragment 
{
	private TextView mTvCountChina   = null;
	private TextView mTvCountGlobal  = null;
	private TextView mTvZhuangjiChina  = null;
	private TextView mTvZhuangjiGlobal = null;
	private TextView mTvProvider  = null;
	private TextView mTvRequirement = null;
	private TextView mTvIntention = null;

	private Activity mContext = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		mContext = getActivity();

		View view = inflater.inflate(R.layout.statistics, null);
		mTvCountChina      = (TextView)view.findViewById(R.id.tv_statistics_count_china);
		mTvCountGlobal     = (TextView)view.findViewById(R.id.tv_statistics_count_global);
		mTvZhuangjiChina   = (TextView)view.findViewById(R.id.tv_statistics_zhuangji_china);
		mTvZhuangjiGlobal  = (TextView)view.findViewById(R.id.tv_statistics_zhuangji_global);
		mTvProvider        = (TextView)view.findViewById(R.id.tv_statistics_provider);
		mTvRequirement     = (TextView)view.findViewById(R.id.tv_statistics_requirement);
		mTvIntention       = (TextView)view.findViewById(R.id.tv_statistics_intention);

		// A new task starts whenever the view is inflated, so returning to this screen fetches
		// fresh data.
		new UpdateTask().execute();

		return view;
	}

	class UpdateTask extends AsyncTask<Void, Integer, BaseParserResult>
	{
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog dialog  = null;

	    @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog = ProgressDialog.show(mContext, "", "请稍后，正在获取云端数据");
        }
		
		@Override 
		protected BaseParserResult doInBackground(Void... params)
		{
			// This request is the only step that runs off the UI thread, and its result goes
			// straight to onPostExecute.
			return Transport.getInstance().getStatistics();
		}

        @Override
        protected void onPostExecute(BaseParserResult res)
        {
        	// Dismissed first, so the dialog closes whether the result is a success, an error or
        	// an exception.
        	dialog.dismiss();
        	
   		    if (res.code < 0)
			{
				Utility.showToast(mContext, "发生错误：" + res.message);
			}
   		    
   		    else {
   		    	
   		    	try {
   		    		JSONObject jObject = res.data;
   				    int      errCode = jObject.getInt("ErrCode");
   				    String   errMsg  = jObject.getString("ErrMsg");
   				    
   				    if (errCode == 0)
   				    {
   				    	// Items are keyed by "id", so a duplicate id keeps the last value seen.
   				    	// For example, an item {"id":"sum_dz_ch","data":"12"} makes the first
   				    	// label read "12 个".
   				    	HashMap<String, String> mapData = new HashMap<String,String>();
   				    	JSONArray jArray = jObject.getJSONArray("list");
   				    	
   				    	for (int i=0; i<jArray.length(); i++)
   				    	{
   				    		JSONObject jItem = jArray.getJSONObject(i);
   				    		String     key   = jItem.getString("id");
   				    		String     value = jItem.getString("data");
   				    		
   				    		mapData.put(key, value);
   				    	}
   				    	
   				    	// An id absent from the list gives null here, and string concatenation
   				    	// then shows "null" followed by the unit.
   				    	String sum_dz_ch     = mapData.get("sum_dz_ch");
   				    	String sum_dz_goal   = mapData.get("sum_dz_goal");
   				     	String sum_dzzj_ch   = mapData.get("sum_dzzj_ch");
   				    	String sum_dzzj_goal = mapData.get("sum_dzzj_goal");
   				    	String sum_gx_gy     = mapData.get("sum_gx_gy");
   				    	String sum_gx_cg     = mapData.get("sum_gx_cg");
   				    	String sum_wt_areas  = mapData.get("sum_wt_areas");
   				    	
   				    	mTvCountChina.setText(sum_dz_ch + " 个");
   				    	mTvCountGlobal.setText(sum_dz_goal + " 个");
   				    	mTvZhuangjiChina.setText(sum_dzzj_ch + " GW");
   				    	mTvZhuangjiGlobal.setText(sum_dzzj_goal + " GW");
   				    	mTvProvider.setText(sum_gx_gy + " 条");
   				    	mTvRequirement.setText(sum_gx_cg + " 条");
   				    	mTvIntention.setText(sum_wt_areas + " 平方米");
   				    }
   				    else 
   				    {
   				    	// A server-side rejection shows both the numeric ErrCode and its message.
   				    	Utility.showToast(mContext, "获取统计信息错误：" + errCode + ", " + errMsg );
   				    }
   		    	} catch (Exception e)
   		    	{
   		    		// Catches JSON errors such as a missing ErrCode, ErrMsg or list, or an item
   		    		// without id or data.
   		    		Utility.showToast(mContext, "获取统计信息异常：" + e.getMessage());
   		    		e.printStackTrace();
   		    	}
			}
        }
	}

}
