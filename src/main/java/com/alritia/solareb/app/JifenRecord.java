/*
 * Shows a paged list of point records from the server, with a running total and a dialog of the
 * rules. A pull to refresh or a load-more on the list starts an UpdateThread, which fetches one
 * page through Transport, parses the JSON into Record objects and posts them to MyHandler. The
 * handler then replaces or extends mListData, and RecordAdapter draws the rows from it. mPageNo is
 * shared by these steps: a refresh resets it to 0, a load-more raises it, and a failed load-more
 * lowers it again.
 */
package com.alritia.solareb.app;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class JifenRecord extends BaseActivity implements OnClickListener, IXListViewListener {
    private Activity mContext = null;
    private XListView mListView = null;
    private RecordAdapter mAdapter = new RecordAdapter();
    /**
     * Only MyHandler changes this list, and RecordAdapter reads it, so both work on the thread
     * that created the activity.
     */
    private ArrayList<Record> mListData = new ArrayList<Record>();
    /**
     * Created with the activity, so its messages run on that activity's thread, where the views
     * can be touched.
     */
    private MyHandler mHandler = new MyHandler();
    private TextView mTvTotal = null;
    /**
     * Set by the worker thread after a successful parse and shown when a refresh ends, so the text
     * reads "0" until a fetch succeeds.
     */
    private String mTotalPoint = "0";
    private final int MSG_REFRESH_END = 0x01;
    private final int MSG_LOADMORE_END = 0x02;
    /**
     * The last worker started; load-more checks it so that two page fetches do not overlap.
     */
    private UpdateThread mThread = null;
    private int mPageNo = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = JifenRecord.this;
        setContentView(R.layout.jifen_record);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_jifen_record_ruler).setOnClickListener(this);
        mTvTotal = (TextView) findViewById(R.id.tv_jifen_record_total);
        mListView = (XListView) findViewById(R.id.list_jifen_record);
        mListView.setXListViewListener(this);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a refresh returns at least one record.
        mListView.setPullLoadEnable(false);
        mListView.setAdapter(mAdapter);
        mListView.startRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_jifen_record_ruler:
                final Dialog dialog = new Dialog(mContext, R.style.MyDialog);
                dialog.setContentView(R.layout.jifen_record_ruler);
                TextView jifenRule = (TextView) dialog.findViewById(R.id.tv_jifen_ruler);
                // When the rule text is null or empty, the dialog keeps the text from its layout.
                if (External.JIFEN_RULER != null && External.JIFEN_RULER.length() > 0) {
                    jifenRule.setText(External.JIFEN_RULER);
                }

                LayoutParams params = dialog.getWindow().getAttributes();

                DisplayMetrics dm = new DisplayMetrics();
                JifenRecord.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                Rect rect = new Rect();
                View view = JifenRecord.this.getWindow().getDecorView();
                view.getWindowVisibleDisplayFrame(rect);
                // Leaves 40 dp of screen width free; for example, 1080 px at density 3 gives 1080
                // - 120 = 960 px.
                params.width = dm.widthPixels - (int) (10.0f * 4 * dm.density);
                dialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                dialog.show();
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

    /**
     * Does not wait for a running worker; the new thread replaces mThread and fetches page 0.
     */
    private void refreshJifenList() {
        mPageNo = 0;
        mThread = new UpdateThread();
        mThread.start();
    }

    private void loadMoreJifenList() {
        // Nothing happens while a fetch is running, or before any refresh has set mThread.
        if (mThread != null && !mThread.isAlive()) {
            mPageNo++;
            mThread = new UpdateThread();
            mThread.start();
        }
    }

    class UpdateThread extends Thread {
        // The page asked for when the thread was created; a later refresh does not change it.
        private final int pageNo = mPageNo;

        @Override
        public void run() {
            ArrayList<Record> list = new ArrayList<Record>();
            BaseParserResult res = Transport.getInstance().getJifenRecord(pageNo);
            // A negative code means the request itself failed, so the JSON is not read.
            if (res.code < 0) {
                Utility.showToast(mContext, "发生错误：" + res.message);
                // The message carries no records, and arg2 holds the page number so that the
                // handler can roll back mPageNo.
                mHandler.obtainMessage(pageNo == 0 ? MSG_REFRESH_END : MSG_LOADMORE_END, 0, pageNo).sendToTarget();
            } else {
                try {
                    JSONObject jObject = res.data;
                    int errCode = jObject.getInt("ErrCode");
                    String errMsg = jObject.getString("ErrMsg");
                    // A nonzero ErrCode posts a message without records to the handler and returns here.
                    if (errCode != 0) {
                        Utility.showToast(mContext, "获取云币记录失败：" + errCode + ", " + errMsg);
                        mHandler.obtainMessage(pageNo == 0 ? MSG_REFRESH_END : MSG_LOADMORE_END, 0, pageNo).sendToTarget();
                        return;
                    }

                    // The total is taken before the list, so it updates even when pointList is
                    // empty.
                    mTotalPoint = jObject.getJSONObject("item").getString("currentPoint");
                    // org.json returns the text "null" for a JSON null, so in that case parsing is
                    // skipped and the page has no records.
                    if (!jObject.getJSONObject("item").getString("pointList").equals("null")) {
                        JSONArray jArray = jObject.getJSONObject("item").getJSONArray("pointList");
                        for (int i = 0; i < jArray.length(); i++) {
                            Record record = new Record();
                            JSONObject item = jArray.getJSONObject(i);
                            record.time = item.getString("createTime");
                            // A signed amount: the adapter shows values of zero or more as gains
                            // and negative ones as deductions.
                            record.value = item.getInt("amount");
                            record.reason = item.getString("comment");
                            list.add(record);
                        }
                    }
                } catch (Exception e) {
                    Utility.showToast(mContext, "获取云币记录异常：" + e.getMessage());
                    e.printStackTrace();
                }

                // Page 0 replaces the list and any other page appends to it.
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
     * The message type decides whether rows are replaced or appended, and obj is null only on the
     * failure paths.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_END:
                    // A null obj keeps the old rows on screen, but the refresh indicator and the
                    // total are still updated.
                    if (msg.obj != null) {
                        mListData.clear();
                        mListData.addAll((ArrayList<Record>) msg.obj);
                        // For example, a refresh that returns 0 records leaves load-more disabled,
                        // while one with 10 records enables it.
                        if (mListData.size() > 0) {
                            mListView.setPullLoadEnable(true);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.stopRefresh();
                    mTvTotal.setText("共获得" + mTotalPoint + "个云币");
                    break;
                case MSG_LOADMORE_END:
                    // Even an empty page is appended, which adds nothing and does not roll back
                    // mPageNo.
                    if (msg.obj != null) {
                        mListData.addAll((ArrayList<Record>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                    } else if (mPageNo == msg.arg2) {
                        // A failed page (its number in arg2) is asked for again by the next
                        // load-more, unless a refresh has reset the count since.
                        mPageNo--;
                    }
                    // The load-more indicator stops in every case, success or failure.
                    mListView.stopLoadMore();
                    break;
            }
        }
    }

    /**
     * One row of the list, holding the time and reason text as received and the signed amount.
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
            // Rows have no own ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated only when there is none to reuse, and its holder is kept
            // in the tag so that reused views skip the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = mContext.getLayoutInflater();
                convertView = inflater.inflate(R.layout.jifen_record_list_item, null);

                holder = new ViewHolder();
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_jifen_record_list_item_time);
                holder.tvReason = (TextView) convertView.findViewById(R.id.tv_jifen_record_list_item_reason);
                holder.tvValue = (TextView) convertView.findViewById(R.id.tv_jifen_record_list_item_value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Record record = mListData.get(position);
            holder.tvTime.setText(record.time);
            holder.tvReason.setText(record.reason);
            // An amount of zero counts as a gain and shows as "增加0云币".
            if (record.value >= 0) {
                holder.tvValue.setText("增加" + record.value + "云币");
            } else {
                // The value is negative here, so an amount of -5 shows as "扣除5云币".
                holder.tvValue.setText("扣除" + (-record.value) + "云币");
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
