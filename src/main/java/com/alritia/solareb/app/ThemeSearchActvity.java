/*
 * Lets the user set filters for the theme list and hands them back to the caller. When the confirm
 * button runs doFilter, the keyword and publish-time filters go back as intent extras through
 * setResult. The supply/demand type and the service type are written into static fields of
 * ApplicationX as soon as an item is tapped in their dialogs. Those two type rows are shown only
 * when the starting intent carries category id "58". Each picker dialog updates its label TextView
 * and a field that doFilter or ApplicationX reads.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alritia.solareb.R;

/**
 * 主题列表过滤条件设置Actvity
 */
public class ThemeSearchActvity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so the value outlives the activity instance; onCreate resets it to empty so each
	 * opening starts with a blank box.
	 */
	private static String mKeyWords = "";	// 搜索关键字
	private Activity mContext = this;
	private EditText mEditKeyWord = null;	// 搜索关键字输入框
	private TextView mTextTime = null;		// 发布时间
	/**
	 * Labels for the time picker; showTypeDialog maps the chosen index to the day count kept in
	 * timeDay.
	 */
	private String[] timeArray = {"不限", "最近一天", "最近三天", "最近六天", "最近一月" };
	/**
	 * Day count sent as extra_search_time; empty means no time limit, and it stays empty if
	 * nothing is picked.
	 */
	private String timeDay="";
	
	private RelativeLayout mrlGongQiuType;
	private RelativeLayout mrlServiceType;
	private TextView mTvGongqiu;
	private TextView mTvService;
	
	/**
	 * Index 0 means no filter; showGQTypeDialog turns indexes 1 and 2 into the codes "12" and
	 * "13".
	 */
	private String[] gqArray = {"不限", "供应", "采购" }; 
	private String gongqiuTypeStr="";
	/**
	 * Index 0 means no filter; every other entry is stored as its own label text.
	 */
	private String[] serviceArray = {"不限", "硅料", "硅片", "电池片", "组件", "逆变器", "支架", "电缆", "电站监控", 
			"电站运维", "EPC总包", "辅材", "其它"};
	private String serviceTypeStr="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_search);
		
		findViewById(R.id.btn_theme_filter_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ll_themesearch_time).setOnClickListener(this);
		
		// 搜索关键字输入框
		mEditKeyWord = (EditText) findViewById(R.id.edit_themesearch_keyword);
		mKeyWords = "";
		mEditKeyWord.setText(mKeyWords);
		
		// 发布时间
		mTextTime = (TextView) findViewById(R.id.tv_themesearch_time);
		mTextTime.setText("不限");
		
		//供求类型
		mrlGongQiuType=(RelativeLayout)findViewById(R.id.rl_themesearch_gqtype);
		mrlServiceType=(RelativeLayout)findViewById(R.id.rl_themesearch_servicetype);
		mrlGongQiuType.setOnClickListener(this);
		mrlServiceType.setOnClickListener(this);
		mTvGongqiu=(TextView)findViewById(R.id.tv_themesearch_gqtype);
		mTvService=(TextView)findViewById(R.id.tv_themesearch_servicetype);
		
		//获取频道id
		String categary_id=getIntent().getStringExtra("categary_id");
		// A missing extra hides the two type rows just as any id other than "58" does, so they
		// appear only for that category.
		if (categary_id!=null){
			if (!categary_id.equals("58")){
				mrlGongQiuType.setVisibility(View.GONE);
				mrlServiceType.setVisibility(View.GONE);
			}else{
				mrlGongQiuType.setVisibility(View.VISIBLE);
				mrlServiceType.setVisibility(View.VISIBLE);
			}
		}else{
			mrlGongQiuType.setVisibility(View.GONE);
			mrlServiceType.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:{
			this.finish();
			break;
		}
		case R.id.btn_theme_filter_ok: {
			doFilter();
			break;
		}
		case R.id.ll_themesearch_time:
			showTypeDialog(timeArray);
			break;
		case R.id.rl_themesearch_gqtype:
			showGQTypeDialog(gqArray);
			break;
			
		case R.id.rl_themesearch_servicetype:
			showServiceTypeDialog(serviceArray);
			break;
			
		default: {
			break;
		}
		}
	}
	
	private void doFilter() {
		// Only the keyword and the time travel in the result intent; the two type filters were
		// already written to ApplicationX by their dialogs.
		mKeyWords = mEditKeyWord.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("extra_theme_filter_keywords", mKeyWords);
		intent.putExtra("extra_search_time", timeDay);
		setResult(RESULT_OK, intent);
		mEditKeyWord.setText("");
		finish();
	}
	
	/**
	 * 选择服务类型
	 */
	private void showServiceTypeDialog(final String[] mArray){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请选择供求类型");
		builder.setItems(mArray,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The raw label is stored, except that picking "不限" stores an empty string as the
				// other two dialogs do.
				mTvService.setText(mArray[which]);
				serviceTypeStr=which==0?"":mArray[which];
				// Written on tap rather than on confirm, so the choice stays in ApplicationX even
				// if the user leaves through the back button.
				ApplicationX.ServiceType=serviceTypeStr;
			}
		});
		builder.create().show();
	}
	
	private void showGQTypeDialog(final String[] mArray){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("请选择供求类型");
		builder.setItems(mArray,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTvGongqiu.setText(mArray[which]);
				// Example: tapping "采购" gives which = 2 and stores "13"; index 0 or any other
				// value stores an empty string.
				switch(which){
				case 1:
					//供应
					gongqiuTypeStr="12";
					break;
				case 2:
					//采购
					gongqiuTypeStr="13";
					break;
				default:
					gongqiuTypeStr="";
				}
				// Like the service type, this is stored globally at once and is not part of the
				// result intent.
				ApplicationX.GqType=gongqiuTypeStr;
			}
		});
		builder.create().show();
	}
	
	private void showTypeDialog(final String[] mArray) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择发布时间");
		builder.setItems(mArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the label from timeArray rather than from the passed array, so it depends
				// on onClick passing timeArray.
				mTextTime.setText(timeArray[which]);
				// Maps the index to the day count in its label, e.g. index 2 "最近三天" becomes "3";
				// index 0 clears the filter.
				switch(which){
					case 0:timeDay="";break;
					case 1:timeDay="1";break;
					case 2:timeDay="3";break;
					case 3:timeDay="6";break;
					case 4:timeDay="30";break;
					default:timeDay="";
				}
			}
		});
		builder.create().show();
	}
}
