// Stand-in for the Umeng social SDK share content for QQ friends.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QQShareContent extends BaseShareContent {

	public QQShareContent() {
		super(SHARE_MEDIA.QQ, null);
	}

	public QQShareContent(UMImage image) {
		super(SHARE_MEDIA.QQ, image);
	}
}
