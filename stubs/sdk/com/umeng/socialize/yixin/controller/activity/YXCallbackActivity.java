// Stand-in for the Umeng social SDK Yixin callback activity (the base of the app's
// yxapi.YXEntryActivity). Nothing calls back from Yixin here, so it holds no behaviour.
package com.umeng.socialize.yixin.controller.activity;

import android.app.Activity;

public class YXCallbackActivity extends Activity {
}
