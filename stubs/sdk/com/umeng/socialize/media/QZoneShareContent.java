// Stand-in for the Umeng social SDK share content for QQ Zone.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneShareContent extends BaseShareContent {

	public QZoneShareContent() {
		super(SHARE_MEDIA.QZONE, null);
	}

	public QZoneShareContent(UMImage image) {
		super(SHARE_MEDIA.QZONE, image);
	}
}
