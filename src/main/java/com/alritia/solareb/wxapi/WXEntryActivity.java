/*
 * Adds nothing; all behavior comes from Umeng's WXCallbackActivity.
 */
package com.alritia.solareb.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
