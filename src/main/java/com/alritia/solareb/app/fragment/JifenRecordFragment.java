/*
 * Shows a user's point (云币) history as a list that can be pulled to refresh and scrolled to load
 * more, plus a dialog with the points rules. Each refresh or load-more starts an UpdateThread that
 * asks Transport for one page, parses the JSON into Record objects and posts them to MyHandler.
 * MyHandler replaces the list for page 0, appends for later pages, and updates the total. The
 * worker thread and the handler share mPageNo and mTotalPoint. The list data is changed only
 * inside handleMessage, and the adapter reads it.
 */
package com.alritia.solareb.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alritia.solareb.External;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.XListView;
import com.alritia.solareb.ui.XListView.IXListViewListener;
import com.alritia.solareb.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JifenRecordFragment extends BaseFragment implements
		OnClickListener, IXListViewListener {

	/**
	 * Set in onCreateView and used for the dialog, the toasts and inflating the rows, so none of
	 * these work before the view is created.
	 */
	private Activity mContext = null;

	private XListView mListView = null;

	private RecordAdapter mAdapter = new RecordAdapter();

	private ArrayList<Record> mListData = new ArrayList<Record>();

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the fragment, and
	 * messages from UpdateThread are handled there.
	 */
	private MyHandler mHandler = new MyHandler();

	private TextView mTvTotal = null;

	/**
	 * Written by the worker thread on each successful response and read when a refresh ends, so
	 * the label shows the last good value after a failure.
	 */
	private String mTotalPoint = "0";

	private final int MSG_REFRESH_END = 1;

	private final int MSG_LOADMORE_END = 2;

	/**
	 * Stays null until the first refresh, which keeps loadMoreJifenList from starting anything
	 * before then.
	 */
	private UpdateThread mThread = null;

	/**
	 * Page 0 means refresh; each load-more adds one, and a failed load-more takes it back.
	 */
	private int mPageNo = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.jifen_record_fragment, null);

		view.findViewById(R.id.btn_jifen_record_ruler).setOnClickListener(this);

		mTvTotal = (TextView) view.findViewById(R.id.tv_jifen_record_total);
		mListView = (XListView) view.findViewById(R.id.list_jifen_record);
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(true);
		// Load-more is turned on only after a refresh brings back at least one record.
		mListView.setPullLoadEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.startRefresh();

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_jifen_record_ruler:
			final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
			dialog.setContentView(R.layout.jifen_record_ruler);
			TextView tvRuler = (TextView) dialog
					.findViewById(R.id.tv_jifen_ruler);
			if (External.JIFEN_RULER != null && External.JIFEN_RULER.length() > 0) {
				tvRuler.setText(External.JIFEN_RULER);
			}
			LayoutParams params = dialog.getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect rect = new Rect();
			View view = mContext.getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// The dialog is sized from the visible frame and the screen: a 1000 px visible height
			// gives 800 px, and a 1080 px width at density 3 gives 1080 - 120 = 960 px.
			params.height = rect.height() * 4 / 5;
			params.width = dm.widthPixels - (int) (40 * dm.density);
			dialog.findViewById(R.id.btn_ok).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(XListView listView) {
		refreshJifenList();
	}

	@Override
	public void onLoadMore(XListView listView) {
		loadMoreJifenList();
	}

	private void refreshJifenList() {
		// 从服务器刷新列表信息
		mPageNo = 0;
		mThread = new UpdateThread();
		mThread.start();
	}

	private void loadMoreJifenList() {
		// 从服务器加载更多的云币记录
		if (mThread != null && !mThread.isAlive()) {
			mPageNo++;
			mThread = new UpdateThread();
			mThread.start();
		}
	}

	class MyHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_END:
				// A null obj is a failed request; the old list is kept and only the spinner stops.
				if (msg.obj != null) {
					mListData.clear();
					mListData.addAll((List<Record>) msg.obj);
					if (mListData.size() > 0) {
						mListView.setPullLoadEnable(true);
					}
					mAdapter.notifyDataSetChanged();
				}
				mListView.stopRefresh();
				mTvTotal.setText("共获得" + mTotalPoint + "个云币");
				break;
			case MSG_LOADMORE_END:
				if (msg.obj != null) {
					mListData.addAll((List<Record>) msg.obj);
					mAdapter.notifyDataSetChanged();
				} else if (mPageNo == msg.arg2) {
					// A failed page (its number in arg2) is asked for again by the next
					// load-more, unless a refresh has reset the count since.
					mPageNo--;
				}
				mListView.stopLoadMore();
				break;
			default:
				break;
			}
		}
	}

	class UpdateThread extends Thread {
		// The page asked for when the thread was created; a later refresh does not change it.
		private final int pageNo = mPageNo;

		public void run() {

			ArrayList<Record> list = new ArrayList<Record>();
			BaseParserResult res = Transport.getInstance().getJifenRecord(
					pageNo);
			// A negative code means the request failed before any JSON came back, so the handler
			// is only told to stop the spinner and which page failed.
			if (res.code < 0) {
				Utility.showToast(mContext, "发生错误：" + res.message);
				// arg2 carries the failed page so that the handler can roll back mPageNo; obj
				// stays null.
				mHandler.obtainMessage(pageNo == 0 ? MSG_REFRESH_END
						: MSG_LOADMORE_END, 0, pageNo).sendToTarget();
			} else {
				try {
					JSONObject jObject = res.data;
					int errCode = jObject.getInt("ErrCode");
					String errMsg = jObject.getString("ErrMsg");
					if (errCode == 0) {
						mTotalPoint = jObject.getJSONObject("item").getString(
								"currentPoint");
						// org.json returns "null" from getString for a JSON null, so a missing
						// list leaves the records empty, and a refresh then clears the screen.
						if (jObject.getJSONObject("item").getString("pointList")
								.equals("null")) {
						} else {
							JSONArray jArray = jObject.getJSONObject("item")
									.getJSONArray("pointList");
							// If any entry lacks a key or has a wrong type, an exception ends the
							// loop, and the records read before it are still sent.
							for (int i = 0; i < jArray.length(); i++) {
								Record record = new Record();
								JSONObject item = jArray.getJSONObject(i);
								record.time = item.getString("createTime");
								record.value = item.getInt("amount");
								record.reason = item.getString("comment");
								list.add(record);
							}
						}
					} else {
						Utility.showToast(mContext, "获取云币记录失败：" + errCode + ", "
								+ errMsg);
						// A server error code returns with an empty message, which only stops the
						// refresh or load-more indicator and names the failed page.
						mHandler.obtainMessage(pageNo == 0 ? MSG_REFRESH_END
								: MSG_LOADMORE_END, 0, pageNo).sendToTarget();
						return;
					}
				} catch (Exception e) {
					// A parse failure only shows a toast; the code below still sends the partial
					// list.
					Utility.showToast(mContext,
							"获取云币记录异常：" + e.getMessage());
					e.printStackTrace();
				}
				// pageNo picks replace or append; a parse exception still sends whatever records
				// were read.
				if (pageNo == 0) {
					Message msg = new Message();
					msg.what = MSG_REFRESH_END;
					msg.obj = list;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = MSG_LOADMORE_END;
					msg.obj = list;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * value is signed: positive amounts were added and negative ones deducted, as getView shows.
	 */
	class Record {
		String time;
		String reason;
		int value;

		public Record() {
		}

		public Record(String time, String reason, int value) {
			this.time = time;
			this.reason = reason;
			this.value = value;
		}
	}

	class RecordAdapter extends BaseAdapter {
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
			// The position is used as the id, so ids are not stable across a refresh.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated once and its TextViews are cached in a
			// ViewHolder tag, and a reused row just reads the tag back.
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(
						R.layout.jifen_record_list_item, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_jifen_record_list_item_time);
				holder.tvReason = (TextView) convertView
						.findViewById(R.id.tv_jifen_record_list_item_reason);
				holder.tvValue = (TextView) convertView
						.findViewById(R.id.tv_jifen_record_list_item_value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Record record = mListData.get(position);
			holder.tvTime.setText(record.time);
			holder.tvReason.setText(record.reason);
			// For example, -15 shows as 扣除15云币. The widening to long lets Integer.MIN_VALUE negate
			// to 2147483648 instead of overflowing back to a negative number.
			if (record.value >= 0) {
				holder.tvValue.setText("增加" + record.value + "云币");
			} else {
				// 扣除时显示正数
				holder.tvValue.setText("扣除" + (-(long) record.value) + "云币");
			}

			return convertView;
		}

		class ViewHolder {
			TextView tvTime;
			TextView tvReason;
			TextView tvValue;
		}
	}
}
