/*
 * Shows two lists on one screen, one of RenLingSaved records and one of StationDatabaseSaved
 * new-station records, and reloads both each time the activity resumes. Each list is fetched
 * through Transport on its own worker thread, parsed from JSON into a LinkedList of beans, and
 * handed to mHandler in a Message whose what field names the list. The handler replaces the
 * matching list field and pushes it into that list's adapter. A tap on a row stores the chosen
 * bean in a static field of ApplicationX and opens the matching update screen, so the lists and
 * the adapters must stay in step for positions to match.
 */
package com.alritia.solareb.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.adapter.NStationGarbageAdapter;
import com.alritia.solareb.adapter.RenLingGarbageAdapter;
import com.alritia.solareb.bean.RenLingSaved;
import com.alritia.solareb.bean.StationDatabaseSaved;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.NoScrollListView;
import com.alritia.solareb.util.Utility;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenLingGarbageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Refers to the activity itself; the anonymous threads and the handler use it as their Context
	 * for dialogs, toasts and intents.
	 */
	private Context mContext = this;

	/**
	 * Values of Message.what that tell the handler which list a message carries.
	 */
	private static final int CODE_RENLING = 1;
	private static final int CODE_NSTATION = 2;

	private RenLingGarbageAdapter mAdapterRenling;
	private NStationGarbageAdapter mAdapterNstation;

	/**
	 * Hold the lists last delivered through mHandler. Each delivery replaces a list rather than
	 * merging into it, and onItemClick looks rows up in these fields by position.
	 */
	private LinkedList<StationDatabaseSaved> stationList = new LinkedList<StationDatabaseSaved>();
	private LinkedList<RenLingSaved> renlingList = new LinkedList<RenLingSaved>();

	private NoScrollListView mLvRenling, mLvNstation;
	private TextView tvEmptyViewRenling;

	/**
	 * The handler is created as a field while the activity is built, so it runs on that thread's
	 * looper, and the adapter updates below happen there rather than on the worker threads.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_RENLING:
				if (msg.obj != null) {
					// The list field and the adapter get the same instance, so a row position in
					// the adapter indexes the same bean in renlingList.
					renlingList = (LinkedList<RenLingSaved>) msg.obj;
					mAdapterRenling.setData2Adapter(renlingList);
					mAdapterRenling.notifyDataSetChanged();
					// the empty view for this list is never looked up in initialViews()
					if (tvEmptyViewRenling != null) {
						// For example, a message carrying zero records hides the list behind the
						// empty text, and one carrying two records hides the text.
						if (renlingList.size() > 0) {
							tvEmptyViewRenling.setVisibility(View.GONE);
						} else {
							tvEmptyViewRenling.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			case CODE_NSTATION:
				if (msg.obj != null) {
					stationList = (LinkedList<StationDatabaseSaved>) msg.obj;
					mAdapterNstation.setData2Adapter(stationList);
					mAdapterNstation.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain every view id that initialViews looks up, or the casts and
		// listener calls there fail.
		setContentView(R.layout.activity_renling_garvbage);

		initialViews();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both fetches start on every resume, including each return from the update screens opened
		// in onItemClick. Each shows its own progress dialog, and each worker thread dismisses its
		// own.
		GetRenlingDataList();
		GetDianzhanDataList();
	}

	private void GetRenlingDataList() {
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread() {
			public void run() {
				BaseParserResult res = Transport.getInstance().getRenLingList();
				// The dialog is dismissed before the result is checked, so it closes on success
				// and on failure alike.
				dialog.dismiss();
				// A negative code means the request itself failed. Only res.message is shown, and
				// no list is sent.
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						// getInt and getString throw if ErrCode or ErrMsg is missing; the catch
						// below turns that into an error toast.
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "发生错误：" + errCode + ", " + errMsg);
							return;
						} else {
							JSONArray jsonArray = jObject.getJSONArray("list");
							LinkedList<RenLingSaved> tempList = new LinkedList<RenLingSaved>();
							// An empty list is delivered too, so the adapter is cleared.
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject obj = jsonArray.getJSONObject(i);
									RenLingSaved mRenling = new RenLingSaved();
									// Every key below is read with getString, so one missing key
									// in any record throws and abandons the whole list, not just
									// that record.
									mRenling.createTime = obj.getString("createTime");
									mRenling.epccontacts = obj.getString("epccontacts");
									mRenling.pvstatus = obj.getString("pvstatus");
									mRenling.subject = obj.getString("subject");
									mRenling.pvefficient = obj.getString("pvefficient");
									mRenling.city = obj.getString("city");
									mRenling.vip = obj.getString("vip");
									mRenling.area = obj.getString("area");
									mRenling.figure = obj.getString("figure");
									mRenling.nickName = obj.getString("nickName");
									mRenling.mbrand = obj.getString("mbrand");
									mRenling.userId = obj.getString("userId");
									mRenling.pvpower = obj.getString("pvpower");
									mRenling.systemsuppliers = obj.getString("systemsuppliers");
									mRenling.status = obj.getString("status");
									mRenling.inverterfirm = obj.getString("inverterfirm");
									mRenling.phoneid = obj.getString("phoneid");
									mRenling.address = obj.getString("address");
									mRenling.email = obj.getString("email");
									mRenling.pvvolume = obj.getString("pvvolume");
									mRenling.pro = obj.getString("pro");
									mRenling.Id = obj.getString("Id");
									mRenling.epccontact = obj.getString("epccontact");
									mRenling.comment = obj.getString("comment");
									mRenling.clientType = obj.getString("clientType");
									mRenling.investor = obj.getString("investor");
									mRenling.investorcontact = obj.getString("investorcontact");
									mRenling.pvservice = obj.getString("pvservice");
									mRenling.pvcontact = obj.getString("pvcontact");

									// The attachment list comes as a string. When it holds the
									// text "null", attachList stays unset on the bean; otherwise
									// the string is parsed again as a JSON array.
									String attachListStr = obj.getString("attachList");
									if (attachListStr != null && !attachListStr.equals("null")) {
										JSONArray jattachList = new JSONArray(attachListStr);
										LinkedList<ThemeAttach> mattachList = new LinkedList<ThemeAttach>();
										for (int j = 0; j < jattachList.length(); j++) {
											ThemeAttach attach = new ThemeAttach();
											JSONObject objAttach = jattachList.getJSONObject(j);
											attach.data = objAttach.getString("data");
											attach.filepath = objAttach.getString("filepath");
											attach.filename = objAttach.getString("filename");
											// aid is read as an int, so a value that cannot be
											// read as an integer throws like a missing key.
											attach.aid = objAttach.getInt("aid");
											mattachList.add(attach);
										}
										mRenling.attachList = mattachList;
									}

									tempList.add(mRenling);
								}
								// The message is sent only after every record has parsed. For
								// example, a reply with ErrCode 0 and three records delivers one
								// CODE_RENLING message carrying three beans.
								Message msg = mHandler.obtainMessage();
								msg.what = CODE_RENLING;
								msg.obj = tempList;
								mHandler.sendMessage(msg);
							} else {
								return;
							}
						}

					} catch (Exception e) {
						// Any parsing exception ends here, after the dialog is gone, and leaves
						// the shown list unchanged.
						Utility.showToast(mContext, "发生错误：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();

	}

	private void GetDianzhanDataList() {
		final ProgressDialog dialog = ProgressDialog.show(mContext, null, "请稍后");
		new Thread() {
			public void run() {
				// Same flow as GetRenlingDataList: on a code below zero, a nonzero ErrCode or a
				// missing key, no message is sent and the new-station list keeps its previous
				// contents.
				BaseParserResult res = Transport.getInstance().getNmStationList();
				dialog.dismiss();
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "发生错误：" + errCode + ", " + errMsg);
							return;
						} else {
							JSONArray jsonArray = jObject.getJSONArray("list");
							LinkedList<StationDatabaseSaved> tempList = new LinkedList<StationDatabaseSaved>();
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject obj = jsonArray.getJSONObject(i);
									StationDatabaseSaved station = new StationDatabaseSaved();
									station.scale = obj.getString("scale");
									station.createTime = obj.getString("createTime");
									station.epccontacts = obj.getString("epccontacts");
									station.pvstatus = obj.getString("pvstatus");
									station.themeId = obj.getString("themeId");
									station.investors = obj.getString("investors");
									station.constructiontime = obj.getString("constructiontime");
									station.subject = obj.getString("subject");
									station.operatorstime = obj.getString("operatorstime");
									station.pvefficient = obj.getString("pvefficient");
									station.claimCount = obj.getString("claimCount");
									station.lng = obj.getString("lng");
									station.installers = obj.getString("installers");
									station.city = obj.getString("city");
									station.shareCount = obj.getString("shareCount");
									station.moduletype = obj.getString("moduletype");
									station.figure = obj.getString("figure");
									station.operator11 = obj.getString("operator11");
									station.isFavorite = obj.getString("isFavorite");
									station.province = obj.getString("province");
									station.pvname = obj.getString("pvname");
									station.pvpower = obj.getString("pvpower");
									station.operators = obj.getString("operators");
									station.pvtype = obj.getString("pvtype");
									station.systemsuppliers = obj.getString("systemsuppliers");
									station.investorssum = obj.getString("investorssum");
									station.lat = obj.getString("lat");
									station.addressss = obj.getString("addressss");
									station.commentCount = obj.getString("commentCount");
									station.inverterfirm = obj.getString("inverterfirm");
									station.emailpv = obj.getString("emailpv");
									station.url = obj.getString("url");
									station.postId = obj.getString("postId");
									station.country = obj.getString("country");
									station.issuerId = obj.getString("issuerId");
									station.message = obj.getString("message");
									station.phoneid = obj.getString("phoneid");
									station.issuer = obj.getString("issuer");
									station.maps = obj.getString("maps");
									station.pvvolume = obj.getString("pvvolume");
									station.archy_qy = obj.getString("archy_qy");
									// The JSON key is lower case here while the field is not, so
									// the key and the field name differ in case.
									station.Supplements = obj.getString("supplements");
									station.mbrand = obj.getString("mbrand");
									station.displayOrder = obj.getString("displayOrder");
									station.epccontact = obj.getString("epccontact");
									station.powerstationauthor = obj.getString("powerstationauthor");
									station.lbs = obj.getString("lbs");
									station.coding = obj.getString("coding");
									station.clientType = obj.getString("clientType");
									station.pvcontact = obj.getString("pvcontact");
									station.pvservice = obj.getString("pvservice");
									station.investorcontact = obj.getString("investorcontact");

									// Attachments are parsed the same way as in
									// GetRenlingDataList.
									String attachListStr = obj.getString("attachList");
									if (attachListStr != null && !attachListStr.equals("null")) {
										JSONArray jattachList = new JSONArray(attachListStr);
										LinkedList<ThemeAttach> mattachList = new LinkedList<ThemeAttach>();
										for (int j = 0; j < jattachList.length(); j++) {
											ThemeAttach attach = new ThemeAttach();
											JSONObject objAttach = jattachList.getJSONObject(j);
											attach.data = objAttach.getString("data");
											attach.filepath = objAttach.getString("filepath");
											attach.filename = objAttach.getString("filename");
											attach.aid = objAttach.getInt("aid");
											mattachList.add(attach);
										}
										station.attachList = mattachList;
									}

									tempList.add(station);
								}
								// The new list is delivered only through the handler, so the
								// adapter is never touched from this worker thread.
								Message msg = mHandler.obtainMessage();
								msg.what = CODE_NSTATION;
								msg.obj = tempList;
								mHandler.sendMessage(msg);
							} else {
								return;
							}
						}

					} catch (Exception e) {
						Utility.showToast(mContext, "发生错误：" + e.getMessage());
						e.printStackTrace();
					}
				}

			}
		}.start();

	}

	private void initialViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);

		// The adapters must exist before onResume starts the fetches, because the handler calls
		// them as soon as a message arrives.
		mAdapterRenling = new RenLingGarbageAdapter(mContext);
		mLvRenling = (NoScrollListView) findViewById(R.id.list_garbage_renling);
		mLvRenling.setAdapter(mAdapterRenling);
		mLvRenling.setOnItemClickListener(this);

		mAdapterNstation = new NStationGarbageAdapter(mContext);
		mLvNstation = (NoScrollListView) findViewById(R.id.list_garbage_dianzhan_nstation);
		mLvNstation.setAdapter(mAdapterNstation);
		mLvNstation.setOnItemClickListener(this);
		TextView tvEmptyViewNs = (TextView) findViewById(R.id.tv_garbage_dianzhan_nstation_empty_view);
		// The ListView shows this text by itself whenever its adapter reports no rows, so, unlike
		// the RenLing list in the handler, this list needs no visibility code.
		mLvNstation.setEmptyView(tvEmptyViewNs);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Closes this screen and returns to the activity below it on the back stack.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		// The switch uses the id of the list that was tapped, which is why both lists can share
		// this one listener.
		switch (parent.getId()) {
		case R.id.list_garbage_renling:
			// The chosen bean travels to the next screen through a static field of ApplicationX,
			// not through the Intent. The position indexes renlingList, which holds the same
			// instance the adapter was last given.
			ApplicationX.appNrenlingSaved = renlingList.get(position);
			intent = new Intent(mContext, DianzhanRenlingUpdate.class);
			startActivity(intent);
			break;
		case R.id.list_garbage_dianzhan_nstation:
			// Works the same way for the new-station list: the bean at the tapped position in
			// stationList is stored before NewStationActivityUpdate starts.
			ApplicationX.appNstationSaved = stationList.get(position);
			intent = new Intent(mContext, NewStationActivityUpdate.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
