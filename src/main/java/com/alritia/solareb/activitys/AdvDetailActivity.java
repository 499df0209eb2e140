package com.alritia.solareb.activitys;

/**
 * 广告和链接页面：与 CommonWebActivity 同一个页面，读 content_url、title、need_share。
 */
public class AdvDetailActivity extends CommonWebActivity {
}
