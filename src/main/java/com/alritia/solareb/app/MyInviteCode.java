/*
 * Lists the user's invite codes fetched from the server, lets the user tick some of them and
 * shares the ticked codes as text through the social share helper. Rows live in mListData:
 * position 0 is a header Invite with id 0 that acts as select-all, followed by one Invite per code
 * with ids from 1. A background thread fetches the codes, then rebuilds mListData and refreshes
 * the adapter through mHandler on the main thread. The checkbox listener writes each selection
 * back into the Invite its checkbox is tagged with, and shareInviteCode reads those flags.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.ShareController;
import com.alritia.solareb.util.Utility;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyInviteCode extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private final int MSG_UPDATE_INVITE_CODE = 1;
	private Activity mContext = null;
	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * runnables run there.
	 */
	private MyHandler mHandler = new MyHandler();
	private ListView mListView = null;
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * Read by the adapter and the share code, and changed only on the main thread.
	 */
	private List<Invite> mListData = new ArrayList<Invite>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_invite_code);
		mContext = this;

		mListView = (ListView) findViewById(R.id.list_my_invite_code);
		mListView.setAdapter(mAdapter);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_my_invite_code_share).setOnClickListener(this);
		findViewById(R.id.btn_my_invite_code_noshare).setOnClickListener(this);
		findViewById(R.id.yunbi_rule).setOnClickListener(this);
		findViewById(R.id.yunbi_detail).setOnClickListener(this);
		
		fetchInviteCode();
	}

	class ViewHolder {
		CheckBox chkInvite = null;
		TextView tvInvite = null;
		View divider = null;
	}

	/**
	 * id 0 marks the select-all header, and codes get 1 and up in fetch order; selected is the
	 * state each checkbox is bound from.
	 */
	class Invite {
		int id = 0;
		String invite = null;
		boolean selected = false;

		public Invite() {
		}

		public Invite(int id, String invite, boolean selected) {
			this.id = id;
			this.invite = invite;
			this.selected = selected;
		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_INVITE_CODE:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.my_invite_code_list_item, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.chkInvite = (CheckBox) convertView.findViewById(R.id.chk_my_invite_code);
				viewHolder.tvInvite = (TextView) convertView.findViewById(R.id.tv_my_invite_code);
				// The listener is attached once per inflated row; recycled rows keep it, and only
				// the checkbox tag is rebound below.
				viewHolder.chkInvite.setOnCheckedChangeListener(MyInviteCode.this);
				viewHolder.divider = convertView.findViewById(R.id.divider_my_invite_code);
				convertView.setTag(viewHolder);
			}
			final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			Invite invite = mListData.get(position);
			viewHolder.tvInvite.setText(invite.invite);
			// The tag must be set before setChecked. setChecked can fire onCheckedChanged for the
			// row being bound, with the row's own state, which onCheckedChanged leaves alone.
			viewHolder.chkInvite.setTag(invite);
			viewHolder.chkInvite.setChecked(invite.selected);
			// The header row at position 0 shows no divider.
			if (position == 0) {
				viewHolder.divider.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.divider.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Invite invite = (Invite) buttonView.getTag();
		// A recycled checkbox bound to a row fires with that row's own state; nothing changes.
		if (invite.selected == isChecked) {
			return;
		}
		// Toggling the header sets every row, itself included, then rebinds the visible rows;
		// those rebinds fire this method again with matching state and return early.
		if (invite.id == 0) {
			for (Invite item : mListData) {
				item.selected = isChecked;
			}

			mAdapter.notifyDataSetChanged();
		} else {
			// A code row changes only its own flag and leaves the header's flag as it is.
			invite.selected = isChecked;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
		// Declining to share closes the screen the same way as back.
		case R.id.btn_my_invite_code_noshare:
			finish();
			break;
		case R.id.yunbi_rule: 
			Intent intent = new Intent(mContext,JifenRuler.class);
			mContext.startActivity(intent);
			break;
		case R.id.yunbi_detail: 
			Intent jifenRecord = new Intent(mContext,JifenRecord.class);
			startActivity(jifenRecord);
			break;
		case R.id.btn_my_invite_code_share:
			shareInviteCode();
			break;
		}
	}

	private void shareInviteCode() {
		// Joins the ticked codes with commas in list order, skipping the header; ticking "A" and
		// "C" out of A, B, C gives "A,C".
		String inviteCodes = "";
		for (Invite invite : mListData) {
			if (invite.selected && invite.id != 0) {
				if (inviteCodes.length() != 0) {
					inviteCodes += ",";
				}
				inviteCodes += invite.invite;
			}
		}

		// With nothing ticked, or only the header ticked, the string stays empty and only a prompt
		// is shown.
		if (inviteCodes.length() == 0) {
			Utility.showToast(mContext, "请选择需要分享的特权码");
		} else {
			String shareContent = "我在光伏云获得了特权码：" + inviteCodes + "，分享给您用于在光伏云平台兑换权益。1）每个特权码可以申请一次云币兑换现金；2）以特权发起光伏众筹辅导，获得电话咨询服务。光伏云APP下载：http://app-download.example";
			UMSocialService controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
			ShareController.shareText(controller, mContext, shareContent, null);
		}
	}

	private void fetchInviteCode() {
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread() {
			public void run() {
				// The request runs off the main thread; the dialog is dismissed as soon as it
				// returns, before the reply is checked.
				BaseParserResult res = Transport.getInstance().getInviteCode(0);
				dialog.dismiss();
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode == 0) {
							// Codes arrive as one space-separated string, so "X Y" becomes two
							// rows with ids 1 and 2 after the header.
							final String[] arrInvite = jObject.getString("Body").split(" ");

							// The list is rebuilt on the main thread, where the adapter reads it,
							// and the adapter is told through mHandler after that.
							mHandler.post(new Runnable() {
								public void run() {
									mListData.clear();
									mListData.add(new Invite(0, "特权码", false));
									for (int i = 0; i < arrInvite.length; ++i) {
										mListData.add(new Invite(i + 1, arrInvite[i], false));
									}
								}
							});

							// Queued on the same handler after the post above, so the adapter is
							// notified only once the list has been rebuilt.
							mHandler.sendEmptyMessage(MSG_UPDATE_INVITE_CODE);
						} else
							Utility.showToast(mContext, "发生错误：" + errCode + ", " + errMsg);
					} catch (Exception e) {
						Utility.showToast(mContext, "发生错误：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Clickable text span that opens JifenRuler when tapped.
	 */
	private class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(mContext, JifenRuler.class);
			mContext.startActivity(intent);
		}
	}
}
