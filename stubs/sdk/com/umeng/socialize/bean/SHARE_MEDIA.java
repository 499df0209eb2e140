// Stand-in for the Umeng social SDK platform enum.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, TENCENT, QZONE, QQ, WEIXIN, WEIXIN_CIRCLE, SMS, EMAIL, DOUBAN, RENREN
}
