// Stand-in for the Umeng social SDK WeChat callback activity (the base of the app's
// wxapi.WXEntryActivity). Nothing calls back from WeChat here, so it holds no behaviour.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
