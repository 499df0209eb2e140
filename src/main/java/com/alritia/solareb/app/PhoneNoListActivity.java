/*
 * Reads the device's phone contacts on a background thread and shows them in a list; each row's
 * invite button opens a messaging app addressed to that number with the invite text filled in. The
 * worker thread hands the finished list to the main thread through mHandler. That handler hides
 * the loading view and swaps the adapter's data, so the list stays empty until loading ends. The
 * screen borrows the friends and fans layout and retitles it.
 */
package com.alritia.solareb.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.bean.Contact;

import java.util.LinkedList;

/**
 * 通讯录: lists the phone's contacts (name and number) and invites one by SMS with the invite
 * text R.string.friend_invite. Uses the friends/fans list screen's layout.
 */
public class PhoneNoListActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext = this;

	private ListView listView = null;
	private LinearLayout loading = null;
	private PhoneAdapter adapter = null;

	private final int MSG_LOAD_END = 1;

	/**
	 * Created during construction on the main thread, so its messages are handled on the main
	 * looper, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_END:
				loading.setVisibility(View.GONE);
				// Replaces the adapter's list with the loaded one; the cast holds because the
				// loading thread is the only sender of this message.
				adapter.setData((LinkedList<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_fans);

		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("通讯录");
		listView = (ListView) findViewById(R.id.lv_goods01);
		loading = (LinearLayout) findViewById(R.id.ll_loading);

		adapter = new PhoneAdapter();
		listView.setAdapter(adapter);
		loading.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				// readContacts runs on this worker thread so the contacts query does not block the
				// UI.
				Message msg = mHandler.obtainMessage(MSG_LOAD_END, readContacts());
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * One Contact per phone number: toNickname is the contact's name, num the number.
	 */
	private LinkedList<Contact> readContacts() {
		LinkedList<Contact> list = new LinkedList<Contact>();
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		// Queries phone data rows sorted by display name, so a contact with several numbers yields
		// one row per number.
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null,
				null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		// A null cursor yields an empty list rather than an error.
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			Contact contact = new Contact();
			// Column indexes follow the projection order: 0 is the name, 1 the number.
			contact.toNickname = c.getString(0);
			contact.num = c.getString(1);
			list.add(contact);
		}
		c.close();
		return list;
	}

	// 短信邀请
	private void invite(String phoneNo) {
		// The smsto: URI opens a messaging app with the recipient filled in, and sms_body supplies
		// the message text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNo));
		intent.putExtra("sms_body", getString(R.string.friend_invite));
		startActivity(intent);
	}

	class PhoneAdapter extends BaseAdapter {
		private LinkedList<Contact> list = new LinkedList<Contact>();

		public void setData(LinkedList<Contact> data) {
			list = data;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.phone_item, null);
				holder.nickname = (TextView) convertView.findViewById(R.id.phone_item_nickname);
				holder.phoneNo = (TextView) convertView.findViewById(R.id.phone_item_no);
				holder.invite = (TextView) convertView.findViewById(R.id.phone_item_yaoqin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Contact contact = list.get(position);
			holder.nickname.setText(contact.toNickname);
			holder.phoneNo.setText(contact.num);
			// A new listener is set on every bind, so a recycled row invites the contact it
			// currently shows.
			holder.invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invite(contact.num);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView nickname;
			TextView phoneNo;
			TextView invite;
		}
	}
}
