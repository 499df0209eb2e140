// Stand-in for the Umeng social SDK base of the per-platform share contents. Each content
// belongs to one platform and keeps what is set on it.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
public abstract class BaseShareContent extends UMediaObject {

	public final SHARE_MEDIA platform;
	public String shareContent;
	public String title;
	public String targetUrl;
	public String appWebSite;
	public UMImage shareImage;

	protected BaseShareContent(SHARE_MEDIA platform, UMImage image) {
		this.platform = platform;
		this.shareImage = image;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setAppWebSite(String appWebSite) {
		this.appWebSite = appWebSite;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}
}
