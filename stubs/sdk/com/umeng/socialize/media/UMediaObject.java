// Stand-in for the Umeng social SDK media supertype: both UMImage and the share contents are
// accepted by UMSocialService.setShareMedia.
package com.umeng.socialize.media;

public abstract class UMediaObject {
}
