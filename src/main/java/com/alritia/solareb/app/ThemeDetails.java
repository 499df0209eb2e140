/*
 * Shows one forum theme with its text, author, attachments and comments, plus a panel of
 * power-station claim details when the theme carries them. onCreate takes the theme from a static
 * hand-off in ApplicationX or from the intent parcel, fills the views from that copy, shows a
 * loading dialog and starts UpdateThread. That thread fetches the details, the comments and the
 * claim state through Transport, in that order, and posts each result to MyHandler, which merges
 * it into mTheme and the adapters on the main thread. The buttons toggle the favorite, add a
 * comment, open the claim or new-station screens, message the author, or share through the Umeng
 * social service, whose callback reports successful shares back to the server. onDestroy cancels
 * the pending request and joins the loader before unregistering the share listener.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.Renling;
import com.alritia.solareb.bean.Theme;
import com.alritia.solareb.bean.ThemeAttach;
import com.alritia.solareb.bean.ThemeComment;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.net.parser.RenlingParser;
import com.alritia.solareb.net.parser.ThemeCommentParser;
import com.alritia.solareb.net.parser.ThemeDetailsParser;
import com.alritia.solareb.util.SocializeConfigDemo;
import com.alritia.solareb.util.UBBDecoder;
import com.alritia.solareb.util.Utility;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click and item-click listener, so every button id and both attachment grids are
 * dispatched through onClick and onItemClick.
 */
public class ThemeDetails extends BaseActivity implements OnClickListener, OnItemClickListener {
	/**
	 * Static, so it is shared across instances; onCreate overwrites it every time from bRenling,
	 * and shareThemeStart prefixes it to every share title, e.g. bRenling 1 gives "【已认领】" +
	 * subject, any other value gives the bare subject.
	 */
	private static String mShareHead = "【已认领】";
	private final int MSG_UPDATE_COMMENT_DONE = 0;
	/**
	 * Used by two senders, the loader thread and the favorite toggle; the handler tells them apart
	 * only by whether msg.obj holds a Theme.
	 */
	private final int MSG_UPDATE_THEME_DONE = 2;
	private final int MSG_UPDATE_RENLING_DONE = 3;
	private Activity mContext = null;

	private UMSocialService mController = null;
	private SnsPostListener mSnsListener = null;

	/**
	 * Singleton that supplies the image loader used for the portrait, the comment avatars and both
	 * attachment grids.
	 */
	private GlobalConfig gConfig = GlobalConfig.getInstance();
	/**
	 * Created during field initialisation, so it binds to the Looper of the thread that constructs
	 * the activity, the main thread; handleMessage therefore runs where views may be touched.
	 */
	private MyHandler mHandler = new MyHandler();
	/**
	 * Holds the current loader; addComment starts a new one only when this is null or no longer
	 * alive, and onDestroy joins it.
	 */
	private UpdateThread mThread = null;
	// 主题详情
	private Theme mTheme = null;

	// 主题评论
	private ListView mLvComment = null;
	/**
	 * Backing list of CommentAdapter; it is only cleared and refilled inside MyHandler, followed
	 * by notifyDataSetChanged.
	 */
	private List<ThemeComment> mListComment = new ArrayList<ThemeComment>();
	private CommentAdapter mAdapterComment = new CommentAdapter();

	// 主题附件
	private GridView mGridAttach = null;
	/**
	 * Reads mTheme.attachList directly, so when the handler swaps in a new list a
	 * notifyDataSetChanged is enough to redraw the grid.
	 */
	private AttachAdapter mAdapterAttach = new AttachAdapter();

	/**
	 * Shown at the end of onCreate and dismissed by the handler on the first
	 * MSG_UPDATE_THEME_DONE.
	 */
	private ProgressDialog mDlgLoadTheme = null;

	// 电站认领附件
	private GridView mGridRenlingAttach = null;
	private RenlingAttachAdapter mAdapterRenlingAttach = new RenlingAttachAdapter();

	// 发件人头像
	private ImageView mIvPortrait = null;
	// 发件人
	private TextView mTvIssuer = null;
	// 主题内容
	private TextView mTvMessage = null;
	// 评论个数
	private TextView mTvCommentCount = null;

	// 收藏图标
	private Button mBtnFavorite = null;

	// 已认领
	private TextView mTvRenlingName = null; // 电站名称
	private TextView mTvRenlingzjpp = null; // 组件品牌
	private TextView mTvRenlingContact = null; // 联系电话
	private TextView mTvRenlingEmail = null; // 邮件
	private TextView mTvRenlingPowerStationArea = null; // 装机容量
	private TextView mTvRenlingPowerStationAddr = null; // 地址
	private TextView mTvRenlingEpcName = null; // 事业部
	private TextView mTvRenlingEpcContact = null; // 事业部联系人
	private TextView mTvRenlingPvstatus = null; // 进度
	private LinearLayout mllRenlingDrzl = null; // 直流容量
	private TextView mTvRenlingNibianqiCo = null; // 逆变器厂商
	private LinearLayout mllRenlingNfdl = null; // 年发电量
	private TextView mTvRenlingPowerStationDzrl = null; // 直流容量
	private TextView mTvRenlingPowerStationNfdl = null; // 年发电量
	private LinearLayout mllRenlingEff = null; // 效率
	private TextView mTvRenlingPowerStationEff = null; // 效率
	private TextView mTvRenlingEpcComment = null; // 评论
	private LinearLayout mllComment = null;// 评论ll

	private ImageView ivIconVip = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_details);
		mContext = this;

		// 主题详情
		if (ApplicationX.isFromListFlag) {// 从选项
			ApplicationX.isFromListFlag = false;
			mTheme = ApplicationX.mTempTheme;
		} else {
			mTheme = (Theme) getIntent().getParcelableExtra("extra_theme_parcel");
		}

		// Comes from a static in ApplicationX and is a separate value from mTheme.forumId, which
		// later decides the claim and attachment buttons.
		int forumId = ApplicationX.mtForumId;
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		// Only forum ids 59 and 49 replace the title with the theme subject; every other forum
		// keeps the title from the layout.
		if (forumId == 59 || forumId == 49) {
			titleTv.setText(mTheme.subject);
		}

		// 已认领
		// 电站名称
		mTvRenlingName = (TextView) findViewById(R.id.tv_theme_details_renling_details_name);
		mTvRenlingzjpp = (TextView) findViewById(R.id.tv_theme_details_renling_details_zujianppai);
		mTvRenlingContact = (TextView) findViewById(R.id.tv_theme_details_renling_details_contact);
		mTvRenlingEmail = (TextView) findViewById(R.id.tv_theme_details_renling_details_email);
		mTvRenlingPowerStationArea = (TextView) findViewById(R.id.tv_theme_details_renling_details_power_station_area);
		mTvRenlingPowerStationAddr = (TextView) findViewById(R.id.tv_theme_details_renling_details_power_station_address);

		mTvRenlingEpcName = (TextView) findViewById(R.id.tv_theme_details_renling_details_epc_name);

		mTvRenlingEpcContact = (TextView) findViewById(R.id.tv_theme_details_renling_details_epc_contact);

		mTvRenlingNibianqiCo = (TextView) findViewById(R.id.tv_theme_details_renling_details_nibianqi_co);

		mTvRenlingPvstatus = (TextView) findViewById(R.id.tv_theme_details_renling_details_pvstatus);

		mllRenlingDrzl = (LinearLayout) findViewById(R.id.ll_theme_details_renling_details_power_station_dzrl);
		mTvRenlingPowerStationDzrl = (TextView) findViewById(R.id.tv_theme_details_renling_details_power_station_dzrl);
		mllRenlingNfdl = (LinearLayout) findViewById(R.id.ll_theme_details_renling_details_power_station_nfdl);
		mTvRenlingPowerStationNfdl = (TextView) findViewById(R.id.tv_theme_details_renling_details_power_station_nfdl);
		mllRenlingEff = (LinearLayout) findViewById(R.id.ll_theme_details_renling_details_power_station_eff);
		mTvRenlingPowerStationEff = (TextView) findViewById(R.id.tv_theme_details_renling_details_power_station_eff);
		mTvRenlingEpcComment = (TextView) findViewById(R.id.tv_theme_details_renling_details_epc_comment);
		mllComment = (LinearLayout) findViewById(R.id.ll_renling_detail_comment);

		ivIconVip = (ImageView) findViewById(R.id.iv_theme_details_vip_icon);
		
		mGridRenlingAttach = (GridView) findViewById(R.id.grid_theme_details_renling_details_attach);
		mGridRenlingAttach.setOnItemClickListener(this);
		View containerRenling = findViewById(R.id.layout_theme_details_renling);

		// Recomputed here on every create because the field is static and may still hold the value
		// from an earlier theme.
		mShareHead = mTheme.bRenling == 1 ? ("【已认领】") : "";

		// The claim panel is filled only when bRenling is nonzero and the forum id is none of 59,
		// 49, 58 or 42; this branch dereferences mTheme.renling and its strings, so they must be
		// non-null whenever it runs; otherwise the whole container is hidden.
		if (mTheme.bRenling != 0 && forumId != 59
				&& forumId != 49 && forumId != 58 && forumId != 42) {// 1已认领
			mTvRenlingName.setText(mTheme.renling.name);
			mTvRenlingzjpp.setText(mTheme.renling.mbrand);
			mTvRenlingPowerStationArea.setText(mTheme.renling.area);
			mTvRenlingPowerStationAddr.setText(mTheme.renling.address);
			mTvRenlingPvstatus.setText(mTheme.renling.pvstatus);

			// 直流容量
			if (mTheme.renling.pvvolume.length()>0) {
				mTvRenlingPowerStationDzrl.setText(mTheme.renling.pvvolume);
			}else {
				mllRenlingDrzl.setVisibility(View.GONE);
			}
			// 年发电量
			if (mTheme.renling.pvpower.length()>0) {
				mTvRenlingPowerStationNfdl.setText(mTheme.renling.pvpower);
			}else {
				mllRenlingNfdl.setVisibility(View.GONE);
			}
			
			// 效率
			if (mTheme.renling.pvefficient.length()>0) {
				mTvRenlingPowerStationEff.setText(mTheme.renling.pvefficient);
			}else {
				mllRenlingEff.setVisibility(View.GONE);
			}
			
			// Strips the "<br/>" tags first, so a message made only of breaks, e.g. "<br/><br/>",
			// becomes "" and hides the comment row instead of showing blank space.
			String comment = mTheme.renling.message.replaceAll("<br/>", "");
			if (comment.length()>0) {
				mTvRenlingEpcComment.setText(comment);
			}else {
				mllComment.setVisibility(View.GONE);
			}

			// The claim-attachment adapter is attached only in this branch; in the else branch the
			// grid goes away with its hidden container.
			mGridRenlingAttach.setAdapter(mAdapterRenlingAttach);
		} else {
			containerRenling.setVisibility(View.GONE);
		}

		// 主题评论
		mLvComment = (ListView) findViewById(R.id.list_theme_details_comment);
		mLvComment.setAdapter(mAdapterComment);

		TextView tvEmptyView = (TextView) findViewById(R.id.tv_theme_details_comment_empty_view);
		// The empty view stays visible while the adapter reports zero items, which includes the
		// time before the loader's first comment message.
		mLvComment.setEmptyView(tvEmptyView);

		TextView mTvCreateTime = (TextView) findViewById(R.id.tv_theme_details_createtime); // 发布时间

		String dateCreate;
		// Keeps only the first ten characters, so a 19-character timestamp is cut to 10 while
		// values of ten characters or fewer are shown whole.
		if (mTheme.createTime.length() > 10) {
			dateCreate = mTheme.createTime.substring(0,10);
		} else {
			dateCreate = mTheme.createTime;
		}
		mTvCreateTime.setText("发布时间:" + dateCreate);

		// 填充(除认领和评论外)数据
		mIvPortrait = (ImageView) findViewById(R.id.iv_theme_details_portrait);
		mIvPortrait.setOnClickListener(this);
		mTvIssuer = (TextView) findViewById(R.id.tv_theme_details_issuer);
		mTvMessage = (TextView) findViewById(R.id.tv_theme_details_message);
		// Lets a long message scroll inside its TextView instead of growing the layout.
		mTvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
		mTvCommentCount = (TextView) findViewById(R.id.tv_theme_details_comment_count);
		mBtnFavorite = (Button) findViewById(R.id.btn_theme_details_collect);
		mBtnFavorite.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_theme_details_comment).setOnClickListener(this);

		findViewById(R.id.btn_theme_details_share).setOnClickListener(this);

		Button btnXinJian = (Button) findViewById(R.id.btn_theme_details_xinjian);
		btnXinJian.setOnClickListener(this);
		
		// The portrait is requested only for a valid URL; if the loader returns null, nothing is
		// set and the layout's default image stays.
		if (mTheme.figure != null && URLUtil.isValidUrl(mTheme.figure)) {
			Bitmap bitFigure = gConfig.getImageLoader().loadDrawableFromNet(mIvPortrait, mTheme.figure);
			if (bitFigure != null) {
				mIvPortrait.setImageBitmap(bitFigure);
			}
		}

		mTvIssuer.setText(mTheme.issuer);
		// The theme text is UBB markup: it is decoded to HTML and then rendered through
		// Html.fromHtml; MyHandler repeats the same two steps after the refresh.
		String html = UBBDecoder.decode(mTheme.message);
		mTvMessage.setText(Html.fromHtml(html));
		mTvCommentCount.setText("评论数：" + mTheme.commentCount);
		Button btnRenling = (Button) findViewById(R.id.btn_theme_details_renling);
		// The claim button appears only in forum 2 and only while the theme is unclaimed; outside
		// forum 2 both the claim and new-station buttons are hidden.
		if (mTheme.forumId == 2) {// 电站列表时
			if (mTheme.bRenling == 1) {// 已被认领
				btnRenling.setVisibility(View.GONE);
			} else {
				btnRenling.setVisibility(View.VISIBLE);
				btnRenling.setOnClickListener(this);
			}
		} else {// 不是电站列表
			btnRenling.setVisibility(View.GONE);
			btnXinJian.setVisibility(View.GONE);
		}

		// 附件列表
		mGridAttach = (GridView) findViewById(R.id.grid_theme_details_attach);

		// Both branches attach the same adapter and listener; the only difference is that forums
		// other than 42 and 58 also hide the figure section and its divider.
		if (mTheme.forumId == 42 || mTheme.forumId == 58) {// 留言板
			mGridAttach.setAdapter(mAdapterAttach);
			mGridAttach.setOnItemClickListener(this);
		} else {
			mGridAttach.setAdapter(mAdapterAttach);
			mGridAttach.setOnItemClickListener(this);
			findViewById(R.id.layout_theme_details_figure).setVisibility(View.GONE); // 电站示意图
			findViewById(R.id.layout_theme_details_figure_split).setVisibility(View.GONE); // 分割线
		}

		// Favorite state is a string, where "1" means stored and anything else means not stored;
		// it must be non-null because equals is called on it.
		if (mTheme.isFavorite.equals("1")) {
			mBtnFavorite.setBackgroundResource(R.drawable.theme_collected);
		} else {
			mBtnFavorite.setBackgroundResource(R.drawable.theme_collect);
		}
		// The listener is registered here and unregistered in onDestroy, so the pair spans exactly
		// this activity's lifetime.
		mController = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);
		mSnsListener = new SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Maps the platform to the type code sent to shareTheme: WEIXIN and WEIXIN_CIRCLE
				// give 2, SINA and TENCENT give 3, any other platform keeps 1; e.g. a QQ share
				// with eCode 200 calls shareTheme(1).
				int type = 1;
				if (platform.compareTo(SHARE_MEDIA.WEIXIN) == 0 || platform.compareTo(SHARE_MEDIA.WEIXIN_CIRCLE) == 0) {// 微信，微信朋友圈
					type = 2;
				} else if (platform.compareTo(SHARE_MEDIA.SINA) == 0 || platform.compareTo(SHARE_MEDIA.TENCENT) == 0) {// 新浪，腾讯微博
					type = 3;
				}

				// Only eCode 200 counts as a completed share; any other code leaves the server
				// unaware of the attempt.
				if (eCode == 200) {
					shareTheme(type);
				}
			}
		};
		mController.registerListener(mSnsListener);

		// Stays up until MyHandler receives the theme-details message, which the loader sends even
		// on failure.
		mDlgLoadTheme = ProgressDialog.show(mContext, "", "正在加载，请稍后");

		mThread = new UpdateThread();
		mThread.start();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the Transport request comes first so a blocked network call can return;
		// interrupt and join follow, and join blocks the main thread until the loader's run method
		// ends.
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

		// mController is always set in onCreate, so it is non-null here.
		mController.unregisterListener(mSnsListener);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: // 返回
			finish();
			break;

		case R.id.btn_theme_details_comment: // 添加评论
			addComment();
			break;

		case R.id.btn_theme_details_renling: // 电站认领
			doRenling();
			break;
		case R.id.btn_theme_details_xinjian: // 新建电站
		{
			Intent intent = new Intent(mContext, NewStationActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.btn_theme_details_share: // 分享主题
			shareThemeStart();
			break;

		case R.id.btn_theme_details_collect: // 收藏主题
			// Requests the opposite of the current state: "1" asks for removal, any other value
			// asks for storing.
			toggleThemeStore(!mTheme.isFavorite.equals("1"));
			break;
		
		case R.id.iv_theme_details_portrait: // 发消息
			{
				Intent intent = new Intent(mContext, MessageActivity.class);
				// The author's name is sent under both "name" and "friend_name"; the same three
				// keys are used when opening a conversation from a comment avatar.
				intent.putExtra("friend_uuid", mTheme.issuerId); //发布人ID
				intent.putExtra("name", mTheme.issuer);
				intent.putExtra("friend_name", mTheme.issuer); //发布人名称
				intent.putExtra("figure", mTheme.figure);
				mContext.startActivity(intent);
				break;
			}
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ThemeAttach attach = null;
		// The parent tells which grid was tapped, and position indexes the same list that grid's
		// adapter reads, so the index always matches the visible item.
		if (parent == mGridAttach) {
			attach = mTheme.attachList.get(position);
		} else if (parent == mGridRenlingAttach) {
			attach = mTheme.renling.listAttach.get(position);
		}

		if (attach != null) {
			// Opens a full-screen dialog with the tapped image; tapping the image closes the
			// dialog.
			final Dialog dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
			dialog.setContentView(R.layout.full_screen_imageview);

			ImageView ivImage = (ImageView) dialog.findViewById(R.id.iv_full_screen_imageview);
			if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
				// Uses the loader's origin variant for this full-size view, while the grid cells
				// use loadDrawableFromNet.
				Bitmap bitmap = gConfig.getImageLoader().loadDrawableFromNetOrigin(ivImage, attach.filepath);
				if (bitmap != null) {
					ivImage.setImageBitmap(bitmap);
				}
			}

			ivImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	// 认领
	private void doRenling() {
		Intent intent = new Intent(mContext, DianzhanRenling.class);
		// Uses the same extra key that onCreate reads, so the claim screen receives this theme
		// with any fields the refresh has already merged.
		intent.putExtra("extra_theme_parcel", mTheme);
		startActivity(intent);
	}

	// 添加评论
	private void addComment() {
		// The dialog is built from a custom layout and shown with zero insets through
		// setView(comment, 0, 0, 0, 0).
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		LayoutInflater inflater = mContext.getLayoutInflater();
		View comment = inflater.inflate(R.layout.theme_details_comment_dialog, null);

		final EditText edit = (EditText) comment.findViewById(R.id.edit_theme_details_comment);
		// 默认获得焦点
		edit.requestFocus();
		// 提交
		comment.findViewById(R.id.btn_theme_details_comment_submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = edit.getText().toString();
				// Input consisting only of whitespace is rejected with a toast, and no request is
				// sent.
				if (message.trim().length() == 0) {
					Toast.makeText(mContext, "请填写完整信息", Toast.LENGTH_SHORT).show();
				} else {
					final ProgressDialog pDlg = ProgressDialog.show(mContext, null, "请稍后");
					new Thread() {
						@Override
						public void run() {
							// Runs on a worker thread; the result of addThemeComment is ignored,
							// the dialogs are closed, and a fresh loader is started only when none
							// is alive, so the new comment appears after the reload.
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

		// 取消
		comment.findViewById(R.id.btn_theme_details_comment_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setView(comment, 0, 0, 0, 0);
		dialog.show();
	}

	// 收藏/取消收藏
	private void toggleThemeStore(final boolean collect) {
		new Thread() {
			@Override
			public void run() {
				if (collect) { // 收藏
					// Three outcomes: res.code below zero is a transport error, a nonzero ErrCode
					// is a server rejection, and a missing key or null data ends in the catch;
					// only ErrCode 0 updates isFavorite and posts a redraw with no message object.
					BaseParserResult res = Transport.getInstance().storeTheme(mTheme.themeId, "STORE");
					if (res.code < 0) {
						Utility.showToast(mContext, "发生错误：" + res.message);
					} else {
						try {
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");
							if (errCode != 0) {
								Utility.showToast(mContext, "收藏失败：" + errCode + ", " + errMsg);
							} else {
								Utility.showToast(mContext, "收藏成功");
								mTheme.isFavorite = "1";
								mHandler.sendEmptyMessage(MSG_UPDATE_THEME_DONE);
							}
						} catch (Exception e) {
							Utility.showToast(mContext, "收藏异常：" + e.getMessage());
							e.printStackTrace();
						}
					}
				} else { // 取消收藏
					// Mirrors the store branch with deleteTheme, and on success sets isFavorite to
					// "0" so the handler switches the icon back.
					BaseParserResult res = Transport.getInstance().deleteTheme(mTheme.themeId, "STORE");
					if (res.code < 0) {
						Utility.showToast(mContext, "发生错误：" + res.message);
					} else {
						try {
							JSONObject jObject = res.data;
							int errCode = jObject.getInt("ErrCode");
							String errMsg = jObject.getString("ErrMsg");
							if (errCode != 0) {
								Utility.showToast(mContext, "取消收藏失败：" + errCode + ", " + errMsg);
							} else {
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

	// share
	private void shareThemeStart() {

		// The share link is built by appending the theme id, so each theme gets its own target
		// page.
		String contentUrl = "http://www.pv-forum.example/mobile.php?mod=viewthread&mobile=2&tid=" + mTheme.themeId;

		String s = SocializeConfigDemo.WXAppId;

		// The launcher icon is the default share image; when the theme has attachments, the first
		// attachment's file path replaces it.
		UMImage umImage = new UMImage(mContext, R.drawable.ic_launcher);
		if (mTheme.attachList.size() > 0) {
			umImage = new UMImage(mContext, mTheme.attachList.get(0).filepath);
		}

		// 微博，邮件
		String message = "太阳能发电，上光伏云APP!" + mTheme.subject + "，了解详情：" + contentUrl;
		// 微信，朋友圈
		String msgTitle = mShareHead + mTheme.subject;

		// wxMessage defaults to the generic message; when the theme text is non-empty it takes
		// contentLen − 1 characters plus the link, e.g. 200 characters give contentLen 70 and keep
		// 69, while a 5-character text keeps 4.
		String wxMessage = message;
		int contentLen = mTheme.message.length();
		if (contentLen > 0) {
			if (contentLen > 70) {
				contentLen = 70;
			}

			wxMessage = mTheme.message.substring(0, contentLen - 1) + "，了解详情：" + contentUrl;
		}
		// 微信注册
		UMWXHandler wxHandler = new UMWXHandler(mContext, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler.setToCircle(true);
		wxHandler.addToSocialSDK();

		// 设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		// 设置分享文字
		weixinContent.setShareContent(wxMessage);
		// 设置title
		weixinContent.setTitle(msgTitle);
		// 设置分享内容跳转URL
		weixinContent.setTargetUrl(contentUrl);
		mController.setShareMedia(weixinContent);

		UMWXHandler wxHandlerCircle = new UMWXHandler(mContext, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandlerCircle.addToSocialSDK();
		// 支持微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent(umImage);
		circleMedia.setShareContent(wxMessage);
		circleMedia.setTargetUrl(contentUrl);
		circleMedia.setTitle(msgTitle);
		mController.setShareMedia(circleMedia);

		// 新浪微博
		SinaShareContent sinaMedia = new SinaShareContent(umImage);
		sinaMedia.setShareContent(message);
		sinaMedia.setAppWebSite(contentUrl);
		mController.setShareMedia(sinaMedia);

		// 腾讯微博
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setShareContent(message);
		tencent.setShareImage(umImage);
		tencent.setTargetUrl(contentUrl);
		tencent.setAppWebSite(contentUrl);
		mController.setShareMedia(tencent);

		// 人人网
		RenrenShareContent renrenShareContent = new RenrenShareContent();
		renrenShareContent.setShareImage(umImage);
		renrenShareContent.setAppWebSite(contentUrl);
		renrenShareContent.setShareContent(message);
		mController.setShareMedia(renrenShareContent);

		// QQ
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mContext, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
		qqSsoHandler.addToSocialSDK();
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(message);
		qqShareContent.setTitle(msgTitle);
		qqShareContent.setShareImage(umImage);
		qqShareContent.setTargetUrl(contentUrl);
		qqShareContent.setAppWebSite(contentUrl);
		mController.setShareMedia(qqShareContent);

		// QQ空间
		QZoneSsoHandler qzoneSsoHandler = new QZoneSsoHandler(this, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
		qzoneSsoHandler.addToSocialSDK();

		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(message);
		qzone.setTargetUrl(contentUrl);
		qzone.setTitle(msgTitle);
		qzone.setShareImage(umImage);
		qzone.setAppWebSite(contentUrl);
		mController.setShareMedia(qzone);

		// 短信
		SmsShareContent sms = new SmsShareContent();
		sms.setShareImage(umImage);
		sms.setShareContent(message);
		mController.setShareMedia(sms);

		MailShareContent mail = new MailShareContent(umImage);
		mail.setTitle(msgTitle);
		mail.setShareContent(message);
		// These controller-level defaults (text, image, website) apply to platforms that have no
		// share media set of their own.
		mController.setShareContent(message);
		mController.setShareMedia(umImage);
		mController.setAppWebSite(contentUrl);

		// 移除豆瓣，移除人人
		mController.getConfig().removePlatform(SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN);

		mController.getConfig().setPlatformOrder(SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SMS);
		// Only opens the panel; the result arrives later in mSnsListener.onComplete, which then
		// calls shareTheme.
		mController.openShare(mContext, false);
	}

	// 分享记录
	private void shareTheme(final int type) {
		new Thread() {
			@Override
			public void run() {
				// Records the share on the server from a worker thread; on ErrCode 0 the "point"
				// field is read and shown as the reward, and a missing field lands in the catch.
				BaseParserResult res = Transport.getInstance().shareTheme(mTheme.themeId, type);
				if (res.code < 0) {
					Utility.showToast(mContext, "发生错误：" + res.message);
				} else {
					try {
						JSONObject jObject = res.data;
						int errCode = jObject.getInt("ErrCode");
						String errMsg = jObject.getString("ErrMsg");
						if (errCode != 0) {
							Utility.showToast(mContext, "主题分享失败：" + errCode + ", " + errMsg);
						} else {
							int point = jObject.getInt("point");
							Utility.showToast(mContext, "分享成功：云币+" + point);
						}
					} catch (Exception e) {
						Utility.showToast(mContext, "主题分享异常：" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	// 评论列表适配器
	class CommentAdapter extends BaseAdapter {
		/**
		 * Binds each comment row from mListComment, which only MyHandler replaces.
		 */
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
			ViewHolder holder = null;

			// Inflates and looks up a row's views only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = mContext.getLayoutInflater();
				convertView = inflater.inflate(R.layout.theme_details_comment_list_item, null);
				holder.ivVip = (ImageView) convertView.findViewById(R.id.iv_theme_details_comment_list_item_vip_icon);
				holder.ivFigure = (ImageView) convertView.findViewById(R.id.iv_theme_details_comment_list_item_figure);
				holder.tvIssuer = (TextView) convertView.findViewById(R.id.tv_theme_details_comment_list_item_issuer);
				holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_theme_details_comment_list_item_createtime);
				holder.tvComment = (TextView) convertView.findViewById(R.id.tv_theme_details_comment_list_item_comment);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ThemeComment comment = mListComment.get(position);

			// The else branch resets to head_default so a recycled row does not keep the portrait
			// of a comment it showed earlier.
			if (comment.figure != null && URLUtil.isValidUrl(comment.figure)) {
				Bitmap bitFigure = gConfig.getImageLoader().loadDrawableFromNet(holder.ivFigure, comment.figure);
				if (bitFigure != null) {
					holder.ivFigure.setImageBitmap(bitFigure);
				}
			} else {
				holder.ivFigure.setImageResource(R.drawable.head_default);
			}

			holder.tvIssuer.setText(comment.nickName);
			// 去掉年份部分
			String dateCreate;
			String str = comment.createTime;
			// Drops the first five characters, e.g. a 16-character timestamp keeps characters 5
			// through 15; values shorter than six characters are shown whole.
			if (str.length() >= 6) {
				dateCreate = str.substring(5,str.length());
			} else {
				dateCreate = str;
			}
			holder.tvCreateTime.setText(dateCreate);
			holder.tvComment.setText(comment.comment);

			if (comment.vip.equals("1")) {// VIP
				holder.ivVip.setVisibility(View.VISIBLE);
			} else {
				holder.ivVip.setVisibility(View.GONE);
			}

			// The listener is replaced on every bind so it captures this position's comment, not
			// the one a recycled row displayed before.
			holder.ivFigure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					{
						Intent intent = new Intent(mContext, MessageActivity.class);
						System.out.println("--------" + comment.toString());
						intent.putExtra("figure", comment.figure);
						intent.putExtra("friend_uuid", comment.userId);
						intent.putExtra("name", comment.nickName);
						intent.putExtra("friend_name", comment.nickName);
						mContext.startActivity(intent);
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView ivVip;
			ImageView ivFigure;
			TextView tvIssuer;
			TextView tvCreateTime;
			TextView tvComment;
		}
	}

	// 主题附件适配器
	class AttachAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTheme.attachList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTheme.attachList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The convertView is ignored and a new cell is inflated on every call, so cells are
			// never reused.
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_details_attach_grid_item, null);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_details_attach_item_img);
			ThemeAttach attach = mTheme.attachList.get(position);

			if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
				Bitmap bitmap = gConfig.getImageLoader().loadDrawableFromNet(ivImage, attach.filepath);
				if (bitmap != null) {
					ivImage.setImageBitmap(bitmap);
				}
			}

			return view;
		}
	}

	// 加载消息
	class UpdateThread extends Thread {
		/**
		 * The three requests run one after another on this thread, each waiting for the previous
		 * one, and each posts its own message.
		 */
		@Override
		public void run() {
			// 1. 更新主题详情
			// 2. 更新评论列表
			// 3. 更新电站认领信息
			BaseParserResult res = Transport.getInstance().getThemeDetails(mTheme.themeId);
			Theme theme = null;
			if (res.code >= 0) {
				theme = ThemeDetailsParser.parse(res.data);
			}
			Message themeMsg = new Message();
			themeMsg.what = MSG_UPDATE_THEME_DONE;
			// The parsed theme travels in msg.obj; a failed request, and the favorite toggle,
			// send the same code with no object, and the handler then only redraws from mTheme.
			themeMsg.obj = theme;
			mHandler.sendMessage(themeMsg);

			res = Transport.getInstance().getThemeCommentList(mTheme.themeId, 0);
			// A failed comment request posts nothing and leaves the list as it is; an empty result
			// posts a message with a null obj, which the handler turns into a cleared list.
			if (res.code >= 0) {
				List<ThemeComment> list = ThemeCommentParser.parse(res.data);
				Message msg = new Message();
				if (list.size() > 0) {
					msg.obj = list;
				}
				msg.what = MSG_UPDATE_COMMENT_DONE;
				mHandler.sendMessage(msg);
			}

			res = Transport.getInstance().getDianzhanState(mTheme.themeId);
			// bRenling and renling are written from this worker thread before the message is
			// posted; an empty result sets bRenling to 0 and leaves renling unchanged.
			if (res.code >= 0) {
				List<Renling> renling = RenlingParser.parse(res.data);
				if (renling.size() > 0) {
					mTheme.bRenling = 1;
					mTheme.renling = renling.get(0);

					Message msg = new Message();
					msg.what = MSG_UPDATE_RENLING_DONE;
					// No object is attached; the handler reads the claim directly from
					// mTheme.renling.
					mHandler.sendMessage(msg);
				} else {
					mTheme.bRenling = 0;
				}
			}
		}
	}

	// 电站认领附件适配器
	class RenlingAttachAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null attachment list counts as zero cells.
			return mTheme.renling.listAttach == null ? 0 : mTheme.renling.listAttach.size();
		}

		@Override
		public Object getItem(int position) {
			return mTheme.renling.listAttach.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mContext.getLayoutInflater().inflate(R.layout.theme_details_attach_grid_item, null);
			final ImageView ivImage = (ImageView) view.findViewById(R.id.iv_theme_details_attach_item_img);
			final ThemeAttach attach = mTheme.renling.listAttach.get(position);

			if (attach.filepath != null && URLUtil.isValidUrl(attach.filepath)) {
				// The image load is deferred to a global layout callback, so the ImageView has
				// gone through layout before the loader is called with it.
				ViewTreeObserver vto = ivImage.getViewTreeObserver();
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Bitmap bitmap = gConfig.getImageLoader().loadDrawableFromNet(ivImage, attach.filepath);
						if (bitmap != null) {
							ivImage.setImageBitmap(bitmap);
						}

					}
				});
			}

			return view;
		}
	}

	/**
	 * The only place where loader and toggle results reach the views; all of its cases run on the
	 * main thread.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_UPDATE_COMMENT_DONE: // 评论列表
				// Clears first, so a message with a null obj, meaning zero comments, leaves the
				// list empty.
				mListComment.clear();
				if (msg.obj != null) {
					mListComment.addAll((List<ThemeComment>) msg.obj);
				}
				mAdapterComment.notifyDataSetChanged();
				break;

			case MSG_UPDATE_THEME_DONE: // 主题详情
			{
				Theme theme = (Theme) msg.obj;
				if (theme != null) {
					// Only the text, favorite flag, attachment list and VIP icon come from the
					// fresh copy; subject, issuer and the other fields keep their values from the
					// parcel.
					mTheme.message = theme.message;
					mTheme.isFavorite = theme.isFavorite;
					mTheme.attachList = theme.attachList;
					if (theme.vip.equals("1")) {
						ivIconVip.setVisibility(View.VISIBLE);
					} else {
						ivIconVip.setVisibility(View.GONE);
					}
				}
				String html = UBBDecoder.decode(mTheme.message);
				mTvMessage.setText(Html.fromHtml(html));
				if (mTheme.isFavorite.equals("1")) {
					mBtnFavorite.setBackgroundResource(R.drawable.theme_collected);
				} else {
					mBtnFavorite.setBackgroundResource(R.drawable.theme_collect);
				}
				
				// renling can still be null here for an unclaimed theme; this also runs after
				// every favorite toggle.
				if (mTheme.renling == null || mTheme.renling.listAttach.size() == 0) {
					mGridRenlingAttach.setVisibility(View.GONE);
				}

				// The adapter reads mTheme.attachList, so this call picks up the list that was
				// just swapped in.
				mAdapterAttach.notifyDataSetChanged();
				// The loading dialog is dismissed when a theme-details message arrives; the loader
				// sends one even when the details request fails or parses to null.
				if (mDlgLoadTheme != null) {
					mDlgLoadTheme.dismiss();
				}
			}
				break;

			case MSG_UPDATE_RENLING_DONE: // 电站认领信息
				// These fields are filled only after the claim state is fetched, while name, area
				// and the others were set in onCreate from the parcel; mbrand is written again
				// with the fetched claim.
				mTvRenlingContact.setText(mTheme.renling.phoneId);
				mTvRenlingEmail.setText(mTheme.renling.email);
				mTvRenlingEpcName.setText(mTheme.renling.epccontact);
				mTvRenlingEpcContact.setText(mTheme.renling.epccontacts);
				mTvRenlingNibianqiCo.setText(mTheme.renling.inverterfirm);

				mTvRenlingzjpp.setText(mTheme.renling.mbrand);

				break;
			default:
				break;
			}
		}
	}
}
