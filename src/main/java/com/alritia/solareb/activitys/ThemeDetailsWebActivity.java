/*
 * Shows one forum theme in a WebView, together with its comment list, a favorite toggle, a share
 * panel and buttons for claiming, creating a station and viewing capacity. onCreate takes the
 * Theme from ApplicationX's static hand-off or from the intent extra, sets up the WebView and
 * buttons, then starts UpdateThread. UpdateThread fetches the theme details and the first comment
 * page off the main thread and posts the results to MyHandler, which updates mTheme, the comment
 * list and the favorite drawable. Favorite, comment and share-credit requests each run on their
 * own short-lived thread. Submitting a comment starts UpdateThread again so the list refreshes.
 */
package com.alritia.solareb.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.app.ApplicationX;
import com.alritia.solareb.app.BaseActivity;
import com.alritia.solareb.app.DianzhanRenling;
import com.alritia.solareb.app.MessageActivity;
import com.alritia.solareb.app.NewStationActivity;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeComment;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.net.parser.ThemeCommentParser;
import com.alritia.solareb.net.parser.ThemeDetailsParser;
import com.alritia.solareb.util.SocializeConfigDemo;
import com.alritia.solareb.util.UBBDecoder;
import com.alritia.solareb.util.Utility;
import com.alritia.solareb.util.http.FileUtils;
import com.alritia.solareb.util.http.HttpDownloader;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick serves every button: onCreate registers this activity as the listener, and the
 * method dispatches on the view id.
 */
public class ThemeDetailsWebActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Prefix of the fixed share text, which is always built as SHARE_HEAD + "!" + subject + the
	 * detail link.
	 */
	private static final String SHARE_HEAD = "太阳能发电，上光伏云APP";
	
	private Activity mContext = null;
	
	private ListView mLvComment = null;
	
	private List<ThemeComment> mListComment = new ArrayList<ThemeComment>();
	
	private CommentAdapter mAdapterComment = new CommentAdapter();
	
	private TextView mTvCommentCount = null;
	
	private WebView mwebView = null;
	
	private Button btnCapacity;
	
	private UMSocialService mController = null;
	
	private SocializeListeners.SnsPostListener mSnsListener = null;
	
	/**
	 * Static, so it is shared by every instance, and the most recent onCreate decides its value;
	 * it prefixes the share titles for WeChat, QQ, QZone and mail.
	 */
	private static String mShareHead = "【已认领】";
	
	private GlobalConfig gConfig = GlobalConfig.getInstance();
	
	/**
	 * What codes for messages to mHandler; a message with obj == null means "nothing new".
	 */
	private final int MSG_UPDATE_COMMENT_DONE = 0;
	
	private final int MSG_UPDATE_THEME_DONE = 2;
	
	/**
	 * Built during field initialisation with the no-argument Handler constructor, so it is bound
	 * to the looper of the thread that creates the activity, which is the main thread, and
	 * handleMessage runs there.
	 */
	private MyHandler mHandler = new MyHandler();
	
	/**
	 * The running UpdateThread, if any; onDestroy stops it and addComment checks it so that two
	 * updates never run at once.
	 */
	private UpdateThread mThread = null;
	
	/**
	 * Shared by the UI thread and every background thread started here; the threads read themeId
	 * and write isFavorite.
	 */
	private Theme mTheme = null;
	
	/**
	 * Shown at the end of onCreate and dismissed by the first MSG_UPDATE_THEME_DONE.
	 */
	private ProgressDialog mDlgLoadTheme = null;
	
	private Button mBtnFavorite = null;
	
	/**
	 * Stays empty until the first page finishes loading; mwebView is added to it only in
	 * onPageFinished.
	 */
	private LinearLayout mllWebView = null;
	
	private ProgressBar mprogressBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_details_webview);
		mContext = this;
		// The static hand-off is consumed and reset, so a later launch that passes the theme
		// through the intent does not pick up a stale ApplicationX.mTempTheme.
		if (ApplicationX.isFromListFlag) {
			ApplicationX.isFromListFlag = false;
			mTheme = ApplicationX.mTempTheme;
		} else {
			Intent intent = getIntent();
			mTheme = intent.getParcelableExtra("extra_theme_parcel");
		}

		final int forumId = ApplicationX.mtForumId;
		TextView titleTv = (TextView)findViewById(R.id.tv_title);
		// The check uses the global ApplicationX.mtForumId, not mTheme.forumId; for other forums
		// the layout's title text stays as it is.
		if(forumId==59 || forumId==49)
			titleTv.setText(mTheme.subject);
		mprogressBar = (ProgressBar)findViewById(R.id.progressBar);
		// A claimed theme (bRenling == 1) gets the claimed prefix on share titles; any other value
		// clears it.
		mShareHead = mTheme.bRenling == 1
					? "【已认领】"
					: "";
		mLvComment = (ListView)findViewById(R.id.list_theme_details_comment);
		mLvComment.setAdapter(mAdapterComment);
		TextView tvEmptyView = (TextView)findViewById(R.id.tv_theme_details_comment_empty_view);
		mLvComment.setEmptyView(tvEmptyView);
		
		mllWebView = (LinearLayout)findViewById(R.id.theme_detail_webview_ll);
		// The WebView is created in code rather than inflated, and it is attached to the layout
		// only when a page finishes.
		mwebView = new WebView(mContext);
		mwebView.getSettings().setJavaScriptEnabled(true);
		mwebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 设置JS可以直接打开窗口，如window.open()，默认为false
		mwebView.getSettings().setDomStorageEnabled(true);
		mwebView.getSettings().setDatabaseEnabled(true);

		// Geolocation data goes into the app-private "database" directory.
		String dir = mContext.getDir("database", Context.MODE_PRIVATE).getPath();
		mwebView.getSettings().setGeolocationDatabasePath(dir); // 启用地理定位
		mwebView.getSettings().setGeolocationEnabled(true);
		mwebView.getSettings().setDomStorageEnabled(true);// 开启 DOM storage API功能

		mwebView.loadUrl(mTheme.url);
		mwebView.setWebViewClient(new HelloWebViewClient ()); 
		mTvCommentCount = (TextView)findViewById(R.id.tv_theme_details_comment_count);
		mBtnFavorite = (Button)findViewById(R.id.btn_theme_details_collect);
		mBtnFavorite.setOnClickListener(this);
		findViewById(R.id.btn_theme_details_share).setOnClickListener(this);
		Button btnXinJian = (Button)findViewById(R.id.btn_theme_details_xinjian);
		btnXinJian.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_theme_details_comment).setOnClickListener(this);
		Button btnRenling = (Button)findViewById(R.id.btn_theme_details_renling);
		btnCapacity = (Button)findViewById(R.id.btn_theme_details_capacity);
		btnCapacity.setOnClickListener(this);
		// The capacity button shows only when the user arrived from a station and the theme has a
		// non-empty powerurl; the flag is reset so the next screen starts hidden.
		if(ApplicationX.isFromStation && mTheme.powerurl != null && mTheme.powerurl.length() > 0){
			ApplicationX.isFromStation = false;
			btnCapacity.setVisibility(View.VISIBLE);
		} else{
			btnCapacity.setVisibility(View.GONE);
		}
			
		mTvCommentCount.setText("评论数：" + mTheme.commentCount);
		// Only in forum 2 can a theme be claimed, and its claim button shows until bRenling == 1;
		// all other forums hide both the claim and the new-station buttons.
		if (mTheme.forumId == 2) {
			if (mTheme.bRenling == 1) {
				btnRenling.setVisibility(View.GONE);
			} else {
				btnRenling.setVisibility(View.VISIBLE);
				btnRenling.setOnClickListener(this);
			}
		} else {
			btnRenling.setVisibility(View.GONE);
			btnXinJian.setVisibility(View.GONE);
		}

		// isFavorite is a string flag where "1" means collected and any other value means not
		// collected; a null value would throw here.
		if (mTheme.isFavorite.equals("1"))
			mBtnFavorite.setBackgroundResource(R.drawable.theme_collected);
		else
			mBtnFavorite.setBackgroundResource(R.drawable.theme_collect);
		
		mController = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
		
		// After a share, the platform maps to a share type: WeChat and WeChat Circle give 2, Sina
		// and Tencent give 3, and the rest give 1. Only a result code of 200 triggers shareTheme
		// to claim the credit.
		mSnsListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				int shareType = 1;
				if (platform.compareTo(SHARE_MEDIA.WEIXIN) == 0 || platform.compareTo(SHARE_MEDIA.WEIXIN_CIRCLE) == 0)
					shareType = 2;
				else if (platform.compareTo(SHARE_MEDIA.SINA) == 0 || platform.compareTo(SHARE_MEDIA.TENCENT) == 0)
					shareType = 3;

				if (eCode == 200) {
					shareTheme(shareType);
				}
			}
		};

		// Paired with the unregisterListener call in onDestroy.
		mController.registerListener(mSnsListener);
		// The dialog must exist before the thread starts, because the thread's first message
		// dismisses it.
		mDlgLoadTheme = ProgressDialog.show(mContext, "", "正在加载，请稍后");
		mThread = new UpdateThread();
		mThread.start();
	}
	
	private class HelloWebViewClient  extends WebViewClient {  
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Any URL that contains "pdf" anywhere is downloaded on a new thread into "Tian/"
			// under FileUtils' SD path, named by getUrlFileTitle, and opened in a PDF viewer when
			// the download returns 0 or 1. Every other URL is loaded in the same WebView.
			// Returning true in both cases tells the WebView not to navigate on its own.
			if(url.contains("pdf")){
				new Thread(new Runnable() {
					@Override
					public void run() {
						HttpDownloader httpDownloader = new HttpDownloader(getApplicationContext());
						int result = httpDownloader.download(url, "Tian/", getUrlFileTitle(url));
				        if(result == 0 || result == 1){
				        	Intent intent = getPdfFileIntent(new FileUtils().getSDPATH() + "Tian/" + getUrlFileTitle(url));
				        	startActivity(intent);
				        }
					}
				}).start();
			}else{
				view.loadUrl(url);
			}
		    return true;
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mprogressBar.setVisibility(View.VISIBLE);
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mprogressBar.setVisibility(View.GONE);
			// Removing all views first lets every finished page call addView again without the
			// WebView ever being added twice.
			mllWebView.removeAllViews();
			mllWebView.addView(mwebView);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// After an error only the progress bar is hidden; the WebView stays unattached until
			// some page finishes.
			mprogressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the in-flight Transport request and interrupts the thread, then joins it. The
		// main thread blocks until run returns, so no message is posted for a torn-down activity.
		if (mThread != null && mThread.isAlive()) {
			Transport.getInstance().cancelLastRequest();
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}
		mController.unregisterListener(mSnsListener);
		super.onDestroy();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_COMMENT_DONE:
				// The list is replaced, not appended; a null obj (no comments) leaves it empty,
				// and the ListView then shows the empty view.
				mListComment.clear();
				if (msg.obj != null)
					mListComment.addAll((List<ThemeComment>)msg.obj);
				mAdapterComment.notifyDataSetChanged();
				break;
			case MSG_UPDATE_THEME_DONE: {
				Theme theme = (Theme)msg.obj;
				// A null theme comes from a failed fetch or from toggleThemeStore's empty message;
				// either way the current fields stay, while the button and dialog are still
				// updated below.
				if (theme != null) {
					mTheme.message = theme.message;
					mTheme.isFavorite = theme.isFavorite;
					mTheme.attachList = theme.attachList;
				}
				
				UBBDecoder.decode(mTheme.message);
				if (mTheme.isFavorite.equals("1"))
					mBtnFavorite.setBackgroundResource(R.drawable.theme_collected);
				else
					mBtnFavorite.setBackgroundResource(R.drawable.theme_collect);
				if (mDlgLoadTheme != null)
					mDlgLoadTheme.dismiss();
			}
				break;
			
			default:
				break;
			}
		}
	}
	
	class UpdateThread extends Thread {
		@Override
		public void run() {
			BaseParserResult res;
			{
				// The details request comes first, and its message is sent even on failure (obj
				// null) so the loading dialog always closes.
				res = Transport.getInstance().getThemeDetails(mTheme.themeId);
				Theme theme = null;
				if (res.code >= 0)
					theme = ThemeDetailsParser.parse(res.data);
				Message msg = new Message();
				msg.what = MSG_UPDATE_THEME_DONE;
				msg.obj = theme;
				mHandler.sendMessage(msg);
			}
			{
				// Page 0 of the comments. Nothing is posted on a failed request, so the existing
				// list stays; a successful but empty result posts a null obj, which clears the
				// list.
				res = Transport.getInstance().getThemeCommentList(mTheme.themeId, 0);
				if (res.code >= 0) {
					List<ThemeComment> list = ThemeCommentParser.parse(res.data);
					
					Message msg = new Message();
					if (list.size() > 0)
						msg.obj = list;
					msg.what = MSG_UPDATE_COMMENT_DONE;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	class CommentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListComment.size();
		}
		@Override
		public Object getItem(int position) {
			return mListComment.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row inflated here keeps a ViewHolder in its tag, so a recycled convertView skips
			// the findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mContext.getLayoutInflater().inflate(R.layout.theme_details_comment_list_item, null);
				holder.ivVip = (ImageView)convertView.findViewById(R.id.iv_theme_details_comment_list_item_vip_icon);
				holder.ivFigure = (ImageView)convertView.findViewById(R.id.iv_theme_details_comment_list_item_figure);
				holder.tvIssuer = (TextView)convertView.findViewById(R.id.tv_theme_details_comment_list_item_issuer);
				holder.tvCreateTime = (TextView)convertView.findViewById(R.id.tv_theme_details_comment_list_item_createtime);
				holder.tvComment = (TextView)convertView.findViewById(R.id.tv_theme_details_comment_list_item_comment);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			final ThemeComment comment = mListComment.get(position);
			
			// The avatar goes through the image loader only for a valid URL. A null bitmap leaves
			// the current image untouched here; otherwise the default head drawable is used.
			if (comment.figure != null && URLUtil.isValidUrl(comment.figure)) {
				Bitmap bitFigure = gConfig.getImageLoader().loadDrawableFromNet(holder.ivFigure, comment.figure);
				if (bitFigure != null)
					holder.ivFigure.setImageBitmap(bitFigure);
			} else
				holder.ivFigure.setImageResource(R.drawable.head_default);
			
			holder.tvIssuer.setText(comment.nickName);
			
			String dateCreate = "", str = comment.createTime;
			// Drops the first five characters, so a value shaped like "yyyy-MM-dd HH:mm" shows as
			// "MM-dd HH:mm"; strings shorter than six characters are shown whole.
			if (str.length() >= 6)
				dateCreate = str.substring(5, str.length());
			else
				dateCreate = str;
			holder.tvCreateTime.setText(dateCreate);
			holder.tvComment.setText(comment.comment);
			
			if (comment.vip.equals("1"))
				holder.ivVip.setVisibility(View.VISIBLE);
			else
				holder.ivVip.setVisibility(View.GONE);
			
			// A new listener is set on every bind so that it captures this position's comment;
			// tapping the avatar opens MessageActivity with that commenter's figure, id and
			// nickname.
			holder.ivFigure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, MessageActivity.class);
					intent.putExtra("figure", comment.figure);
					intent.putExtra("friend_uuid", comment.userId);
					intent.putExtra("name", comment.nickName);
					intent.putExtra("friend_name", comment.nickName);
					mContext.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView ivFigure;
			ImageView ivVip;
			TextView tvIssuer;
			TextView tvCreateTime;
			TextView tvComment;
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_theme_details_comment:
			addComment();
			break;
		case R.id.btn_theme_details_renling:
			doRenling();
			break;
		case R.id.btn_theme_details_xinjian:
			Intent newStaIntent = new Intent(mContext, NewStationActivity.class);
			startActivity(newStaIntent);
			break;
		case R.id.btn_theme_details_share:
			shareThemeStart();
			break;
		case R.id.btn_theme_details_collect:
			// Requests the opposite of the current flag: collected ("1") asks for removal, and
			// anything else asks to store.
			toggleThemeStore(mTheme.isFavorite.equals("1") ? false : true);
			break;
		// Opens AdvDetailActivity on the theme's powerurl, with the subject as title and
		// need_share set to true.
		case R.id.btn_theme_details_capacity:
			String url = "";
			GlobalConfig gConfig = GlobalConfig.getInstance();
			String userId = gConfig.user.userId;
			String wxUserName = userId;
			String wxTitle = mTheme.subject;
			String wxUrl = "http://buy.shop-host.example/wap/ele_gen/"+wxUserName+"/"+mTheme.themeId;
			url = mTheme.powerurl;
			Intent intent = new Intent(mContext,AdvDetailActivity.class);
			intent.putExtra("content_url", url);
			intent.putExtra("title", wxTitle);
			intent.putExtra("need_share", true);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void doRenling() {
		Intent intent = new Intent(mContext, DianzhanRenling.class);
		// Uses the same "extra_theme_parcel" key that onCreate reads, so the target receives the
		// full Theme.
		intent.putExtra("extra_theme_parcel", mTheme);
		startActivity(intent);
	}
	
	private void addComment() {
		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		View comment = mContext.getLayoutInflater().inflate(R.layout.theme_details_comment_dialog, null);
		EditText edit = (EditText)comment.findViewById(R.id.edit_theme_details_comment);
		edit.requestFocus();
		comment.findViewById(R.id.btn_theme_details_comment_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String message = edit.getText().toString();
				// A message that is empty or whitespace only is refused with a toast, and no
				// request is made.
				if (message.trim().length() == 0)
					Toast.makeText(mContext, "请填写完整信息", Toast.LENGTH_SHORT).show();
				else {
					// Posting runs on a background thread, then both dialogs are closed. A new
					// UpdateThread starts only if none is alive, so the comment list refreshes
					// without two updates running at once.
					final ProgressDialog pDlg = ProgressDialog.show(mContext, null, "请稍后");
					new Thread() {
						@Override
						public void run() {
							Transport.getInstance().addThemeComment(mTheme.themeId, message);
							pDlg.dismiss();
							dialog.dismiss();
							if (mThread == null || !mThread.isAlive()) {
								mThread = new UpdateThread();
								mThread.start();
							}
						}
					}.start();
				}
			}
		});
		comment.findViewById(R.id.btn_theme_details_comment_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setView(comment, 0, 0, 0, 0);
		dialog.show();
	}

	private void toggleThemeStore(final boolean collect) {
		new Thread() {
			@Override
			public void run() {
				BaseParserResult res;
				// Both branches send "STORE" as the kind. A negative res.code is a transport
				// error; otherwise ErrCode 0 is success, and a missing ErrCode or ErrMsg key
				// throws into the catch.
				if (collect) {
					res = Transport.getInstance().storeTheme(mTheme.themeId, "STORE");
					if (res.code < 0)
						Utility.showToast(mContext, "发生错误：" + res.message);
					else {
						try {
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");
							if (errCode != 0)
								Utility.showToast(mContext, "收藏失败：" + errCode + ", " + errMsg);
							else {
								Utility.showToast(mContext, "收藏成功");
								// The flag is set here, then an empty MSG_UPDATE_THEME_DONE makes
								// MyHandler keep mTheme's fields and redraw the favorite button
								// from this value.
								mTheme.isFavorite = "1";
								mHandler.sendEmptyMessage(MSG_UPDATE_THEME_DONE);
							}
						} catch (Exception e) {
							Utility.showToast(mContext, "收藏异常：" + e.getMessage());
							e.printStackTrace();
						}
					}
				} else {
					res = Transport.getInstance().deleteTheme(mTheme.themeId, "STORE");
					if (res.code < 0)
						Utility.showToast(mContext, "发生错误：" + res.message);
					else {
						try {
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");
							if (errCode != 0)
								Utility.showToast(mContext, "取消收藏失败：" + errCode + ", " + errMsg);
							else {
								Utility.showToast(mContext, "取消收藏成功");
								mTheme.isFavorite = "0";
								mHandler.sendEmptyMessage(MSG_UPDATE_THEME_DONE);
							}
						} catch (Exception e) {
							Utility.showToast(mContext, "取消收藏异常：" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
	
	private void shareThemeStart() {
		String contentUrl = "http://www.forum-host.example/mobile.php?mod=viewthread&mobile=2&tid=" + mTheme.themeId;
		String wxAppId = SocializeConfigDemo.WXAppId;
		
		// Image priority: the launcher icon by default, replaced by the first claim attachment,
		// then by the first theme attachment; when both exist, the theme attachment wins.
		UMImage umImageView = new UMImage(mContext, R.drawable.ic_launcher);
		if (mTheme.renling != null && mTheme.renling.listAttach != null && mTheme.renling.listAttach.size() > 0)
			umImageView = new UMImage(mContext, mTheme.renling.listAttach.get(0).filepath);
		if(mTheme.attachList.size()>0)
			umImageView = new UMImage(mContext, mTheme.attachList.get(0).filepath);

		String wxShareContent = SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl;
		String wxTitle = mShareHead + mTheme.subject;
		
		// The excerpt is capped at 70 and then cut with length - 1. A 100-character message gives
		// its first 69 characters and a 10-character one its first 9. An empty message keeps the
		// SHARE_HEAD text.
		int length = mTheme.message.length();
		if (length > 0) {
			length = length > 70 ? 70 : length;
			wxShareContent = mTheme.message.substring(0, length - 1) + "，了解详情：" + contentUrl;
		}
		
		// 微信分享
		UMWXHandler wxHandler = new UMWXHandler(mContext, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		// Only the first WeChat handler gets setToCircle(true); the Circle content below uses a
		// second handler.
		wxHandler.setToCircle(true);
		wxHandler.addToSocialSDK();
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImageView);
		weixinContent.setShareContent(wxShareContent);
		weixinContent.setTitle(wxTitle);
		weixinContent.setTargetUrl(contentUrl);
		mController.setShareMedia(weixinContent);
		
		// 设置朋友圈分享的内容
		UMWXHandler circleHandler = new UMWXHandler(mContext, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		circleHandler.addToSocialSDK();
		CircleShareContent circleMedia = new CircleShareContent(umImageView);
		circleMedia.setShareContent(wxShareContent);
		circleMedia.setTargetUrl(contentUrl);
		circleMedia.setTitle(wxTitle);
		mController.setShareMedia(circleMedia);
		
		// 设置新浪说的分享内容
		SinaShareContent sinaMedia = new SinaShareContent(umImageView);
		sinaMedia.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		sinaMedia.setAppWebSite(contentUrl);
		mController.setShareMedia(sinaMedia);

		// 设置腾讯微博的分享内容
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		tencent.setShareImage(umImageView);
		tencent.setTargetUrl(contentUrl);
		tencent.setAppWebSite(contentUrl);
		mController.setShareMedia(tencent);
		
		// 设置人人网的分享内容
		RenrenShareContent renrenShareContent = new RenrenShareContent();
		renrenShareContent.setShareImage(umImageView);
		renrenShareContent.setAppWebSite(contentUrl);
		renrenShareContent.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		mController.setShareMedia(renrenShareContent);
		
		// QQ分享
		UMQQSsoHandler qqHandler = new UMQQSsoHandler(mContext, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
		qqHandler.addToSocialSDK();
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		qqShareContent.setTitle(wxTitle);
		qqShareContent.setShareImage(umImageView);
		qqShareContent.setTargetUrl(contentUrl);
		qqShareContent.setAppWebSite(contentUrl);
		mController.setShareMedia(qqShareContent);

		// QQ空间分享
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
		qZoneSsoHandler.addToSocialSDK();
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		qzone.setTargetUrl(contentUrl);
		qzone.setTitle(wxTitle);
		qzone.setShareImage(umImageView);
		qzone.setAppWebSite(contentUrl);
		mController.setShareMedia(qzone);
		
		// 设置短信
		SmsShareContent sms = new SmsShareContent();
		sms.setShareImage(umImageView);
		sms.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		mController.setShareMedia(sms);
		
		// 设置邮件分享内容
		MailShareContent mail = new MailShareContent(umImageView);
		mail.setTitle(wxTitle);
		mail.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);

		// Default text and image for any platform that has no specific media set above.
		mController.setShareContent(SHARE_HEAD + "!" + mTheme.subject + "，" + "了解详情：" + contentUrl);
		mController.setShareMedia(umImageView);
		
		mController.setAppWebSite(contentUrl);
		// The panel leaves out Douban and Renren, and setPlatformOrder fixes the order of the
		// remaining platforms.
		mController.getConfig().removePlatform(SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN);
		
		// 自定义平台顺序
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT,
				SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SMS);
		// Results arrive in mSnsListener.onComplete, which may call shareTheme.
		mController.openShare(mContext, false);
	}
	
	private void shareTheme(final int shareType) {
		new Thread() {
			@Override
			public void run() {
				// Reports the share to the server with the type chosen in mSnsListener. On success
				// the reply's "point" field is the reward shown in the toast; if it is missing,
				// the request ends in the catch.
				BaseParserResult res = Transport.getInstance().shareTheme(mTheme.themeId, shareType);
				if (res.code < 0)
					Utility.showToast(mContext, "发生错误：" + res.message);
				else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0)
							Utility.showToast(mContext, "主题分享失败：" + errCode + ", " + errMsg);
						else {
							int point = jObject.getInt("point");
							Utility.showToast(mContext, "分享成功：" + "云币" + "+" + point);
						}
					} catch (Exception e) {
						Utility.showToast(mContext, "主题分享异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	private Intent getPdfFileIntent( String param )
	{

		// Builds a VIEW intent for a local file with the application/pdf type.
		// FLAG_ACTIVITY_NEW_TASK is added because the download thread calls startActivity with the
		// result.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(param));
		intent.setDataAndType(uri, "application/pdf");
		return intent;
	}  
	

	private static String getUrlFileTitle(String url){
		// Takes the text after the last '/', URL-decodes it as UTF-8, then removes anything up to
		// a '/' or '\' that decoding revealed. For example "a%2Fb.pdf" becomes "a/b.pdf" and then
		// "b.pdf". When neither separator is present the max is -1, so the whole string is kept.
		int pos = url.lastIndexOf("/");
		String str = url.substring(pos+1, url.length());
		try {
			str = URLDecoder.decode(str, "UTF-8");
			str = str.substring(Math.max(str.lastIndexOf('/'), str.lastIndexOf('\\')) + 1);
			System.out.println("---0116->"+str);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
}
