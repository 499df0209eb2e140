// Stand-in for the Umeng social SDK share content for Renren.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class RenrenShareContent extends BaseShareContent {

	public RenrenShareContent() {
		super(SHARE_MEDIA.RENREN, null);
	}

	public RenrenShareContent(UMImage image) {
		super(SHARE_MEDIA.RENREN, image);
	}
}
