/*
 * Shows the user's invite codes as a checkable list, shares the selected ones as text, and links
 * to the rules and record screens. onCreateView binds MyAdapter to mListData and calls
 * fetchInviteCode. That method queries the server on a worker thread, splits the returned body on
 * spaces, and rebuilds mListData on the handler's thread with a leading select-all row of id 0.
 * Checkbox changes go through onCheckedChanged, which sets one item's selected flag, or every
 * item's flag for the id-0 row. shareInviteCode joins the selected codes, without row 0, into the
 * share text.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.JifenRecord;
import com.alritia.solareb.app.JifenRuler;
import com.alritia.solareb.app.SlidingActivity;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.util.ShareController;
import com.alritia.solareb.util.Utility;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的邀请码
 *
 */

public class MyInviteCodeFragment extends BaseFragment
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * One list row. Id 0 marks the select-all header, ids from 1 upward number the codes in server
	 * order, and selected holds the row's checkbox state.
	 */
	class Invite {
		int id;
		String invite;
		boolean selected;

		public Invite() {
		}

		public Invite(int id, String invite, boolean selected) {
			this.id = id;
			this.invite = invite;
			this.selected = selected;
		}
	}
	
	/**
	 * Cached child views of a row, kept as the row view's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		CheckBox chkInvite;
		TextView tvInvite;
		View divider;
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
			// A row is inflated and wired only when no recycled view is offered, so the listener
			// is attached once per view. The binding below only updates the text, the tag and the
			// checked state.
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.my_invite_code_list_item, null);
				ViewHolder viewHolder = new ViewHolder(); 
				viewHolder.chkInvite = (CheckBox) convertView.findViewById(R.id.chk_my_invite_code);
				viewHolder.tvInvite = (TextView) convertView.findViewById(R.id.tv_my_invite_code);
				viewHolder.chkInvite.setOnCheckedChangeListener(MyInviteCodeFragment.this);
				viewHolder.divider = convertView.findViewById(R.id.divider_my_invite_code);
				convertView.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			Invite invite = mListData.get(position);
			viewHolder.tvInvite.setText(invite.invite);
			viewHolder.chkInvite.setTag(invite);
			// setChecked fires onCheckedChanged, so the Invite tag must be set before this line or
			// the callback would update the previous row's item; fired with the row's own state,
			// the callback leaves it alone.
			viewHolder.chkInvite.setChecked(invite.selected);//called onCheckChange
			// The select-all row hides its divider. Visibility is set in both branches because a
			// recycled view keeps whatever it was last given.
			if (position == 0) {
				viewHolder.divider.setVisibility(View.INVISIBLE);
			}
			else {
				viewHolder.divider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
	
	private final int MSG_UPDATE_INVITE_CODE = 1;
	
	private Activity mContext = null;
	
	/**
	 * Its only message refreshes the adapter after mListData has been rebuilt.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_INVITE_CODE :
				mAdapter.notifyDataSetChanged();
				break;
			default :
				break;
			}
		}
	}
	private MyHandler mHandler = new MyHandler();
	
	private ListView mListView = null;
	private MyAdapter mAdapter = new MyAdapter();
	/**
	 * The adapter reads this list directly. It is rewritten only inside runnables posted to
	 * mHandler.
	 */
	private List<Invite> mListData = new ArrayList<Invite>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.my_invite_code_fragment, null);
		mListView = (ListView) view.findViewById(R.id.list_my_invite_code);
		mListView.setAdapter(mAdapter);
		view.findViewById(R.id.btn_my_invite_code_share).setOnClickListener(this);
		view.findViewById(R.id.btn_my_invite_code_noshare).setOnClickListener(this);
		view.findViewById(R.id.yunbi_rule).setOnClickListener(this);
		view.findViewById(R.id.yunbi_detail).setOnClickListener(this);
		
		// A fetch runs on every view creation, behind a progress dialog.
		fetchInviteCode();
		
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Invite invite = (Invite) buttonView.getTag();
		// A recycled checkbox bound to a row fires with that row's own state; nothing changes.
		if (invite.selected == isChecked) {
			return;
		}
		// Toggling the select-all row sets every item, itself included, then redraws so the
		// visible checkboxes follow. Toggling a single code does not update the select-all row.
		if (invite.id == 0) {//全选
			for (Invite item : mListData) {
				item.selected = isChecked;
			}
			mAdapter.notifyDataSetChanged();
		} else {
			invite.selected = isChecked;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yunbi_rule: 
		{
			Intent intent = new Intent(mContext, JifenRuler.class);
			mContext.startActivity(intent);
		}
			break;
		case R.id.yunbi_detail : 
		{
			Intent jifenRecord = new Intent(mContext, JifenRecord.class);
			startActivity(jifenRecord);
		}
			break;
		case R.id.btn_my_invite_code_noshare : 
			// The no-share button switches the sliding container to center page 1.
			SlidingActivity.showCenter(1);
			break;
		case R.id.btn_my_invite_code_share :
			shareInviteCode();
			break;
		default :
			break;
		}
	}
	
	private void shareInviteCode() {
		// Example: rows [header, "A1", "B2", "C3"] with A1 and C3 checked give "A1,C3". The header
		// is skipped even when checked, so an empty code list ends in the toast.
		String inviteCodes = "";
		for (Invite invite : mListData) {
			if (invite.selected && invite.id != 0) {
				if (inviteCodes.length() != 0) {
					inviteCodes += ",";
				}
				inviteCodes += invite.invite;
			}
		}
		if (inviteCodes.length() == 0) {
			Utility.showToast(mContext, "请选择需要分享的邀请码");
		} else {
			String shareContent = "我在光伏云获得了特权码："
					+ inviteCodes
					+ "分享给您用于在光伏云平台兑换权益。"
					+ "1）每个特权码可以申请一次云币兑换现金；"
					+ "2）以特权发起光伏众筹辅导，获得电话咨询服务。"
					+ "光伏云APP下载：http://download.example";

			// The share service is looked up by a fixed descriptor with the social request type,
			// and the text is passed with a null last argument.
			final UMSocialService controller = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
			ShareController.shareText(controller, mContext, shareContent, null);
		}
	}
	
	private void fetchInviteCode() {
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread() {
			public void run() {
				BaseParserResult res = Transport.getInstance().getInviteCode(0);// get invite code
				// The dialog is dismissed as soon as the request returns, whatever the outcome.
				dialog.dismiss();
				// A negative code marks a transport failure, and the list is left unchanged.
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				}
				else {
					try {
						JSONObject jObject = res.data;
						int errCode =-1;
						String errMsg = "";
						errCode = jObject.getInt("ErrCode");
						errMsg = jObject.getString("ErrMsg");
						// Only ErrCode 0 counts as success. Body "A1 B2" yields rows 0 (header), 1
						// "A1" and 2 "B2". An empty Body splits into one empty code.
						if (errCode == 0) {
							String body = jObject.getString("Body");
							final String[] arrInvite = body.split(" ");
							// The list is rebuilt on the main thread, where the adapter reads it.
							mHandler.post(new Runnable() {
								public void run() {
									mListData.clear();
									mListData.add(new Invite(0, "特权码", false));
									for (int i = 0; i < arrInvite.length; ++i) {
										mListData.add(new Invite(i + 1, arrInvite[i], false));
									}
								}
							});
							// The list redraw is posted to the handler so notifyDataSetChanged
							// runs on the main thread, after the rebuild.
							mHandler.sendEmptyMessage(MSG_UPDATE_INVITE_CODE);
						} else {
							Utility.showToast(mContext, "发生错误：" + errCode + ", " + errMsg);
						}
	
					} catch (Exception e) {
						Utility.showToast(mContext, "发生错误：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Clicking this span opens the rules screen, the same as the rule button.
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
