/*
 * Builds a Umeng share panel for three kinds of share: free text with an optional link, a bitmap
 * with text, and a forum thread by id. Each public method follows the same order. It registers the
 * WeChat and QQ handlers with the SDK, builds one content object per platform and hands each to
 * the passed UMSocialService. It then sets generic text and site on that controller, trims and
 * orders the platform list, and opens the panel. Only shareText runs its message through the
 * private helpers, which rewrite a store link into a WeChat web-authorization link for the WeChat
 * friend and Moments entries.
 */
package com.alritia.solareb.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alritia.solareb.GlobalConfig;
import com.alritia.solareb.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.RenrenShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareController {
	
	/**
	 * Prefix that marks a link as a store link; both helpers match it with contains, so it may
	 * appear anywhere in the string, and the path after it becomes the return target.
	 */
	private static String baseSbankUrl = "http://buy.example/sbank";
	// 把商城链接包装成微信网页授权链接，授权后回调到原页面
	private static String getWXUrl(String url){
		if(url.contains(ShareController.baseSbankUrl)){
			int idx=url.indexOf(ShareController.baseSbankUrl);
			String fragmentUrl = url.substring(ShareController.baseSbankUrl.length()+idx);
			try {
				// The return path is encoded here and the whole callback URL is encoded again
				// below, so inside redirect_uri the path is encoded twice, e.g. / becomes %2F and
				// then %252F.
				fragmentUrl=URLEncoder.encode(fragmentUrl, "utf-8");
			} catch (UnsupportedEncodingException e) {}
			String redirectUrl = new StringBuilder(ShareController.baseSbankUrl)
				.append("/users/callback/wechatgz?returnUrl=").append(fragmentUrl).toString();
			try {
				// UTF-8 is a charset every Java platform must support, so the empty catch blocks
				// are not reached and url is always replaced on this branch.
				url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WX_APP_ID&redirect_uri="
						+ URLEncoder.encode(redirectUrl, "utf-8")
						+ "&response_type=code&scope=snsapi_userinfo&state=STATE#wechat_redirect";
			} catch (UnsupportedEncodingException e) {
			}
		}
		return url;
	}
	// 把消息中【】之间的链接替换成微信授权链接
	private static String getWXMessage(String message,String url){
		// The test is made on the message text, but the link put back is the url argument wrapped
		// by getWXUrl; the message is expected to carry 【 and 】 around a label ending in the
		// full-width colon ：.
		if(message.contains(ShareController.baseSbankUrl)){
			int idx=message.indexOf("【");
			int lastIdx=message.indexOf("】");
			String header=message.substring(0, message.indexOf("：", idx)+1);
			url = ShareController.getWXUrl(url);
			message=new StringBuilder(header).append(url).append(message.substring(lastIdx)).toString();
		}
		return message;
	}
	
	/**
	 * With a cUrl, most platform contents are built without an image and link to cUrl. Without
	 * one, every content gets the launcher icon and links to the default site. Renren, SMS and
	 * mail contents get the icon in both cases. Only the WeChat friend and Moments entries receive
	 * the rewritten wxMessage; all the others get message as passed.
	 */
	public static void shareText(UMSocialService controller,final Activity context,String message, String cUrl){
		final String contentUrl = cUrl!=null?cUrl:"http://xz.example/";
		// message must not be null here, since getWXMessage calls contains on it.
		String wxMessage=ShareController.getWXMessage(message, contentUrl);
		UMImage umImage=new UMImage(context, R.drawable.ic_launcher);
		/* 微信分享 */
		String appId = SocializeConfigDemo.WXAppId;
		String title = "来自-光伏云PVApp";
		UMWXHandler wxHandler = new UMWXHandler(context, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		// In the Umeng SDK, setToCircle(true) marks this handler for WeChat Moments; the second
		// handler registered below has no such flag and serves the WeChat friend entry.
		wxHandler.setToCircle(true);
		wxHandler.addToSocialSDK();

		// 微信好友
		WeiXinShareContent weixinContent = cUrl!=null?
				new WeiXinShareContent():new WeiXinShareContent(umImage);
		weixinContent.setShareContent(wxMessage);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(contentUrl);
		weixinContent.setAppWebSite(contentUrl);
		// setShareMedia is called once per platform content type, so each platform gets its own
		// text, title and link besides the generic values set at the end.
		controller.setShareMedia(weixinContent);
		
		UMWXHandler wxHandler1 = new UMWXHandler(context, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler1.addToSocialSDK();

		// 设置支持微信朋友圈
		CircleShareContent circleMedia = cUrl!=null?
				new CircleShareContent():new CircleShareContent(umImage);
		circleMedia.setShareContent(wxMessage);
		circleMedia.setAppWebSite(contentUrl);
		circleMedia.setTargetUrl(contentUrl);
		circleMedia.setTitle(title);
		controller.setShareMedia(circleMedia);

		// 新浪微博
		SinaShareContent sinaMedia = cUrl!=null?
				new SinaShareContent():new SinaShareContent(umImage);
		// Sina, Tencent Weibo, QQ, QZone and SMS use the original message, so a store link in it
		// stays a plain link.
		sinaMedia.setShareContent(message);
		sinaMedia.setAppWebSite(contentUrl);
		controller.setShareMedia(sinaMedia);

		// 腾讯微博
		TencentWbShareContent tencent = cUrl!=null?
				new TencentWbShareContent():new TencentWbShareContent(umImage);
		tencent.setShareContent(message);
		tencent.setAppWebSite(contentUrl);
		controller.setShareMedia(tencent);
		
		//人人网
		RenrenShareContent renrenShareContent = new RenrenShareContent(umImage);
		renrenShareContent.setAppWebSite(contentUrl);
		renrenShareContent.setShareContent(message);
		controller.setShareMedia(renrenShareContent);

		// qq
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context,
				GlobalConfig.qqAppId, GlobalConfig. qqAppSecret );
		// The QQ and QZone handlers use the same app id and secret from GlobalConfig and are added
		// to the SDK before openShare is called.
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqShareContent = cUrl!=null?
				new QQShareContent():new QQShareContent(umImage);
		qqShareContent.setShareContent(message);
		qqShareContent.setTitle(title);
		qqShareContent.setTargetUrl(contentUrl);
		qqShareContent.setAppWebSite(contentUrl);
		controller.setShareMedia(qqShareContent);
		
		
		//qq空间
		QZoneShareContent qzone = cUrl!=null?
				new QZoneShareContent():new QZoneShareContent(umImage);
		
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(context,
				GlobalConfig.qqAppId, GlobalConfig.qqAppSecret );
		qZoneSsoHandler.addToSocialSDK();
		qzone.setShareContent(message);
		qzone.setTargetUrl(contentUrl);
		qzone.setTitle(title);
		qzone.setAppWebSite(contentUrl);
		
		controller.setShareMedia(qzone);
		
		// 短信分享
        SmsShareContent sms = new SmsShareContent(umImage);
        sms.setShareContent(message);
        controller.setShareMedia(sms);
        
      //邮件分享
        MailShareContent mail=new MailShareContent(umImage);
        mail.setTitle(title);
        mail.setShareContent(message);

		// Generic text and site are set on the controller itself, alongside the per-platform media
		// registered above.
		controller.setShareContent(message);
		controller.setAppWebSite(contentUrl);
		// Douban and Renren are dropped from the panel; setPlatformOrder then lists seven entries
		// in display order, with SMS last.
		controller.getConfig().removePlatform( SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN);
		controller.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN, 
				   SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, 
				   SHARE_MEDIA.SMS);

		// Opens the share panel over context.
		controller.openShare(context, false);
		
	}
	/**
	 * Same flow as shareText, but every content carries the given bitmap, the link is always the
	 * default site, and message goes to WeChat unchanged. The bitmap is also set as generic media
	 * on the controller at the end.
	 */
	public static void shareImageText(UMSocialService controller,final Activity context,Bitmap bitmap,String message){
		UMImage umImage=new UMImage(context, bitmap);
		
		/* 微信分享 */
		String appId = SocializeConfigDemo.WXAppId;
		String contentUrl = "http://xz.example/";
		String title = "来自-光伏云PVApp";
		UMWXHandler wxHandler = new UMWXHandler(context, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler.setToCircle(true);
		wxHandler.addToSocialSDK();

		// 微信好友
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		weixinContent.setShareContent(message);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(contentUrl);
		weixinContent.setAppWebSite(contentUrl);
		controller.setShareMedia(weixinContent);
		
		UMWXHandler wxHandler1 = new UMWXHandler(context, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler1.addToSocialSDK();

		// 设置支持微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent(umImage);
		circleMedia.setShareContent(message);
		circleMedia.setAppWebSite(contentUrl);
		circleMedia.setTargetUrl(contentUrl);
		circleMedia.setTitle(title);
		controller.setShareMedia(circleMedia);

		// 新浪微博
		SinaShareContent sinaMedia = new SinaShareContent(umImage);
		sinaMedia.setShareContent(message);
		sinaMedia.setAppWebSite(contentUrl);
		controller.setShareMedia(sinaMedia);

		// 腾讯微博
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setShareContent(message);
		// Here the image is attached with setShareImage rather than through the constructor;
		// either way the content holds the same UMImage.
		tencent.setShareImage(umImage);	
		tencent.setAppWebSite(contentUrl);
		controller.setShareMedia(tencent);
		
		//人人网
		RenrenShareContent renrenShareContent = new RenrenShareContent();
		renrenShareContent.setShareImage(umImage);	
		renrenShareContent.setAppWebSite(contentUrl);
		renrenShareContent.setShareContent(message);
		controller.setShareMedia(renrenShareContent);

		// qq
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context,
				GlobalConfig.qqAppId, GlobalConfig. qqAppSecret );
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(message);
		qqShareContent.setTitle(title);
		qqShareContent.setShareImage(umImage);
		qqShareContent.setTargetUrl(contentUrl);
		qqShareContent.setAppWebSite(contentUrl);
		controller.setShareMedia(qqShareContent);
		
		
		//qq空间
		QZoneShareContent qzone = new QZoneShareContent();
		
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(context,
				GlobalConfig.qqAppId, GlobalConfig. qqAppSecret );
		qZoneSsoHandler.addToSocialSDK();
		qzone.setShareContent(message);
		qzone.setTargetUrl(contentUrl);
		qzone.setTitle(title);
		qzone.setShareImage(umImage);
		qzone.setAppWebSite(contentUrl);
		
		controller.setShareMedia(qzone);
		
		// 短信分享
        SmsShareContent sms = new SmsShareContent();
        sms.setShareImage(umImage);
        sms.setShareContent(message);
        controller.setShareMedia(sms);
        
      //邮件分享
        MailShareContent mail=new MailShareContent(umImage);
        mail.setTitle(title);
        mail.setShareContent(message);

		controller.setShareContent(message);
		controller.setShareMedia(umImage);
		controller.setAppWebSite(contentUrl);
		controller.getConfig().removePlatform( SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN);
		controller.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN, 
				   SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, 
				   SHARE_MEDIA.SMS);

		controller.openShare(context, false);
		
	}
	/**
	 * Shares a forum thread. The link is the mobile thread page for themeId, e.g. tid=42 gives
	 * mobile.php?mod=viewthread&mobile=2&tid=42, and subject serves as the title on platforms that
	 * take one. The launcher icon is the image.
	 */
	public static void shareTheme(UMSocialService controller,Activity context, String themeId, String subject,String imageUrl) {
		UMImage umImage=new UMImage(context, R.drawable.ic_launcher);
		
		/* 微信分享 */
		String appId = SocializeConfigDemo.WXAppId;
		String contentUrl = new StringBuilder("http://www.example/mobile.php?mod=viewthread&mobile=2&tid=")
			.append(themeId).toString();
		// The message places the link after subject, e.g. subject 屋顶安装 gives
		// 太阳能发电，上光伏云APP!屋顶安装，了解详情：followed by the thread URL.
		String message = new StringBuilder("太阳能发电，上光伏云APP!").append(subject).append("，了解详情：")
			.append(contentUrl).toString();
		UMWXHandler wxHandler = new UMWXHandler(context, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler.setToCircle(true);
		wxHandler.addToSocialSDK();

		// 微信好友
		WeiXinShareContent weixinContent = new WeiXinShareContent(umImage);
		weixinContent.setShareContent(message);
		weixinContent.setTitle(subject);
		weixinContent.setTargetUrl(contentUrl);
		weixinContent.setAppWebSite(contentUrl);
		controller.setShareMedia(weixinContent);
		
		UMWXHandler wxHandler1 = new UMWXHandler(context, GlobalConfig.wxAppId, GlobalConfig.wxAppSecret);
		wxHandler1.addToSocialSDK();

		// 设置支持微信朋友圈
		CircleShareContent circleMedia = new CircleShareContent(umImage);
		circleMedia.setShareContent(message);
		circleMedia.setAppWebSite(contentUrl);
		circleMedia.setTargetUrl(contentUrl);
		circleMedia.setTitle(subject);
		controller.setShareMedia(circleMedia);

		// 新浪微博
		SinaShareContent sinaMedia = new SinaShareContent(umImage);
		sinaMedia.setShareContent(message);
		sinaMedia.setAppWebSite(contentUrl);
		controller.setShareMedia(sinaMedia);

		// 腾讯微博
		TencentWbShareContent tencent = new TencentWbShareContent();
		tencent.setShareContent(message);
		tencent.setShareImage(umImage);	
		tencent.setAppWebSite(contentUrl);
		controller.setShareMedia(tencent);
		
		//人人网
		RenrenShareContent renrenShareContent = new RenrenShareContent();
		renrenShareContent.setShareImage(umImage);	
		renrenShareContent.setAppWebSite(contentUrl);
		renrenShareContent.setShareContent(message);
		controller.setShareMedia(renrenShareContent);

		// qq
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context,
				GlobalConfig.qqAppId, GlobalConfig. qqAppSecret );
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(message);
		qqShareContent.setTitle(subject);
		qqShareContent.setShareImage(umImage);
		qqShareContent.setTargetUrl(contentUrl);
		qqShareContent.setAppWebSite(contentUrl);
		controller.setShareMedia(qqShareContent);
		
		
		//qq空间
		QZoneShareContent qzone = new QZoneShareContent();
		
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(context,
				GlobalConfig.qqAppId, GlobalConfig. qqAppSecret );
		qZoneSsoHandler.addToSocialSDK();
		qzone.setShareContent(message);
		qzone.setTargetUrl(contentUrl);
		qzone.setTitle(subject);
		qzone.setShareImage(umImage);
		qzone.setAppWebSite(contentUrl);
		
		controller.setShareMedia(qzone);
		
		// 短信分享
        SmsShareContent sms = new SmsShareContent();
        sms.setShareImage(umImage);
        sms.setShareContent(message);
        controller.setShareMedia(sms);
        
      //邮件分享
        MailShareContent mail=new MailShareContent(umImage);
        mail.setTitle(subject);
        mail.setShareContent(message);

		controller.setShareContent(message);
		controller.setShareMedia(umImage);
		controller.setAppWebSite(contentUrl);
		controller.getConfig().removePlatform( SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN);
		controller.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,SHARE_MEDIA.TENCENT,SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN, 
				   SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, 
				   SHARE_MEDIA.SMS);

		controller.openShare(context, false);
	}
}
