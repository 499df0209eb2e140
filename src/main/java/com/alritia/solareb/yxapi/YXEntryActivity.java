/*
 * Adds nothing; all behavior comes from Umeng's YXCallbackActivity.
 */
package com.alritia.solareb.yxapi;

import com.umeng.socialize.yixin.controller.activity.YXCallbackActivity;

public class YXEntryActivity extends YXCallbackActivity {

}
