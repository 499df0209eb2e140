// Stand-in for the Umeng social SDK share content for WeChat Moments.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class CircleShareContent extends BaseShareContent {

	public CircleShareContent() {
		super(SHARE_MEDIA.WEIXIN_CIRCLE, null);
	}

	public CircleShareContent(UMImage image) {
		super(SHARE_MEDIA.WEIXIN_CIRCLE, image);
	}
}
