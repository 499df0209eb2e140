// Stand-in for the Umeng social SDK share content for Sina Weibo.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaShareContent extends BaseShareContent {

	public SinaShareContent() {
		super(SHARE_MEDIA.SINA, null);
	}

	public SinaShareContent(UMImage image) {
		super(SHARE_MEDIA.SINA, image);
	}
}
