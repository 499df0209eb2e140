/*
 * Lets the user pick a feedback type from a fixed list, type a message and send both as a Feedback
 * object to the server. onCreate wires the back, type-row and save controls to onClick. Choosing a
 * type writes it into mTvType, and submitFeedback() later reads it back from that label together
 * with the message. The upload runs on a worker thread behind a progress dialog, and the screen
 * closes only when the reply's ErrCode is 0.
 */
package com.alritia.solareb.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Feedback;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.Utility;

import org.json.JSONObject;

/**
 * 意见反馈页面
 */
public class FeedbackActivity extends BaseActivity implements OnClickListener {
	private FeedbackActivity mContext ;                // 上下文对象
	private TextView mTvType = null;                   // 反馈类型
	private EditText mEditFback = null;                // 反馈内容
	/**
	 * These three labels are the only type choices. The chosen label text itself is sent as the
	 * feedback type.
	 */
	private String[] typesArray = {"建议", "咨询", "投诉"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		mContext = this;

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.ll_feedback_type).setOnClickListener(this);
		findViewById(R.id.btn_feedback_save).setOnClickListener(this);

		mTvType = (TextView) findViewById(R.id.tv_feedback_type);
		mEditFback = (EditText) findViewById(R.id.et_feedback_input);
	}

	/**
	 * 响应控件事件
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:									// 返回按钮
			finish();
			break;
		case R.id.btn_feedback_save:						// 保存按钮
			submitFeedback();
			break;
		case R.id.ll_feedback_type:							// 反馈类型选择按钮
			showTypeDialog(typesArray);
			break;
		default:
			break;
		}
	}

	

	/**
	 * 反馈类型选择对话框
	 */
	private void showTypeDialog(final String[] mArray) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择反馈类型");

		builder.setItems(mArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// The position indexes the same array the builder shows, so the label always
				// matches the tapped entry.
				mTvType.setText(mArray[position]);
			}
		});
		builder.create().show();
	}




	//============================ 提交反馈信息 ============================
	/**
	 * 提交反馈信息
	 */
	private void submitFeedback() {
		// 获取反馈类型
		String _type = mTvType.getText().toString().trim();
		// 获取反馈输入内容
		String _message = mEditFback.getText().toString().trim();

		// 反馈信息对象
		final Feedback mFeedback = new Feedback();
		// 错误检查
		if (_type.length() == 0 || _message.length() == 0) {
			// Both values are trimmed first, so a type that was never chosen or a whitespace-only
			// message stops the submit here.
			Utility.showToast(mContext, "信息填写不完整");
			return;
		} else {
			mFeedback.type = _type;
			mFeedback.message = _message;
		}

		// 提交到服务器
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		// The network call runs off the UI thread. The dialog is dismissed as soon as the call
		// returns, before the result is checked.
		new Thread() {
			@Override
			public void run() {
				BaseParserResult res = Transport.getInstance().submitFeedback(mFeedback);
				dialog.dismiss();
				// A negative code is a request failure; otherwise ErrCode in the reply decides
				// success, which closes the screen.
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "发布失败：" + errCode + ", " + errMsg);
						} else {
							Utility.showToast(mContext, "发布成功");
							finish();
						}
					} catch (Exception e) {
						Utility.showToast(mContext, "发布异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
