/*
 * Runs the sign-in screen, which has two routes: a phone number with an SMS code, or authorization
 * through a social platform. Either route then loads the server profile into the shared User held
 * by GlobalConfig and opens Advertise. On creation the screen replaces that user, and if a saved
 * login flag is set it skips the form: it checks the server version, reloads the profile and moves
 * on. Network calls run on plain background threads and report back through toasts posted with
 * runOnUiThread, and a Handler drives the SMS button countdown. The preference keys
 * pref_login_flag and pref_userid carry the session from one launch to the next.
 */
package com.alritia.solareb.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alritia.solareb.External;
import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.alritia.solareb.Transport;
import com.alritia.solareb.bean.User;
import com.alritia.solareb.net.parser.BaseParserResult;
import com.alritia.solareb.ui.ToastUtil;
import com.alritia.solareb.util.ClickTimeSpanUtil;
import com.alritia.solareb.util.OthersHelper;
import com.alritia.solareb.util.Utility;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every button on the layout goes through one switch on
 * the view id in onClick.
 */
public class Login extends BaseActivity implements View.OnClickListener {
    /**
     * Holds this activity so that anonymous threads, handlers and listeners can use it for toasts,
     * dialogs and navigation.
     */
    private Activity mContext = this;

    private EditText mEtPhone, mEtVcode;
    private Button mBtnGetVcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Replaces the shared user with a new object on every creation, so the form or the
        // direct-login path always fills a fresh profile.
        GlobalConfig.getInstance().user = new User();
        // The social service used by doOauth and getPlatformInfo; it has to be set here before any
        // platform button can be tapped.
        mController = UMServiceFactory.getUMSocialService("com.alritia.solareb.umeng.share", RequestType.SOCIAL);

        mEtPhone = (EditText) findViewById(R.id.et_login_phone);
        mEtVcode = (EditText) findViewById(R.id.et_login_vcode);
        mBtnGetVcode = (Button) findViewById(R.id.btn_get_vcode);
        mBtnGetVcode.setOnClickListener(this);
        findViewById(R.id.btn_to_login).setOnClickListener(this);

        findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        findViewById(R.id.btn_login_sina).setOnClickListener(this);
        findViewById(R.id.btn_login_tencent).setOnClickListener(this);
        findViewById(R.id.btn_login_qzone).setOnClickListener(this);

        // Runs after the views are bound, because a saved login starts a background check that may
        // prompt for an update or finish this activity.
        checkDirectLogin();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // getUserInfo fills phone from the server's "phoneId", so coming back to the screen
        // refills the field; the null and length check skip a user whose phone was never loaded.
        String cacheUserPhone = GlobalConfig.getInstance().user.phone;
        if(cacheUserPhone != null && cacheUserPhone.length() > 0) {
            mEtPhone.setText(cacheUserPhone);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_vcode:
                // Validation runs on the UI thread because checkPhoneNum shows toasts and changes
                // the field; only the request itself moves to a worker thread.
                final String phone = mEtPhone.getText().toString().trim();
                if (checkPhoneNum(phone)) {
                    final ProgressDialog dialog = ProgressDialog.show(this, null, "请稍后...");
                    new Thread() {
                        @Override
                        public void run() {
                            getPhoneVerifyCode(phone);
                            // The worker closes the dialog after the request returns, whatever its
                            // outcome.
                            dialog.dismiss();
                        }
                    }.start();
                }
                break;
            case R.id.btn_to_login:
                final String mAccount = mEtPhone.getText().toString().trim();
                final String mVcode = mEtVcode.getText().toString().trim();

                // A tap that the utility reports as a repeat within 1500 ms is dropped, so a
                // double tap does not start two registration threads.
                if (!ClickTimeSpanUtil.isFastDoubleClick(1500)) {
                    checkUser(mAccount, mVcode);
                }
                break;

            case R.id.btn_login_qzone:
                // The QQ button adds both the QZone and QQ SSO handlers with the shared app id and
                // secret, but authorizes as QQ, which getPlatformInfo routes to
                // parseQzoneUserInfo.
                QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
                qZoneSsoHandler.addToSocialSDK();

                UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mContext, GlobalConfig.qqAppId, GlobalConfig.qqAppSecret);
                qqSsoHandler.addToSocialSDK();

                mPlatform = SHARE_MEDIA.QQ;
                doOauth();
                break;
            case R.id.btn_login_wechat:
                SHARE_MEDIA targeturl = SHARE_MEDIA.WEIXIN;
                mPlatform = targeturl;

                // WeChat needs its handler added to the SDK before doOauth; the Sina and Tencent
                // cases add no handler and go straight to authorization.
                UMWXHandler wxHandler = new UMWXHandler(this, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
                wxHandler.addToSocialSDK();

                doOauth();
                break;
            case R.id.btn_login_sina:
            	mPlatform = SHARE_MEDIA.SINA;
                doOauth();
                break;
            case R.id.btn_login_tencent:
            	mPlatform = SHARE_MEDIA.TENCENT;
                doOauth();
                break;
            default:
                break;
        }
    }

    /**
     * Only an empty code is rejected here; the phone is not checked again, and the server decides
     * whether the pair is valid.
     */
    private void checkUser(final String mAccount, final String vcode) {

        if (vcode.equals("")) {
            ToastUtil.showShort(this, "请输入正确的手机验证码");
        } else {
            new Thread() {
                public void run() {
                    postUser02(mAccount, vcode);
                }
            }.start();
        }
    }

    /**
     * Runs on a worker thread. It sends the phone and code, stores the returned userId, and lets
     * getUserInfo load the full profile; only if that succeeds are the login flag and id saved and
     * Advertise opened. It returns true whenever the server answered ErrCode 0, even if the
     * profile load then failed, and false on a transport error, a nonzero ErrCode or an exception.
     */
    private boolean postUser02(String mAccount, String vcode) {
        boolean ret = false;

        Transport ws = Transport.getInstance();
        BaseParserResult res = ws.saveUserRegister02(mAccount, vcode);
        // A negative code is a failure at the transport level; its message is shown and data is
        // not read.
        if (res.code < 0) {
            showToast("发生错误：" + res.message);
        } else {
            try {
                JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
                String errMsg = jObject.getString("ErrMsg");
                if (errCode != 0) {
                    showToast("获取信息错误：" + errCode + ", " + errMsg);
                } else {

                    // Stored on the shared user before getUserInfo runs; getUserInfo later
                    // overwrites it with the item's own userId field.
                    GlobalConfig.getInstance().user.userId = jObject.getString("userId");

                    if (getUserInfo()) {
                        // Each value gets its own synchronous commit; checkDirectLogin reads both
                        // on the next launch.
                        GlobalConfig.getInstance().getPresistManager().edit().putBoolean("pref_login_flag", true).commit();
                        GlobalConfig.getInstance().getPresistManager().edit().putString("pref_userid", GlobalConfig.getInstance().user.userId).commit();

                        Intent intent = new Intent(mContext, Advertise.class);
                        mContext.startActivity(intent);
                        mContext.finish();
                    } else {
                        Utility.showToast(mContext, "认证失败，请重新登录");
                        GlobalConfig.getInstance().getPresistManager().edit().putBoolean("pref_login_flag", false).commit();

                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                    ret = true;
                }
            } catch (Exception e) {
                showToast("异常：" + e.getMessage());
                e.printStackTrace();
            }
        }

        return (ret);
    }

    /**
     * Lets worker threads show a toast by posting it to the UI thread; the text is captured as a
     * final parameter.
     */
    private void showToast(final String toast) {
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static, so it outlives a single instance of this screen; only the handler resets it to 90,
     * when it reaches zero.
     */
    private static int mLeftTimePhoneCode = 90;

    private final int MSG_DISABLE_GET_PHONE_CODE = 1;
    // Counts the SMS code button down once per second, then re-enables it
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISABLE_GET_PHONE_CODE:
                    // Trace: the first tick shows "获取验证码90", and the post-decrement leaves 89.
                    // Ninety ticks show 90 down to 1, and the next message finds 0, restores the
                    // button and resets the count, so the button stays disabled for about 90
                    // seconds.
                    if (mLeftTimePhoneCode > 0) {
                        mBtnGetVcode.setEnabled(false);
                        mBtnGetVcode.setText("获取验证码" + mLeftTimePhoneCode--);
                        mBtnGetVcode.setBackgroundResource(R.drawable.btn_login_button_gray);

                        // Each tick schedules the next, so the single message sent by
                        // getPhoneVerifyCode starts the whole chain.
                        mHandler.sendEmptyMessageDelayed(MSG_DISABLE_GET_PHONE_CODE, 1000);
                    } else {
                        mBtnGetVcode.setEnabled(true);
                        mBtnGetVcode.setText("获取短信验证码");
                        mBtnGetVcode.setBackgroundResource(R.drawable.btn_login_button);
                        mLeftTimePhoneCode = 90;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * mPlatform starts as SINA and is overwritten by each social button before doOauth;
     * getPlatformInfo switches on it later, so it has to stay the same between authorization and
     * the info fetch.
     */
    private UMSocialService mController = null;
    private SHARE_MEDIA mPlatform = SHARE_MEDIA.SINA;

    /**
     * Starts authorization for mPlatform. onError, onCancel and onStart do nothing, so a failed or
     * cancelled authorization leaves the screen without any message. Only onComplete goes on.
     */
    private void doOauth() {
        mController.doOauthVerify(mContext, mPlatform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // Authorization counts as successful only when the returned bundle has a non-empty
                // "uid"; only then is the profile requested.
                if (value != null && value.getString("uid").length() > 0) {
                    showToast("授权成功");

                    getPlatformInfo();
                } else {
                    showToast("授权失败");
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
            }

            @Override
            public void onStart(SHARE_MEDIA arg0) {
            }
        });
    }

    /**
     * When the status is 200 and the map is present, copies the platform profile into the shared
     * user with the parser for mPlatform, then runs savePlatformUserInfo on a worker thread. Any
     * other status, or a null map, only shows a toast with the status.
     */
    private void getPlatformInfo() {
        mController.getPlatformInfo(mContext, mPlatform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {

                if (status == 200 && info != null) {
                    switch (mPlatform) {
                        case SINA:
                            parseSinaUserInfo(info);
                            break;
                        case QQ:
                            parseQzoneUserInfo(info);
                            break;
                        case WEIXIN:
                            parseWeixinUserInfo(info);
                            break;
                        case TENCENT:
                            parseTencentUserInfo(info);
                            break;
                        default:
                            // Platforms without a parser return here, before the dialog, so
                            // nothing is sent to the server.
                            showToast("不支持的平台: " + mPlatform);
                            return;
                    }

                    // The dialog is indeterminate and cannot be cancelled, so the user waits until
                    // the worker dismisses it after savePlatformUserInfo returns.
                    final ProgressDialog dialog = ProgressDialog.show(mContext, null, "正在认证，请稍后", true, false);
                    new Thread() {
                        public void run() {
                            if (!savePlatformUserInfo()) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    }.start();
                } else {
                    showToast("授权错误：" + status + ", 请重试");
                }
            }
        });
    }

    /**
     * Maps WeChat fields onto the shared user, with unionid as uid. It sets a fixed birthday and
     * the platFlag "wxsession", which savePlatformInfo later sends with the rest of the user.
     */
    private void parseWeixinUserInfo(Map<String, Object> info) {
        User user = GlobalConfig.getInstance().user;

        // Each key read with get(...).toString() must be present in the map; a missing entry
        // throws NullPointerException here.
        user.uid = info.get("unionid").toString();
        user.nickname = info.get("nickname").toString();
        user.platNickname = info.get("nickname").toString();
        user.profileUrl = info.get("headimgurl").toString();
        user.openID = info.get("openid").toString();
        user.gender = info.get("sex").toString();

        user.birthday = "1900-1-1";
        user.platFlag = "wxsession";

        Set<String> keys = info.keySet();
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append("=").append(info.get(key)).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
    }

    /**
     * Maps QQ fields (screen_name, profile_image_url, openid, access_token) onto the shared user.
     * Unlike the WeChat parser it stores the access token and sets no gender.
     */
    private void parseQzoneUserInfo(Map<String, Object> info) {
        User user = GlobalConfig.getInstance().user;

        user.uid = info.get("uid").toString();
        user.nickname = info.get("screen_name").toString();
        user.platNickname = info.get("screen_name").toString();
        user.profileUrl = info.get("profile_image_url").toString();
        user.openID = info.get("openid").toString();
        user.accessToken = info.get("access_token").toString();

        user.birthday = "1970-1-1";
        user.platFlag = "qqzone";

        Set<String> keys = info.keySet();
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append("=").append(info.get(key)).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
    }

    /**
     * Maps Sina fields, including location, description and friend and follower counts, onto the
     * shared user; no openID is set for this platform.
     */
    private void parseSinaUserInfo(Map<String, Object> info) {
        User user = GlobalConfig.getInstance().user;

        user.uid = info.get("uid").toString();
        user.address = info.get("location").toString();
        user.description = info.get("description").toString();
        user.friendCount = info.get("friends_count").toString();
        user.gender = info.get("gender").toString();
        user.nickname = info.get("screen_name").toString();
        user.platNickname = info.get("screen_name").toString();
        user.followCount = info.get("followers_count").toString();
        user.profileUrl = info.get("profile_image_url").toString();
        user.accessToken = info.get("access_token").toString();
        user.birthday = "1970-1-1";
        user.platFlag = "sina";
    }

    /**
     * Maps Tencent fields onto the shared user. birthday is the only key allowed to be absent.
     */
    private void parseTencentUserInfo(Map<String, Object> info) {
        User user = GlobalConfig.getInstance().user;

        user.uid = info.get("uid").toString();
        user.birthday = info.get("birthday") != null ? info.get("birthday").toString() : null;
        // A missing birthday, or one shorter than six characters, falls back to "1970-1-1": "1990"
        // (four characters) is replaced, while "1990-5-1" is kept.
        if (user.birthday == null || user.birthday.length() < 6) {
            user.birthday = "1970-1-1";
        }
        user.address = info.get("location").toString();
        user.description = info.get("description").toString();
        user.friendCount = info.get("friends_count").toString();
        user.gender = info.get("gender").toString();
        user.nickname = info.get("screen_name").toString();
        user.platNickname = info.get("screen_name").toString();
        user.openID = info.get("openid").toString();
        user.followCount = info.get("followers_count").toString();
        user.profileUrl = info.get("profile_image_url").toString();
        user.accessToken = info.get("access_token").toString();
        user.platFlag = "tencent";
    }

    /**
     * Runs on a worker thread and finishes a social login in four steps: the version check,
     * registering the platform user, the account status check and the profile load. It returns
     * true only when every step passes and Advertise has been opened. An update prompt, a redirect
     * to LoginUserInfo or any error returns false.
     */
    private boolean savePlatformUserInfo() {
        boolean ret = false;

        User user = GlobalConfig.getInstance().user;
        SharedPreferences sp = GlobalConfig.getInstance().getPresistManager();

        BaseParserResult res = new BaseParserResult();
        Transport trans = Transport.getInstance();

        // 检查版本
        if (!getVersion()) {
            return ret;
        } else {
            // The server's "title" must equal the installed version name exactly; any difference,
            // for example "1.2" against "1.2.0", shows the update prompt and stops the login.
            if (!mVersionName.equals(Utility.getVersionName(mContext))) {
                showUpdateVersion();
                return ret;
            }
        }

        res = trans.savePlatformInfo(user);
        if (res.code < 0) {
            showToast("发生错误：" + res.message);
        } else {
            try {
                JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
                String errMsg = jObject.getString("ErrMsg");

                // userId is read and stored before ErrCode is checked; if the field is missing,
                // getString throws and the catch below ends the login.
                String userId = jObject.getString("userId");
                user.userId = userId;
                // A nonzero ErrCode and an empty userId both count as a failed registration.
                if (errCode != 0 || userId.length() <= 0) {
                    showToast("获取用户ID错误：" + errCode + ", " + errMsg);
                    return ret;
                }
            } catch (Exception e) {
                showToast("获取用户ID异常：" + e.getMessage());
                e.printStackTrace();
                return ret;
            }

            res = trans.getUserStatus();
            if (res.code < 0) {
                showToast("发生错误：" + res.message);
            } else {
                try {
                    JSONObject jObject = res.data;
                    int errCode = jObject.getInt("ErrCode");
                    String errMsg = jObject.getString("ErrMsg");
                    if (errCode != 0) {
                        showToast("获取用户状态错误：" + errCode + ", " + errMsg);
                        return ret;
                    }

                    String subErrCode = jObject.getString("SubErrCode");
                    String subErrMsg = jObject.getString("SubErrMsg");
                    // An empty SubErrCode, or "E0006", goes on to load the profile. Any other
                    // sub-code is passed as extra_verify_mode to LoginUserInfo, and this screen
                    // finishes.
                    if (subErrCode.length() == 0 || subErrCode.equals("E0006")) { // 正常
                    } else {
                        // 跳转到完善用户信息页
                        Intent intent = new Intent(mContext, LoginUserInfo.class);
                        intent.putExtra("extra_verify_mode", subErrCode);

                        mContext.startActivity(intent);
                        mContext.finish();

                        return ret;
                    }
                } catch (Exception e) {
                    showToast("获取用户状态异常：" + e.getMessage());
                    e.printStackTrace();
                    return ret;
                }

                // If the profile fails to load, the flag is cleared so the next launch does not
                // log in automatically; ret stays false.
                if (!getUserInfo()) {
                    sp.edit().putBoolean("pref_login_flag", false).commit();
                } else {
                    sp.edit().putBoolean("pref_login_flag", true).commit();
                    sp.edit().putString("pref_userid", user.userId).commit();
                    Intent intent = new Intent(mContext, Advertise.class);
                    mContext.startActivity(intent);
                    mContext.finish();

                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * If an earlier login saved the flag, restores the user id (empty when absent) and checks on a
     * worker thread: the server version first, then the profile. Success opens Advertise. A failed
     * profile load clears the flag, leaving the form in place. A version mismatch shows the update
     * prompt. Each path closes the dialog before it navigates or prompts.
     */
    private void checkDirectLogin() {
        final SharedPreferences sp = GlobalConfig.getInstance().getPresistManager();
        boolean isLogin = sp.getBoolean("pref_login_flag", false);

        if (isLogin) {
            GlobalConfig.getInstance().user.userId = sp.getString("pref_userid", "");
            final ProgressDialog dialog = ProgressDialog.show(mContext, null, "正在认证，请稍后", true, false);
            new Thread() {
                public void run() {
                    if (!getVersion()) {
                        dialog.dismiss();
                        return;
                    } else {
                        if (!mVersionName.equals(Utility.getVersionName(mContext))) {
                            dialog.dismiss();
                            showUpdateVersion();
                            return;
                        }
                    }

                    if (getUserInfo()) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, Advertise.class);
                        mContext.startActivity(intent);
                        mContext.finish();
                    } else {
                        dialog.dismiss();
                        Utility.showToast(mContext, "认证失败，请重新登录");
                        sp.edit().putBoolean("pref_login_flag", false).commit();

                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on a worker thread. It requests the profile, copies the item's fields onto the shared
     * user, downloads and encodes the avatar, then fetches the points rule. It returns true once
     * the item is parsed, even if the rule fetch fails. It returns false on a transport error, a
     * nonzero ErrCode or any missing item field; fields assigned before the failure stay on the
     * user.
     */
    private boolean getUserInfo() {
        boolean ret = false;

        User user = GlobalConfig.getInstance().user;

        BaseParserResult res = new BaseParserResult();
        Transport trans = Transport.getInstance();

        res = trans.getUserInfo();
        if (res.code < 0) {
            showToast("发生错误：" + res.message);
        } else {
            try {
                JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
                String errMsg = jObject.getString("ErrMsg");
                if (errCode != 0) {
                    showToast("获取用户信息错误：" + errCode + ", " + errMsg);
                    return ret;
                }

                JSONObject jItem = jObject.getJSONObject("item");

                try {
                    // "yyyyMMdd" parses "19850307". getYear counts from 1900 and getMonth from
                    // zero, so the adjusted output is "1985-03-07". Any parse failure stores
                    // "1970-01-01".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    Date date = sdf.parse(jItem.getString("birthday"));
                    user.birthday = String.format("%04d-%02d-%02d", (date.getYear() + 1900), (date.getMonth() + 1), (date.getDate()));
                } catch (Exception e) {
                    user.birthday = "1970-01-01";
                }

                JSONArray jArrBindPlat = jItem.getJSONArray("BindingPlatList");
                // Only the first bound platform is read; an empty list leaves platFlag and
                // platNickname as they were.
                if (jArrBindPlat.length() > 0) {
                    user.platFlag = jArrBindPlat.getJSONObject(0).getString("platFlag");
                    user.platNickname = jArrBindPlat.getJSONObject(0).getString("nickName");
                }

                user.realName = jItem.getString("realname");
                user.nickname = jItem.getString("nickname");
                user.address = jItem.getString("lastAddress");
                user.height = jItem.getString("height");
                user.levelProgress = jItem.getString("levelProgress");
                user.level = jItem.getString("level");
                user.figure = jItem.getString("figure");

                // The avatar at the figure URL is downloaded on this thread and stored in
                // figureData as Base64.
                Bitmap bitmap = Utility.getHttpBitmap(user.figure);
                user.figureData = Utility.bitmaptoBase64(bitmap);

                user.pointtotal = jItem.getString("pointTotal");
                // address was already set from "lastAddress" above; this later assignment from
                // "address" is the value that remains.
                user.address = jItem.getString("address");
                user.email = jItem.getString("email");
                user.company = jItem.getString("company");
                user.occupation = jItem.getString("occupation");
                user.userId = jItem.getString("userId");
                user.phone = jItem.getString("phoneId");
                user.gender = jItem.getString("gender");
                user.experience = jItem.getString("experience");
                // A "vip" of "1" becomes "true"; any other value becomes "false".
                user.vip = jItem.getString("vip").equals("1") ? "true" : "false";

                user.issuerCount = jItem.getString("issueCount");
                user.friendCount = jItem.getString("friendCount");
                user.followCount = jItem.getString("followerCount");
                user.storeCount = jItem.getString("storeCount");
                user.projectCount = jItem.getString("projectCount");
                user.demandCount = jItem.getString("demandCount");
                user.roofCount = jItem.getString("roofCount");
                user.powerStationCount = jItem.getString("powerStationCount");
                user.commentCount = jItem.getString("commentCount");

            } catch (Exception e) {
                showToast("获取用户信息异常：" + e.getMessage());
                e.printStackTrace();
                return ret;
            }

            // The rule fetch is optional. A failed request, an empty list or an exception leaves
            // External.JIFEN_RULER unchanged and does not affect the result.
            res = trans.getJifenRuler("20140801");
            if (res.code >= 0) {
                try {
                    JSONArray jArray = res.data.getJSONArray("list");
                    if (jArray.length() > 0) {
                        External.JIFEN_RULER = jArray.getJSONObject(0).getString("content");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Filled by getVersion from the first list entry: title is compared with the installed version
     * name, content is the download link, and remark is the message, with <br/> tags.
     */
    private String mVersionName = "";
    private String mVersionUrl = "";
    private String mVersionMsg = "";

    /**
     * Returns true only when ErrCode is 0 and the list has at least one entry. In every other case
     * it shows a toast, and the version fields keep their previous values.
     */
    private boolean getVersion() {
        boolean ret = false;

        Transport trans = Transport.getInstance();

        BaseParserResult res = trans.checkVersion();
        if (res.code < 0) {
            showToast("发生错误：" + res.message);
        } else {
            try {
                JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
                String errMsg = jObject.getString("ErrMsg");
                if (errCode != 0) {
                    showToast("获取版本信息错误：" + errCode + ", " + errMsg);
                } else {
                    JSONArray jList = jObject.getJSONArray("list");
                    if (jList.length() <= 0) {
                        showToast("未获取到版本信息");
                    } else {
                        JSONObject jVersion = jList.getJSONObject(0);
                        mVersionName = jVersion.getString("title");
                        mVersionUrl = jVersion.getString("content");
                        mVersionMsg = jVersion.getString("remark");

                        ret = true;
                    }
                }
            } catch (Exception e) {
                showToast("获取版本信息异常：" + e.getMessage());
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Callers run on worker threads, so the dialog is posted to the UI thread. Both buttons finish
     * this activity, and the confirm button first opens the download link in a viewer.
     */
    private void showUpdateVersion() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle("发现新版本，是否升级?")
                        .setMessage(mVersionMsg.replaceAll("<br/>", "\r\n"))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVersionUrl));
                                mContext.startActivity(intent);
                                mContext.finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mContext.finish();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * An empty number shows a toast and focuses the field; an invalid one shows the same toast and
     * also clears the field. Touches views, so it must run on the UI thread.
     */
    private boolean checkPhoneNum(String phoneTemp) {
        boolean flag = false;
        if (phoneTemp.length() == 0) {
            ToastUtil.showShort(this, R.string.please_input_phonenumber);
            mEtPhone.requestFocus();
        } else {
            flag = checkMobileNumber(phoneTemp);
            if (!flag) {
                ToastUtil.showShort(this, R.string.please_input_phonenumber);
                mEtPhone.setText("");
                mEtPhone.requestFocus();
            }
        }
        return flag;
    }

    /**
     * matches() applies the pattern to the whole string: a 1 followed by exactly ten digits.
     * "12345678901" passes; "1234567890" (ten digits) and anything with a prefix or spaces fail. A
     * null input throws inside the try and yields false.
     */
    public static boolean checkMobileNumber(String mobileNumber) {
        boolean flag = false;
        try {
            Pattern regex = Pattern.compile("^1\\d{10}");
            Matcher matcher = regex.matcher(mobileNumber);
            flag = matcher.matches();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Runs on a worker thread. It sends the phone and a device id from OthersHelper. On ErrCode 0
     * it messages mHandler, which was created on the main thread, so the countdown runs there.
     * Errors only show a toast and leave the button enabled.
     */
    private void getPhoneVerifyCode(String phone) {

        if (phone.trim().length() <= 0) {
            showToast("请填写手机号");
            return;
        }

        String szImei = OthersHelper.getUniquePsuedoID();

        BaseParserResult res = Transport.getInstance().getSMSVerifyCodeEncrypt(phone, szImei);
        if (res.code < 0) {
            showToast("发生错误：" + res.message);
        } else {
            try {
                JSONObject jObject = res.data;
                int errCode = jObject.getInt("ErrCode");
                String errMsg = jObject.getString("ErrMsg");
                if (errCode != 0) {
                    showToast("获取短信验证码错误：" + errMsg);
                    return;
                }
                mHandler.sendEmptyMessage(MSG_DISABLE_GET_PHONE_CODE);
            } catch (Exception e) {
                showToast("获取短信验证码异常：" + e.getMessage());
                e.printStackTrace();
                return;
            }
        }
    }
}
